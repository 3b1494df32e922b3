/*
 * Searches other users by a typed pattern and lets the user send a friend request to a result. A
 * tap on search, or each onResume through reRefresh, cleans the pattern and starts
 * NetworkIntentService with requestType friend_search. The reply comes back as a local
 * BROADCAST_FRIEND_SEARCH broadcast: brFriendsNew reads the stored response from PrefManager and
 * hands it to reDisplayJSON. reDisplayJSON refills friendList, the list the adapter was built
 * over, then sorts it and notifies the adapter. The view fields exist only after onCreateView, and
 * the receiver is unregistered before each registration so it is never held twice.
 */
package bg.fennevik.app.friends;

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

public class FriendsAddFragment extends Fragment {

    /**
     * reDisplayJSON clears and refills this same instance, which each adapter from onCreateView is
     * built over, and then calls notifyDataSetChanged.
     */
    ArrayList<Friend> friendList = new ArrayList<Friend>();
    /**
     * Created anew in every onCreateView; reDisplayJSON reaches it only after its view check
     * passes, and those views are set in the same call.
     */
    FriendsListRVAdapter adapter;
    /**
     * Both stay null until onCreateView, and reDisplayJSON drops any reply that arrives while they
     * are null.
     */
    private RecyclerView recyclerView = null;
    private TextView tv = null;
    private ProgressBar progressbar;
    private CustomEditText etPattern;
    private ImageButton btnSearch;
    /**
     * Built once in onCreate; registered from onCreateView, onStart and onResume, and removed in
     * onPause, onStop and onDestroyView.
     */
    private BroadcastReceiver brFriendsNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("6666fr2", "onCreate");
        brFriendsNew = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("6666fr2", "fragment brFriendsNew.onReceive");
                System.gc();
                // Broadcasts on this action are handled only when request_type is friend_search; a
                // missing or different type is ignored.
                if (intent.hasExtra("request_type"))
                    if (intent.getStringExtra("request_type").equals("friend_search")) {
                        // the service stores the response in preferences instead of the intent
                        PrefManager pref = PrefManager.getInstance(getActivity());
                        // The entry is cleared right after it is read, so a later broadcast
                        // without a fresh response parses an empty string, fails in the JSON
                        // constructor and ends the loading with an error.
                        String response = pref.getDynamic("friend_search");
                        pref.setDynamic("friend_search","");
                        Log.e("6666fr2", "fragment brFriendsNew.onReceive response=" + response);
                        reDisplayJSON(response);

                    }
            }
        };
    }

    /**
     * Parses a search response and refills the list. It does nothing until onCreateView has set
     * the views; when "st" is not "0" or the reply cannot be read, the loading ends with an error
     * and the search button is enabled again.
     */
    public void reDisplayJSON(String response) {
        Log.e("6666fr2", "reDisplayJSON");
        if ((recyclerView != null) && (tv != null)) {
            try {
                JSONObject jo = new JSONObject(response);
                // Only an exact "0" counts as success. A missing "st" or "friends" key throws into
                // the catch below, which ends the loading with showFailed as well.
                if (jo.getString("st").equals("0")) {
                    JSONArray elementArray = jo.getJSONArray("friends");
                    // Cleared before the length check, so an empty result also empties the rows,
                    // and the adapter is still notified below.
                    friendList.clear();
                    if (elementArray.length() == 0) {
                        tv.setText(getResources().getString(R.string.no_friends_found));
                        tv.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        try {
                            // The keyboard is hidden only when results arrive; any failure here is
                            // logged and the list is still filled.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null && getView() != null) imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        } catch (Exception e) {
                            Log.e("6666fraf", "Exception ", e);
                        }
                        // The count comes from the array length and is set before any element is
                        // parsed; the visibility lines below run only if every element parsed.
                        tv.setText(getResources().getString(R.string.friends_found_quantity, elementArray.length()));
                        for (int i = 0; i < elementArray.length(); i++) {
                            // A malformed element throws and skips the rest of this block. The
                            // catch then announces the partly filled list to the adapter.
                            friendList.add(new Friend((JSONObject) elementArray.get(i)));
                        }
                        tv.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // Sorting runs on both branches before the adapter is notified, so the rows
                    // appear in SortFriends order.
                    Collections.sort(friendList, new SortFriends());
                    adapter.notifyDataSetChanged();
                    progressbar.setVisibility(View.GONE);
                    btnSearch.setEnabled(true);
                } else showFailed();
            } catch (
                    Exception e
                    )

            {
                Log.e("6666fraf", "Exception ", e);
                showFailed();
            }
        }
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
        Log.e("6666fr2", "onCreateView");
        try {
            // Unregistering before registering keeps a single registration however many of
            // onCreateView, onStart and onResume run in a row; a failure here is only logged.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsNew);
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriendsNew,
                new IntentFilter("BROADCAST_FRIEND_SEARCH"));
        final View view = inflater.inflate(R.layout.fragment_friends_add, container, false);
        // A tap on a row opens alert for that friend.
        adapter = new FriendsListRVAdapter(friendList, getActivity(), new FriendsListRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Friend friend) {
                alert(friend);
            }
        });
        tv = (TextView) view.findViewById(R.id.friendsAddTV);
        recyclerView = (RecyclerView) view.findViewById(R.id.friendsAddRecyclerView);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);
        etPattern = (CustomEditText) view.findViewById(R.id.etFriendPattern);
        btnSearch = (ImageButton) view.findViewById(R.id.btnFriendSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // The button is disabled before sending, after the text watcher has run for
                    // the cleaned text, and reDisplayJSON enables it again. With an empty pattern
                    // it stays disabled, and only the text watcher enables it.
                    tv.setText("");
                    // Trims the text and removes every line made only of spaces or tabs, together
                    // with its line break. Example: "  ann\n\n bob " trims to "ann\n\n bob", and
                    // removing the empty second line gives "ann\n bob". Spaces inside kept lines
                    // stay.
                    final String pattern = etPattern.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
                    etPattern.setText(pattern);
                    btnSearch.setEnabled(false);
                    // An empty pattern sends no request and leaves the list's visibility as it
                    // was, showing only the empty-pattern hint.
                    if (pattern.length() == 0) {
                        progressbar.setVisibility(View.GONE);
                        tv.setText(getResources().getString(R.string.no_friends_found_empty));
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            // A 30 ms vibration confirms the search; any failure to get or use the
                            // vibrator is ignored.
                            Vibrator vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(30);
                        } catch (Exception e) {
                        }
                        recyclerView.setVisibility(View.GONE);
                        progressbar.setVisibility(View.VISIBLE);
                        // Nothing comes back to this call; reDisplayJSON runs only when
                        // brFriendsNew later receives the matching broadcast.
                        Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                        intent.putExtra("requestType", "friend_search");
                        intent.putExtra("pattern", pattern);
                        getActivity().startService(intent);
                    }
                }
            }
        });

        // Keeps the button and label in step with the cleaned text, which needs at least two
        // characters. Example: " a " cleans to "a" of length 1, so the button is disabled and the
        // empty-pattern hint shows; "ab" enables it and clears the label.
        etPattern.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    btnSearch.setEnabled(!(s.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length() <= 1));
                    if (s.toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "").length() < 2) {
                        tv.setText(getResources().getString(R.string.no_friends_found_empty));
                    } else tv.setText("");
                }
            }
        });
        setRecyclerView();
        return view;
    }

    /**
     * Opens a dialog with the user's avatar, whose address is built from the phone through
     * URLS.server, the name, and a button that sends a friend request.
     */
    private void alert(Friend friend) {
        Log.e("6666fr2", "FriendNewFragment.alert(" + friend.name + ")");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_friend_new);
        dialog.setTitle("");
        SimpleDraweeView avatar = (SimpleDraweeView) dialog.findViewById(R.id.friendNewDialogAvatar);
        avatar.setImageURI(Uri.parse(URLS.server("https://www.riders.example/get_avatar.php?p=" + friend.phone)));

        TextView tvName = (TextView) dialog.findViewById(R.id.friendNewDialogName);
        tvName.setText(friend.name);

        Button btnNew = (Button) dialog.findViewById(R.id.btn_FRLD_new);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                    // The request carries the phone as text and the current cleaned pattern. The
                    // list is then hidden and the spinner shown until a reply is handled. When
                    // offline, isOnline shows its alert and this dialog stays open.
                    intent.putExtra("requestType", "friend_new");
                    intent.putExtra("friendphone", String.valueOf(friend.phone));
                    final String pattern = etPattern.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
                    etPattern.setText(pattern);
                    intent.putExtra("pattern", pattern);
                    getActivity().startService(intent);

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
        Log.e("6666fr2", "onDestroyView");
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsNew);
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
    }


    @Override
    public void onPause() {
        Log.e("6666fr2", "onPause");
        super.onPause();
        // While the receiver is off between pause and the next onStart or onResume, a reply
        // broadcast is not received; onResume's reRefresh sends the search again.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsNew);
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
    }


    @Override
    public void onStop() {
        Log.e("6666fr2", "onStop");
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsNew);
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
    }

    @Override
    public void onStart() {
        Log.e("6666fr2", "onStart");
        super.onStart();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsNew);
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriendsNew, new IntentFilter("BROADCAST_FRIEND_SEARCH"));
    }

    @Override
    public void onResume() {
        Log.e("6666fr2", "onResume");
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsNew);
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriendsNew, new IntentFilter("BROADCAST_FRIEND_SEARCH"));
        // Every resume reruns the search with the current pattern.
        reRefresh();
    }

    /**
     * Resends the search for the current cleaned pattern. Unlike the button, it neither disables
     * search nor vibrates. It hides the label and list before the empty check, so an empty pattern
     * leaves the list hidden and shows only the hint. Any exception in here is logged and ignored.
     */
    public void reRefresh() {
        try {
            if (isOnline()) {
                recyclerView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                intent.putExtra("requestType", "friend_search");
                final String pattern = etPattern.getText().toString().trim().replaceAll("(?m)^[ \t]*\r?\n", "");
                etPattern.setText(pattern);
                if (pattern.length() == 0) {
                    progressbar.setVisibility(View.GONE);
                    tv.setText(getResources().getString(R.string.no_friends_found_empty));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    intent.putExtra("pattern", pattern);
                    getActivity().startService(intent);
                    progressbar.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("6666fraf", "Exception ", e);
        }
    }

    /**
     * Returns true only when an active network exists and reports connected; otherwise it shows a
     * no-internet alert and returns false, so each caller simply skips its request.
     */
    boolean isOnline() {
        boolean result;
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        result = (netInfo != null && netInfo.isConnected());
        if (!result)
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.myPid();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        return result;

    }

    private void setRecyclerView() {
        Log.e("6666fr2", "setRecyclerView");
        // Needs both recyclerView and adapter, so onCreateView calls it last, after both are set.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }
}
