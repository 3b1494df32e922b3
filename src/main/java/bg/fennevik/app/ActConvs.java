/*
 * Lists the user's conversations and opens the chat screen for a tapped or notified room. onCreate
 * sets up the toolbar, an empty ConvsRVAdapter, the service result receiver and a local broadcast
 * receiver. onResume cancels a notification, reloads the list, acts on a pending
 * "NotificationActivatedTo" extra and registers the broadcast receiver, which onPause unregisters.
 * Each reload empties the adapter, shows the progress bar and starts NetworkIntentService.
 * onReceiveResult then fills the adapter from the returned JSON string and hides the bar. The
 * chosen room reaches ActChat only through PrefManager.setChatRoom, never as an intent extra.
 */
package bg.fennevik.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import bg.fennevik.app.helper.PrefManager;

import java.util.ArrayList;

public class ActConvs extends AppCompatActivity implements IntentServiceResultReceiver.Receiver {
    /**
     * Holds the ConvsRVAdapter set in onCreate; getConversations and onReceiveResult cast the
     * adapter back to that type.
     */
    protected RecyclerView rvConvs;
    private PrefManager pref;
    private ProgressBar progressbar;
    /**
     * The Handler is created on the main thread in onCreate, so service callbacks reach
     * onReceiveResult on the UI thread.
     */
    private IntentServiceResultReceiver mReceiver;
    /**
     * It is registered in onResume and unregistered in onPause, so broadcasts reload the list only
     * while this screen is in front.
     */
    private BroadcastReceiver brChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_convs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        pref = PrefManager.getInstance(getApplicationContext());
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        rvConvs = (RecyclerView) findViewById(R.id.rvConvs);
        rvConvs.setLayoutManager(new LinearLayoutManager(this));
        rvConvs.setAdapter(new ConvsRVAdapter(this, new ArrayList<Conversation>(),
                new ConvsRVAdapter.OnItemClickListener() { @Override public void onItemClick(Conversation conv) {

                    Log.e("6666ca","onClickItem conv adapter conv.id="+conv.id);
                    // The room id is stored in preferences before ActChat starts, because the
                    // intent below carries no room extra.
                    pref.setChatRoom(conv.id);
                    Intent in = new Intent( getApplicationContext(),ActChat.class );
                    // CLEAR_TOP with SINGLE_TOP reuses an ActChat already on the back stack
                    // instead of stacking a second copy.
                    in.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    System.gc();
                    startActivity(in);
                }
            }));
        brChat = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent i) {
            //brChat   - Broadcast Receiver that reloads the conversations
            //BROADCAST_CHAT, BROADCAST_SOS, BROADCAST_BADG
            getConversations();

            System.gc();
        }};

        progressbar = (ProgressBar) findViewById(R.id.convsProgressBar);
        progressbar.setIndeterminate(true);
    }
    @Override
    protected void onResume () {
        super.onResume();
        System.gc();

        Log.e("6666ac","Convs.onResume()");

        // Cancel notifications
        NotificationManager notifManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears the notification posted under this fixed id each time the list comes to the
        // front.
        notifManager.cancel(435345);

        hideSoftKeyboard();

        // Reloading on every resume means a return from ActChat shows fresh data.
        getConversations();

        Intent intent = getIntent();
        if (intent.hasExtra("NotificationActivatedTo")) {
            String notificationActivatedTo = intent.getStringExtra("NotificationActivatedTo");
            // Removing the extra and storing the intent back makes a notification act only once.
            // Later resumes with the same intent skip this branch.
            intent.removeExtra("NotificationActivatedTo");
            setIntent(intent);
            Log.e("6666ac","ActConvs.onNewIntent: intent has NotificationActivatedTo="+notificationActivatedTo);
            goToActivityByNotification(notificationActivatedTo);
        }

        // chat
        IntentFilter intFilt = new IntentFilter(); // Локален broker
        intFilt.addAction("BROADCAST_CHAT");
        intFilt.addAction("BROADCAST_SOS");
        intFilt.addAction("BROADCAST_BADG");
        // Registration comes last in onResume and is paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(brChat, intFilt);
    }
    /**
     * Only values that start with "Chat" are acted on. For "Chat42", room 42 is stored and ActChat
     * opens. If the part after "Chat" is not a number, the parse error is logged and ActChat still
     * opens with whatever room was stored before. Any other prefix does nothing.
     */
    public void goToActivityByNotification(String notificationActivatedTo) {
        Log.e("6666ac","ActMap.goToActivityByNotification: notificationActivatedTo="+notificationActivatedTo);
        if (notificationActivatedTo.substring(0,4).equals("Chat")) {
            try {
                pref.setChatRoom(Long.parseLong(notificationActivatedTo.substring(4)));
            } catch (Exception e1) {
                Log.e("6666gm","ActMap.goToActivityByNotification: can't parse roomID="+notificationActivatedTo.substring(4));
            }

            Intent intent = new Intent(getApplicationContext(), ActChat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The full value is passed on to ActChat under the same extra name.
            intent.putExtra("NotificationActivatedTo",notificationActivatedTo);
            startActivity(intent);
        }
    }
    private void hideSoftKeyboard() {
        // With no focused view there is no window token to use and no keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * The adapter is emptied before the request, so old rows disappear while it runs. The service
     * reports back through mReceiver and echoes the requestType.
     */
    private void getConversations() {
        ConvsRVAdapter adapter = (ConvsRVAdapter) rvConvs.getAdapter();
        adapter.clear();
        progressbar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
        intent.putExtra("requestType", "internal:getConversations");
        intent.putExtra("receiver", mReceiver );
        getApplicationContext().startService(intent);
    }
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        System.gc();
        // Result code 0 means running, 1 means finished with data and 2 means an error; any other
        // code is ignored.
        switch (resultCode)
        {
            case 0:
                // running
                Log.e("6666ac", "ActConvs.onReceiveResult (running)");
                break;
            case 1:
                String results = resultData.getString("result");
                String requestType = resultData.getString("requestType");
                ConvsRVAdapter adapter;
                // Only replies tagged "internal:getConversations" fill the list. With a null or
                // other tag, the progress bar stays visible.
                if (requestType != null) {
                    switch (requestType) {
                        case "internal:getConversations":
                            try {
                                adapter = (ConvsRVAdapter) rvConvs.getAdapter();
                                adapter.addFromJSONArrayString(results);
                            } catch (Exception e) {
                                Log.e("6666acv", "Exception ",e);
                            }
                            // This sits outside the try block, so the bar hides even when parsing
                            // the JSON fails.
                            progressbar.setVisibility(View.GONE);
                            break;
                    }
                }
                break;
            // Errors are only logged. The list stays empty and the progress bar stays as
            // getConversations left it.
            case 2:
                try {
                    String error = resultData.getString(Intent.EXTRA_TEXT);
                    requestType = resultData.getString("requestType");
                    Log.e("6666ma", "ActConvs.onReceiveResult " + requestType + "(error) results=" + error);
                }catch(Exception e) {
                    Log.e("6666ac","ActConvs exception",e);
                }
                break;
        }
        System.gc();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        Log.e("6666ac", "ActConvs.onNewIntent"+getIntent().getExtras() );
        super.onNewIntent(intent);
        // Replacing the intent lets the onResume that follows see a new "NotificationActivatedTo"
        // extra. The log line above still prints the old intent's extras.
        setIntent(intent);
        System.gc();
    }
    @Override
    protected void onPause() {
        super.onPause();

        // chat
        try {
            // The try block keeps a failed unregister from interrupting the pause.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brChat);
        } catch (Exception e) {
            Log.e("6666acv","Exception ",e);
        }

        System.gc();
    }
}
