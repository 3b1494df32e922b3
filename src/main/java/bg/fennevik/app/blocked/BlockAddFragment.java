/*
 * Lets the user search for people by a typed pattern and block one of them, with the matches shown
 * in a list. A search is started by the button, or on resume when online and the pattern is not
 * blank, and sends a "block_search" request to NetworkIntentService. The reply arrives as a local
 * "BROADCAST_BLOCK_SEARCH" broadcast: its text is read from PrefManager and rendered by
 * reDisplayJSON. Tapping a row opens a dialog whose button sends a "block_user" request with that
 * row's phone and the current pattern. The receiver is unregistered and registered again at
 * several lifecycle steps, and replies are ignored until onCreateView has set the views.
 */
package bg.fennevik.app.blocked;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.Utils;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.view.CustomEditText;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockAddFragment extends Fragment {
    /**
     * Built in onCreateView over blockList, once per created view, and notified after each
     * successful reply.
     */
    BlockedListRVAdapter adapter;
    /**
     * Rows of the latest successful search. It is cleared and refilled in place and never
     * reassigned in this class, so the adapter built over it keeps the same list.
     */
    ArrayList<Blocked> blockList = new ArrayList<>();
    /**
     * recyclerView and tv stay null until onCreateView runs, and reDisplayJSON returns early while
     * either is null.
     */
    private RecyclerView recyclerView = null;
    /**
     * Status label that shows the match count, the empty-search hint or the failure text.
     */
    private TextView tv = null;
    private CustomEditText etPattern;
    /**
     * Enabled only while the cleaned pattern has at least two characters. It is disabled while a
     * search is in flight and enabled again when a reply or a failure ends it.
     */
    private ImageButton btnSearch;
    private ProgressBar progressbar;
    /**
     * Created once in onCreate. It is registered from onCreateView, onStart and onResume and
     * removed in onPause, onStop and onDestroyView, so replies that arrive while the fragment is
     * paused are not handled.
     */
    private BroadcastReceiver brBlockNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("6666bl2","onCreate");

        // Only the request_type extra is read from the intent. The reply text itself is taken from
        // PrefManager under the key "block_search".
        brBlockNew = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("6666bl2","fragment brBlockNew.onReceive");
                System.gc();
                // Broadcasts on this action with any other request_type, or none, are ignored.
                if (intent.hasExtra("request_type") && intent.getStringExtra("request_type").equals("block_search")) {
                    PrefManager pref = PrefManager.getInstance(getActivity());
                    String response = pref.getDynamic("block_search");
                    // The stored response is cleared after it is read, so a later broadcast cannot
                    // display the same result again. In that case it finds an empty string and the
                    // JSON parse fails into the catch, which ends the loading with an error.
                    pref.setDynamic("block_search", "");
                    Log.e("6666bl2", "fragment brBlockNew.onReceive response=" + response );
                    reDisplayJSON(response);
                }
            }
        };
    }


    /**
     * Renders a "block_search" reply. The reply is a JSON object with st and, when st is "0", an
     * array blocks in which each element becomes one Blocked. Zero elements show the no-match text
     * and hide the list. Otherwise the label gets the count, so three elements fill the count
     * string with 3.
     */
    public void reDisplayJSON(String response) {
        Log.e("6666bl2","reDisplayJSON");
        // If this runs before the view exists, the reply is not shown, and the receiver has
        // already cleared it from PrefManager.
        if (recyclerView ==null) return;
        if (tv ==null) return;
        try
        {
            JSONObject jo =  new JSONObject(response);
            // The list is only touched when st is "0". Any other status, like an unreadable reply,
            // ends the loading with an error and enables the search button again.
            if (jo.getString("st").equals("0")){
                JSONArray elementArray = jo.getJSONArray("blocks");
                // Cleared before the count check, so an empty blocks array also empties what the
                // adapter shows.
                blockList.clear();
                if ( elementArray.length()==0 ){
                    tv.setText(getResources().getString(R.string.no_friends_found));
                    tv.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }else{
                    // The keyboard is hidden only when there are matches. A failure here is only
                    // logged, and the results are still shown.
                    try{
                        InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
                        if ((imm != null)&&(getView()!=null)){
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    }catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
                    tv.setText(getResources().getString(R.string.friends_found_quantity, elementArray.length()));
                    // An element that is not a JSON object, or any exception from the Blocked
                    // constructor, sends the whole reply to the failure path.
                    for (int i = 0; i < elementArray.length(); i++) {
                        JSONObject element = (JSONObject) elementArray.get(i);
                        blockList.add(new Blocked(element));
                    }
                    tv.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Sorted with SortBlocked after all rows are added and before the adapter is
                // notified, so the list is drawn in that comparator's order.
                Collections.sort(blockList, new SortBlocked());
                adapter.notifyDataSetChanged();
                progressbar.setVisibility(View.GONE);
                // Search is enabled again once the reply is in. The click handler disabled it
                // before the request was sent.
                btnSearch.setEnabled(true);
            } else showFailed();
        }catch (Exception eee){ Log.e("6666baf","Exception ", eee ); showFailed(); }
    }

    /**
     * Ends the loading after a failed or unreadable reply: the spinner goes, the rows the adapter
     * holds show again, search can be tapped again and the label says the request failed.
     */
    private void showFailed() {
        Utils.showFailed(recyclerView, progressbar, tv);
        btnSearch.setEnabled(true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("6666bl2","onCreateView");
        // Removing the receiver before adding it keeps a single registration.
        // LocalBroadcastManager would otherwise deliver each reply once for every registration.
        try{LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlockNew);}catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((brBlockNew), new IntentFilter("BROADCAST_BLOCK_SEARCH"));

        View view = inflater.inflate(R.layout.fragment_friends_add, container, false);

        // A new adapter is made each time the view is created, over the same blockList, so rows
        // from the last search are still in it.
        adapter = new BlockedListRVAdapter(blockList, getActivity(), new BlockedListRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Blocked item) {  alert(item); }
        });
        tv = (TextView) view.findViewById(R.id.friendsAddTV);
        recyclerView = (RecyclerView) view.findViewById(R.id.friendsAddRecyclerView);
        progressbar=(ProgressBar) view.findViewById(R.id.progressbar);

        etPattern = (CustomEditText)view.findViewById(R.id.etFriendPattern);
        btnSearch = (ImageButton) view.findViewById(R.id.btnFriendSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, isOnline shows its alert and the click does nothing else, so the
                // button stays enabled.
                if (isOnline()) {
                    tv.setText("");
                    // Trims the text, then removes every line that is empty or holds only spaces
                    // or tabs, together with its line break. For example "ab\n \ncd" becomes
                    // "ab\ncd".
                    String pattern = etPattern.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
                    // Writing the cleaned text back fires the text watcher, which may also put the
                    // short-input hint into tv.
                    etPattern.setText(pattern);
                    // Disabled after setText, whose text watcher would enable it again.
                    btnSearch.setEnabled(false);
                    // This branch runs only when the pattern was blank after cleaning. The button
                    // stays disabled until the user types again.
                    if (pattern.length() == 0) {
                        progressbar.setVisibility(View.GONE);
                        tv.setText(getResources().getString(R.string.no_friends_found_empty));
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        // Vibrates for 30 ms. Any exception is ignored so that the search still
                        // starts.
                        try {
                            Vibrator vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(30);
                        } catch (Exception ignore) {}
                        // The list stays hidden and the spinner stays visible until reDisplayJSON
                        // or showFailed ends the loading.
                        recyclerView.setVisibility(View.GONE);
                        progressbar.setVisibility(View.VISIBLE);
                        // The cleaned pattern goes out as the "pattern" extra of a "block_search"
                        // request, and the reply comes back through brBlockNew.
                        Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                        intent.putExtra("requestType", "block_search");
                        intent.putExtra("pattern", pattern);
                        getActivity().startService(intent);
                    }
                }
            }
        });

        etPattern.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            public void afterTextChanged(Editable c) {
                // search needs at least two characters once blank lines are stripped
                if (c != null) {
                    // Example: "a " trims to "a", length 1, so search is disabled and tv shows the
                    // hint. "ab" has length 2, which enables search and clears tv.
                    btnSearch.setEnabled(c.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length() > 1);
                    if ((c.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length() <2)) tv.setText(getResources().getString(R.string.no_friends_found_empty));
                    else  tv.setText("");
                }
            }
        });

        setRecyclerView();

        return view;
    }


    /**
     * Returns true only when there is an active network that reports itself connected. Otherwise
     * it shows an alert and returns false, and every caller then skips its request.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean result = netInfo != null && netInfo.isConnected();
        if ( !result ){
            new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.alert_mes_no_internet)).setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { android.os.Process.myPid(); } }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        return result;
    }


    /**
     * Opens a dialog for one search result, with a button that sends a block request for that
     * person. The dialog layout is shared with adding a friend, so its button is restyled here
     * with a red icon, red text and the block label.
     */
    private void alert(final Blocked item) {
        Log.e("6666bl2","BlockAddFragment.alert(" + item.name  + ")");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_friend_new);
        dialog.setTitle("");
        SimpleDraweeView avatar = (SimpleDraweeView) dialog.findViewById(R.id.friendNewDialogAvatar);
        // The avatar address carries the person's phone as the p parameter and is passed through
        // URLS.server before it is loaded.
        avatar.setImageURI(Uri.parse(URLS.server("https://www.app-server.example/get_avatar.php?p=" + item.phone)));
        ((TextView) dialog.findViewById(R.id.friendNewDialogName)).setText(item.name);
        Button btnNew = (Button) dialog.findViewById(R.id.btn_FRLD_new);
        btnNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account_off_red_48dp, 0, 0, 0);
        btnNew.setTextColor(getResources().getColor(R.color.red200));
        btnNew.setText(R.string.block_button);

        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                    intent.putExtra("requestType", "block_user");
                    intent.putExtra("blockphone", String.valueOf(item.phone));
                    // The current pattern is cleaned the same way as in the search click, written
                    // back to the field and sent along with the block request.
                    String pattern = etPattern.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
                    etPattern.setText(pattern);
                    intent.putExtra("pattern", pattern);
                    getActivity().startService(intent);

                    // The spinner shows until a later reply ends it. The dialog closes only once
                    // the request was sent, so when offline it stays open under the alert.
                    recyclerView.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);

                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }


    @Override
    public void onDestroyView() {
        Log.e("6666bl2", "onDestroyView");
        super.onDestroyView();
        // Any exception from unregistering is only logged, so the view can always be torn down.
        try{LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlockNew);}catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
    }

    @Override
    public void onPause() {
        Log.e("6666bl2", "onPause");
        super.onPause();
        // Dropping the receiver on pause is why onResume has to register it again.
        try{LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlockNew);}catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
    }

    @Override
    public void onStop() {
        Log.e("6666bl2", "onStop");
        super.onStop();
        try { LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlockNew);     } catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
    }

    @Override
    public void onStart() {
        Log.e("6666bl2", "onStart");
        super.onStart();
        // Unregistering first means a receiver already added in onCreateView is not registered a
        // second time.
        try { LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlockNew);     } catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((brBlockNew), new IntentFilter("BROADCAST_BLOCK_SEARCH"));
    }

    @Override
    public void onResume() {
        Log.e("6666bl2", "onResume");
        super.onResume();
        try { LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlockNew);     } catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((brBlockNew), new IntentFilter("BROADCAST_BLOCK_SEARCH"));
        // Each resume runs the current pattern as a search again.
        reRefresh();
    }

    /**
     * Runs the current pattern as a search without changing the button state. When offline, the
     * alert shows and nothing else changes. A blank pattern shows the hint instead of sending a
     * request, and any exception is logged.
     */
    public void reRefresh(){
        try{
            if (isOnline()) {
                Log.e("6666bl2","reRefresh");
                recyclerView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                intent.putExtra("requestType", "block_search");
                String pattern = etPattern.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
                etPattern.setText(pattern);
                if ( pattern.length() == 0 ){
                    progressbar.setVisibility(View.GONE);
                    tv.setText(getResources().getString(R.string.no_friends_found_empty));
                    tv.setVisibility(View.VISIBLE);
                }else{
                    intent.putExtra("pattern", pattern);
                    getActivity().startService(intent);
                    progressbar.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception eee){ Log.e("6666baf","Exception ", eee ); }
    }

    /**
     * Uses a vertical LinearLayoutManager and the adapter just built, so it must run after the
     * views are found in onCreateView.
     */
    private void setRecyclerView() {
        Log.e("6666bl2","setRecyclerView");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }
}
