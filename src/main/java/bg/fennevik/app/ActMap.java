/*
 * Shows a map of nearby users, SOS calls and people heading to them, and refreshes it on a timer,
 * on broadcasts and on button presses. getUsersOnMap clears the map and starts the location
 * service. When a BROADCAST_MAP_LOCATION broadcast arrives, brMapLoc asks NetworkIntentService for
 * "get_map_data". The results come back through onReceiveResult, which redraws cluster items,
 * transport markers and SOS stars, and updates the drawer and toolbar badges. pointsMap,
 * clickedItemId and sosArray are shared by the result parser, the cluster click listeners and the
 * info window adapter. A GoogleApiClient location settings check decides whether the my-location
 * layer or the manual zone item in the drawer is shown.
 */
package bg.fennevik.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bg.fennevik.app.app.Point;
import bg.fennevik.app.blocked.ActBlocked;
import bg.fennevik.app.friends.ActFriends;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;
import bg.fennevik.app.mess.ActPMDigest;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that is its own listener for the map, the cluster manager, the service result receiver,
 * the GoogleApiClient connection and the location settings result. Much of its behaviour therefore
 * lives in callback methods rather than in explicit calls.
 */
public class ActMap extends AppCompatActivity
        implements
        OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        View.OnClickListener,

        ClusterManager.OnClusterClickListener<ActMap.Person>,
        ClusterManager.OnClusterInfoWindowClickListener<ActMap.Person>,
        IntentServiceResultReceiver.Receiver,
        ClusterManager.OnClusterItemClickListener<ActMap.Person>,
        ClusterManager.OnClusterItemInfoWindowClickListener<ActMap.Person>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {
    /**
     * Action that brMapLoc listens for. Each broadcast with it makes brMapLoc send one
     * "get_map_data" request.
     */
    public static final String BROADCAST_MAP_LOCATION = "get_map_coords";
    /**
     * Avatar in the drawer header. initNavigationDrawer finds it and sets its image.
     */
    SimpleDraweeView menuHeaderAvatar;
    private PrefManager pref;
    private Button showEverythingButton;
    private Button showSOSButton;
    /**
     * User marker bitmap, (marker size + 3) pixels square. setMarkerIcon rebuilds it in onCreate
     * and in every onResume.
     */
    private Bitmap smallMarker;
    /**
     * SOS star bitmap, a ninth of the shorter screen side square. It is used for the star markers
     * drawn from the "internal:getActiveSOS" result.
     */
    private Bitmap smallMarkerStar;
    private TextView notifChat;
    private TextView notifSos;
    /**
     * Id of the user's own active SOS, or -1 when there is none. This value decides whether
     * btnUserHelp opens ActSOS or the close dialog.
     */
    private long ownSOSid;
    private GoogleMap mMap;
    /**
     * Active SOS calls from the last "internal:getActiveSOS" result, in server order. alert() and
     * the info window click listener look entries up by their position in this list.
     */
    private ArrayList<SOS> sosArray = new ArrayList<>();
    /**
     * Static map from the index of an entry in the "uc" array to its Point. Cluster item ids use
     * the same index, so PopupAdapterPin can find the Point for a clicked item. onCreate replaces
     * it, and each refresh clears it.
     */
    private static HashMap<Integer, Point> pointsMap;
    /**
     * Main-thread handler that runs runnable every two minutes while the activity is resumed.
     */
    private Handler handler;
    private ImageButton btnUserHelp;
    private BroadcastReceiver brBadges;
    private BroadcastReceiver brSos;
    private BroadcastReceiver brMapLoc;
    /**
     * Passed to NetworkIntentService as the "receiver" extra, so that service results arrive in
     * onReceiveResult.
     */
    private IntentServiceResultReceiver mReceiver;
    private ClusterManager<Person> mClusterManager;
    /**
     * Shared scratch Point. Result parsing and the info window adapter both overwrite it, so it
     * holds only whatever was written last.
     */
    private Point point;
    /**
     * Guard for the first users request. onResume sets it to 0, and the first of onResume or
     * onMapReady that finds a ready map raises it and calls getUsersOnMap. A resume before the map
     * exists therefore leaves the request to onMapReady.
     */
    private int sentUsersRequest;
    /**
     * Set by onClusterItemClick before the info window is built. PopupAdapterPin reads it as the
     * pointsMap key.
     */
    private int clickedItemId;
    private String clickedStatus;
    /**
     * Cleared while onFinalImageSet hides and re-shows an info window. A callback arriving during
     * that span skips the re-show.
     */
    private boolean handleInfoWindow = true;
    private TextView menuBadge;
    private TextView messBadge;
    private TextView friendsBadge;
    private TextView updateBadge;
    /**
     * Cached badge counts. The menu badge shows friendsBadgeVal + updateBadgeVal + messBadgeVal;
     * for example 2 + 1 + 3 gives "6". The chat count is not part of this sum.
     */
    private Long updateBadgeVal = 0L;
    private long messBadgeVal = 0;
    private long menuBadgeVal = 0;
    private int friendsBadgeVal = 0;
    /**
     * Transport icons for "going" entries, each a tenth of the shorter screen side. transp 1
     * selects smallMarkerMoto, 2 smallMarkerCar, 3 smallMarkerBus, and any other value
     * smallMarkerPesh.
     */
    private Bitmap smallMarkerBus;
    private Bitmap smallMarkerCar;
    private Bitmap smallMarkerMoto;
    private Bitmap smallMarkerPesh;
    private DrawerLayout drawerLayout;
    /**
     * Created lazily in onResume or checkGPSSettings, and disconnected in onStop and onDestroy.
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * Last settings request built by checkGPSSettings.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Order matters in this method. pref must exist before the drawer, the marker icons and the
     * badge setters use it. mReceiver must exist before the receivers pass it to the service.
     * setUpMapIfNeeded comes last and only starts the asynchronous onMapReady.
     */
    @SuppressLint("UseSparseArrays")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_map);
        // -1 means no own SOS is known until the first SOS list arrives.
        ownSOSid = -1;
		pref = PrefManager.getInstance(getApplicationContext());
		pref.setChatOpen(false);
        // The handler is bound to the thread running onCreate, which is the UI thread.
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)getSupportActionBar().setDisplayShowTitleEnabled(false);
        /* NavigationMenu */
        initNavigationDrawer();
        // drawerLayout is assigned inside initNavigationDrawer, so the click handler still checks
        // it for null before opening the drawer.
        ImageView hamburgerMenuButton = (ImageView) findViewById(R.id.hamburgerMenu);
        hamburgerMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout != null)
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        menuBadge = (TextView) findViewById(R.id.menuBadge);

        // The static map is replaced on each create, so Points from an earlier instance of this
        // activity are dropped.
        pointsMap = new HashMap<>();

		btnUserHelp = (ImageButton) findViewById(R.id.btn_user_help);
		ImageButton btnSos = (ImageButton) findViewById(R.id.btn_sos);
		ImageButton btnChat = (ImageButton) findViewById(R.id.btn_chat);
        ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        showEverythingButton = (Button) findViewById(R.id.showEverythingButton);
        showEverythingButton.setOnClickListener(this);
        showSOSButton = (Button) findViewById(R.id.showSOSButton);
        showSOSButton.setOnClickListener(this);
		notifChat = (TextView) findViewById(R.id.badge_notification_chat);
		handler = new Handler();
		notifSos = (TextView) findViewById(R.id.badge_notification_sos);
		btnUserHelp.setOnClickListener(this);
		btnSos.setOnClickListener(this);
		btnChat.setOnClickListener(this);
		// Keeps the screen on when the appSleep preference is set. onResume sets or clears this
		// flag again.
		if(pref.appSleep()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setMarkerIcon();
		// Handles "BROADCAST_CHAT". The chat badge changes only when both "my" and "ignor" are 0.
		// "persUnread" always updates the message badge, and then the menu total is recomputed.
		// For example, friends 1, update 0 and persUnread 4 give a menu badge of "5".
		brBadges = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int my = intent.getIntExtra("my", 0);
                int ignor = intent.getIntExtra("ignor", 0);
                long chatUnread = intent.getLongExtra("chatUnread", 0);
                Log.e("6666map", "brBadges my="+my+" ignor="+ignor+" chat="+chatUnread+" pers="+intent.getLongExtra("persUnread", -1));
                if(my==0 && ignor==0) setChatBadge(chatUnread);
                setPersBadge(intent.getLongExtra("persUnread", 0));
                menuBadgeVal=friendsBadgeVal+updateBadgeVal+messBadgeVal;
                SetMenuBadge(String.valueOf(menuBadgeVal));
			}
		};
        // Handles "BROADCAST_BADG" and "BROADCAST_SOS". Either action triggers a full map refresh
        // through getUsersOnMap.
        brSos = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getUsersOnMap();
                System.gc();
            }
        };
        // Sends "get_map_data" with request id "28101" only when isOnline() is true. When offline,
        // isOnline() has already shown its dialog and no request is sent.
        brMapLoc = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("6666map", "brMapLoc");
                if(isOnline()) {
                    Intent svcIntent = new Intent (getApplicationContext(), NetworkIntentService.class);
                    svcIntent.putExtra("receiver", mReceiver);
                    svcIntent.putExtra("requestType", "get_map_data");
                    svcIntent.putExtra("requestId", "28101");
                    getApplicationContext().startService(svcIntent);
                }
            }
        };
        // Only asks for the map. The map is usable once onMapReady runs.
        setUpMapIfNeeded();
        System.gc();
    }
		
	/**
	 * Asks the service for the active SOS list. The reply arrives in onReceiveResult as
	 * "internal:getActiveSOS". Nothing is sent before the map is ready or in unregistered mode.
	 * The get_map_data handler calls this after clearing the map, so the SOS stars are redrawn
	 * after that clear.
	 */
	private void UpdateSOSFromDB () {
        Log.e("6666gm", "sosresp UpdateSOSFromDB");
		if(mMap != null && !pref.getNewUnregistered()) {
		    Intent intent = new Intent (getApplicationContext(), NetworkIntentService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("requestType", "internal:getActiveSOS");
            getApplicationContext().startService(intent);
            Log.e("6666gm", "sosresp send");
        }
		System.gc();
	}
	
	/**
	 * Returns before touching friendsBadgeVal in unregistered mode. The demo menu leaves
	 * friendsBadge null, so the null check guards the whole if/else. "0" and "" hide the badge.
	 */
	public void SetFriendsBadge (String badgeVal) {
        if(pref.getNewUnregistered()) return;
	    if(friendsBadge!=null)
        if(badgeVal.equals("0") || badgeVal.isEmpty()) {
            friendsBadgeVal = 0;
            friendsBadge.setText("");
            friendsBadge.setVisibility(View.GONE);
        } else {
            // If parsing fails, the old friendsBadgeVal stays, but the text is still shown as
            // given.
            try {
                friendsBadgeVal = Integer.parseInt(badgeVal);
            } catch (Exception e) {
                Log.e("6666map", "Exception ", e);
            }
            friendsBadge.setText(badgeVal);
            friendsBadge.setGravity(Gravity.CENTER_VERTICAL);
            friendsBadge.setTypeface(null,Typeface.BOLD);
            friendsBadge.setTextColor(ContextCompat.getColor(this, R.color.red000));
            friendsBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The value is stored before the unregistered check, so it still counts in the menu total in
     * demo mode. Zero hides both the badge and the item_updt drawer entry; any other value shows
     * them both.
     */
    public void SetUpdateBadge (Long badgeVal) {
        updateBadgeVal = badgeVal;
        if(pref.getNewUnregistered()) return;
        if(updateBadge != null)
            if(badgeVal==0) {
                updateBadge.setText("");
                updateBadge.setVisibility(View.GONE);
                NavigationView navigationView = (NavigationView)findViewById(R.id.navigation_view);
                if (navigationView != null)
                    navigationView.getMenu().findItem(R.id.item_updt).setVisible(false);
            } else {
                NavigationView navigationView = (NavigationView)findViewById(R.id.navigation_view);
                if (navigationView != null)
                    navigationView.getMenu().findItem(R.id.item_updt).setVisible(true);
                updateBadge.setText(String.valueOf(badgeVal));
                updateBadge.setGravity(Gravity.CENTER_VERTICAL);
                updateBadge.setTypeface(null,Typeface.BOLD);
                updateBadge.setTextColor(ContextCompat.getColor(this, R.color.red000));
                updateBadge.setVisibility(View.VISIBLE);
            }
    }


	/**
	 * Stores the count before the unregistered check, for the same menu total. Zero hides the
	 * badge.
	 */
	public void setPersBadge(long count) {
        messBadgeVal=count;
        if(pref.getNewUnregistered()) return;
		if(messBadge!=null) {
            if (count == 0) {
	            messBadge.setText("");
    	        messBadge.setVisibility(View.GONE);
	        } else {
		        messBadge.setText(String.valueOf(count));
    		    messBadge.setGravity(Gravity.CENTER_VERTICAL);
                messBadge.setTypeface(null,Typeface.BOLD);
                messBadge.setTextColor(ContextCompat.getColor(this, R.color.red000));
                messBadge.setVisibility(View.VISIBLE);
            }
		}
	}
	
	/**
	 * Expects menuBadge to be set by onCreate. "0" and "" hide the badge and reset menuBadgeVal.
	 * Otherwise the text is shown, and menuBadgeVal changes only if the text parses as an int.
	 */
	public void SetMenuBadge (String badgeVal) {
	    if (badgeVal.equals("0") || badgeVal.isEmpty()) {
            menuBadgeVal=0;
            menuBadge.setText("");
            menuBadge.setVisibility(View.GONE);
       } else {
            menuBadge.setText(badgeVal);
            menuBadge.setVisibility(View.VISIBLE);
            try {
                menuBadgeVal=Integer.parseInt(badgeVal);
            } catch (Exception e) {
                Log.e("6666map", "Exception ", e);
            }
        }
    }

    /**
     * Called once from onCreate. It clears the drawer menu and inflates the demo or the full menu.
     * The badge TextViews are action views of full-menu items, so in demo mode they stay null, and
     * the badge setters allow for that.
     */
    public void initNavigationDrawer() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.getMenu().clear();
        if(pref.getNewUnregistered())
            navigationView.inflateMenu(R.menu.menu_navigation_demo);
        else {
            navigationView.inflateMenu(R.menu.menu_navigation);
            messBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.item_mess));
            friendsBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.item_frnd));
            updateBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.item_updt));
            messBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.item_mess));
            navigationView.getMenu().findItem(R.id.item_updt).setVisible(false);
            // The manual zone entry is visible unless GPS is recorded as enabled (value 1).
            // disabledGPS and enabledGPS toggle it later.
            navigationView.getMenu().findItem(R.id.item_mloc).setVisible(pref.getGPSEnabled() != 1);
        }
        // Each entry closes the drawer and starts its screen with CLEAR_TOP and SINGLE_TOP. That
        // brings back an existing instance rather than stacking a new one.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                System.gc();
                switch(menuItem.getItemId()) {
                    // Opens the zone chooser with the saved centre and two thirds of the current
                    // zoom, rounded; zoom 12 is passed as 8. It reads the live camera, so mMap
                    // must already be set by onMapReady. The chosen zone comes back in
                    // onActivityResult with request code 353.
                    case R.id.item_mloc:
                        drawerLayout.closeDrawers();
                        Intent mapIntent= new Intent(ActMap.this,ActLocChoose.class);
                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mapIntent.putExtra("mapy", Double.parseDouble(pref.getY()));
                        mapIntent.putExtra("mapx", Double.parseDouble(pref.getX()));
                        mapIntent.putExtra("mapz", Math.round(mMap.getCameraPosition().zoom * 2/3));
                        mapIntent.putExtra("tvtext", getResources().getString(R.string.set_zone_center));
                        startActivityForResult(mapIntent, 353);
                        break;
                    case R.id.item_prfl:
                        drawerLayout.closeDrawers();
                        Intent intent = new Intent(ActMap.this, ActUserInfo.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                    case R.id.item_mess:
                        drawerLayout.closeDrawers();
                        Intent mesIntent = new Intent(ActMap.this, ActPMDigest.class);
                        mesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mesIntent);
                        break;
                    case R.id.item_frnd:
                        drawerLayout.closeDrawers();
                        Intent frIntent = new Intent(ActMap.this, ActFriends.class);
                        frIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(frIntent);
                        break;
                    case R.id.item_blck:
                        drawerLayout.closeDrawers();
                        Intent blockIntent = new Intent(ActMap.this, ActBlocked.class);
                        blockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(blockIntent);
                        break;
                    case R.id.item_sett:
                        drawerLayout.closeDrawers();
                        Intent setIntent = new Intent(ActMap.this, ActSettings.class);
                        setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(setIntent);
                        break;
                    // Ends the whole process, not just this activity.
                    case R.id.item_exit:
                        android.os.Process.killProcess(android.os.Process.myPid());
                        drawerLayout.closeDrawers();
                        break;
                    // Leaves demo mode, deletes the "mldb" database and restarts ActMain in a
                    // fresh task before finishing this activity.
                    case R.id.item_regs:
                        pref.setNewUnregistered(false);
                        deleteDatabase("mldb");
                        Intent ii = new Intent(ActMap.this, ActMain.class);
                        ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        System.gc();
                        startActivity(ii);
                        finish();
                        break;
                    case R.id.item_updt:
                        try {
                            System.gc();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=bg.fennevik.app")));
                        } catch (ActivityNotFoundException anfe) {
                            System.gc();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=bg.fennevik.app")));
                        }
                        break;
                    default:
                        drawerLayout.closeDrawers();
                        break;
                }
                return true;
            }
        });

        // Fills the header with the saved user name and avatar.
        View header = navigationView.getHeaderView(0);
        TextView tv_email = (TextView) header.findViewById(R.id.tvMenuHeaderName);
        tv_email.setText(pref.getUserName());
        drawerLayout=(DrawerLayout)findViewById(R.id.drawer);
        menuHeaderAvatar = (SimpleDraweeView) header.findViewById(R.id.menuHeaderAvatar);
        if (menuHeaderAvatar!=null) {
            Log.e("6666gm", "pic url= https://www.ridersmap.example/users50avatars/" + pref.getProfileId() + ".jpg");
            Uri uri = Uri.parse(URLS.server("https://www.ridersmap.example/users50avatars/" + pref.getProfileId() + ".jpg"));
            // Evicting the avatar URI first makes Fresco fetch it again, so a changed avatar is
            // not served from cache.
            Fresco.getImagePipeline().evictFromCache(uri);
            menuHeaderAvatar.setImageURI(uri);
        } else {
            Log.e("6666gm", "pic url not set, menuHeaderAvatar is null");
        }
    }

    /**
     * Request 353 is the zone chooser. x is longitude and y is latitude, as everywhere in this
     * class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("6666ma", "ActMain.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 353:
                // A cancel returns no data and leaves the zone as it was.
                if (data != null && (data.hasExtra("choosedx"))&&(data.hasExtra("choosedy"))) {
                    // x, y and distance are stored as strings. A missing "chooseddist" is saved as
                    // "0".
                    pref.setX("" + data.getDoubleExtra("choosedx", 0));
                    pref.setY("" + data.getDoubleExtra("choosedy", 0));
                    pref.setMaxDist("" + data.getIntExtra("chooseddist", 0));
                    // The camera uses the saved zoom string parsed as a float.
                    CameraUpdate cu1 = CameraUpdateFactory
                            .newLatLngZoom(new LatLng(data.getDoubleExtra("choosedy",0), data.getDoubleExtra("choosedx",0)), Float.parseFloat(pref.getMapZoom()));
                    mMap.moveCamera(cu1);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
	
	/**
	 * Builds all marker bitmaps. The user marker is the marker size preference plus 3 pixels
	 * square; "40" gives 43x43. The preference must parse as an integer.
	 */
	private void setMarkerIcon() {
        int height = Integer.parseInt(pref.getMarkerSize()) + 3;
        int width = Integer.parseInt(pref.getMarkerSize()) + 3;
        @SuppressWarnings("deprecation")
        BitmapDrawable bitmapdraw = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_marker_user, null);
        Bitmap b = null;
        if (bitmapdraw != null) {
            b = bitmapdraw.getBitmap();
        }
        smallMarker = Bitmap.createScaledBitmap(b, width, height, false);
        // The star side is the shorter screen side divided by 9; a 1080x1920 screen gives 120
        // pixels.
        int scrWidth = getResources().getDisplayMetrics().widthPixels;
        int scrHeight = getResources().getDisplayMetrics().heightPixels;
        if (scrWidth < scrHeight)
            scrWidth = scrWidth / 9;
        else
            scrWidth = scrHeight / 9;
        @SuppressWarnings("deprecation")
        BitmapDrawable bitmapdrawStar = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_red_star, null);
        Bitmap bstar = null;
        if (bitmapdrawStar != null) {
            bstar = bitmapdrawStar.getBitmap();
        }
        smallMarkerStar = Bitmap.createScaledBitmap(bstar, scrWidth, scrWidth, false);
        // Transport icons use a tenth of the shorter side instead; the same screen gives 108
        // pixels.
        scrWidth = getResources().getDisplayMetrics().widthPixels;
        scrHeight = getResources().getDisplayMetrics().heightPixels;
        if (scrWidth < scrHeight)
            scrWidth = scrWidth / 10;
        else
            scrWidth = scrHeight / 10;
        @SuppressWarnings("deprecation")
        BitmapDrawable bitmapdrawBus = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.bus, null);
        Bitmap bbus = null;
        if (bitmapdrawBus != null) {
            bbus = bitmapdrawBus.getBitmap();
        }
        smallMarkerBus = Bitmap.createScaledBitmap(bbus, scrWidth, scrWidth, false);
        @SuppressWarnings("deprecation")
        BitmapDrawable bitmapdrawCar = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_car_grey600_48dp, null);
        Bitmap bcar = null;
        if (bitmapdrawCar != null) {
            bcar = bitmapdrawCar.getBitmap();
        }
        smallMarkerCar = Bitmap.createScaledBitmap(bcar, scrWidth, scrWidth, false);
        @SuppressWarnings("deprecation")
        BitmapDrawable bitmapdrawMot = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_motorbike_black_48dp, null);
        Bitmap bmot = null;
        if (bitmapdrawMot != null) {
            bmot = bitmapdrawMot.getBitmap();
        }
        smallMarkerMoto = Bitmap.createScaledBitmap(bmot, scrWidth, scrWidth, false);
        @SuppressWarnings("deprecation")
        BitmapDrawable bitmapdrawPesh = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_walk_grey600_48dp, null);
        Bitmap bpesh = null;
        if (bitmapdrawPesh != null) {
            bpesh = bitmapdrawPesh.getBitmap();
        }
        smallMarkerPesh = Bitmap.createScaledBitmap(bpesh, scrWidth, scrWidth, false);
	}

    /**
     * Asks for the map only when none is held yet, so repeated calls do not start more
     * asynchronous requests.
     */
    private void setUpMapIfNeeded() {
        if (mMap != null) {
            Log.e ("6666gm", "setUpMapIfNeeded mMap is not null, returning");
        } else {
            Log.e ("6666gm", "setUpMapIfNeeded mMap is null, initializing");
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Hides the map toolbar and installs the SOS info window click handler, then the cluster
     * manager.
     */
    private void setUpMap() {
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Double argX = marker.getPosition().longitude;
                Double argY = marker.getPosition().latitude;
                // Finds the SOS whose x and y equal the marker's longitude and latitude exactly,
                // and opens its dialog using the list index. If nothing matches, only the window
                // is hidden.
                for (int i = 0; i < sosArray.size(); i++) {
                    if (argX == sosArray.get(i).x && argY == sosArray.get(i).y) {
                        alert(i);
                        break;
                    }
                }
				marker.hideInfoWindow();
			}
		});
		setUpClusterManager();
        System.gc();
    }

    /**
     * Stores the map, then sets up listeners and clustering, the my-location layer and the first
     * users request. Finally it positions the camera. The default view is the saved centre at the
     * saved zoom.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
        // The my-location layer needs a location permission, so it is only enabled when fine or
        // coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationButtonClickListener(this);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Sends the first refresh here only if onResume has not already sent one for this resume.
        if (sentUsersRequest == 0 && mMap != null) {
            sentUsersRequest=1;
            getUsersOnMap();
        }
        // The saved zoom is parsed as an int here. pref Y is latitude and pref X is longitude.
        int zoom = Integer.parseInt(pref.getMapZoom());
        LatLng latLng=new LatLng(Double.parseDouble(pref.getY()), Double.parseDouble(pref.getX()));
        if (mMap != null) {
            // SOS extras move the camera to zoom 17, but only when an SOS list is already loaded.
            // The extras are removed either way, so they are used at most once.
            if (getIntent().hasExtra("sosx") && getIntent().hasExtra("sosy")) {
                Log.e("6666gm", "sosx,sosy exists (onMapReady), sosArray.size()="+sosArray.size());
                try {
                    if (sosArray.size() > 0) {
                        Double x = getIntent().getExtras().getDouble("sosx");
                        Double y = getIntent().getExtras().getDouble("sosy");
                        latLng = new LatLng(y, x);
                        zoom = 17;
                        Log.e("6666gm", "Map moved to SOS");
                    }
                    Intent t = getIntent();
                    t.removeExtra("sosx");
                    t.removeExtra("sosy");
                    setIntent(t);
                } catch (Exception e1) {
                    Log.e("6666gm", "Intent sos extras error ", e1);
                    latLng = new LatLng(Double.parseDouble(pref.getY()), Double.parseDouble(pref.getX()));
                }
            }
        }
        if (mMap != null) {
            // Friend extras move the camera to zoom 19. They are checked after the SOS extras, so
            // when both are present the friend position wins. They are also removed once read.
            if (getIntent().hasExtra("friendx") && getIntent().hasExtra("friendy")) {
                Log.e("6666gm", "friendx,friendy exists (onMapReady)");
                try {
                    Double x = getIntent().getExtras().getDouble("friendx");
                    Double y = getIntent().getExtras().getDouble("friendy");
                    latLng = new LatLng(y, x);
                    zoom = 19;
                    Intent t = getIntent();
                    t.removeExtra("friendx");
                    t.removeExtra("friendy");
                    setIntent(t);
                } catch (Exception e1) {
                    Log.e("6666gm", "Intent frind/x,y extras error ", e1);
                    latLng = new LatLng(Double.parseDouble(pref.getY()), Double.parseDouble(pref.getX()));
                }
            }
        }
        // A single moveCamera applies whichever position and zoom the checks above left.
        CameraUpdate cu1 = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mMap.moveCamera(cu1);
        // In demo mode, 100 ms later the camera moves to a wide view at latitude 49, longitude 16,
        // zoom 3. This overrides the saved position.
        if(pref.getNewUnregistered()) {
            Log.e("6666gm", "calling onMyLocationButtonClick");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.e("6666gm", "calling onMyLocationButtonClick delayed");
                    CameraUpdate cu1 = CameraUpdateFactory.newLatLngZoom(new LatLng(49.0, 16.0), 3);
                    mMap.moveCamera(cu1);
                }
            }, 100);
        }
	System.gc();
    }


	/**
	 * Renderer that draws "user" items with smallMarker. It needs mMap and mClusterManager already
	 * set, which setUpClusterManager does before creating it.
	 */
	private class OwnIconRenderer extends DefaultClusterRenderer<Person> {

        public OwnIconRenderer() {
            super(getApplicationContext(), mMap, mClusterManager);

        }

        @Override
        protected void onBeforeClusterItemRendered(Person item, MarkerOptions markerOptions) {

            if (item.status.equals("user")) {
                markerOptions.icon(BitmapDescriptorFactory
                        .fromBitmap(smallMarker));
            }
        }

        @Override
        protected void onClusterItemRendered(Person clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<Person> cluster) {
            // Groups of more than five items are drawn as one cluster. Five nearby people show as
            // five markers; six show as a cluster.
            return cluster.getSize() > 5;
        }
    }

    /**
     * Builds a custom info window for cluster item markers, using the point at clickedItemId. That
     * works because onClusterItemClick sets clickedItemId before the window is requested.
     */
    private class PopupAdapterPin implements GoogleMap.InfoWindowAdapter {
        LayoutInflater inflater = null;

        PopupAdapterPin(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            // A fresh view is inflated each time the map asks for the window.
            View popup = inflater.inflate(R.layout.map_pin, null);
            TextView tvTitle = (TextView) popup.findViewById(R.id.pin_window_title);
            TextView tvTime = (TextView) popup.findViewById(R.id.tvTime);
            TextView tvDistance = (TextView) popup.findViewById(R.id.tvDistance);
            SimpleDraweeView imageView = (SimpleDraweeView) popup.findViewById(R.id.mapAvatar);
            // A HashMap returns null for an id it does not hold, which leads to the incognito
            // branch below.
            if (pointsMap != null) {
                try {
                    point = pointsMap.get(clickedItemId);
                } catch (Exception e) {
                    point = null;
                }
                // Unregistered users see a registration prompt instead of details. The title is
                // limited to two thirds of the screen width; a width of 1080 gives 720.
                if (pref.getNewUnregistered()) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    if (tvTitle != null) {
                        tvTitle.setMaxWidth(metrics.widthPixels * 2 / 3);
                        tvTitle.setText(getResources().getString(R.string.mess_register_map));
                    }
                    if (tvTime != null) tvTime.setVisibility(View.GONE);
                    if (tvDistance != null) tvDistance.setVisibility(View.GONE);
                    if (imageView != null) imageView.setVisibility(View.GONE);
                } else {
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        // Without a Point the avatar URL uses profile id "0".
                        String profileId = point == null ? "0" : point.getFbToken();
                        imageView.setController(Fresco.newDraweeControllerBuilder()
                                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                                    @Override
                                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                        // A null imageInfo only logs. A loaded image re-shows the
                                        // window because the map draws it as a snapshot taken when
                                        // it was built.
                                        if (imageInfo == null) {
                                            Log.d("6666map_fresco_cb", "onFinalImageSet imageInfo == null");
                                        } else if (marker != null && handleInfoWindow) {
                                            // re-show the info window so the loaded avatar is drawn
                                            handleInfoWindow = false;
                                            if (marker.isInfoWindowShown()) marker.hideInfoWindow();
                                            marker.showInfoWindow();
                                            handleInfoWindow = true;
                                        }
                                    }

                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                        Log.d("6666map_fresco_cb", "Intermediate image received");
                                    }

                                    @Override
                                    public void onFailure(String id, Throwable throwable) {
                                        Log.e("6666map_fresco_cb", "Error loading %s" + id + throwable.getLocalizedMessage());
                                    }
                                })
                                .setUri(Uri.parse(URLS.server("https://www.ridersmap.example/users50avatars/" + profileId + ".jpg")))
                                .build());
                    }
                    // For "user" items the distance line is measured from the saved zone centre to
                    // the marker, and only when GPS is recorded as enabled. Other statuses show
                    // the Point's info text instead.
                    if (point != null) {
                        String d;
                        if (clickedStatus.equals("user")) {
                            if (pref.getGPSEnabled() == 1)
                                d = getDistance(Double.parseDouble(pref.getX()), Double.parseDouble(pref.getY()),
                                        marker.getPosition().longitude, marker.getPosition().latitude);
                            else
                                d = "";
                        } else
                            d = point.getInfo();
                        if (tvDistance != null) tvDistance.setText(d);
                        if (tvTitle != null) tvTitle.setText(point.getName());
                        if (tvTime != null) tvTime.setText(point.getStringTime(ActMap.this));
                    } else {
                        // With no Point for the clicked id, the window shows the incognito title
                        // and empty time and distance.
                        if (tvDistance != null) tvDistance.setText("");
                        if (tvTitle != null) tvTitle.setText(R.string.incognito);
                        if (tvTime != null) tvTime.setText("");
                    }
                }
            }
            return popup;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here is allowed because getInfoWindow already supplies the whole
            // window.
            return null;
        }
    }

    @Override
	public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour of centring on the user's location.
        return false;
	}
	
	/** Sets up the cluster manager with its renderer and listeners on the map. */
	private void setUpClusterManager() {
        // Builds a new ClusterManager on each call, replacing the previous one. Callers clear
        // items and the map before calling it. Camera changes go to the manager so it re-clusters,
        // and marker clicks go to it for the item and cluster listeners. If the map is not ready
        // yet, this requests it instead.
        if (mMap != null) {
            mClusterManager = new ClusterManager<>(this, mMap);
            mClusterManager.setRenderer(new OwnIconRenderer());
            mMap.setOnCameraChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);
            // Item markers use PopupAdapterPin, while the map-level adapter is the marker manager,
            // which forwards to each collection's adapter.
            mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new PopupAdapterPin(getLayoutInflater()));
            mClusterManager.cluster();
        } else
            setUpMapIfNeeded();
	}

    /**
     * Cluster item for one "uc" entry. id is that entry's index, which is also its pointsMap key.
     */
    class Person implements ClusterItem, Serializable {
        private final LatLng mPosition;
        public final int id;
        public final String status = "user";

        Person(LatLng position, int personId) {
            this.id = personId;
            mPosition = position;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public int getId() {
            return id;
        }
    }

    @Override
	public boolean onClusterClick(Cluster<Person> cluster) {
        // Returning true consumes the cluster click, so the default marker handling does not run.
        return true;
	}

    @Override
	public void onClusterInfoWindowClick(Cluster<Person> cluster) {
	}

    @Override
	public boolean onClusterItemClick(Person item) {
        clickedStatus = item.status;
        clickedItemId = item.id;
        // Returning false lets the default handling go on, which opens the info window built by
        // PopupAdapterPin.
        return false;
	}

    @Override
    public void onClusterItemInfoWindowClick(Person item) {
        // Only items with status "sos" open the SOS dialog, with the item id used as an index into
        // sosArray.
        if (item.status.equals("sos"))
            alert(item.getId());
        System.gc();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the onResume that follows reads the new extras.
        setIntent(intent);
    }

    /**
     * Dispatches on the first four characters: "SOS_", "Chat" followed by a room id, "pmes" and
     * "Frnd". Other prefixes do nothing, and the value must be at least four characters long. For
     * "Chat123", room 123 is saved before ActConvs opens. If the room id does not parse, this is
     * logged and ActConvs still opens.
     */
    public void goToActivityByNotification(String notificationActivatedTo) {
        Log.e ("6666gm", "ActMap.goToActivityByNotification: notificationActivatedTo="+notificationActivatedTo);

        if (notificationActivatedTo.substring(0, 4).equals("SOS_")) {
            Intent i = new Intent(getApplicationContext(), ActSosList.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } else if (notificationActivatedTo.substring(0, 4).equals("Chat")) {
            try {
                pref.setChatRoom(Long.parseLong(notificationActivatedTo.substring(4)));
            } catch (Exception e1) {
                Log.e("6666gm", "ActMap.goToActivityByNotification: can't parse roomID="+notificationActivatedTo.substring(4));
            }
            Intent i = new Intent(getApplicationContext(), ActConvs.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("NotificationActivatedTo", notificationActivatedTo);
            startActivity(i);
        } else if (notificationActivatedTo.substring(0, 4).equals("pmes")) {
            Intent i = new Intent(getApplicationContext(), ActPMDigest.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("NotificationActivatedTo", notificationActivatedTo);
            startActivity(i);
        } else if (notificationActivatedTo.substring(0, 4).equals("Frnd")) {
            Intent i = new Intent(getApplicationContext(), ActFriends.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("NotificationActivatedTo", notificationActivatedTo);
            startActivity(i);
        }
    }

	/**
	 * Resets the badges to zero until fresh data arrives, rebuilds the marker icons from the
	 * current size setting and restarts the two-minute timer. It then handles any notification
	 * target, refreshes if the map is ready and registers the receivers that onPause removes. Next
	 * it uses SOS or friend extras and starts the location settings check.
	 */
	@Override
	public void onResume() {
        Log.e ("6666gm", "ActMap.onResume");
		super.onResume();
		System.gc();
		SetFriendsBadge("0");
        SetUpdateBadge(0L);
		SetMenuBadge("0");
        setChatBadge(0);
        sentUsersRequest=0;
		pref.setChatOpen(false);
		setMarkerIcon();
        if(pref.appSleep()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Removing the callback before posting keeps only one timer chain pending across repeated
        // resumes.
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Log.e("6666map", "Exception ", e);
        }
        try {
            handler.postDelayed(runnable, 120000);
        } catch (Exception e) {
            Log.e("6666map", "Exception ", e);
        }
		// The notification extra is removed before dispatch, so a later resume does not repeat the
		// navigation.
		Intent intent = getIntent();
		if(intent.hasExtra("NotificationActivatedTo")) {
			String notificationActivatedTo = intent.getStringExtra("NotificationActivatedTo");
			intent.removeExtra("NotificationActivatedTo");
			setIntent(intent);
			Log.e ("6666gm", "ActMap.onNewIntent: intent has NotificationActivatedTo="+notificationActivatedTo);
			goToActivityByNotification(notificationActivatedTo);
		}
        if(sentUsersRequest==0 && mMap != null) {
            sentUsersRequest++;
            getUsersOnMap();
        }
        // brBadges listens for "BROADCAST_CHAT", brSos for both "BROADCAST_BADG" and
        // "BROADCAST_SOS", and brMapLoc for BROADCAST_MAP_LOCATION.
        IntentFilter intFilt = new IntentFilter("BROADCAST_CHAT");
        IntentFilter intFilt_badg = new IntentFilter();
        intFilt_badg.addAction("BROADCAST_BADG");
        intFilt_badg.addAction("BROADCAST_SOS");
        IntentFilter intFilt_maploc = new IntentFilter(BROADCAST_MAP_LOCATION);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(brBadges, intFilt);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(brSos, intFilt_badg);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(brMapLoc, intFilt_maploc);
        System.gc();
        // These extras arrive through onNewIntent while the map already exists. They move the
        // camera to zoom 19 and are then removed. The SOS position is used only when an SOS list
        // is loaded.
        if (mMap != null) {
            if (getIntent().hasExtra("sosx") && getIntent().hasExtra("sosy")) {
                Log.e("6666gm", "sosx,sosy exists (onMapReady), sosArray.size()=" + sosArray.size());
                try {
                    if (sosArray.size() > 0) {
                        Double x = getIntent().getExtras().getDouble("sosx");
                        Double y = getIntent().getExtras().getDouble("sosy");
                        LatLng latLng = new LatLng(y, x);
                        Log.e("6666gm", "Map moved to SOS");
                        CameraUpdate cu1 = CameraUpdateFactory.newLatLngZoom(latLng, 19);
                        mMap.moveCamera(cu1);
                    }
                    Intent t = getIntent();
                    t.removeExtra("sosx");
                    t.removeExtra("sosy");
                    setIntent(t);
                } catch (Exception e1) {
                    Log.e("6666gm", "Intent sos extras error ", e1);
                }
            }
            if (getIntent().hasExtra("friendx") && getIntent().hasExtra("friendy")) {
                Log.e("6666gm", "friendx,friendy exists (onMapReady)");
                try {
                    Double x = getIntent().getExtras().getDouble("friendx");
                    Double y = getIntent().getExtras().getDouble("friendy");
                    CameraUpdate cu1 = CameraUpdateFactory.newLatLngZoom(new LatLng(y, x), 19);
                    mMap.moveCamera(cu1);
                    Intent t = getIntent();
                    t.removeExtra("friendx");
                    t.removeExtra("friendy");
                    setIntent(t);
                } catch (Exception e1) {
                    Log.e("6666gm", "Intent sos extras error ", e1);
                }
            }
        }
        // Unlike the my-location checks elsewhere, this requires both fine and coarse permission.
        // Without both, GPS is marked disabled and no client is connected.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A successful connect leads to onConnected, which continues with checkGPSSettings.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }
            if (googleApiClient.isConnected()&&(googleApiClient.isConnecting())) {
                try {
                    googleApiClient.disconnect();
                } catch (Exception e) {
                }
                googleApiClient.connect();
            } else {
                googleApiClient.connect();
            }
        } else
            disabledGPS ();
    }

    /**
     * When connected, asks the settings API whether a balanced-power request at a one-second
     * interval can be met. setAlwaysShow is set on the request, and the answer arrives in
     * onResult. When not connected it connects, or first builds the client, so that onConnected
     * can call back here.
     */
    private void checkGPSSettings() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                locationSettingsRequestBuilder.setAlwaysShow(true);
                mLocationSettingsRequest = locationSettingsRequestBuilder.build();
                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                                mLocationSettingsRequest);
                result.setResultCallback(this);
            } else {
                googleApiClient.connect();
            }
        } else {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        }
    }


    /**
     * Records GPS as off (0), shows the manual zone entry and turns off the my-location layer and
     * button. The drawer lookup is wrapped in try so a missing view or item is ignored.
     */
    private void disabledGPS () {
        Log.e ("6666map", "disabledGPS");
        pref.setGPSEnabled(0);
        try {
            NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
            navigationView.getMenu().findItem(R.id.item_mloc).setVisible(true);
        } catch (Exception e) {
        }
        // setMyLocationEnabled needs a location permission even to switch the layer off, hence the
        // check.
        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(true);
        }
    }

    /**
     * Mirror of disabledGPS. It records 1, hides the manual zone entry and turns the my-location
     * layer and button back on.
     */
    private void enabledGPS () {
        Log.e ("6666map", "enabledGPS");
        pref.setGPSEnabled(1);
        try {
            NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
            navigationView.getMenu().findItem(R.id.item_mloc).setVisible(false);
        } catch (Exception e) {
        }
        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mMap.setMyLocationEnabled(true);

            mMap.setOnMyLocationButtonClickListener(this);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
        }
    }

    /**
     * Proceeds to the settings check only with both permissions and a client. Any exception, or a
     * missing permission, marks GPS as disabled.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (googleApiClient == null)
                    disabledGPS();
                else {
                    checkGPSSettings();
                }
            } catch (Exception e) {
                Log.e("6666map", "GPSTracker.onConnected.Exception " + e);
                disabledGPS();
            }
        } else
            disabledGPS();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("6666gt", "GPSTracker.onConnectionSuspended GoogleApiClient connection has been suspend");
        disabledGPS();
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Log.e("6666ma", "ActMain.onResult");
        final Status status = locationSettingsResult.getStatus();
        // Only SUCCESS with both permissions enables GPS. Every other status, including one that
        // could be resolved by the user, marks it disabled without showing a resolution dialog.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i("6666gpstracker", "All location settings are satisfied.");
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    enabledGPS();
                else
                    disabledGPS();
                break;
            default:
                disabledGPS();
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        disabledGPS ();
    }

	/**
	 * Removes the receivers and the timer, and disconnects the location client. Each unregister is
	 * in its own try so a failure does not skip the later steps.
	 */
	@Override
	protected void onStop () {
		super.onStop();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(brBadges);
		} catch (Exception e) {
		}
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brSos);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brMapLoc);
        } catch (Exception e) {
        }
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Log.e("6666map", "Exception ", e);
        }

        try {
            if (googleApiClient!=null) googleApiClient.disconnect();
        } catch (Exception e) {Log.e("6666map", "Exception ", e);}
		System.gc();
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brBadges);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brSos);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brMapLoc);
        } catch (Exception e) {
        }
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Log.e("6666map", "Exception ", e);
        }
		System.gc();
        try {
            if (googleApiClient!=null) googleApiClient.disconnect();
        } catch (Exception e) {Log.e("6666map", "Exception ", e);}
	}
	
	/**
	 * Receivers and the timer stop here. onResume restarts them, while the location client stays
	 * connected until onStop.
	 */
	@Override
	protected void onPause () {
		super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brBadges);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brSos);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brMapLoc);
        } catch (Exception e) {
        }
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Log.e("6666map", "Exception ", e);
        }
		System.gc();
	}
	
	/**
	 * Refreshes the map and reposts itself every 120000 ms (two minutes). The chain ends only when
	 * removeCallbacks is called in onPause, onStop or onDestroy.
	 */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
            getUsersOnMap ();
			handler.postDelayed(this, 120000);
		}
	};

	/**
	 * Decodes the server's Base64 "mes" text with default flags and turns the bytes into a String
	 * using the platform default charset. Invalid Base64 throws IllegalArgumentException, which
	 * the caller's catch handles.
	 */
	public static String getDecodeString(String string) {
		byte[] decode = Base64.decode(string, Base64.DEFAULT);
		return new String(decode);
	}
	
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}
	

	/**
	 * Great-circle distance by the spherical law of cosines, taking longitude before latitude for
	 * each point. The angle in degrees is converted to statute miles at 60 nautical miles per
	 * degree times 1.1515, then to kilometres by 1.609344. The result is formatted three ways:
	 * under 1 km as whole metres, 1 to under 10 km with one decimal, and 10 km or more as a whole
	 * number. For example, a raw 0.456 km gives "456 m", 3.14159 km gives "3.1 km", and 12.6 km
	 * gives "13 km". Identical points can push the cosine sum just above 1 through rounding, so
	 * it is capped at 1 before acos, giving "0 m" rather than NaN.
	 */
	public static String getDistance(double lon1, double lat1, double lon2, double lat2) {
	    String distance="";
		// Only the longitude difference enters the cosine formula. The latitudes are used one by
		// one.
		double dlon = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) +  Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(dlon));
		dist = Math.acos(Math.min(dist, 1));
		dist = rad2deg(dist);
		// Scaling by 100 before rounding keeps two decimals of kilometres. 3.14159 becomes
		// 314.159, then 314, then 3.14.
		dist = dist * 60 * 1.1515 * 1.609344 * 100;
		dist = (double) (int) Math.round(dist) / 100;
		if(dist < 1) {
		    // Metres are truncated from the two-decimal value, so they come in steps of ten: 0.456
		    // km is rounded to 0.46 and prints "460 m".
		    dist = (double) (int)(dist * 1000);
            distance = String.valueOf((int)dist) + " m";
		}
		else if (dist >= 1 && dist < 10) {
			// One decimal for 1 to under 10 km. A value such as 9.96 rounds up here and prints
			// "10.0 km".
			dist = (double) Math.round (dist*10)/10;
            distance = String.valueOf(dist) + " km";
        }
		else if (dist >= 10) {
			dist = (double) Math.round (dist);
            distance = String.valueOf((int)dist) + " km";
        }

        return distance;
					
	}

	/**
	 * Parses a 14-digit year-to-second timestamp in the device's default time zone into epoch
	 * milliseconds. If parsing fails, it logs and returns the current time.
	 */
	public static Long getFmtTime(String time) {
        Long timeFmt;
		try {
			SimpleDateFormat oldDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			Date date = oldDate.parse(time);
			timeFmt = date.getTime();	
		} catch (ParseException e) {
			Log.e("6666map", "Exception ", e);
			timeFmt = System.currentTimeMillis();
		}
		return timeFmt;
	}



    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        System.gc();
        // Result codes: 0 means running and only logs, 1 carries "result" JSON, and 2 carries an
        // error text in EXTRA_TEXT.
        switch (resultCode) {
            case 2:
                try {
                    String error = resultData.getString(Intent.EXTRA_TEXT);
                    String requestType = resultData.getString("requestType");
                    if (requestType != null)
                        switch (requestType) {
                            // Only failures of map data and SOS closing show the retry dialog.
                            // Other request types fail silently.
                            case "get_map_data":
                            case "close_sos_by_id":
                                Log.e("6666map", "registerapply.onErrorResponse" + error);
                                alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + " " + error, true);
                                break;
                            default:
                                break;
                        }
                } catch (Exception e) {
                    Log.e("6666map", "registerapply.exception", e);
                    alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + " " + e, true);
                }
                break;
            case 1:
                String results = resultData.getString("result");
                String requestType = resultData.getString("requestType");
                if (requestType != null)
                    switch (requestType) {
                        case "get_map_data":
                            try {
                                // A reply without "st" skips the redraw but still updates the
                                // messages drawer entry below. "st" "0" is success.
                                JSONObject jo = new JSONObject(results);
                                if(jo.has("st")) {
                                    String status = jo.getString("st");
                                    if (status.equals("0")) {
                                        if (jo.has("badge_friends"))
                                            friendsBadgeVal = Integer.parseInt(jo.getString("badge_friends"));
                                        // latest_version above 179 sets the update badge to 1. A
                                        // missing or lower value clears it.
                                        if (jo.has("latest_version") && (Integer.parseInt(jo.getString("latest_version")) > 179))
                                            SetUpdateBadge(1L);
                                        else
                                            SetUpdateBadge(0L);
                                        if (jo.has("chat_badge")) setChatBadge(jo.getInt("chat_badge"));
                                        if (jo.has("mess_badge")) setPersBadge(jo.getLong("mess_badge"));
                                        SetFriendsBadge(String.valueOf(friendsBadgeVal));
                                        // The menu total uses the counts just set. For example,
                                        // friends 2, update 1 and messages 4 show "7".
                                        menuBadgeVal = friendsBadgeVal + updateBadgeVal + messBadgeVal;
                                        SetMenuBadge(String.valueOf(menuBadgeVal));
                                        // Clearing the map removes every marker, including SOS
                                        // stars and transport markers. They are drawn again below,
                                        // and the stars come back when the SOS request sent by
                                        // UpdateSOSFromDB returns.
                                        mClusterManager.clearItems();
                                        mMap.clear();
                                        pointsMap.clear();
                                        setUpClusterManager();
                                        JSONArray gArr = null;
                                            ArrayList<String> gList = new ArrayList<String>();
                                        try {
                                            // Button styling follows the saved mode: 0 highlights
                                            // showEverythingButton and 1 highlights showSOSButton.
                                            int showMode = pref.getShowMode();
                                            if (showMode == 0) {
                                                showEverythingButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                                                showSOSButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                                                showEverythingButton.setTypeface(null, Typeface.BOLD);
                                                showSOSButton.setTypeface(null, Typeface.NORMAL);
                                            } else if (showMode == 1) {
                                                showEverythingButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                                                showSOSButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                                                showEverythingButton.setTypeface(null, Typeface.NORMAL);
                                                showSOSButton.setTypeface(null, Typeface.BOLD);
                                            }
                                            // Phones in "going" are collected so those people are
                                            // drawn once, as transport markers, rather than again
                                            // as cluster items.
                                            if (jo.has("going")) {
                                                gArr = jo.getJSONArray("going");
                                                for (int index = 0; index < gArr.length(); index++) {
                                                    Log.e("6666gm", "going gobj="+gArr.getJSONObject(index));
                                                    gList.add (gArr.getJSONObject(index).getString("gphone"));
                                                }
                                            }

                                            // "uc" is required. If it is missing, getJSONArray
                                            // throws, and the catch below skips the rest of the
                                            // redraw.
                                            JSONArray jArr = jo.getJSONArray("uc");
                                            if (!pref.getNewUnregistered()) {
                                                UpdateSOSFromDB();
                                                if (gArr != null) {
                                                    for (int a = 0; a < gArr.length(); a++) {
                                                        JSONObject obj = gArr.getJSONObject(a);
                                                        Log.e("6666gm", "lgoing loop a=" + a + " " + gArr);
                                                        Log.e("6666gm", "lgoing x=" + Double.parseDouble(obj.getString("gx")));
                                                        Log.e("6666gm", "lgoing y=" + Double.parseDouble(obj.getString("gy")));
                                                        int transp = obj.getInt("transp");
                                                        Log.e("6666gm", "lgoing transp=" + transp);
                                                        if (mMap != null) {
                                                            BitmapDescriptor bd;
                                                            if (transp == 1) {
                                                                bd = BitmapDescriptorFactory.fromBitmap(smallMarkerMoto);
                                                            } else if (transp == 2) {
                                                                bd = BitmapDescriptorFactory.fromBitmap(smallMarkerCar);
                                                            } else if (transp == 3) {
                                                                bd = BitmapDescriptorFactory.fromBitmap(smallMarkerBus);
                                                            } else {
                                                                bd = BitmapDescriptorFactory.fromBitmap(smallMarkerPesh);
                                                            }
                                                            // Transport markers sit at zIndex 1000, below the
                                                            // SOS stars at 10000. They are anchored at 0.5, 0.8
                                                            // of the icon.
                                                            mMap.addMarker(new MarkerOptions()
                                                                    .position(new LatLng(Double.parseDouble(obj.getString("gy")), Double.parseDouble(obj.getString("gx"))))
                                                                    .title(obj.getString("gn"))
                                                                    .snippet(getResources().getString(R.string.going_to_SOS) + obj.getString("fbname"))
                                                                    .icon(bd)
                                                                    .anchor(0.5f, 0.8f).zIndex(1000));
                                                        }
                                                    }
                                                }
                                                Log.e("6666gm", "going processed");
                                            }
                                            // Mode 0 adds people. In mode 1 the cluster stays
                                            // empty and only transport markers and SOS stars
                                            // appear.
                                            if (pref.getShowMode()==0) {
                                                for (int i = 0; i < jArr.length(); i++) {
                                                    JSONObject obj = (jArr.getJSONObject(i));
                                                    double latitude = Double.parseDouble((obj.getString("y")));
                                                    double longitude = Double.parseDouble((obj.getString("x")));
                                                    // People in gList get no cluster item, but their
                                                    // Point is still stored, so pointsMap keys always
                                                    // match "uc" indexes.
                                                    if (!gList.contains(obj.getString("phone")))
                                                        mClusterManager.addItem(new Person(new LatLng(latitude, longitude), i));
                                                    // A phone that does not parse is stored as 0. An
                                                    // empty "t" uses the current time, and info holds
                                                    // the index as text.
                                                    point = new Point();
                                                    long point_phone = 0;
                                                    try {
                                                        point_phone = Long.parseLong(obj.getString("phone"));
                                                    } catch (Exception e) {

                                                    }
                                                    point.setPhone(point_phone);
                                                    point.setLon(Double.parseDouble(obj.getString("y")));
                                                    point.setLat(Double.parseDouble(obj.getString("x")));
                                                    point.setFbToken(obj.getString("profileid"));
                                                    if (obj.getString("t").length() > 0)
                                                        point.setTime(getFmtTime(obj.getString("t")));
                                                    else
                                                        point.setTime(System.currentTimeMillis());
                                                    point.setInfo("" + i);
                                                    point.setName(obj.getString("n"));
                                                    pointsMap.put(i, point);
                                                }
                                            }
                                            // Animating to the unchanged zoom produces a camera
                                            // change event, which goes to the cluster manager
                                            // registered as the camera listener.
                                            float zoom = mMap.getCameraPosition().zoom;
                                            mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 100, null);
                                        } catch (Exception e) {
                                            Log.e("6666map", "Exception ", e);
                                        }
                                    }
                                    if (status.equals("-1"))
                                        Log.e("6666gm", "ActMap (Ответ) - 1 (Ошибка сервера)");
                                }
                                // The messages drawer entry is shown only when getAdmin() +
                                // getTest() is above zero.
                                NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
                                if (navigationView!=null)
                                    if (navigationView.getMenu().findItem(R.id.item_mess)!=null) {
                                        try {
                                            navigationView.getMenu().findItem(R.id.item_mess).setVisible((pref.getAdmin() + pref.getTest()) > 0);
                                        } catch (Exception e) {
                                            Log.e("6666map", "Exception ", e);
                                        }
                                    }
                            } catch (Exception e) {
                                Log.e("6666ma", "ActMap.onReceiveResult " + requestType + "(finished) exception=", e);
                                alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + " " + e, true);
                            }
                            break;
                        // "st" 0 refreshes the map. 1 and 2 show fixed messages, and 3 and 4 show
                        // the decoded "mes". Those alerts have no retry, and their button finishes
                        // the activity.
                        case "close_sos_by_id":
                            try {
                                JSONObject jo = new JSONObject(results);
                                String status = jo.getString("st");
                                if (status.equals("0")) {
                                    getUsersOnMap();
                                }
                                if (status.equals("1")) {
                                    alertInfo(getResources().getString(R.string.alert_mes_reg_up), false);
                                }
                                if (status.equals("2")) {
                                    alertInfo(getResources().getString(R.string.alert_mes_no_reg), false);
                                }
                                if (status.equals("3")) {
                                    alertInfo(getDecodeString(jo.getString("mes")), false);
                                }
                                if (status.equals("4")) {
                                    alertInfo(getDecodeString(jo.getString("mes")), false);
                                }
                            } catch (Exception e) {
                                Log.e("6666ma", "ActMap.onReceiveResult " + requestType + "(finished) exception=", e);
                                alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + " " + e, true);
                            }
                            break;
                        // "results" is a JSON array of SOS objects. The list is cleared first, so
                        // a parse failure leaves it empty or partly filled.
                        case "internal:getActiveSOS":
                            try {
                                sosArray.clear();
                                JSONArray ja = new JSONArray(results);
                                Log.e("6666gm", "sosresp ja.length="+ja.length());
                                // With no active SOS, the badge is hidden and the help button
                                // returns to its open-SOS icon.
                                if (ja.length() == 0) {
                                    notifSos.setText("");
                                    notifSos.setVisibility(View.INVISIBLE);
                                    ownSOSid=-1;
                                    btnUserHelp.setImageResource(R.mipmap.ic_bar_help);
                                } else {
                                    for (int index = 0; index < ja.length(); index++) {
                                        SOS sos = SOS.fromJSONObject(ja.getJSONObject(index));
                                        sosArray.add(sos);
                                    }
                                    notifSos.setText(String.valueOf(sosArray.size()));
                                    notifSos.setVisibility(View.VISIBLE);
                                    // An SOS counts as the user's own when its profile id matches
                                    // (ignoring case) or its phone matches, and its status is 0 or
                                    // 1. If several match, the last one wins. A mobile number that
                                    // does not parse makes Long.parseLong throw, and the catch
                                    // below ends the loop.
                                    long ownActiveId = -1;
                                    for (int index = 0; index < sosArray.size(); index++) {
                                        if ((sosArray.get(index).prof.equalsIgnoreCase(pref.getProfileId()) || (sosArray.get(index).phone == Long.parseLong(pref.getMobileNumber())))
                                                && ((sosArray.get(index).status == 0) || (sosArray.get(index).status == 1))) {
                                            ownActiveId = sosArray.get(index).id;
                                            ownSOSid = sosArray.get(index).id;
                                            btnUserHelp.setImageResource(R.mipmap.ic_bar_help_close);
                                        }
                                        // The SOS type is an index into the sos_types string
                                        // array.
                                        String problem = getResources().getStringArray(R.array.sos_types)[sosArray.get(index).type];
                                        point = new Point();
                                        point.setLon(sosArray.get(index).x);
                                        point.setLat(sosArray.get(index).y);
                                        point.setFbToken(sosArray.get(index).prof);
                                        point.setTime(sosArray.get(index).created);
                                        point.setInfo(problem);
                                        point.setName(sosArray.get(index).name);
                                        if (mMap != null) {
                                            // Star markers are centred and sit on top at zIndex
                                            // 10000. Their title joins the name and an abbreviated
                                            // date and time.
                                            mMap.addMarker(new MarkerOptions()
                                                    .position(new LatLng(sosArray.get(index).y, sosArray.get(index).x))
                                                    .title("SOS " + sosArray.get(index).name +"\n"+ DateUtils.formatDateTime(this, sosArray.get(index).created, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL))
                                                    .snippet(problem)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarkerStar))
                                                    .anchor(0.5f, 0.5f).zIndex(10000));
                                        }
                                    }
                                    if(ownActiveId==-1) {
                                        ownSOSid=-1;
                                        btnUserHelp.setImageResource(R.mipmap.ic_bar_help);
                                    }
                                }
                                // Final check so the icon matches ownSOSid after every branch.
                                if(ownSOSid==-1) btnUserHelp.setImageResource(R.mipmap.ic_bar_help);
                            } catch (Exception e) {
                                Log.e("6666map", "Exception ", e);
                            }
                            break;
                    }
                break;
            case 0:
                Log.e("6666ma", "ActMap.onReceiveResult (running)");
                break;
        }
        System.gc();
    }

    /**
     * Shows a one-time help dialog, then clears the map, items and Points and builds a fresh
     * cluster manager. It zeroes the friends and menu badges, and with a ready map starts
     * GPSTracker. The map data request itself is sent by brMapLoc when a BROADCAST_MAP_LOCATION
     * broadcast arrives.
     */
    private void getUsersOnMap () {
        Log.e ("6666am", "ActMap.getUsersOnMap");
        if(pref.getNewUnregistered()) {
            if(!pref.getShowedMapAlert()) {
                Spanned strMessage = Html.fromHtml(getResources().getString(R.string.helptext_map_unregistered));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(strMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alertDialogBuilder.create().show();
                pref.setShowedMapAlert(true);
            }
        } else {
            // The registered dialog stores the user's choice through setSH: "1" for yes and "0"
            // for no. In both modes the dialog is marked as shown so it appears only once.
            if (!pref.getShowedMapAlert()) {
                Spanned strMessage = Html.fromHtml(getResources().getString(R.string.helptext_map_registered));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(strMessage)
                        .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pref.setSH("1");
                                dialog.cancel();
                            }
                        }).setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pref.setSH("0");
                                dialog.cancel();
                            }
                        });
                alertDialogBuilder.create().show();
                pref.setShowedMapAlert(true);
            }
        }

        if (mClusterManager!=null) mClusterManager.clearItems();
        if (mMap!=null) mMap.clear();
        pointsMap.clear();
        setUpClusterManager();
        SetFriendsBadge("0");
        SetMenuBadge("0");
        if (mMap!=null) {
            // Sets the location broadcast target to "map" and tags the request source before
            // starting the location service.
            pref.setLocToBroadcast("map");
            Intent intentgps = new Intent(getApplicationContext(), GPSTracker.class);
            intentgps.putExtra("gps_src","ActMap.getUsersOnMap");
            getApplicationContext().startService(intentgps);
        }
        System.gc();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean connected=false;
        // Connected means an active network that reports isConnected(). Otherwise a dialog is
        // shown and false is returned.
        if (netInfo != null && netInfo.isConnected()) {
            connected = true;
        }
        if(!connected) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();	
		}
		return connected;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_user_help:
            // With no own active SOS, the help button opens ActSOS; otherwise it offers to close
            // the user's SOS.
            if(ownSOSid==-1) {
                Intent intn = new Intent (getApplicationContext(), ActSOS.class);
                intn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                System.gc();
                startActivity(intn);
            }
            else
                sosCloseAlert();
		    break;
		case R.id.btn_chat:
            Intent in;
            // Demo users go straight to ActChat, and registered users to ActConvs.
            if(pref.getNewUnregistered()) in = new Intent(getApplicationContext(), ActChat.class);
            else in = new Intent(getApplicationContext(), ActConvs.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			System.gc();
			startActivity(in);
			break;
		case R.id.btn_sos:
            Intent in1 = new Intent (this, ActSosList.class);
            in1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            System.gc();
            startActivity(in1);
			break;
        case R.id.showEverythingButton:
            Log.e("6666gm", "showEverythingButton click mode="+pref.getShowMode());
            // A mode button acts only when the mode changes. It restyles both buttons, saves the
            // mode and refreshes.
            if (pref.getShowMode() != 0) {
                showEverythingButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                showSOSButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                showEverythingButton.setTypeface(null, Typeface.BOLD);
                showSOSButton.setTypeface(null, Typeface.NORMAL);
                pref.setShowMode(0);
                getUsersOnMap();
            }
            break;
        case R.id.showSOSButton:
            Log.e("6666gm", "showSOSButton click mode="+pref.getShowMode());
            if (pref.getShowMode() != 1) {
                showEverythingButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                showSOSButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                showEverythingButton.setTypeface(null, Typeface.NORMAL);
                showSOSButton.setTypeface(null, Typeface.BOLD);
                pref.setShowMode(1);
                getUsersOnMap();
            }
            break;
        case R.id.btnRefresh:
            getUsersOnMap ();
            break;
        default:
            break;
	    }
		System.gc();
	}

	/**
	 * Shows a dialog whose button closes the user's SOS through the service. The reply is handled
	 * as "close_sos_by_id" in onReceiveResult.
	 */
	private void sosCloseAlert() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_sos_close);
		Button btnRU = (Button) dialog.findViewById(R.id.btn_own_sos_close);
		btnRU.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e ("6666ma", "sosCloseAlert.onClick");
                long MySOSID=0;
                // Matches by profile id or phone regardless of status, keeping the last match. 0
                // means none was found.
                for (int ii=0; ii<sosArray.size(); ii++) {
                    if (sosArray.get(ii).prof.equalsIgnoreCase(pref.getProfileId())
                            || (sosArray.get(ii).phone == Long.parseLong(pref.getMobileNumber())))
                        MySOSID = sosArray.get(ii).id;
                }
                if ((MySOSID>0)&&isOnline()) {
                    Intent intent = new Intent (getApplicationContext(), NetworkIntentService.class);
            	    intent.putExtra("receiver", mReceiver);
                    intent.putExtra("requestType", "close_sos_by_id");
                    intent.putExtra("requestId", "28101");
                    intent.putExtra("MySOSID", ""+MySOSID);
                    // The request is sent only in registered mode, but the button is reset to the
                    // open-SOS icon either way.
                    if (!pref.getNewUnregistered())
                        getApplicationContext().startService(intent);
                    ownSOSid = -1;
                    btnUserHelp.setImageResource(R.mipmap.ic_bar_help);
                }
                dialog.dismiss();
			}
		});
		dialog.show();
		System.gc();
	}

    /**
     * val is an index into sosArray, so it must be read before the list is rebuilt; the entry is
     * kept then, so navigation goes to it even if a refresh rebuilds the list meanwhile.
     */
    private void alert(final int val) {
        // Builds a dialog titled with the SOS name. Its button starts navigation to the SOS
        // position.
        final SOS sos = sosArray.get(val);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_sos_map);
        dialog.setTitle(sos.name);
        Button btnNavigate = (Button) dialog.findViewById(R.id.btn_nav_sos);
        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPackageExisted()) {
                    // Coordinates are written latitude first ("y, x"), which is the order the
                    // navigation URI expects.
                    String coords = sos.y + ", " + sos.x;
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + coords);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    System.gc();
                    startActivity(mapIntent);
                } else {
                    // Without the Maps app, the store page for it opens instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    System.gc();
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        System.gc();
    }

	/**
	 * Shows a non-cancellable alert. With buttons, Exit finishes the activity and Try again calls
	 * getUsersOnMap. Without them, OK also finishes. Failures while building or showing the dialog
	 * are only logged.
	 */
	private void alertInfo(String string, Boolean showButtons) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_mes_title)
			.setMessage(string)
			.setCancelable(false);
            if(showButtons) {
                builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(R.string.alert_mes_btn_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getUsersOnMap ();
                        dialog.cancel();
                    }
                });
            } else {
                builder.setNeutralButton(R.string.reg_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.cancel();
                    }
                });
            }

			builder.create().show();
		} catch (Exception e) {
            Log.e("6666map", "Exception ", e);
		}
		System.gc();
	}

	private void setChatBadge(long count) {
		// Zero or negative counts hide the chat badge. notifChat must already be set by onCreate.
		if(count<=0) {
            notifChat.setVisibility(View.GONE);
            notifChat.setText("");
		} else {
            notifChat.setText(String.valueOf(count));
			notifChat.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isPackageExisted() {
	    boolean found = false;
	    PackageManager packageManager = getPackageManager();
        try {
			// A NameNotFoundException means the Maps app is not installed, so false is returned.
			PackageInfo info = packageManager.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
            if (info != null) found = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return found;
    }
	
}
