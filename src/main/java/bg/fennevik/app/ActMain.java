/*
 * Decides which screen follows app start: the map (ActMap), the registration screen (ActRegFB), or
 * ActLocChoose, where the user picks a centre point. onResume checks the location permission and
 * connects a GoogleApiClient. onConnected checks the location settings, and getLoc_start_reg then
 * either stores the last known fix in PrefManager or starts GPSTracker. When the
 * BROADCAST_ACTION_COORDS local broadcast arrives, checkRegistration runs; it chooses between a
 * GPS or geoip lookup, the registration screen and the authorize request. Network requests go to
 * NetworkIntentService and come back by requestType through IntentServiceResultReceiver into
 * onReceiveResult. Shared state lives mostly in PrefManager (coordinates as strings, the GPS flag,
 * login and resolving-error flags); calledLocChoose and hasStartedLoc keep the chooser and the
 * permission fallback from starting twice.
 */
package bg.fennevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import bg.fennevik.app.helper.PrefManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.File;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Acts as its own listener for the Play services connection, the location-settings check and
 * NetworkIntentService results, so every asynchronous answer lands in a method of this activity
 * rather than in separate callback objects.
 */
public class ActMain extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>,
        IntentServiceResultReceiver.Receiver {

    /**
     * Action of the local broadcast that makes this screen re-run checkRegistration; only
     * mBrCoords listens for it here, so a sender must use exactly this string.
     */
    public static final String BROADCAST_ACTION_COORDS = "get_coords";

    /**
     * Request codes tell apart the answers arriving in onRequestPermissionsResult and
     * onActivityResult; the five values (123, 124, 125, 126, 352) are distinct, and a new code
     * must not reuse one of them.
     */
    private final int REQUEST_GPS_PERMISSION = 123;
    private static final int REQUEST_LOC_CHOOSE = 352;
    private static final int REQUEST_RESOLVE_ERROR = 126;
    /**
     * Bundle key for the resolving-error flag, written in onSaveInstanceState and read back in
     * onCreate, so a recreated activity knows a resolution is already running.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    protected static final int REQUEST_CHECK_SETTINGS = 124;
    private TextView tvStatus;
    private TextView tvFennevik;
    /**
     * Created lazily, always with the same builder settings, in getGoogleAPILocationClient,
     * onActivityResult or onConnectionFailed; it stays null while Play services are unavailable,
     * so every use checks for null first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built in onConnected from a single balanced-power request and passed to the settings check.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;
    protected static final int UNINSTALL_REQUEST_CODE = 125;
    /**
     * Passed to NetworkIntentService as the "receiver" extra with each request; it is built in
     * onCreate with a Handler created there, and its answers come back into onReceiveResult.
     */
    private IntentServiceResultReceiver mReceiver;
    private PrefManager pref;
    /**
     * True once ActLocChoose has been started, so repeated geoip answers open the chooser only
     * once; onStop resets it.
     */
    private boolean calledLocChoose = false;
    /**
     * Set to 1 when a denied permission has already started the non-GPS path in
     * onRequestPermissionsResult, so the rationale branch of the following onResume does not start
     * it again; cleared when the chooser returns.
     */
    private int hasStartedLoc = 0;
    /**
     * y holds latitude and x longitude (geoip "latitude" goes into y); they are kept so that
     * onActivityResult can store them when the chooser returns without a chosen point.
     */
    double y = 0;
    double x = 0;

    /**
     * Listens for BROADCAST_ACTION_COORDS; the field keeps the same instance, so onStop and
     * onDestroy can unregister what onCreate and onRestart registered.
     */
    private BroadcastReceiver mBrCoords;
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        System.gc();

        if (getIntent().getBooleanExtra("close", false)){
            finish();
        }
        pref = PrefManager.getInstance(getApplicationContext());

        pref.setChatOpen(false);
        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        // A fresh start clears the flag, so a value left in PrefManager by an earlier run cannot
        // stop onConnectionFailed from starting a resolution.
        if (savedInstanceState !=null) pref.setMAResolvError(savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
        else pref.setMAResolvError(false);

        setContentView(R.layout.activity_main);

        // Registered here and in onRestart, unregistered in onStop, so the coordinate broadcast
        // reaches this screen whenever it is started.
        pref.setAskingPerms(false);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvFennevik = (TextView) findViewById(R.id.tvmotolife);

        // The font is loaded from the app assets by exact file name, including spaces and
        // extension.
        Typeface zebulonTypeFace = Typeface.createFromAsset(getAssets(),
                "Zebulon Bold Italic.otf");
        tvFennevik.setTypeface(zebulonTypeFace);

        // Clears the status text and reroutes through checkRegistration, which reads the
        // coordinates that were just stored in PrefManager.
        mBrCoords = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                tvStatus.setText("");
                checkRegistration();
            }

        };

        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION_COORDS);

        // LocalBroadcastManager delivers only within this process, so only in-app senders reach
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBrCoords,
                intFilt);

        System.gc();
        Log.e("6666ma", "ActMain.onCreate END");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saves the flag so that, after a configuration change during a running resolution,
        // onConnectionFailed does not start a second one.
        outState.putBoolean(STATE_RESOLVING_ERROR, pref.getMAResolvingError());
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // onStop unregistered the coordinate receiver; register it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBrCoords,
                new IntentFilter(BROADCAST_ACTION_COORDS));
    }

    @Override
    protected void onResume(){

        super.onResume();
        System.gc();
        Log.e("6666ma", "ActMain.onResume");

     pref.setChatOpen(false);

        // A new unregistered user goes straight to the map without any location lookup.
        if (pref.getNewUnregistered()) {
            goToMap();
        } else {
            Log.e("6666ma", "ActMain.onResume 0 not new");
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)

            {

                Log.e("6666ma", "ActMain.onResume 1 all permissions granted, calling initLoad");
                // The GPS flag is set to 1 before connecting, so getLoc_start_reg later takes the
                // location-services branch.
                pref.setGPSEnabled(1);
                getGoogleAPILocationClient();

            } else {
                Log.e("6666ma", "ActMain.onResume 2 no permissions");
                // True when the user has already declined once; the app then does not ask again
                // and goes on without GPS, through checkRegistration and geoip.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.e("6666ma", "ActMain.onResume 3 no permissions showMessageOK");

                    pref.setGPSEnabled(0);
                    // Skipped when onRequestPermissionsResult has just started the same path
                    // (hasStartedLoc is 1).
                    if(hasStartedLoc==0){
                        getLoc_start_reg();
                    }
                } else {
                    Log.e("6666ma", "ActMain.onResume 4 no GPS permission, requesting GPS");
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_GPS_PERMISSION.
                    ActivityCompat
                            .requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_GPS_PERMISSION);
                }
            }
        }
    }

    /**
     * Scans every installed application and compares package names without regard to case; it
     * returns false when no entry matches or the list is empty.
     */
    private boolean appInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        List<ApplicationInfo> pack = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : pack) {
            if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                app_installed = true;
                break;
            } else {
                app_installed = false;
            }
        }
        return app_installed;
    }

    /**
     * Three outcomes: Play services unavailable shows their error dialog; the package checked
     * below is present and an uninstall is requested first; otherwise the location client is
     * connected and onConnected continues the flow.
     */
    private void getGoogleAPILocationClient() {
        int gaAvailResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (gaAvailResultCode == ConnectionResult.SUCCESS) {

            // While this package is installed, nothing connects; onActivityResult connects only
            // after the uninstall reports RESULT_OK.
            if (appInstalled("fennevik.sofiariders.net.app")) {

                // The old app version must be uninstalled first
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:fennevik.sofiariders.net.app"));
                // EXTRA_RETURN_RESULT makes the uninstaller return its outcome to onActivityResult
                // under UNINSTALL_REQUEST_CODE.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, UNINSTALL_REQUEST_CODE);
            } else {

                if (mGoogleApiClient == null){
                    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API).build();
                }
                tvStatus.setText(R.string.location_wait);
                // Disconnecting first makes a repeat call, which happens on every onResume, start
                // a new connection, so onConnected runs again; a failed disconnect is ignored.
                try {
                    mGoogleApiClient.disconnect();
                } catch (Exception e){}

                mGoogleApiClient.connect();

            }
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, gaAvailResultCode, 1).show();
        }
    }

    /**
     * Decodes Base64 with the DEFAULT flags and builds a String from the bytes in the platform
     * charset. Malformed input throws; for authorize statuses 1, 3 and 4 the outer catch then
     * shows the server-error alert, while for status 2 the inner catch only logs it.
     */
    public static String getDecodeString(String encoded){
        byte [] decode = Base64.decode(encoded, Base64.DEFAULT);
        String res = new String(decode);

        Log.e("6666ma", "ActMain.getDecodeString("+encoded+")="+ res, new Exception());

        return res;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.e("6666ma", "ActMain.onReceiveResult resultCode="+resultCode);

        System.gc();
        switch (resultCode) {

            case 0: // running
                Log.e("6666ma", "ActMain.onReceiveResult (running)");
                break;
            case 1: // finished
                String results, requestType;
                results = resultData.getString("result");
                requestType = resultData.getString("requestType");

                switch (requestType){
                    // Status "0" means registration was accepted and authorization follows; any
                    // other status clears the session and restarts the task from a fresh ActMain.
                    case "register_apply" :
                        try {
                            JSONObject jo = new JSONObject(results);
                            String status = jo.getString("st");

                            if(status.equals("0")){

                                pref.setNeededRegApply  (false);

                                    Log.e("6666ma", "ActMain - !pref.getUserRegInfo() " +
                                            "register_apply success -> authorize");
                                    Authorize();

                            } else {
                                // The coordinates are saved around clearSession, so the restarted
                                // activity finds them non-zero and goes on to the login checks
                                // instead of a new location lookup.
                                String x = pref.getX();
                                String y = pref.getY();
                                pref.clearSession();
                                pref.setX(x); pref.setY(y);

                                pref.setNewUnregistered(false);
                                // makeRestartActivityTask plus CLEAR_TOP and NEW_TASK replaces the
                                // whole task; NO_HISTORY keeps the new ActMain out of the back
                                // stack once the user leaves it.
                                Intent mainIntent = IntentCompat.makeRestartActivityTask(new Intent(getApplicationContext(), ActMain.class).getComponent());
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                System.gc();
                                getApplicationContext().startActivity(mainIntent);

                                finish();
                            }

                        }catch (Exception e1){
                            Log.e("6666ma", "ActMain.onReceiveResult "
                                    + requestType + "(finished) exception=", e1);
                            alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + " " + e1, true);
                        }

                        break;
                    // Each status is tested with its own if, but "st" has one value, so at most
                    // one branch runs; an unknown status does nothing except clear the status text
                    // below.
                    case "authorize" :
                        try {
                            Log.e("6666ca", "authorize response received");
                            JSONObject jo = new JSONObject(results);
                            String status = jo.getString("st");

                            if(status.equals("0")){ // gotoMap()

                                try{
                                    // A missing "mltoken" is only logged, and the flow still
                                    // continues to the map or the refill.
                                    pref.setMlToken(jo.getString("mltoken"));
                                }catch (Exception e3){
                                    Log.e("6666am", "Exception ",e3);
                                }

                                File dbFile = getDatabasePath("mldb");
                                Log.e("6666ca", "dbfile="+ dbFile);
                                // The map opens only when the database file exists and the
                                // preferences mark it filled; otherwise any partial file is
                                // deleted, so refillDB starts from an empty database.
                                if (dbFile.exists()&&pref.getDBFilled()) {
                                    Log.e("6666ca", "DB exists, calling gotomap");
                                    goToMap();
                                } else {
                                    Log.e("6666ca", "NO DB, calling " +
                                            "refill");
                                    this.deleteDatabase("mldb");
                                    refillDB();
                                }
                            }
                            if(status.equals("1")){
                                String message = jo.getString("mes");
                                alertInfo(getDecodeString(message), false);
                            }
                            if(status.equals("2")){ // message, then logout
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setTitle("")
                                            .setMessage(getDecodeString(jo.getString("mes")))
                                            .setCancelable(false);
                                    builder.setNeutralButton(R.string.reg_btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        logout();
                                                        finish();
                                                        dialog.cancel();
                                                    }
                                                });
                                    builder.create().show();
                                } catch (Exception e4){
                                    Log.e("6666am", "Exception ", e4);
                                }
                            }
                            if(status.equals("3")){ // Alert version
                                String message = jo.getString("mes");
                                alertVersion(getDecodeString(message));
                            }
                            if(status.equals("4")){
                                String message = jo.getString("mes");
                                alertInfo(getDecodeString(message), false);
                            }

                            // Clears the logged-in flag and restarts this activity with its
                            // current intent; once the coordinates are known, checkRegistration
                            // then sends the user to ActRegFB.
                            if(status.equals("99")){
                                pref.setFBLoggedIn(false);
                                Intent intent = getIntent();
                                finish();
                                System.gc();
                                startActivity(intent);
                            }
                        } catch (Exception e1){
                            Log.e("6666ma", "ActMain.onReceiveResult "
                                    + requestType + "(finished) exception=", e1);
                            alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + " " + e1, true);
                        }
                        tvStatus.setText("");
                        break;
                    // Marks the database filled whenever the reply parses, even for status "-1",
                    // which is only logged; a reply that does not parse leaves the flag unset, so
                    // the next authorize refills again. The map opens in both cases.
                    case "chat_get_earlier" :
                        try {
                            JSONObject jo = new JSONObject(results);

                            if (jo != null) {
                                String status = jo.getString("st");
                                Log.e("6666ma", "MA.onReceiveResult "+requestType+" st= "+status);
                                if(status.equals("-1")) Log.e("6666ma","MA ("+requestType+") st=-1 (Ошибка сервера)");
                            } else Log.e("6666ma", "MA "+requestType+" JSONObject is null");

                            pref.setDBFilled(true);

                        }catch (Exception e1) {
                            Log.e("6666ma", "ActChat "+requestType+"(finished) exception=", e1);
                        }
                        tvStatus.setText("");
                        goToMap();
                        break;
                    case "geoip" :
                        try {
                            JSONObject jo = new JSONObject(results);

                            int zoom;

                            Log.e("6666ma", "MA.onReceiveResult "+requestType+" res= "+ jo.toString());

                            // With coordinates the chooser opens at zoom 7 around them; without
                            // them it opens at zoom 2 around the default centre (latitude 60.0,
                            // longitude 20.0).
                            if (jo.has("latitude")&&jo.has("longitude")){
                                zoom = 7;
                                // The values are kept in the fields, so onActivityResult can store
                                // them if the user leaves the chooser without picking a point.
                                y = Double.parseDouble(jo.getString("latitude"));
                                x = Double.parseDouble(jo.getString("longitude"));
                            } else {
                                zoom = 2;
                                y = 60.0;
                                x = 20.0;
                            }

                            callLocChooseForResult(y, x, zoom);
                        } catch (Exception e1){
                            Log.e("6666ma", "ActChat "+requestType+"(finished) exception=", e1);
                            // A failed call is reported as finished with "timeout", which is no
                            // JSON: the chooser opens at the default, as in the error branch.
                            y = 60.0;
                            x = 20.0;
                            callLocChooseForResult(y, x, 2);
                        }
                        tvStatus.setText("");
                        break;
                }
                break;
            case 2: // error
                String error, failedRequestType;

                try {
                    // The error text comes under Intent.EXTRA_TEXT; a request type not listed
                    // below is only logged, and a null type throws and ends in the catch below.
                    error = resultData.getString(Intent.EXTRA_TEXT);
                    failedRequestType = resultData.getString("requestType");
                    Log.e("6666ma", "ActMain.onReceiveResult "+failedRequestType+"(error) results="+error);

                    // In the error case only register_apply clears the login and forces a new
                    // registration attempt; authorize and refill errors leave the stored state as
                    // it is.
                    switch (failedRequestType){
                        case "register_apply" :
                            Log.e("6666am", "MA.onErrorResponse" + error);

                            // With NeededRegApply true and the logged-in flag false, Try again
                            // takes checkRegistration to ActRegFB once the coordinates are known.
                            pref.setNeededRegApply(true);
                            pref.setFBLoggedIn(false);
                            alertInfo(getResources().getString(R.string.alert_mes_no_internet_server), true);
                            break;

                        case "authorize" :
                        case "chat_get_earlier" :
                            Log.e("6666am", "MA.onErrorResponse" + error);
                            alertInfo(getResources().getString(R.string.alert_mes_no_internet_server), true);
                            break;
                        case "geoip" :
                            Log.e("6666am", "MA.onErrorResponse" + error);
                            // The same default centre as a geoip reply without coordinates, also
                            // stored if the chooser returns without a chosen point.
                            y = 60.0;
                            x = 20.0;
                            callLocChooseForResult(y, x, 2);
                            break;
                    }

                } catch (Exception e1){
                    Log.e("6666am", "registerapply.exception",e1);
                    alertInfo(getResources().getString(R.string.alert_mes_no_internet_server) + ": " + e1, true);
                }

                break;
        }
    }

    /**
     * Asks NetworkIntentService for "chat_get_earlier"; the reply fills the database and opens the
     * map through onReceiveResult. When offline, isOnline shows its dialog and nothing is sent.
     */
    public void refillDB() {
        Log.e("6666ma", "refillChatDB");
        if (this.isOnline()) {
            Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
            tvStatus.setText(getResources().getString(R.string.data_synchronization));
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("requestType", "chat_get_earlier");
            intent.putExtra("requestId", "28101");
            startService(intent);
        }
    }

    /**
     * Passes latitude as "mapy", longitude as "mapx" and the zoom as "mapz"; the answer comes back
     * under REQUEST_LOC_CHOOSE. Calls after the first are ignored until onStop resets the guard.
     */
    private void callLocChooseForResult(double y, double x, int zoom) {
        Log.e("6666ma", "callLocChooseForResult");
        if(!calledLocChoose){
            calledLocChoose=true;
            Intent intent = new Intent(this, ActLocChoose.class);
            intent.putExtra("mapy", y);
            intent.putExtra("mapx", x);
            intent.putExtra("mapz", zoom);
            intent.putExtra("tvtext", getResources().getString(R.string.set_zone_center));
            startActivityForResult(intent, REQUEST_LOC_CHOOSE);
        }
    }

    /**
     * Central router, called after every location outcome: it uses the stored coordinates and
     * login flags to choose a location lookup, registration or authorization.
     */
    private void checkRegistration(){
        Log.e("6666ma", "ActMain.checkRegistration0 NewUnreg="+pref.getNewUnregistered() + " mob="+ pref.getMobileNumber() +
                " FBLogged="+ pref.FBLoggedIn() + " ProfType="+pref.getProfileType() + " NeedRA="+pref.getNeededRegApply());

        if (pref.getNewUnregistered()) {
            Log.e("6666ma", "ActMain.checkRegistration1 getNewUnregistered(), goto map");
            goToMap();
        } else {
            Log.e("6666ma", "ActMain.checkRegistration2");
            // Only the exact string "0" counts as unknown here: a stored "0.0" goes on to the
            // login checks, while logout tests both forms.
            if (pref.getX().equals("0") && pref.getY().equals("0")) {
                if (pref.getGPSEnabled() == 1) {
                    // When offline, isOnline shows its dialog and no lookup starts; the flow stays
                    // here until the activity is resumed again.
                    if (this.isOnline()) {
                        Log.e("6666ma", "ActMain - !pref.getPhoneRegistered()");
                        pref.setLocToBroadcast("main");
                        // LocToBroadcast is set to "main" before GPSTracker starts; the flow
                        // continues when BROADCAST_ACTION_COORDS arrives at mBrCoords.
                        Intent intent = new Intent(this, GPSTracker.class);
                        intent.putExtra("gps_src", "ActMain.checkRegistration(xy=0)");
                        getApplicationContext().startService(intent);
                    }
                } else { // GPS prohibited
                    // get coordinates from geoip
                    Intent intent = new Intent(this, NetworkIntentService.class);
                    intent.putExtra("receiver", mReceiver);
                    intent.putExtra("requestType", "geoip");
                    pref.setLocToBroadcast("main");
                    startService(intent);
                }
            } else {
                // Either flag sends the user to registration; this activity finishes, so Back does
                // not return to it.
                if (!pref.FBLoggedIn() || pref.getNeededRegApply()) {
                    Log.e("6666ma", "ActMain - !pref.FBLoggedIn() starting ActRegFB");
                    Intent intent=new Intent(getApplicationContext(),ActRegFB.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    System.gc();
                    getApplicationContext().startActivity(intent);
                    finish();

                } else {
                    // Attaches the mobile number to later ACRA crash reports as custom data under
                    // "mlphone".
                    ACRA.getErrorReporter().putCustomData("mlphone", pref.getMobileNumber());

                        Log.e("6666ma", "ActMain - pref.getPhoneRegistered()");
                        Log.e("6666ma", "checkRegistration Все проверки пройдены " +
                                "start Authorize");
                        Authorize();

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GPS_PERMISSION:
                // The permission is checked again instead of reading grantResults, which can be
                // empty when the request was interrupted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    pref.setGPSEnabled(1);
                    getGoogleAPILocationClient();
                } else {
                    pref.setGPSEnabled(0);
                    // hasStartedLoc is set before getLoc_start_reg, so the onResume that follows
                    // the dialog does not start the non-GPS path a second time.
                    hasStartedLoc = 1;
                    getLoc_start_reg();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Logs out while keeping the coordinates and the GPS flag across clearSession, resets every
     * login flag, requires a new registration and opens ActRegFB. If both coordinates read "0" or
     * "0.0", it returns without changing anything.
     */
    private void logout() {
        Log.e("6666ma", "ActMain.logout x=" + pref.getX() + " y=" + pref.getY());
        if (pref.getX().equals("0") || pref.getX().equals("0.0")) {
            if (pref.getY().equals("0") || pref.getY().equals("0.0")) {
                Log.e("6666ma", "ActMain.logout zero coordinates, return");
                return;
            }
        }
        String x = pref.getX();
        String y = pref.getY();
        int gps = pref.getGPSEnabled();
        pref.clearSession();
        pref.setX(x); pref.setY(y);
        pref.setNewUnregistered(false);
        pref.setPhoneRegistered(false); pref.setFBLoggedIn(false);
        pref.setNeededRegApply(true); pref.setGPSEnabled(gps);
        pref.setProfileType(""); pref.setProfileId("");

        Intent intent = new Intent(this, ActRegFB.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        System.gc();
        startActivity(intent);
        this.finish();
    }

    private void Authorize (){
        // Sends the "authorize" request when online; the reply is handled in onReceiveResult,
        // where status "0" leads to the map or a database refill.
        Log.e("6666ma", "ActMain.Authorize ");

        tvStatus.setText("");

        if (this.isOnline()) {

            Intent intent = new Intent(getApplicationContext(),NetworkIntentService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("requestType", "authorize");
            intent.putExtra("requestId", "28104");
            tvStatus
                    .setText(getResources().getString(R.string.data_synchronization));

            getApplicationContext().startService(intent);
        }
    }

    /**
     * Returns whether the active network is connected; when it is not, it also shows the
     * no-internet dialog, so callers that skip their request need not warn the user themselves. OK
     * only closes the dialog.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean connected = netInfo != null && netInfo.isConnected();
        if (!connected) {
            new AlertDialog.Builder(this)
                    .setTitle(
                            getResources().getString(
                                    R.string.alert_mes_no_internet))
                    .setMessage(
                            getResources().getString(
                                    R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    android.os.Process.myPid();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return connected;
    }

    /**
     * Tries to obtain coordinates before routing. A new unregistered user or a disabled GPS flag
     * goes straight to checkRegistration; otherwise it uses the last known fix or starts
     * GPSTracker. With the flag at 1, permission granted and no connected client, neither inner
     * branch runs.
     */
    private void getLoc_start_reg(){
        Log.e("6666ma", "ActMain.getLoc_start_reg");

        if (pref.getNewUnregistered()) checkRegistration();
        else {
            if(pref.getGPSEnabled()==1){

                // Before Android M the permissions are granted at install time, so this fallback
                // applies only from M on, and only when both fine and coarse location are missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ActivityCompat
                        .checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat
                        .checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pref.setGPSEnabled(0);
                    checkRegistration();

                } else if (mGoogleApiClient != null
                        && mGoogleApiClient.isConnected()) {
                    Location mLastLocation = LocationServices.FusedLocationApi
                            .getLastLocation(mGoogleApiClient);

                    if (mLastLocation != null) {
                        // Latitude goes to Y and longitude to X as decimal strings, for example
                        // 42.69 becomes "42.69", so checkRegistration's "0" test fails and the
                        // login checks run.
                        pref.setY(String.valueOf(mLastLocation.getLatitude()));
                        pref.setX(String.valueOf(mLastLocation.getLongitude()));
                        Log.e("6666ma", "ActMain.getLoc_start_reg mLastLocation " +
                                "!= null x=" + pref.getX() + " y=" + pref.getY());
                        tvStatus.setText("");
                        checkRegistration();
                    } else {
                        Log.e("6666ma", "ActMain.getLoc_start_reg mLastLocation " +
                                "== null, starting service");
                        // Without a cached fix GPSTracker is started, and the flow continues when
                        // BROADCAST_ACTION_COORDS reaches mBrCoords.
                        pref.setLocToBroadcast("main");
                        Intent intent = new Intent(getApplicationContext(),GPSTracker.class);
                        intent.putExtra("gps_src", "ActMain.getLoc_start_reg");
                        getApplicationContext().startService(intent);
                    }
                }
            } else {
                checkRegistration();
            }
        }
    }

    /**
     * Opens ActMap with the stored coordinates as strings and finishes this activity, so Back does
     * not return here.
     */
    public void goToMap() {
        Log.e("6666ma", "ActMain.goToMap");

        Intent intent = new Intent(getApplicationContext(), ActMap.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("x", pref.getX());
        intent.putExtra("y", pref.getY());

        Intent myIntent = getIntent();
        // A notification target in this activity's intent is forwarded to the map exactly once.
        if (myIntent.hasExtra("NotificationActivatedTo")) {
            String notificationActivatedTo = myIntent.getStringExtra("NotificationActivatedTo");

            // Consume the extra so it is passed on only once.
            myIntent.removeExtra("NotificationActivatedTo");
            setIntent(myIntent);

            Log.e("6666ma", "ActMain.goToMap: intent has NotificationActivatedTo=" + notificationActivatedTo);
            intent.putExtra("NotificationActivatedTo", notificationActivatedTo);
        }

        System.gc();
        getApplicationContext().startActivity(intent);

        finish();
    }

    /**
     * Shows a non-cancelable dialog; OK opens the app's store page through the market URI, falls
     * back to the web page when no activity handles that URI, and then closes this activity.
     */
    private void alertVersion (String message) {
        Log.e("6666ma", "ActMain.alertVersion");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.text_old_version)
                    .setMessage(message)
                    .setCancelable(false);
            builder.setNeutralButton(R.string.reg_btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                System.gc();
                                ActMain.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=bg.fennevik.app")));
                            } catch (ActivityNotFoundException e) {
                                System.gc();
                                ActMain.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=bg.fennevik.app")));
                            }
                            dialog.cancel();
                            ActMain.this.finish();
                        }
                    });
            builder.create().show();
        } catch (Exception e2) {
            Log.e("6666am", "Exception ",e2);
        }
    }

    /**
     * Non-cancelable, so the user must pick a button. With withExit, Exit closes the activity and
     * Try again re-runs checkRegistration; without it, the single OK button closes the activity.
     */
    private void alertInfo (String message, Boolean withExit) {
        Log.e("6666ma", "ActMain.alertInfo");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("")
                    .setMessage(message)
                    .setCancelable(false);

            if (withExit) {
                builder.setNeutralButton(R.string.exit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                finish();
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(
                        R.string.alert_mes_btn_try_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                checkRegistration();
                                dialog.cancel();
                            }
                        });
            } else {
                builder.setNeutralButton(R.string.reg_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                dialog.cancel();
                            }
                        });
            }
            builder.create().show();
        } catch (Exception e2) {
            Log.e("6666am", "Exception ",e2);
        }
    }

    @Override
    public void onDestroy(){
        Log.e("6666ma", "ActMain.onDestroy");
        super.onDestroy();
        try{
            pref.setAskingPerms(false);

            try {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(mBrCoords);
            } catch (Exception eu){
                Log.e("6666ma", "unregister receiver exception " +eu);
            }
        }catch (Exception e1){
            Log.e("6666am", "Exception ",e1);
        }

        try {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
        }catch (Exception e1){
            Log.e("6666am", "Exception ",e1);
        }
    }

    @Override
    protected void onStop(){
        Log.e("6666ma", "ActMain.onStop");
        try {
            if (mGoogleApiClient!=null) mGoogleApiClient.disconnect();
        } catch (Exception e1){
            Log.e("6666am", "Exception ", e1);
        }

        try {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mBrCoords);
        } catch (Exception eu){
            Log.e("6666ma", "unregister receiver exception " +eu);
        }
        // Resetting the guard lets the chooser open again after the activity comes back.
        calledLocChoose = false;
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e("6666ma", "ActMain.onConnected");
        pref.setMAResolvError(false);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pref.setGPSEnabled(0);
            getLoc_start_reg();
            Toast.makeText(this, "Location is not permitted", Toast.LENGTH_LONG).show();
        } else {

            LocationRequest mLocationRequest = new LocationRequest();
            // A one-second interval at balanced power; this request is used only for the settings
            // check below, not for updates.
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationSettingsRequest.Builder lsr_builder = new LocationSettingsRequest.Builder();
            lsr_builder.addLocationRequest(mLocationRequest);
            // setAlwaysShow asks for the settings dialog to be shown whenever a resolution is
            // needed.
            lsr_builder.setAlwaysShow(true);

            mLocationSettingsRequest = lsr_builder.build();

        if (mGoogleApiClient == null) getGoogleAPILocationClient();
        else {

            if (pref.getActMainAskedforGPSPerms()) {
                pref.setGPSEnabled(0);
                getLoc_start_reg();
            }
            else {
                pref.setActMainAskedforGPSPerms(true);
                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(
                                mGoogleApiClient, mLocationSettingsRequest);

                result.setResultCallback(this);
            }
        }
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Log.e("6666ma", "ActMain.onResult(LocationSettingsResult)");
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i("6666ma", "All location settings are satisfied.");
                getLoc_start_reg();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(ActMain.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // If the dialog cannot be launched, the flow continues without GPS instead of
                    // stopping.
                    pref.setGPSEnabled(0);
                    getLoc_start_reg();
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                pref.setGPSEnabled(0);
                getLoc_start_reg();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("6666ma", "ActMain.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("6666ma", "User agreed to make required location settings changes.");
                        // The settings were accepted, so getLoc_start_reg uses the connected
                        // client's last fix or starts GPSTracker when there is none yet.
                        pref.setGPSEnabled(1);
                        getLoc_start_reg();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("6666ma", "User chose not to make required location settings changes.");
                        pref.setGPSEnabled(0);
                        getLoc_start_reg();
                        break;
                }
                break;

            case UNINSTALL_REQUEST_CODE:
                // Only a confirmed uninstall lets the flow connect; cancelling or failing closes
                // the app with a toast, so it never runs while the other package is installed.
                if (resultCode == RESULT_OK) {
                    Log.e("6666ma","onActivityResult: user accepted the (un)install");
                    if (mGoogleApiClient == null){
                        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API).build();
                    }
                    if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                        Log.e("6666ma","ActMain.onActivityResult UNINSTALL_REQUEST_CODE- mGoogleApiClient.connect()");
                        mGoogleApiClient.connect();
                    }
                    tvStatus.setText(R.string.location_wait);

                } else if (resultCode == RESULT_CANCELED) {
                    Log.e("6666ma","onActivityResult: user canceled the (un)install");
                    Toast.makeText(getApplicationContext(), "Uninstall the old Fennevik version first", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (resultCode == RESULT_FIRST_USER) {
                    Log.e("6666ma","onActivityResult: failed to (un)install");
                    Toast.makeText(getApplicationContext(), "Uninstall the old Fennevik version first", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_RESOLVE_ERROR:
                // Cleared before the outcome is checked, so a later connection failure may start a
                // new resolution.
                pref.setMAResolvError(false);
                Log.e("6666ma", "Google API error result:");
                if (resultCode == RESULT_OK) {
                    Log.e("6666ma", "Google API error resolved.");
                    if (mGoogleApiClient == null){
                        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API).build();
                    }
                    if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                        Log.e("6666ma", "ActMain.onActivityResult REQUEST_RESOLVE_ERROR- mGoogleApiClient.connect()");
                        mGoogleApiClient.connect();
                    }
                } else {
                    Log.e("6666ma", "Google API error not resolved.");
                    pref.setGPSEnabled(0);
                    getLoc_start_reg();
                }
                break;
            case REQUEST_LOC_CHOOSE:
                // A chosen point is stored as "x" from choosedx and "y" from choosedy, with the
                // max distance from chooseddist. Without a choice, the x and y fields are stored
                // instead: after a geoip error that gives "20.0" and "60.0", which
                // checkRegistration treats as known coordinates.
                hasStartedLoc = 0;
                if(data!=null&&data.hasExtra("choosedx")&&data.hasExtra("choosedy")){
                    pref.setX(""+data.getDoubleExtra("choosedx", 0));
                    pref.setY(""+data.getDoubleExtra("choosedy", 0));
                    pref.setMaxDist(""+data.getIntExtra("chooseddist", 0));
                } else {
                    pref.setX(""+x);
                    pref.setY(""+y);
                }
                checkRegistration();
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("6666ma", "ActMain.onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connect failed

        Log.e("6666ma", "ActMain.onConnectionFailed"+ connectionResult);
        Log.e("6666ma", "ActMain.onConnectionFailed hasresolution="+ connectionResult.hasResolution());
        Log.e("6666ma", "ActMain.onConnectionFailed errorcode="+ connectionResult.getErrorCode() + " " + connectionResult.getErrorMessage());
        Toast.makeText(getApplicationContext(), "Can't connect to Location service, result=" + connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
        if (!pref.getMAResolvingError()) {
            if (connectionResult.hasResolution()) {

                Log.e("6666ma", "ActMain.onConnectionFailed - connectionResult.hasResolution");

                try {
                    pref.setMAResolvError(true);
                    Log.e("6666ma", "ActMain.onConnectionFailed - connectionResult.startResolutionForResult");
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);

                } catch (IntentSender.SendIntentException e) {
                    Log.e("6666ma", "ActMain.onConnectionFailed - try again", e);
                    if (mGoogleApiClient == null) {
                        Log.e("6666ma", "ActMain.onConnectionFailed - new client");
                        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API).build();
                    }
                    if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                        Log.e("6666ma", "ActMain.onConnectionFailed - client connect");
                        mGoogleApiClient.connect();
                        Log.e("6666ma", "ActMain.onConnectionFailed - client connected");
                    }
                }
            } else {
                Log.e("6666ma", "ActMain.onConnectionFailed - no hasResolution, show error " + connectionResult.getErrorCode());
                GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
                pref.setMAResolvError(true);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.e("6666ma", "ActMain.onNewIntent" + getIntent().getExtras());
        super.onNewIntent(intent);
        this.setIntent(intent);
        System.gc();
    }
}
