/*
 * Shows incoming and outgoing friend requests and lets the user accept, reject or cancel them.
 * Work is requested by starting NetworkIntentService with a requestType extra. The reply comes
 * back as the local broadcast "BROADCAST_FRIEND_REQUESTS", whose receiver reads the JSON stored in
 * PrefManager under "friend_requests" and passes it to reDisplayJSON. That method refills the
 * shared friendRequestList, sorts it with SortFriendRequests and tells FriendsRequestRVAdapter to
 * redraw, while a tab badge shows the incoming count. The receiver is registered in onCreateView,
 * onStart and onResume and removed in onPause, onStop and onDestroyView, and onResume asks for a
 * fresh list each time.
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
import android.support.design.widget.TabLayout;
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

public class FriendsRequestFragment extends Fragment {

    /**
     * Built in onCreateView around friendRequestList itself, so the list must be changed in place,
     * never replaced, for the adapter to see new data.
     */
    FriendsRequestRVAdapter adapter;

    ArrayList<FriendRequest> friendRequestList = new ArrayList<>();

    private BroadcastReceiver brFriendsRequest;
    private RecyclerView recyclerView = null;
    /**
     * Stays null until onCreateView runs; reDisplayJSON checks it and recyclerView so that replies
     * arriving before the views exist are ignored.
     */
    private TextView tv = null;
    private ProgressBar progressbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("6666fr3","onCreate");

        // Created once per fragment instance so that every register and unregister call below
        // refers to the same receiver object.
        brFriendsRequest = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("6666fr3","fragment brFriendsRequest.onReceive");
                System.gc();

                if (intent.hasExtra("request_type")) {
                    if (intent.getStringExtra("request_type").equals("friend_requests")) {

                        // pick up the data from the preferences and then clear it
                        PrefManager pref = PrefManager.getInstance(getActivity());
                        String response = pref.getDynamic("friend_requests");
                        // Because the stored value is blanked, a second broadcast with nothing new
                        // stored hands reDisplayJSON an empty string, which fails to parse and
                        // ends in Utils.showFailed.
                        pref.setDynamic("friend_requests", "");

                        Log.e("6666fr3","fragment brFriendsRequest.onReceive response=" + response);

                        reDisplayJSON(response);

                    }
                }
            }
        };

    }
    /**
     * Rebuilds the list from a JSON response; it does nothing until the views exist, and a reply
     * whose "st" is not "0" or that cannot be read ends the loading with an error.
     */
    public void reDisplayJSON(String response) {
        Log.e("6666fr3","reDisplayJSON(" + response + ")");
        if (recyclerView != null) {
        if (tv != null) {

            try {

                JSONObject jo = new JSONObject(response);

                // Failure leaves friendRequestList and the shown rows untouched, because the list
                // is cleared only inside this branch; a missing "foreign" or "my" array also
                // throws into the catch.
                if (jo.getString("st").equals("0"))
                {
                    friendRequestList.clear();
                    JSONArray foreignArray = jo.getJSONArray("foreign");
                    JSONArray myArray = jo.getJSONArray("my");

                    // Updates the badge on the third tab (index 2) of the activity's friendsTabs
                    // with the number of incoming requests; with 0 the badge is blanked and
                    // hidden. This needs the activity layout to hold that TabLayout with a custom
                    // tab view containing tv_count.
                    if (foreignArray.length() > 0) {
                        ((TabLayout)getActivity().findViewById(R.id.friendsTabs)).getTabAt(2).getCustomView().findViewById(R.id.tv_count).setVisibility(View.VISIBLE);
                        ((TextView)((TabLayout)getActivity().findViewById(R.id.friendsTabs)).getTabAt(2).getCustomView().findViewById(R.id.tv_count)).setText("" + foreignArray.length());
                    } else {
                        ((TabLayout) getActivity().findViewById(R.id.friendsTabs)).getTabAt(2).getCustomView().findViewById(R.id.tv_count).setVisibility(View.GONE);
                        ((TextView)((TabLayout)getActivity().findViewById(R.id.friendsTabs)).getTabAt(2).getCustomView().findViewById(R.id.tv_count)).setText("");
                    }

                    // Example: 2 incoming and 1 outgoing give the quantity text for 3 and three
                    // rows; 0 and 0 show the no-requests text and hide the list.
                    if (foreignArray.length() + myArray.length() == 0)
                    {
                        tv.setText(getResources().getString(R.string.no_friend_requests));
                        tv.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        tv.setText(getResources().getString(R.string.friend_requests_quantity, foreignArray.length() + myArray.length()));

                        // Incoming requests are marked foreign = true and outgoing ones false;
                        // this flag later picks the row layout, the dialog buttons and the sort
                        // group.
                        for (int i = 0; i < foreignArray.length(); i++) {
                            friendRequestList.add(new FriendRequest(new Friend((JSONObject)foreignArray.get(i)), true));
                        }

                        for (int i = 0; i < myArray.length(); i++) {
                            friendRequestList.add(new FriendRequest(new Friend((JSONObject)myArray.get(i)), false));
                        }

                        tv.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    // Sorting puts all incoming requests before outgoing ones, each group by name,
                    // which the adapter's separator logic relies on to show one separator per
                    // group.
                    Collections.sort(friendRequestList, new SortFriendRequests());

                    adapter.notifyDataSetChanged();
                    progressbar.setVisibility(View.GONE);




                } else Utils.showFailed(recyclerView, progressbar, tv);
            } catch (Exception e) {
                Log.e("6666frrf", "Exception ", e);
                Utils.showFailed(recyclerView, progressbar, tv);
            }
        }
    }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("6666fr3","onCreateView");

        try {
            // Unregistering first keeps the receiver from being registered twice when the view is
            // rebuilt; any exception is logged and ignored so the registration below still runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsRequest);
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriendsRequest, new IntentFilter("BROADCAST_FRIEND_REQUESTS"));

        View view = inflater.inflate(R.layout.fragment_friends_request, container, false);

        // setup adapter with listener
        adapter = new FriendsRequestRVAdapter(friendRequestList, getActivity(), new FriendsRequestRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FriendRequest friendRequest) {
                alert(friendRequest);
            }
        });

        tv = (TextView)view.findViewById(R.id.friendsRequestTV);
        recyclerView = (RecyclerView)view.findViewById(R.id.friendsRequestRecyclerView);
        progressbar = (ProgressBar)view.findViewById(R.id.progressbar);

        setRecyclerView();

        return view;
    }

    /**
     * Returns whether there is an active, connected network; when there is not, it also shows an
     * alert whose OK button only closes it, and the callers then skip their service request.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean online = false;
        if (netInfo != null && netInfo.isConnected()) {
            online = true;
        }

        if (!online) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return online;
    }

    /**
     * Opens a dialog for one request. Incoming requests get an accept button and a reject button;
     * outgoing ones hide accept and relabel reject as cancel. Both actions, when online, send the
     * phone number to NetworkIntentService, hide the list and text, show the progress bar and
     * close the dialog; offline, the dialog stays open.
     */
    private void alert(final FriendRequest friendRequest) {
        Log.e("6666frf", "FriendRequestFragment.alert(" + friendRequest.name + "," + friendRequest.foreign + ")");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_friend_request);

        dialog.setTitle("");


        SimpleDraweeView avatar = (SimpleDraweeView) dialog.findViewById(R.id.friendRequestDialogAvatar);
        TextView tvName = (TextView) dialog.findViewById(R.id.friendRequestDialogName);

        Button btnAccept = (Button) dialog.findViewById(R.id.btnFriendRequestAccept);
        Button btnReject = (Button) dialog.findViewById(R.id.btnFriendRequestReject);


        avatar.setImageURI(Uri.parse(URLS.server("https://www.avatars.example/get_avatar.php?p=" + friendRequest.phone)));
        tvName.setText(friendRequest.name);


        if (friendRequest.foreign) {
            btnReject.setText(getResources().getString(R.string.friend_request_reject));
            ((TextView) dialog.findViewById(R.id.friendRequestDialogTitle)).setText(getResources().getString(R.string.friend_request_from));
            btnAccept.setVisibility(View.VISIBLE);
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                if (isOnline()) {
                        Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                        intent.putExtra("requestType", "friend_request_accept");
                        intent.putExtra("friendphone",  String.valueOf(friendRequest.phone));
                        getActivity().startService(intent);
                        recyclerView.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        progressbar.setVisibility(View.VISIBLE);


                        dialog.dismiss();
                    }
            }
        });
        } else {
            btnReject.setText(getResources().getString(R.string.friend_request_mycancel));
            ((TextView) dialog.findViewById(R.id.friendRequestDialogTitle)).setText(getResources().getString(R.string.friend_request_to));
            btnAccept.setVisibility(View.GONE);
        }

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                    intent.putExtra("requestType", "friend_request_reject");
                    intent.putExtra("friendphone",  String.valueOf(friendRequest.phone));
                    // The direction goes along as the string "true" or "false", so the one
                    // requestType covers both rejecting an incoming request and cancelling an
                    // outgoing one.
                    intent.putExtra("isforeign",  String.valueOf(friendRequest.foreign));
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
        Log.e("6666fr3","onDestroyView");
        super.onDestroyView();
        try {
            // Removing the receiver here stops broadcasts from reaching this fragment once its
            // views are torn down.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsRequest);
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }

    }

    @Override
    public void onPause() {
        Log.e("6666fr3", "onPause");
        super.onPause();
        try {
            // While paused no broadcasts are received; a reply stored meanwhile stays in
            // PrefManager until a later broadcast reads it, and onResume requests the list again
            // anyway.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsRequest);
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }
    }

    @Override
    public void onStop() {
        Log.e("6666fr3","onStop");
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsRequest);
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }
    }

    @Override
    public void onStart() {
        Log.e("6666fr3","onStart");



        super.onStart();
        try {
            // Same unregister-then-register step as onCreateView, so repeated onStart calls leave
            // a single registration.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsRequest);
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriendsRequest, new IntentFilter("BROADCAST_FRIEND_REQUESTS"));
    }

    @Override
    public void onResume() {
        Log.e("6666fr3","onResume");
        super.onResume();

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFriendsRequest);
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFriendsRequest, new IntentFilter("BROADCAST_FRIEND_REQUESTS"));

        // The list is requested only after the receiver is registered, so a reply sent right away
        // still finds it.
        reRefresh();
    }
    /**
     * Hides the list and text, shows the progress bar and starts a get_friend_requests request,
     * but only when online; offline, only the no-internet alert appears. Any exception is logged
     * and otherwise ignored.
     */
    public void reRefresh() {
        try {


            if (isOnline()) {
                recyclerView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                intent.putExtra("requestType", "get_friend_requests");
                getActivity().startService(intent);
                progressbar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("6666frrf", "Exception ", e);
        }
    }

    private void setRecyclerView() {
        Log.e("6666fr3","setRecyclerView");
        // Must run after adapter is built in onCreateView, since the RecyclerView takes that
        // instance.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);


    }

}
