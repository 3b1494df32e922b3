/*
 * Shows the current user's friends and lets the user open a friend on the map or remove them. Each
 * onResume calls reRefresh, which starts NetworkIntentService with requestType get_my_friends. The
 * reply arrives as a local BROADCAST_FRIENDS broadcast; brFriends takes the stored response from
 * PrefManager, and reDisplayJSON refills, sorts and redisplays friendList, the list the adapter is
 * built over. A row tap opens alert, whose buttons start ActMap with the friend's coordinates or
 * send a friend_delete request. The view fields exist only after onCreateView, and the receiver is
 * unregistered before each registration.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bg.fennevik.app.ActMap;
import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.Utils;
import bg.fennevik.app.helper.URLS;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsListFragment extends Fragment {
    /**
     * reDisplayJSON clears and refills this same instance, which each adapter from onCreateView is
     * built over, and then notifies the adapter.
     */
    ArrayList<Friend> friendList = new ArrayList<Friend>();
    FriendsListRVAdapter adapter;
    private RecyclerView recyclerView = null;
    private TextView tv = null;
    private ProgressBar progressbar;
    /**
     * Created once in onCreate; registered from onCreateView, onStart and onResume, and removed in
     * onPause, onStop and onDestroyView.
     */
    private BroadcastReceiver brFriends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("6666fr1", "onCreate");
        brFriends = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("6666fr1", "fragment brFriends.onReceive");
                System.gc();
                // Only broadcasts whose request_type is get_my_friends are handled; others on this
                // action are ignored.
                if (intent.hasExtra("request_type"))
                    if (intent.getStringExtra("request_type").equals("get_my_friends")) {
                        // the service stores the response in preferences instead of the intent
                        PrefManager pref = PrefManager.getInstance(getActivity());
                        String response = pref.getDynamic("get_my_friends");
                        // The entry is emptied once read, so a later broadcast with no newly
                        // stored response parses an empty string and ends with showFailed.
                        pref.setDynamic("get_my_friends","");
                        Log.e("6666fr", "fragment brFriends.onReceive response=" + response);
                        reDisplayJSON(response);
                    }
            }
        };
    }

    /**
     * Replaces the list with the friends from the response when "st" is "0". Otherwise, or on any
     * parse error (logged), the loading ends with an error and the adapter is told of the list.
     */
    public void reDisplayJSON(String response) {
        Log.e("6666fr1", "reDisplayJSON(" + response + ")");
        // A reply that arrives before onCreateView has set recyclerView and tv is dropped.
        if ((recyclerView != null) && (tv != null)) {
            try {
                JSONObject jo = new JSONObject(response);
                // A missing "st" or "friends" key throws into the catch, which is handled like a
                // non-zero status.
                if (jo.getString("st").equals("0")) {
                    JSONArray elementArray = jo.getJSONArray("friends");
                    // Cleared first, so an empty reply also empties the rows while the label shows
                    // the no-friends text.
                    friendList.clear();
                    if (elementArray.length() == 0) {
                        tv.setText(getResources().getString(R.string.no_friends));
                        tv.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        // The label count comes from the array length; for example, five entries
                        // give the friends_quantity text for 5. An element that is not a JSON
                        // object throws at the cast, and the catch then shows the failure state
                        // instead.
                        tv.setText(getResources().getString(R.string.friends_quantity, elementArray.length()));
                        for (int i = 0; i < elementArray.length(); i++) {
                            friendList.add(new Friend((JSONObject) elementArray.get(i)));
                        }
                        tv.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // Sorting runs on both branches before the adapter is notified.
                    Collections.sort(friendList, new SortFriends());
                    adapter.notifyDataSetChanged();
                    progressbar.setVisibility(View.GONE);
                } else Utils.showFailed(recyclerView, progressbar, tv);
            } catch (Exception e) {
                Log.e("6666frf", "Exception ", e);
                Utils.showFailed(recyclerView, progressbar, tv);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("6666fr1", "onCreateView");
        try {
            // Unregistering before each registration keeps one registration across onCreateView,
            // onStart and onResume; failures are only logged.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriends);
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriends,
                new IntentFilter("BROADCAST_FRIENDS"));
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        // A row tap opens alert for that friend.
        adapter = new FriendsListRVAdapter(friendList, getActivity(), new FriendsListRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Friend item) {
                alert(item);
            }
        });
        tv = (TextView) view.findViewById(R.id.friendsListTV);
        recyclerView = (RecyclerView) view.findViewById(R.id.friendsListRecyclerView);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        setRecyclerView();
        return view;
    }

    private void alert(final Friend friend) {
        Log.e("6666fr1", "FriendListFragment.alert(" + friend.name + ")");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_friend_list);
        dialog.setTitle("");
        SimpleDraweeView avatar = (SimpleDraweeView) dialog.findViewById(R.id.friendListDialogAvatar);
        avatar.setImageURI(Uri.parse(URLS.server("https://www.riders.example/get_avatar.php?p=" + friend.phone)));

        TextView tvName = (TextView) dialog.findViewById(R.id.friendListDialogName);
        tvName.setText(friend.name);

        TextView tvSince = (TextView) dialog.findViewById(R.id.friendListDialogSince);
        // The date text comes from Friend.getDateAccepted and is placed into the friend_since
        // string.
        tvSince.setText(getActivity().getResources().getString(R.string.friend_since, friend.getDateAccepted()));

        Button btnMap = (Button) dialog.findViewById(R.id.btn_FRLD_map);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP reuses an ActMap already in the task: activities above
                // it are cleared and this intent is delivered to it instead of creating another.
                // The coordinates travel as friendy and friendx, and the host activity is finished
                // afterwards.
                Intent i = new Intent(getActivity(), ActMap.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("friendy", friend.y);
                i.putExtra("friendx", friend.x);
                System.gc();
                startActivity(i);
                dialog.dismiss();
                getActivity().finish();
            }
        });

        Button btnDel = (Button) dialog.findViewById(R.id.btn_FrLD_unfriend);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // The phone is sent as text. The list and label are hidden and the spinner is
                    // shown until the reply is handled. When offline, isOnline shows its alert and
                    // the dialog stays open.
                    Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                    intent.putExtra("requestType", "friend_delete");
                    intent.putExtra("friendphone", String.valueOf(friend.phone));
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

    /**
     * True only when an active network is connected. Otherwise it shows a no-internet alert whose
     * OK only closes it, and returns false.
     */
    public boolean isOnline() {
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
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        return result;

    }

    @Override
    public void onDestroyView() {
        Log.e("6666fr1", "onDestroyView");
        super.onDestroyView();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriends);
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
    }


    @Override
    public void onPause() {
        Log.e("6666fr1", "onPause");
        super.onPause();
        // While unregistered, a reply broadcast is not received; the next onResume reloads the
        // list through reRefresh.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriends);
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
    }


    @Override
    public void onStop() {
        Log.e("6666fr1", "onStop");
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriends);
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
    }

    @Override
    public void onStart() {
        Log.e("6666fr1", "onStart");
        super.onStart();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriends);
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriends, new IntentFilter("BROADCAST_FRIENDS"));
    }

    @Override
    public void onResume() {
        Log.e("6666fr1", "onResume");
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriends);
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriends, new IntentFilter("BROADCAST_FRIENDS"));
        // Each resume reloads the whole list.
        reRefresh();
    }

    /**
     * Unlike the search screen, it sends no pattern, so every call requests the full list. The
     * spinner shows until a reply is handled, and any exception is logged and ignored.
     */
    public void reRefresh() {
        try {
            if (isOnline()) {
                recyclerView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                intent.putExtra("requestType", "get_my_friends");
                getActivity().startService(intent);
                progressbar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("6666frf", "Exception ", e);
        }
    }

    private void setRecyclerView() {
        Log.e("6666fr1", "setRecyclerView");
        // Called last in onCreateView, after recyclerView and adapter are both set.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }
}
