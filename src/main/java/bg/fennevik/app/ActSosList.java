/*
 * Shows the active SOS entries from the local database as a list and lets the user act on one
 * entry through a dialog. sosList is the one backing list. onResume and the local broadcast
 * receiver both refill it from DBhelper.getActiveSOS(), recompute hasOwnSOS, and call
 * notifyDataSetChanged so sosAdapter redraws its rows. The receiver is registered in onResume and
 * unregistered in onPause, onStop and onDestroy, so list updates arrive only while the screen is
 * in front. Tapping a row opens a dialog whose buttons start ActMap, a navigation app, or a
 * go_to_sos request to NetworkIntentService.
 */
package bg.fennevik.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bg.fennevik.app.helper.DBhelper;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class ActSosList extends AppCompatActivity {

    /**
     * Supplies the user's own mobile number, which the refresh code compares against each entry's
     * phone.
     */
    private PrefManager pref;
    DBhelper dBhelper;
    private BroadcastReceiver sosBroadcastReceiver;
    private ArrayAdapter<SOS> adapter;
    /**
     * Shared with sosAdapter as its backing list, so it is cleared and refilled in place and never
     * replaced; a new list object would not reach the adapter.
     */
    private final ArrayList<SOS> sosList = new ArrayList<>();
    /**
     * Set to true when any active entry's phone equals the user's own number, otherwise false. It
     * is recomputed on each refresh, and alert reads it to decide whether a dialog may open.
     */
    private Boolean hasOwnSOS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_sos_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Both helpers are fetched with the application context rather than this activity.
        pref = PrefManager.getInstance(getApplicationContext());
        dBhelper = DBhelper.getInstance(getApplicationContext());

        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter is built over sosList, so later changes to that list appear after
        // notifyDataSetChanged.
        adapter = new sosAdapter(this);
        listView.setAdapter(adapter);

        // The clicked position indexes sosList in the same order the adapter shows it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("6666sl", "onItemClick");
                alert(position);
            }
        });

        // response for SOS received
        sosBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refills the list from the database on each BROADCAST_SOS message. The intent's
                // contents are ignored; the database is the only source read.
                sosList.clear();
                sosList.addAll(dBhelper.getActiveSOS());
                hasOwnSOS = false;
                for (SOS element : sosList) {
                    // Both sides are compared as doubles, so "12345" matches a stored phone of
                    // 12345.0. parseDouble runs once per entry and throws NumberFormatException if
                    // the stored number is not numeric. The loop stops at the first match.
                    if (element.phone == Double.parseDouble(pref.getMobileNumber())) {
                        hasOwnSOS = true;
                        break;
                    }
                }
                // With no active entries left, the screen closes itself. notifyDataSetChanged
                // below still runs in that case.
                if (sosList.size() == 0)
                    finish();

                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        System.gc();
        // Reloads on every resume, because broadcasts sent while the receiver was unregistered
        // were not seen. The same steps then run here as in the receiver.
        sosList.clear();
        sosList.addAll(dBhelper.getActiveSOS());
        hasOwnSOS = false;
        for (SOS element : sosList) {
            if (element.phone == Double.parseDouble(pref.getMobileNumber())) {
                hasOwnSOS = true;
                break;
            }
        }
        adapter.notifyDataSetChanged();

        // This registration is undone in onPause, so each resume adds exactly one registration.
        IntentFilter intFiltSOS = new IntentFilter("BROADCAST_SOS");
        LocalBroadcastManager.getInstance(this).registerReceiver(sosBroadcastReceiver, intFiltSOS);
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering may already have happened in onPause, so any exception is only logged
            // and teardown continues.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sosBroadcastReceiver);
        } catch (Exception e) {
            Log.e("6666asl", "Exception ", e);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume. Exceptions are logged and do not stop the
            // pause.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sosBroadcastReceiver);
        } catch (Exception e) {
            Log.e("6666asl", "Exception ", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The third unregister point. An exception here is logged so that super.onDestroy
            // still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sosBroadcastReceiver);
        } catch (Exception e) {
            Log.e("6666asl", "Exception ", e);
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.e("6666sla", "ActSosList.onNewIntent" + getIntent().getExtras());
        super.onNewIntent(intent);
        setIntent(intent);//must store the new intent unless getIntent() will return the old one
        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar offers only the up arrow handled
        // below.
        return true;
    }

    // For Home menu button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * position indexes sosList as it was when the dialog was built. The entry is kept then, so the
     * button handlers below act on it even if a broadcast rebuilds the list meanwhile.
     */
    private void alert(final int position) {
        Log.e("6666asl", "ActSosList.alert(" + position + ")");

        // When the user has an active SOS of their own, tapping any row does nothing and no dialog
        // opens.
        if (hasOwnSOS)
            // if there is own SOS when other SOS click
            return;

        // Throws IndexOutOfBoundsException if position is outside the current list.
        final SOS sos = sosList.get(position);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_sos_list);
        dialog.setTitle(sos.name);

        Button btn_to_chat = (Button) dialog.findViewById(R.id.btn_soslist_to_chat);
        btn_to_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so it is not left attached to a finishing
                // activity.
                dialog.dismiss();
                finish();

                Intent i = new Intent(ActSosList.this, ActMap.class);
                // With SINGLE_TOP plus CLEAR_TOP, an ActMap instance already in the task has the
                // activities above it cleared and receives this intent through onNewIntent,
                // instead of a second copy being created.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tells ActMap which entry's chat to open. For example, id 42 gives the value
                // "Chat-42".
                i.putExtra("NotificationActivatedTo", "Chat-" + sos.id);
                System.gc();
                startActivity(i);
            }
        });

        Button btn_sos_nav = (Button) dialog.findViewById(R.id.btn_nav_sos);
        btn_sos_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is requested only when the maps package is installed. Otherwise the
                // store page for that package is opened.
                if (isPackageExisted("com.google.android.apps.maps")) {
                    // The y value goes first, then x, separated by a comma and a space. For
                    // example, y=1.5 and x=2.5 give the URI "google.navigation:q=1.5, 2.5".
                    String coords = sos.y+", "+sos.x;
                    Uri gmmIntentUri = Uri.parse("google.navigation:q="+coords);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    System.gc();
                    startActivity(mapIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    System.gc();
                    startActivity(intent);
                }
                // Unlike the other buttons, this one leaves the list screen open after starting
                // the external app.
                dialog.dismiss();
            }
        });

        Button btnMap = (Button) dialog.findViewById(R.id.btn_map);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // center to sos
                Intent i = new Intent(ActSosList.this, ActMap.class);
                // NEW_TASK is added here, on top of the two flags the chat route uses.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The raw coordinates go to ActMap as separate sosy and sosx extras, with no chat
                // target.
                i.putExtra("sosy", sos.y);
                i.putExtra("sosx", sos.x);
                Log.e("6666sla","put sosx="+sos.x+" sosy="+sos.y);
                System.gc();
                startActivity(i);
                // The activity finishes after startActivity here, the reverse of the order used by
                // the chat route.
                finish();
                dialog.dismiss();
            }
        });

        ImageButton btnGoMotor = (ImageButton) dialog.findViewById(R.id.btnGoMotor);
        ImageButton btnGoCar = (ImageButton) dialog.findViewById(R.id.btnGoCar);
        ImageButton btnGoBus = (ImageButton) dialog.findViewById(R.id.btnGoBus);
        ImageButton btnGoPesh = (ImageButton) dialog.findViewById(R.id.btnGoPesh);
        ImageButton btnGoNo = (ImageButton) dialog.findViewById(R.id.btnGoNo);

        btnGoMotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, isOnline shows its own alert and returns false. Nothing is sent,
                // and the SOS dialog stays open.
                if (isOnline()) {
                    // Го Моторизиран
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    // Each of the five go buttons sends the same request and differs only in
                    // transp: 1 for btnGoMotor, 2 for btnGoCar, 3 for btnGoBus, 4 for btnGoPesh
                    // and 0 for btnGoNo.
                    intent.putExtra("requestType", "go_to_sos");
                    intent.putExtra("transp", "1");
                    // The id is sent as a string. For example, id 42 gives "42".
                    intent.putExtra("tosos", "" + sos.id);
                    // The service is started from the application context, so the request does not
                    // depend on this activity, which finishes right after.
                    getApplicationContext().startService(intent);
                    System.gc();

                    // and переход на картата с коментарите и да се гледа default-но да гледа назад
                    dialog.dismiss();
                    // After sending, this button follows the same route as the chat button: it
                    // finishes and opens ActMap on the entry's chat.
                    finish();
                    Intent i = new Intent(ActSosList.this, ActMap.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("NotificationActivatedTo", "Chat-" + sos.id);
                    System.gc();
                    startActivity(i);
                }
            }
        });

        btnGoCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // Го Кола
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    intent.putExtra("requestType", "go_to_sos");
                    // transp "2" marks the btnGoCar choice. The rest of this handler matches the
                    // btnGoMotor one.
                    intent.putExtra("transp", "2");
                    intent.putExtra("tosos", "" + sos.id);
                    getApplicationContext().startService(intent);
                    System.gc();

                    // and переход на картата с коментарите и да се гледа default-но да гледа назад
                    dialog.dismiss();
                    finish();
                    Intent i = new Intent(ActSosList.this, ActMap.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("NotificationActivatedTo", "Chat-" + sos.id);
                    System.gc();
                    startActivity(i);
                }
            }
        });

        btnGoBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // Го Bus
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    intent.putExtra("requestType", "go_to_sos");
                    // transp "3" marks the btnGoBus choice.
                    intent.putExtra("transp", "3");
                    intent.putExtra("tosos", "" + sos.id);
                    getApplicationContext().startService(intent);
                    System.gc();

                    // and переход на картата с коментарите и да се гледа default-но да гледа назад
                    dialog.dismiss();
                    finish();
                    Intent i = new Intent(ActSosList.this, ActMap.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("NotificationActivatedTo", "Chat-" + sos.id);
                    System.gc();
                    startActivity(i);
                }
            }
        });

        btnGoPesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // Го Пешком
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    intent.putExtra("requestType", "go_to_sos");
                    // transp "4" marks the btnGoPesh choice.
                    intent.putExtra("transp", "4");
                    intent.putExtra("tosos", "" + sos.id);
                    getApplicationContext().startService(intent);
                    System.gc();

                    // and переход на картата с коментарите и да се гледа default-но да гледа назад
                    dialog.dismiss();
                    finish();

                    Intent i = new Intent(ActSosList.this, ActMap.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("NotificationActivatedTo", "Chat-" + sos.id);
                    System.gc();
                    startActivity(i);
                }
            }
        });

        btnGoNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // Не тръгвам сега
                    Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                    intent.putExtra("requestType", "go_to_sos");
                    // transp "0" marks the btnGoNo choice. The request is still sent, and the map
                    // chat still opens.
                    intent.putExtra("transp", "0");
                    intent.putExtra("tosos", "" + sos.id);
                    getApplicationContext().startService(intent);
                    System.gc();

                    // and переход на картата с коментарите и да се гледа default-но да гледа назад
                    dialog.dismiss();
                    finish();

                    Intent i = new Intent(ActSosList.this, ActMap.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("NotificationActivatedTo", "Chat-" + sos.id);
                    System.gc();
                    startActivity(i);
                }
            }
        });

        // The dialog is shown only after all buttons are wired. Each handler closes over the sos
        // captured above.
        dialog.show();
    }

    /**
     * Returns true only when an active network exists and reports connected. A null active network
     * counts as offline. When offline, it also shows an alert before returning false, so callers
     * need no message of their own.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        boolean isOnline;
        isOnline = (netInfo != null && netInfo.isConnected());
        if (!isOnline) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            android.os.Process.myPid();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return isOnline;
    }

    /**
     * Checks whether a package is installed by asking PackageManager for its info.
     */
    private boolean isPackageExisted(String targetPackage) {
        boolean found;
        PackageManager packageManager = getPackageManager();

        try {
            // A missing package throws NameNotFoundException, which is turned into false below.
            found = packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    /**
     * Renders one row per SOS entry. Rows are recycled, so every field must be set or hidden on
     * each call to keep values from an earlier row from showing.
     */
    public class sosAdapter extends ArrayAdapter<SOS> {

        public sosAdapter(Activity context) {
            super(context, R.layout.item_sos_list, sosList);
        }

        /**
         * The row position doubles as the item id, so ids shift when the list is refilled.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SOS item = getItem(position);
            // A recycled row is reused as is. A new row is inflated without a parent. The time,
            // name, problem, distance and address fields below are then always overwritten. The
            // problem text is looked up by item.type in the sos_types array, so a type beyond that
            // array throws ArrayIndexOutOfBoundsException.
            if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sos_list, null);

            ((TextView) convertView.findViewById(R.id.tv_sos_time)).setText(DateUtils.formatDateTime(getApplicationContext(), item.created, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            ((TextView) convertView.findViewById(R.id.tv_sos_fbname)).setText(item.name);
            ((TextView) convertView.findViewById(R.id.tv_sos_problem)).setText(getResources().getStringArray(R.array.sos_types)[item.type]);

            ((TextView) convertView.findViewById(R.id.tv_sos_dist)).setText(getResources().getString(R.string.sos_dist) + " " + item.dist);

            ((TextView) convertView.findViewById(R.id.tv_sos_adr)).setText(item.addr);

            TextView tvMess = (TextView) convertView.findViewById(R.id.tv_sos_mes);
            // A null body or a body of only whitespace hides the message view. Otherwise the
            // trimmed text is shown.
            if (item.body != null && item.body.trim().length() > 0) {
                tvMess.setText(item.body.trim());
                tvMess.setVisibility(View.VISIBLE);
            } else {
                tvMess.setVisibility(View.GONE);
            }

            // Конфликт/проблем
            TextView tvConflict = (TextView) convertView.findViewById(R.id.tv_conflict);
            // Only the value 1 shows the conflict label. Any other value hides it.
            if (item.conflict == 1) {
                tvConflict.setText(getResources().getString(R.string.cb_sos_Conflict_title));
                tvConflict.setVisibility(View.VISIBLE);
            } else {
                tvConflict.setVisibility(View.GONE);
            }

            TextView tvGoing = (TextView) convertView.findViewById(R.id.tv_sos_going);

            // The going count is shown only when positive. For example, 3 appears after the
            // going_sos text as " 3".
            if (item.going > 0) {
                tvGoing.setText(getResources().getString(R.string.going_sos) + " " + item.going);
                tvGoing.setVisibility(View.VISIBLE);
            } else {
                tvGoing.setVisibility(View.GONE);
            }

            SimpleDraweeView imageIV = (SimpleDraweeView) convertView.findViewById(R.id.imgSOSListProfile);
            // The avatar URI is built from item.prof and passed through URLS.server before being
            // loaded into the drawee view.
            imageIV.setImageURI(Uri.parse(URLS.server("https://www.ridersapp.example/users50avatars/" + item.prof + ".jpg")));

            // Alternates row shading by position: row 0 gets #333333, row 1 gets #000000, row 2
            // gets #333333 again.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#333333"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#000000"));
            }

            // Otselen bar s nujni /needed/
            LinearLayout llNeed = (LinearLayout) convertView.findViewById(R.id.llNeeded);

            // The needs bar is hidden only when all seven need counts are zero. A single nonzero
            // count shows the whole bar with all seven boxes.
            if (item.needTransp == 0 && item.needPeople == 0 && item.needJurist == 0 && item.needMedical == 0 && item.needRemont == 0 && item.needAccum == 0 && item.needFuel == 0) {
                llNeed.setVisibility(View.GONE);
            } else {
                llNeed.setVisibility(View.VISIBLE);

                // transport
                CheckBox cbNeedTransp = (CheckBox) convertView.findViewById(R.id.cb_truck);
                // people/help
                CheckBox cbNeedPeople = (CheckBox) convertView.findViewById(R.id.cb_people);
                // jurist
                CheckBox cbNeedJurist = (CheckBox) convertView.findViewById(R.id.cb_court);
                // medical
                CheckBox cbNeedMedical = (CheckBox) convertView.findViewById(R.id.cb_hospital);
                // remont
                CheckBox cbNeedRemont = (CheckBox) convertView.findViewById(R.id.cb_wrench);
                // akum
                CheckBox cbNeedAccum = (CheckBox) convertView.findViewById(R.id.cb_battery);
                // fuel
                CheckBox cbNeedFuel = (CheckBox) convertView.findViewById(R.id.cb_fuel);

                // The boxes are made non-clickable so they only display state and cannot be
                // toggled from the list. Below, each box is checked when its count is above zero
                // and unchecked otherwise, including for recycled rows.
                cbNeedTransp.setClickable(false);
                cbNeedPeople.setClickable(false);
                cbNeedJurist.setClickable(false);
                cbNeedMedical.setClickable(false);
                cbNeedRemont.setClickable(false);
                cbNeedAccum.setClickable(false);
                cbNeedFuel.setClickable(false);

                // Transport
                if (item.needTransp > 0) {
                    cbNeedTransp.setChecked(true);
                } else {
                    cbNeedTransp.setChecked(false);
                }
                // People
                if (item.needPeople > 0) {
                    cbNeedPeople.setChecked(true);
                } else {
                    cbNeedPeople.setChecked(false);
                }
                // Jurist
                if (item.needJurist > 0) {
                    cbNeedJurist.setChecked(true);
                } else {
                    cbNeedJurist.setChecked(false);
                }
                // Medical
                if (item.needMedical > 0) {
                    cbNeedMedical.setChecked(true);
                } else {
                    cbNeedMedical.setChecked(false);
                }
                // Remont
                if (item.needRemont > 0) {
                    cbNeedRemont.setChecked(true);
                } else {
                    cbNeedRemont.setChecked(false);
                }
                // Accum
                if (item.needAccum > 0) {
                    cbNeedAccum.setChecked(true);
                } else {
                    cbNeedAccum.setChecked(false);
                }
                // Fuel
                if (item.needFuel > 0) {
                    cbNeedFuel.setChecked(true);
                } else {
                    cbNeedFuel.setChecked(false);
                }

            }
            // The same view is returned whether it was recycled or newly inflated.
            return convertView;
        }
    }
}
