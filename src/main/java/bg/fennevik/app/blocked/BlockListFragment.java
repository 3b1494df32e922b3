/*
 * Shows the people the user has blocked and lets the user unblock one of them or all of them. On
 * each resume, when online, a "get_blocked_users" request goes to NetworkIntentService. The reply
 * arrives as a local "BROADCAST_BLOCKS" broadcast: its text is read from PrefManager and cleared,
 * and reDisplayJSON refills the shared list and notifies the adapter. Tapping a row opens a dialog
 * that sends "unblock_user" with that row's phone, and the unblock-all button sends "unblock_all";
 * both hide the list and show the spinner. The receiver is unregistered before each registration
 * and is dropped on pause, stop and view destruction.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class BlockListFragment extends Fragment {
    /**
     * Built in onCreateView over blockList, and notified after each successful reply.
     */
    BlockedListRVAdapter adapter;
    /**
     * Refilled in place by reDisplayJSON and never reassigned here, so the adapter keeps the same
     * list.
     */
    ArrayList<Blocked> blockList = new ArrayList<>();
    private RecyclerView recyclerView = null;
    private TextView tv = null;
    private ProgressBar progressbar;
    /**
     * Created in onCreate. It is registered from onCreateView, onStart and onResume and removed in
     * onPause, onStop and onDestroyView.
     */
    private BroadcastReceiver brBlocked;
    /**
     * Holds the unblock-all button and is visible only when more than one person is blocked.
     */
    private RelativeLayout unblockLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("6666bl1","onCreate");

        brBlocked =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("6666bl1","fragment brBlocked.onReceive");
                System.gc();
                // Only broadcasts whose request_type is "get_blocked_users" are handled. The reply
                // text is read from PrefManager under that key and then cleared, so the same reply
                // is not shown twice.
                if (intent.hasExtra("request_type") && intent.getStringExtra("request_type").equals("get_blocked_users")) {
                    PrefManager pref = PrefManager.getInstance(getActivity());
                    String response = pref.getDynamic("get_blocked_users");
                    pref.setDynamic("get_blocked_users", "");
                    Log.e("6666bl1","fragment brBlocked.onReceive response=" + response );
                    reDisplayJSON(response);
                }
            }
        };
    }

    /**
     * Rebuilds the blocked list from a JSON reply. When st is not "0" or the reply cannot be read,
     * the current list shows again and the loading ends with an error.
     */
    public void reDisplayJSON(String response) {
        Log.e("6666bl1","reDisplayJSON(" + response + ")");
        // Before onCreateView there are no views, so the reply is skipped, and the receiver has
        // already cleared it.
        if (recyclerView   ==null) return;
        if (tv ==null) return;
        try
        {
            JSONObject jo;
            jo =  new JSONObject(response);
            if (jo.getString("st").equals("0")){
                JSONArray elementArray = jo.getJSONArray("blocks");
                // Cleared before the count check, so an empty blocks array empties the list.
                blockList.clear();
                if (  elementArray.length()==0 ){
                    tv.setText(getResources().getString(R.string.list_empty));
                    tv.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    // With nothing blocked, the unblock-all row is hidden along with the list.
                    unblockLayout.setVisibility(View.GONE);
                }else{
                    tv.setText(getResources().getString(R.string.blocked_quantity, elementArray.length()));
                    for (int i = 0; i < elementArray.length(); i++) {
                        JSONObject element = (JSONObject) elementArray.get(i);
                        blockList.add(new Blocked(element));
                    }
                    tv.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Unblock-all shows only for two or more entries: one row gives GONE and two
                    // rows give VISIBLE. A single entry is unblocked from its own dialog.
                    if (elementArray.length()>1) unblockLayout.setVisibility(View.VISIBLE);
                    else  unblockLayout.setVisibility(View.GONE);
                }
                Collections.sort(blockList, new SortBlocked());
                adapter.notifyDataSetChanged();
                progressbar.setVisibility(View.GONE);
            } else Utils.showFailed(recyclerView, progressbar, tv);
        }catch (Exception eee){
            Log.e("6666blf","Exception ", eee );
            Utils.showFailed(recyclerView, progressbar, tv);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("6666bl1","onCreateView");
        try{LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlocked);}catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }
        // Removing the receiver before adding it keeps a single registration, so each reply is
        // handled once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((brBlocked), new IntentFilter("BROADCAST_BLOCKS"));

        View view = inflater.inflate(R.layout.fragment_blocks_list, container, false);

        adapter = new BlockedListRVAdapter(blockList, getActivity(), new BlockedListRVAdapter.OnItemClickListener() {
            public void onItemClick(Blocked blocked) {       alert( blocked  );    }
        });
        unblockLayout=(RelativeLayout) view.findViewById(R.id.blocksListUnblockAllLayout);
        ImageButton unblockAllButton = (ImageButton) view.findViewById(R.id.btnUnblockAll);
        // The listener uses tv, recyclerView and progressbar, which are assigned a few lines
        // below. A click can only come after onCreateView returns, so by then they are set.
        unblockAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, isOnline shows its alert and no request is sent.
                if (isOnline()) {
                    Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                    intent.putExtra("requestType", "unblock_all");
                    // Nothing in this class ends the spinner except a later "get_blocked_users"
                    // reply handled by reDisplayJSON.
                    getActivity().startService(intent);
                    recyclerView.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);
                }
            }
        });

        tv = (TextView) view.findViewById(R.id.blocksListTV);
        recyclerView = (RecyclerView) view.findViewById(R.id.blocksListRecyclerView);
        progressbar=(ProgressBar) view.findViewById(R.id.progressbar);
        // Indeterminate, because no progress value is known while waiting for a reply.
        progressbar.setIndeterminate(true);

        setRecyclerView();

        return view;
    }


    /**
     * Returns true only when an active network reports itself connected. Otherwise it shows an
     * alert and returns false, and callers then send nothing.
     */
    boolean isOnline() {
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
     * Opens a dialog for one blocked person that reuses the friend-list layout: the map button is
     * hidden and the unfriend button is relabeled to unblock. It shows the avatar, the name and a
     * blocked-since line built from getDateBlocked.
     */
    private void alert(final Blocked blocked) {
        Log.e("6666bl1","BlockedListFragment.alert(" + blocked.name + ")");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_friend_list);
        dialog.setTitle("");
        SimpleDraweeView avatar = (SimpleDraweeView) dialog.findViewById(R.id.friendListDialogAvatar);
        // The avatar address carries the person's phone as the p parameter and is passed through
        // URLS.server before it is loaded.
        avatar.setImageURI(Uri.parse(URLS.server("https://www.app-server.example/get_avatar.php?p=" + blocked.phone)));
        ((TextView) dialog.findViewById(R.id.friendListDialogName)).setText(blocked.name);
        ((TextView) dialog.findViewById(R.id.friendListDialogSince)).setText( getActivity().getResources().getString(R.string.blocked_since, blocked.getDateBlocked()) );
        ((Button)dialog.findViewById(R.id.btn_FRLD_map)).setVisibility(View.GONE);
        Button btnDel = (Button) dialog.findViewById(R.id.btn_FrLD_unfriend);
        btnDel.setText(R.string.unblock_button);

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                    intent.putExtra("requestType", "unblock_user");
                    // The phone is sent as text under "blockedphone". The dialog closes only once
                    // the request was sent, so when offline it stays open under the alert.
                    intent.putExtra("blockedphone", String.valueOf(blocked.phone));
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
        Log.e("6666bl1","onDestroyView");
        super.onDestroyView();
        // Any exception from unregistering is only logged, so the view can always be torn down.
        try{LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlocked);}catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }
    }

    @Override
    public void onPause() {
        Log.e("6666bl1","onPause");
        super.onPause();
        // Dropping the receiver on pause is why onResume has to register it again.
        try { LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlocked);     } catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }
    }

    @Override
    public void onStop() {
        Log.e("6666bl1","onStop");
        super.onStop();
        try {LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlocked);     } catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }
    }

    @Override
    public void onStart() {
        Log.e("6666bl1","onStart");
        super.onStart();
        // Unregistering first means a receiver already added in onCreateView is not registered a
        // second time.
        try {LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlocked);     } catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((brBlocked), new IntentFilter("BROADCAST_BLOCKS"));
    }

    @Override
    public void onResume() {
        Log.e("6666bl1","onResume");
        super.onResume();
        try { LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brBlocked);     } catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((brBlocked), new IntentFilter("BROADCAST_BLOCKS"));
        // Each resume reloads the blocked list when online.
        reRefresh();
    }


    /**
     * Requests the full blocked list, with no pattern. When offline, the alert shows and the
     * screen is left as it was, and any exception is logged.
     */
    public void reRefresh(){
        try{
            if (isOnline()) {
                Log.e("6666bl1","reRefresh");
                recyclerView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), NetworkIntentService.class);
                intent.putExtra("requestType", "get_blocked_users");
                getActivity().startService(intent);
                progressbar.setVisibility(View.VISIBLE);
            }
        }catch (Exception eee){ Log.e("6666blf","Exception ", eee ); }

    }

    private void setRecyclerView() {
        Log.e("6666bl1","setRecyclerView");
        // Uses a vertical LinearLayoutManager and the adapter just built, so it must run after the
        // views are found in onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

}
