/*
 * Runs one screen in four modes, chosen by the "mode" extra of its launch intent: searching
 * people, searching groups, listing a group's members, or searching people to invite to a group.
 * onResume reads the mode and, for member and invite modes, the group id, name and role into
 * fields. It then either waits for a typed pattern or starts a request at once. Every request goes
 * to NetworkIntentService with mReceiver attached. Answers arrive in onReceiveResult, which parses
 * the JSON into the shared convList through the adapter. Tapping a row opens a dialog whose
 * buttons depend on the same mode and role fields, so onResume must set them before any request or
 * dialog uses them.
 */
package bg.fennevik.app.mess;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import bg.fennevik.app.IntentServiceResultReceiver;
import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.view.CustomEditText;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also serves as the result callback for every background request it starts, so one
 * onReceiveResult handles search, member and join answers alike.
 */
public class ActPMContactSearch
        extends AppCompatActivity implements IntentServiceResultReceiver.Receiver
{
    private PrefManager pref;
    /**
     * Put into each service intent as the "receiver" extra so the service can report back here. It
     * is built with a Handler created in onCreate, so results are delivered on the main thread,
     * where touching views is allowed.
     */
    private IntentServiceResultReceiver mReceiver;

    private TextView actTitle;
    private TextView tv = null;
    private RecyclerView rv = null;
    ProgressBar progressBar;
    private CustomEditText et = null;
    private ImageButton btnSearch;
    AdapterPMDigest adapter;
    /**
     * Backing list handed to the adapter at construction. Each successful answer clears it before
     * the adapter adds the new rows, so results replace rather than pile up.
     */
    ArrayList<PMConversation> convList = new ArrayList<>();

    /**
     * Chosen in onResume from the launch intent. It drives the title, whether a request starts
     * automatically, which result texts appear and which buttons the item dialog shows. A value
     * matching none of the cases falls into switch defaults that do nothing.
     */
    private String mode = ""; // individual, group, members, invite_to_group
    private String convName = "";
    private String convId = "";
    /**
     * Read from the intent only in the members and invite_to_group modes and forwarded with every
     * search request. In members mode a value of 0 hides the dialog's second button.
     */
    private int role = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mess_contact_search);

        // The receiver must be created and bound before any startService call, because sendRequest
        // and the onResume requests pass it along.
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        pref = PrefManager.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMessCntSearch);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        tv = (TextView) findViewById(R.id.tvMessCntSearch);
        actTitle = (TextView) findViewById(R.id.actTitle);
        rv = (RecyclerView) findViewById(R.id.rvMessCntSearch);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        et = (CustomEditText) findViewById(R.id.etMessCntSearch);
        btnSearch = (ImageButton) findViewById(R.id.btnMessCntSearch);
        // isOnline shows its own dialog when offline, so nothing is sent then. When online the
        // button is disabled for the whole request to prevent duplicate submissions.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    btnSearch.setEnabled(false);
                    tv.setText("");
                    // After trimming, the multiline regex deletes every line that is empty or
                    // holds only spaces and tabs. For example "ab\n\n cd" becomes "ab\n cd". Only
                    // the cleaned text is measured and sent.
                    String pattern = et.getText().toString().trim().replaceAll( "(?m)^[ \t]*\r?\n", "");
                    // Patterns shorter than two characters are never sent; the "nothing to search"
                    // hint is shown instead.
                    if (pattern.length() < 2) {
                        progressBar.setVisibility(View.GONE);
                        tv.setText(getResources().getString(R.string.no_friends_found_empty));
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        // Gives 30 ms of haptic feedback. Any failure here is ignored so the
                        // request is still sent.
                        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30); } catch(Exception e) {}
                        sendRequest(pattern);
                    }
                }
            }
        });
        // Applies the same cleaning and two-character rule as the click handler, so the button is
        // enabled exactly when a click would send a request. For example, "a " trims to "a", which
        // has length 1, so the button is disabled and the empty hint appears; "ab" enables it and
        // shows the press-to-search text.
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    btnSearch.setEnabled(s.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length() > 1);
                    if (s.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length() < 2) {
                        tv.setText(getResources().getString(R.string.no_friends_found_empty));
                    } else {
                        tv.setText(getResources().getString(R.string.press_to_search));
                    }
                }
            }
        });

        // Rows whose id equals the user's own mobile number from PrefManager open no dialog, so
        // the user cannot act on themselves.
        adapter = new AdapterPMDigest(convList, this, new AdapterPMDigest.OnItemClickListener() {
            @Override public void onItemClick(PMConversation pItem) {
                if (!pItem.id.equals(pref.getMobileNumber())) {
                    alert(pItem);
                }
            }
        }, new AdapterPMDigest.OnItemLongClickListener() {
            @Override public void onItemLongClick(PMConversation pItem) {
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }

    /**
     * Hides the list and shows the spinner, then sends a mess_contact_search request. The request
     * carries the pattern plus the current mode, convId, convName and role, so those fields must
     * already be set by onResume. The answer is handled in the mess_contact_search branch of
     * onReceiveResult.
     */
    private void sendRequest(String pPattern) {
        rv.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, NetworkIntentService.class);
        intent.putExtra("requestType", "mess_contact_search");
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("pattern", pPattern);
        intent.putExtra("mode", mode);
        intent.putExtra("convid", convId);
        intent.putExtra("convname", convName);
        intent.putExtra("role", role);
        startService(intent);
    }

    /**
     * Runs on every return to the foreground: it empties the field and the list, then rereads the
     * intent, which onNewIntent may have replaced. Clearing the text also fires the TextWatcher,
     * which disables the search button and restores the empty hint.
     */
    @Override
    public void onResume() {
        super.onResume();
        et.setText("");
        hideSoftKeyboard();
        adapter.clear();
        Intent intent = getIntent();
        // A missing mode closes the screen through finish().
        if (intent.hasExtra("mode")) {
            mode = intent.getStringExtra("mode");
        } else {
            finish();
        }
        switch (mode) {
            case "individual":
                actTitle.setText(getResources().getString(R.string.title_activity_mess_cnt_search));
                break;
            case "group":
                // Group mode lists groups straight away by sending an empty pattern. This path
                // skips the two-character minimum that the search button enforces.
                sendRequest("");
                actTitle.setText(getResources().getString(R.string.title_activity_mess_grp_search));
                break;
            case "members":
                if (intent.hasExtra("convname")) {
                    convName = intent.getStringExtra("convname");
                } else {
                    finish();
                }
                if (intent.hasExtra("convid")) {
                    convId = intent.getStringExtra("convid");
                } else {
                    finish();
                }
                if (intent.hasExtra("role")) {
                    role = intent.getIntExtra("role", 0);
                } else {
                    finish();
                }
                actTitle.setText(convName);
                // Members mode needs no typing, so the search row is hidden and one
                // get_group_members request for this group id fills the list.
                findViewById(R.id.rlEditMessCntSearch).setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                Intent sIntent = new Intent(this, NetworkIntentService.class);
                sIntent.putExtra("requestType", "get_group_members");
                sIntent.putExtra("receiver", mReceiver);
                sIntent.putExtra("convid", intent.getStringExtra("convid"));
                startService(sIntent);
                break;
            case "invite_to_group":
                if (intent.hasExtra("convname")) {
                    convName = intent.getStringExtra("convname");
                } else {
                    finish();
                }
                if (intent.hasExtra("convid")) {
                    convId = intent.getStringExtra("convid");
                } else {
                    finish();
                }
                if (intent.hasExtra("role")) {
                    role = intent.getIntExtra("role", 0);
                } else {
                    finish();
                }
                // The title is formatted with the group name, and the search row is shown so the
                // user can look up people. Their search requests carry convId, convName and role.
                actTitle.setText(getResources().getString(R.string.invite_to_group_, convName));
                findViewById(R.id.rlEditMessCntSearch).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The window token comes from the focused view, so nothing is attempted when no view has
     * focus. Failures are logged rather than thrown.
     */
    private void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.e("6666apms", "Exception ", e);
            }
        }
    }

    /**
     * Returns true only when an active network reports itself connected. When offline it also
     * shows an alert whose OK button closes the activity. The alert does not block, so callers
     * simply use the returned false to skip their request.
     */
    boolean isOnline () {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean online = netInfo != null && netInfo.isConnected();
        if (!online) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return online;
    }

    /**
     * resultCode follows the inline labels: 0 running, 1 finished, 2 error. Because all three
     * request kinds share one receiver, the "requestType" echoed in the bundle picks the parsing
     * branch.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        System.gc();
        switch (resultCode) {
            case 0: // running
                Log.e("6666amcs", "ActMessCS.onReceiveResult (running)");
                break;
            case 1: // finished
                progressBar.setVisibility(View.GONE);
                /* Hide progress & extract result from bundle */
                String results = resultData.getString("result");
                String requestType = resultData.getString("requestType");
                Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + "(finished) results=\"" + results + "\"");
                if (requestType != null) {
                    JSONObject jo;
                    switch (requestType) {
                        case "mess_contact_search":
                            try {
                                // The expected shape is an object whose "st" string is "0" on
                                // success and whose "pconvs" array holds the rows. Any other
                                // status is only logged.
                                jo = new JSONObject(results);
                                if (jo.has("st")) {
                                    String status = jo.getString("st");
                                    Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + "(finished) st=\"" + status + "\"");
                                    if (status.equals("0")) {
                                        if (jo.has("pconvs")) {
                                            // Clearing happens only once a valid array is present,
                                            // so failed answers leave the previous rows visible.
                                            convList.clear();
                                            JSONArray jArr = jo.getJSONArray("pconvs");
                                            Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + "(finished) pconvs length=" + jArr.length());
                                            // The empty-result message is set only for individual
                                            // and group modes. In invite_to_group mode the text
                                            // view keeps whatever it showed before.
                                            if (jArr.length() == 0) {
                                                if (mode.equals("individual")) {
                                                    tv.setText(getResources().getString(R.string.no_friends_found));
                                                }
                                                if (mode.equals("group")) {
                                                    tv.setText(getResources().getString(R.string.no_groups_found));
                                                }
                                                tv.setVisibility(View.VISIBLE);
                                                rv.setVisibility(View.GONE);
                                            } else {
                                                hideSoftKeyboard();
                                                // The count passed to the plural-style string is the
                                                // array length. For example, three entries in group
                                                // mode show groups_found_quantity with 3.
                                                adapter.addFromJSONArray(jArr);
                                                if (mode.equals("individual")) {
                                                    tv.setText(getResources().getString(R.string.friends_found_quantity, jArr.length()));
                                                }
                                                if (mode.equals("group")) {
                                                    tv.setText(getResources().getString(R.string.groups_found_quantity, jArr.length()));
                                                }
                                                tv.setVisibility(View.VISIBLE);
                                                rv.setVisibility(View.VISIBLE);
                                            }
                                            progressBar.setVisibility(View.GONE);
                                            // The search button, disabled on click, is enabled
                                            // again here. On the other paths the TextWatcher
                                            // enables it on the next edit of a long enough
                                            // pattern.
                                            btnSearch.setEnabled(true);
                                        } else {
                                            Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " no pconvs");
                                        }
                                    } else {
                                        Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " st<>0=" + status);
                                    }

                                } else {
                                    Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " no st");
                                }
                            } catch (Exception e) {
                                tv.setText(getResources().getString(R.string.alert_mes_no_internet_server));
                                tv.setVisibility(View.VISIBLE);
                                btnSearch.setEnabled(true);
                            }
                            break;
                        case "get_group_members":
                            try {
                                jo = new JSONObject(results);
                                if (jo.has("st")) {
                                    String status = jo.getString("st");
                                    Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + "(finished) st=\"" + status + "\"");
                                    if (status.equals("0")) {
                                        // Member lists come under "members" instead of "pconvs"
                                        // but hold rows that the same adapter method reads.
                                        if (jo.has("members")) {
                                            convList.clear();
                                            JSONArray jArr = jo.getJSONArray("members");
                                            if (jArr.length() == 0) {
                                                tv.setText(getResources().getString(R.string.no_members));
                                                tv.setVisibility(View.VISIBLE);
                                                rv.setVisibility(View.GONE);
                                            } else {
                                                hideSoftKeyboard();
                                                tv.setText(getResources().getString(R.string.members_quantity, jArr.length()));
                                                adapter.addFromJSONArray(jArr);
                                                tv.setVisibility(View.VISIBLE);
                                                rv.setVisibility(View.VISIBLE);
                                            }
                                            progressBar.setVisibility(View.GONE);
                                        } else {
                                            Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " no pconvs");
                                        }
                                    } else {
                                        Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " st<>0=" + status);
                                    }

                                } else {
                                    Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " no st");
                                }
                            } catch (Exception e) {
                                tv.setText(getResources().getString(R.string.alert_mes_no_internet_server));
                                tv.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Answer to the join request sent from the dialog. The activity closes
                        // whether "st" is "0" or not; it stays open only when "st" is absent or
                        // the body fails to parse.
                        case "join_group":
                            try {
                                jo = new JSONObject(results);
                                if (jo.has("st")) {
                                    String status = jo.getString("st");
                                    Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + "(finished) st=\"" + status + "\"");
                                    if (status.equals("0")) {
                                        finish();
                                    } else {
                                        Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " st<>0=" + status);
                                        finish();
                                    }
                                } else {
                                    Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " no st");
                                }
                            } catch (Exception e) {
                                Log.e("6666amcs", "ActMessCS.onReceiveResult " + requestType + " exception", e);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Error results show the server-unreachable text. The list and button are left as they
            // were.
            case 2: // error
                progressBar.setVisibility(View.GONE);
                /* Handle the error */
                tv.setText(getResources().getString(R.string.alert_mes_no_internet_server));
                break;
        }
        System.gc();
    }

    /**
     * Builds the per-row dialog from the dialog_pconv layout, showing the row's avatar and name.
     * It then wires the first button, and sometimes the second, according to mode and role.
     */
    private void alert(PMConversation pItem) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pconv);
        dialog.setTitle("");

        SimpleDraweeView img = dialog.findViewById(R.id.friendNewDialogAvatar);
        // The avatar is loaded by Fresco's SimpleDraweeView from a server address built by
        // appending the row id as a query parameter.
        img.setImageURI(Uri.parse(URLS.server("https://www.riders-app.example/get_avatar.php?p=" + pItem.id)));

        TextView tvName = dialog.findViewById(R.id.friendNewDialogName);
        tvName.setText(pItem.name);

        Button btnNew = dialog.findViewById(R.id.btn_FRLD_new);
        Button btnDel = dialog.findViewById(R.id.btn_FRLD_del);
        switch (mode) {
            case "individual":
                btnNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comment_account_black_48dp, 0 , 0, 0);
                btnNew.setText(getResources().getString(R.string.message));
                btnNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {
                            dialog.dismiss();
                            // The activity closes before the conversation screen opens, so Back
                            // does not return to the search. CLEAR_TOP with SINGLE_TOP reuses an
                            // existing ActPMDigest in the task, delivering the extras through its
                            // onNewIntent instead of stacking a new copy.
                            finish();
                            Intent intent = new Intent(ActPMContactSearch.this, ActPMDigest.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("pconv_id", pItem.id);
                            intent.putExtra("pconv_name", pItem.name);
                            startActivity(intent);
                        }
                    }
                });
                btnNew.setVisibility(View.VISIBLE);
                btnDel.setVisibility(View.GONE);
                break;
            case "group":
                btnNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account_plus_black_48dp, 0 , 0, 0);
                btnNew.setText(getResources().getString(R.string.join_group));
                btnNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {
                            dialog.dismiss();
                            // The spinner stays visible until the join_group answer arrives, and
                            // that branch of onReceiveResult then closes this screen.
                            progressBar.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(ActPMContactSearch.this, NetworkIntentService.class);
                            intent.putExtra("requestType", "join_group");
                            intent.putExtra("receiver", mReceiver);
                            intent.putExtra("conv", pItem.id);
                            startService(intent);
                        }
                    }
                });
                btnNew.setVisibility(View.VISIBLE);
                btnDel.setVisibility(View.GONE);
                break;
            case "members":
                btnNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comment_account_black_48dp, 0 , 0, 0);
                btnNew.setText(getResources().getString(R.string.message));
                btnNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {
                            dialog.dismiss();
                            finish();
                            Intent intent = new Intent(ActPMContactSearch.this, ActPMDigest.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("pconv_id", pItem.id);
                            intent.putExtra("pconv_name", pItem.name);
                            startActivity(intent);
                        }
                    }
                });
                btnNew.setVisibility(View.VISIBLE);
                // A role of 0 leaves only the message button. Any other role also shows the
                // second, "remove from group" labelled button.
                if (role == 0) {
                    btnDel.setVisibility(View.GONE);
                } else {
                    btnDel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account_off_grey600_48dp, 0, 0, 0);
                    btnDel.setText(getResources().getString(R.string.remove_from_group));
                    btnDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isOnline()) {
                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(ActPMContactSearch.this, ActPMDigest.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("pconv_id", pItem.id);
                                intent.putExtra("pconv_name", pItem.name);
                                startActivity(intent);
                            }
                        }
                    });
                    btnDel.setVisibility(View.VISIBLE);
                }
                break;
            // invite_to_group and unknown modes leave both buttons as the layout defines them,
            // with no click handlers attached here.
            default: break;
        }

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, acts exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replacing the stored intent matters because onResume, which follows onNewIntent, reads its
     * mode and group extras from getIntent(); without this it would keep using the first launch's
     * extras.
     */
    @Override public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        System.gc();
    }
}
