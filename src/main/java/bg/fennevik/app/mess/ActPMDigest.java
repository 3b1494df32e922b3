/*
 * Shows the user's private conversations and keeps the list current through a background network
 * service. Each request to NetworkIntentService carries mReceiver, and the result comes back to
 * onReceiveResult, which hands the JSON to the adapter. The adapter fills convList, the same list
 * object it was given. onResume either forwards to ActPMChat (when launched for a specific
 * conversation or from a notification) or requests a reload, and it listens for "BROADCAST_CHAT"
 * broadcasts until onPause. A long press opens a dialog whose delete button sends a deletion
 * request, and its result triggers another reload.
 */
package bg.fennevik.app.mess;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import bg.fennevik.app.IntentServiceResultReceiver;
import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ActPMDigest extends AppCompatActivity
        implements IntentServiceResultReceiver.Receiver, PopupMenu.OnMenuItemClickListener {

    /**
     * Kept so onReceiveResult can get the adapter back through rv.getAdapter().
     */
    private RecyclerView rv = null;
    AdapterPMDigest adapter;
    private PrefManager pref;
    /**
     * Passed inside every service Intent; the service reports progress and results back through it
     * to onReceiveResult.
     */
    private IntentServiceResultReceiver mReceiver;
    private ImageButton addButton;
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so reloads
     * from broadcasts happen only while the screen is in the foreground.
     */
    private BroadcastReceiver chatBroadcastReceiver;

    /**
     * The same list instance is handed to the adapter, which clears and refills it in place, so
     * this field always mirrors what the RecyclerView shows.
     */
    ArrayList<PMConversation> convList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mess_digest);

        // A Handler made on the main thread delivers the service callbacks on the main thread, so
        // onReceiveResult can touch views and show dialogs directly.
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        pref = PrefManager.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMessDigest);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.addButton = (ImageButton) findViewById(R.id.btnMGnewCNT);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        rv = (RecyclerView) findViewById(R.id.rvMessDigestList);

        adapter = new AdapterPMDigest(convList, this,
                new AdapterPMDigest.OnItemClickListener() {
                    @Override
                    public void onItemClick(PMConversation pItem) {
                        if(pItem != null) {
                            Log.e("6666messd", "ActPMDigest.onItemClick(" + pItem.id  + ")");
                            Intent intent = new Intent(ActPMDigest.this, ActPMChat.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an ActPMChat already on the back
                            // stack, clearing what sits above it and delivering this Intent
                            // through onNewIntent instead of stacking a second chat.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("pconv_id", pItem.id);
                            intent.putExtra("pconv_name", pItem.name);
                            // Marks a tap from the list, as opposed to the "yes" sent when
                            // onResume handles a notification target.
                            intent.putExtra("fromnotification", "no");
                            startActivity(intent);
                        }
                    }
                },
                new AdapterPMDigest.OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(PMConversation pItem) {
                        // Any exception from the vibrator is swallowed so the long press still
                        // opens the dialog.
                        try {
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                        } catch (Exception e) {
                        }
                        if (pItem != null) {
                            alert(pItem);
                        }
                    }
                });

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // Every chat broadcast simply requests a fresh list; the broadcast's Intent contents are
        // not read.
        chatBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                reRefresh();
            }
        };
    }

    /**
     * Only the add button is handled; a view with any other id does nothing.
     */
    public void showMenu(View v) {
        switch (v.getId()) {
            case R.id.btnMGnewCNT: {
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.menu_pm_digest);

                MenuItem mi = popupMenu.getMenu().findItem(R.id.item_my_group_invites);

                mi.setTitle(getResources()
                        .getString(R.string.my_group_invites) + " (1)");

                popupMenu.show();
                break;
            }
        }
    }

    /**
     * Returns true for every item listed in the switch and false otherwise, so unknown items fall
     * through to default menu handling. The two search entries open the same screen and differ
     * only in the "mode" extra ("individual" or "group").
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.item_contact: {
                Intent i = new Intent(this, ActPMContactSearch.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("mode", "individual");
                startActivity(i);
                break;
            }
            case R.id.item_addgroup: {
                Intent i = new Intent(this, ActPMContactSearch.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("mode", "group");
                startActivity(i);
                break;
            }
            case R.id.item_newgroup: {
                Intent i = new Intent(this, ActNewGroup.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                break;
            }
            case R.id.item_my_group_requests:
                break;
            case R.id.item_my_group_invites:
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Reuses the friend-list dialog layout, hides its "since" and map views and relabels its
     * unfriend button as delete. The dialog is closed only after a delete request is actually
     * sent. When offline, isOnline has already shown its own alert and this dialog stays open.
     */
    private void alert(PMConversation pItem) {
        Log.e("6666pmd", "alert(" + pItem.id + "," + pItem.name + ")");
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_friend_list);

        dialog.setTitle("");
        SimpleDraweeView avatar = dialog.findViewById(R.id.friendListDialogAvatar);
        // The avatar is fetched by conversation id, the same way the list rows load theirs.
        avatar.setImageURI(Uri.parse(URLS.server("https://www.rider-app.example/get_avatar.php?p=" + pItem.id)));

        TextView tvName = dialog.findViewById(R.id.friendListDialogName);
        tvName.setText(pItem.name);

        View v = dialog.findViewById(R.id.friendListDialogSince);
        v.setVisibility(View.GONE);
        v = dialog.findViewById(R.id.btn_FRLD_map);
        v.setVisibility(View.GONE);

        Button btnDel = dialog.findViewById(R.id.btn_FrLD_unfriend);
        btnDel.setText(getResources().getString(R.string.btn_delete));
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Log.e("6666pmd", "alert clicked(" + pItem.id + "," + pItem.name + ")");
                    Intent intent = new Intent(ActPMDigest.this, NetworkIntentService.class);
                    // When the service reports back with requestType "del_pers_conv",
                    // onReceiveResult reloads the list, so the deleted row disappears only after
                    // that round trip.
                    intent.putExtra("requestType", "del_pers_conv");
                    intent.putExtra("receiver", mReceiver);
                    intent.putExtra("persConvId", pItem.id);
                    startService(intent);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns true only when an active network exists and is connected. Otherwise it shows the
     * no-internet alert itself before returning false, so callers need no message of their own.
     */
    public boolean isOnline() {
        boolean ret = false;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            ret = true;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.myPid();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * setIntent matters because onResume, which runs after onNewIntent, reads its extras through
     * getIntent; without it a relaunch would be handled with the old Intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent launchIntent = getIntent();

        // Set true here and false in onPause, so the flag stays true only while this screen is in
        // the foreground.
        pref.setPChatOpen(true);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(435346);

        IntentFilter intFiltChat = new IntentFilter("BROADCAST_CHAT");
        LocalBroadcastManager.getInstance(this).registerReceiver(chatBroadcastReceiver, intFiltChat);

        // Exactly one branch runs. A notification target or an explicit conversation opens the
        // chat at once, and only when neither extra is present is the list reloaded.
        if (launchIntent.hasExtra("NotificationActivatedTo")) {
            String notificationActivatedTo = launchIntent.getStringExtra("NotificationActivatedTo");

            // The extra is removed and the Intent stored again, so coming back to this screen
            // later does not reopen the same chat.
            launchIntent.removeExtra("NotificationActivatedTo");
            this.setIntent(launchIntent);
            Log.e("6666gm", "ActMap.onNewIntent: intent has NotificationActivatedTo=" +
                    notificationActivatedTo);

            // value is a 4-character prefix followed by "<conv id>||<conv name>", for example
            // "pmes42||Track day"
            String convIdAndName = notificationActivatedTo.substring(4);

            Intent intent = new Intent(this, ActPMChat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("pconv_id", convIdAndName.substring(0, convIdAndName.indexOf("||")));
            // Adding 2 skips both separator characters, so the example above yields the id "42"
            // and the name "Track day".
            intent.putExtra("pconv_name", convIdAndName.substring(convIdAndName.indexOf("||") + 2));
            intent.putExtra("fromnotification", "yes");

            startActivity(intent);
        } else if (launchIntent.hasExtra("pconv_id") && launchIntent.hasExtra("pconv_name")) {
            Intent intent = new Intent(this, ActPMChat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("pconv_id", launchIntent.getStringExtra("pconv_id"));
            intent.putExtra("pconv_name", launchIntent.getStringExtra("pconv_name"));
            intent.putExtra("fromnotification", "no");

            // Both extras are dropped for the same reason as the notification extra: a later
            // resume falls through to the reload branch instead of reopening the chat.
            launchIntent.removeExtra("pconv_id");
            launchIntent.removeExtra("pconv_name");
            this.setIntent(launchIntent);

            startActivity(intent);
        } else {
            reRefresh();
        }
    }

    /**
     * Started through the application context. It is called from onResume, from chat broadcasts
     * and after a deletion, and each call replaces the whole list when its result arrives.
     */
    void reRefresh() {
        Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
        intent.putExtra("requestType", "internal:getPersConvs");
        intent.putExtra("receiver", mReceiver);
        getApplicationContext().startService(intent);
    }

    /**
     * Result code 0 means the request is still running and is only logged. Code 1 carries "result"
     * and "requestType", and any other code is ignored. A "timeout" result shows the no-internet
     * alert and skips all list handling.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        System.gc();

        switch (resultCode) {
            case 0:
                Log.e("6666messd", "ActPMDigest.onReceiveResult (running)");
                break;
            case 1:
                String results =  resultData.getString("result");
                if(results.equals("timeout")) {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                            .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    android.os.Process.myPid();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    break;
                }

                String requestType = resultData.getString("requestType");
                Log.e("6666messd", "ActPMDigest.onReceiveResult " + requestType +
                        "(finished) results=\"" + results + "\"");

                if (requestType != null) {
                    switch (requestType) {
                        // The adapter parses the JSON, rebuilds and sorts the shared list and
                        // redraws. Exceptions are only logged, so a bad reply leaves the screen
                        // showing what it had.
                        case "internal:getPersConvs":
                            try {
                                ((AdapterPMDigest) rv.getAdapter()).addFromJSONArrayString(results);
                            } catch (Exception e) {
                                try {

                                    Log.e("6666apmd", "Exception ",  e);
                                } catch (Exception x) {
                                }
                            }
                            break;
                        case "del_pers_conv": {
                            reRefresh();
                            break;
                        }
                    }
                }

                break;
        }
        System.gc();
    }

    /**
     * Mirrors onResume: the open flag is cleared and the broadcast receiver removed, and any
     * failure while unregistering is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pref.setPChatOpen(false);

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatBroadcastReceiver);
        } catch (Exception e) {
            Log.e("6666apmc", "Exception ",  e);
        }
    }
}
