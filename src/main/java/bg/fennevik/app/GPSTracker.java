/*
 * Runs a short-lived service that gets one location fix from the Google Play Services fused
 * provider and then stops itself. onStartCommand calls startTracking, which either requests
 * updates on an already connected client or calls connect(). onConnected then checks the location
 * settings, onResult requests updates on SUCCESS, and onLocationChanged accepts the first fix with
 * an error radius under 500 metres. The stored broadcast target decides where the result goes: an
 * empty value sends it to NetworkIntentService, while "main" or "map" sends a local broadcast with
 * the coordinates as strings. Failure paths use the coordinates last saved in preferences, where X
 * holds longitude and Y holds latitude.
 */
package bg.fennevik.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import bg.fennevik.app.helper.PrefManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Implements the client connection callbacks, the location listener and the settings-check
 * callback itself, so this instance is passed as each listener and every result lands on its own
 * methods.
 */
public class GPSTracker extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Set when a tracking cycle starts and cleared before stopSelf on the finishing paths; while
     * it is true, further start commands are logged but start nothing.
     */
    private boolean currentlyProcessingLocation = false;
    /**
     * Built lazily in startTracking and set back to null by stopLocationUpdates, so the next cycle
     * builds and connects a new client; onConnected treats null as a cycle that was already torn
     * down.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Used by the update requests in startTracking and onResult: one-second interval and fastest
     * interval at balanced power accuracy. onConnected builds its own local request with the same
     * settings.
     */
    LocationRequest locationRequest;
    /**
     * Built in onConnected from the same parameters and passed to checkLocationSettings, whose
     * answer arrives in onResult.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;
    private PrefManager pref;
    /**
     * Recreated on each start command, which runs on the main thread, so the Toast posted from
     * startTracking is shown on the main looper.
     */
    private Handler handler;

    public GPSTracker() {
    }

    @Override
    public void onCreate()
    {
        Log.e("6666gt","GPSTracker.onCreate");
        super.onCreate();
        System.gc();
        // Preferences are fetched once here; onStartCommand fetches them again only if this is
        // still null.
        pref=PrefManager.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // The optional gps_src extra only changes the log line.
        if (intent.hasExtra("gps_src")) {
            Log.e("6666gt","GPSTracker.onStartCommand curr="+currentlyProcessingLocation+" src="+intent.getStringExtra("gps_src"));
        }
        else
            Log.e("6666gt","GPSTracker.onStartCommand curr="+currentlyProcessingLocation);
        System.gc();
        if (pref==null)
            pref=PrefManager.getInstance(getApplicationContext());
        handler = new Handler();
        // A start that arrives while a cycle is running leaves that cycle alone. The flag is set
        // before startTracking, so the cycle counts as busy from its first step.
        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation=true;
            startTracking();
        }
        // With START_NOT_STICKY, a service killed mid-cycle is not recreated until another start
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returns true only for a SUCCESS code; any other availability code, such as a missing or
     * outdated installation, gives false.
     */
    private boolean checkPlayServices() {
        Log.e("6666gt","GPSTracker.checkPlayServices");
        System.gc();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS)
            return false;
        else
            return true;
    }

    /**
     * Checks three conditions in order: the GPS preference, Play Services availability, and
     * whether the client is connected. Only the connected branch with permission requests updates
     * directly; a client that is not connected is told to connect, and the cycle continues in
     * onConnected.
     */
    private void startTracking() {
        Log.e("6666gt","GPSTracker.startTracking");
        // Any value other than 1 skips the provider and answers only from the stored coordinates.
        if (pref.getGPSEnabled()==1) {
            Log.e("6666gt","GPSTracker.startTracking getGPSEnabled()==1");
            if (checkPlayServices()) {
                // A client left over from an earlier call is reused; stopLocationUpdates sets the
                // field to null after each accepted fix.
                if (googleApiClient == null) {
                    Log.e("6666gt","GPSTracker.startTracking googleApiClient == null");
                    googleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }
                // A freshly built client is not yet connected, so the first pass goes to connect()
                // below.
                if (googleApiClient.isConnected()) {
                    Log.e("6666gt","GPSTracker.startTracking googleApiClient connected,check permissions");

                    // check for permissions
                    if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        try {
                            locationRequest = LocationRequest.create();
                            locationRequest.setInterval(1000L);
                            locationRequest.setFastestInterval(1000L);
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            // Fixes arrive in onLocationChanged, which keeps receiving them until
                            // one is accurate enough.
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                        } catch (Exception e3) {
                            // When the request throws, the stored coordinates are used instead of
                            // a live fix.
                            Log.e("6666gt", "GPSTracker.startTracking.Exception ", e3);
                            Double x = Double.parseDouble(pref.getX());
                            Double y = Double.parseDouble(pref.getY());
                            if (pref.getLocToBroadcast().equals("")) {
                                // Both stored values must be nonzero for the website send; for
                                // example X=23.32 with Y=0 sends nothing and the service just
                                // stops.
                                if ((x != 0) && (y != 0)) {
                                    Location loc = new Location("dummyprovider");
                                    loc.setLongitude(Double.parseDouble(pref.getX()));
                                    loc.setLatitude(Double.parseDouble(pref.getY()));
                                    sendLocationDataToWebsite(loc);
                                }
                            } else {
                                // The action depends on the stored target: "main" gives get_coords
                                // and "map" gives get_map_coords. Any other non-empty value sends
                                // nothing, but the target is still cleared below.
                                Intent intent = null;
                                if (pref.getLocToBroadcast().equals("main"))
                                    intent = new Intent("get_coords");
                                if (pref.getLocToBroadcast().equals("map"))
                                    intent = new Intent("get_map_coords");
                                if (intent != null) {
                                    // The stored strings are forwarded as they are. The later
                                    // fallbacks parse and reformat them, so a stored "23.3200"
                                    // goes out as "23.3200" here but as "23.32" there.
                                    intent.putExtra("ycoord", pref.getY());
                                    intent.putExtra("xcoord", pref.getX());
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                                }
                                // Clearing the target means a later start with no new target takes
                                // the website path instead of broadcasting again.
                                pref.setLocToBroadcast("");
                                currentlyProcessingLocation = false;
                                stopSelf();
                            }
                            currentlyProcessingLocation = false;
                            stopSelf();
                        }
                    } else {
                        // With neither permission no updates are requested; the stored coordinates
                        // answer the request, and a parse failure is only logged.
                        try {
                            Double x = Double.parseDouble(pref.getX());
                            Double y = Double.parseDouble(pref.getY());
                            Location loc = new Location("dummyprovider");
                            if (pref.getLocToBroadcast().equals("")) {
                                if ((x != 0) && (y != 0)) {
                                    loc.setLongitude(Double.parseDouble(pref.getX()));
                                    loc.setLatitude(Double.parseDouble(pref.getY()));
                                    sendLocationDataToWebsite(loc);
                                }
                            } else {
                                Intent intent = null;
                                if (pref.getLocToBroadcast().equals("main"))
                                    intent = new Intent("get_coords");
                                if (pref.getLocToBroadcast().equals("map"))
                                    intent = new Intent("get_map_coords");
                                if (intent != null) {
                                    intent.putExtra("ycoord", pref.getY());
                                    intent.putExtra("xcoord", pref.getX());
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                                }
                                pref.setLocToBroadcast("");
                                currentlyProcessingLocation = false;
                                stopSelf();
                            }
                        } catch (Exception e3) {
                            Log.e("6666gps", "Exception ", e3);
                        }
                        // Runs after the try whatever happened inside it, so the target is cleared
                        // and the service stops even when parsing failed.
                        pref.setLocToBroadcast("");
                        currentlyProcessingLocation = false;
                        stopSelf();
                    }

                } else {
                    Log.e("6666gt","GPSTracker.startTracking googleApiClient not connected");
                    try {
                        // An exception from disconnect() is only logged, so connect() below still
                        // runs.
                        googleApiClient.disconnect();
                    } catch (Exception e3) {
                        Log.e("6666gps", "Exception ", e3);
                    }
                    // The outcome arrives asynchronously in onConnected or onConnectionFailed.
                    googleApiClient.connect();
                }
            } else {
                Log.e("6666gt","unable to connect to google play services.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unable to connect to Google Play Services", Toast.LENGTH_SHORT).show();
                    }
                });
                // Unlike the catch path above, this fallback does not require nonzero coordinates
                // and never sends to the website; with an empty target it only stops.
                Location loc = new Location("dummyprovider");
                loc.setLongitude(Double.parseDouble(pref.getX()));
                loc.setLatitude(Double.parseDouble(pref.getY()));
                if (!pref.getLocToBroadcast().equals("")) {
                    Intent intent = null;
                    if (pref.getLocToBroadcast().equals("main"))
                        intent = new Intent("get_coords");
                    if (pref.getLocToBroadcast().equals("map"))
                        intent = new Intent("get_map_coords");
                    if (intent != null) {
                        intent.putExtra("ycoord", "" + loc.getLatitude());
                        intent.putExtra("xcoord", "" + loc.getLongitude());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    pref.setLocToBroadcast("");
                    currentlyProcessingLocation = false;
                    stopSelf();
                }
                currentlyProcessingLocation = false;
                stopSelf();
            }
        } else {
            Log.e("6666gt", "GPSTracker.startTracking getGPSEnabled()==0");
            // With the GPS preference off, only a pending broadcast target is answered from the
            // stored coordinates; an empty target sends nothing.
            Location loc = new Location("dummyprovider");
            loc.setLongitude(Double.parseDouble(pref.getX()));
            loc.setLatitude(Double.parseDouble(pref.getY()));
            if (!pref.getLocToBroadcast().equals("")) {
                Intent intent = null;
                if (pref.getLocToBroadcast().equals("main"))
                    intent = new Intent("get_coords");
                if (pref.getLocToBroadcast().equals("map"))
                    intent = new Intent("get_map_coords");
                if (intent != null) {
                    intent.putExtra("ycoord", "" + loc.getLatitude());
                    intent.putExtra("xcoord", "" + loc.getLongitude());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                pref.setLocToBroadcast("");
                currentlyProcessingLocation = false;
                stopSelf();
            }
            // The flag is cleared even when stopSelf is not reached, so the next start command
            // runs startTracking again.
            currentlyProcessingLocation = false;
        }
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is no default network.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Forwards the fix to NetworkIntentService only for a registered profile on a live connection.
     * Whatever that check gives, it then tears down the client and stops the service.
     */
    private void sendLocationDataToWebsite(Location location)
    {
        Log.e("6666gt","GPSTracker.sendLocationDataToWebsite");

        // Both identifiers need more than two characters; a mobile number of "12" (length 2) skips
        // the send.
        if (!pref.getNewUnregistered() && pref.getMobileNumber().length() > 2 && pref.getProfileId().length() > 2 && isOnline()) {
                Intent i = new Intent(getApplicationContext(), NetworkIntentService.class);
                i.putExtra("requestType", "get_sos_data");
                i.putExtra("requestId", "28101");
                // Coordinates are sent as strings built from the doubles, longitude under xcoord
                // and latitude under ycoord, the same keys the broadcasts use.
                i.putExtra("xcoord", "" + location.getLongitude());
                i.putExtra("ycoord", ""+location.getLatitude());
                getApplicationContext().startService(i);
        }

        // Teardown runs even when nothing was sent, so a failed precondition still ends the cycle.
        stopLocationUpdates();
        currentlyProcessingLocation=false;
        stopSelf();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        Log.e("6666gt","GPSTracker.onDestroy");
        // A path that stops the service without a fix leaves the client connected.
        stopLocationUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used through start
        // commands.
        System.gc();
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("6666gt","GPSTracker.onLocationChanged");
        // Any delivered fix, accurate or not, sets the GPS preference to 1, so the next
        // startTracking takes the provider path.
        pref.setGPSEnabled(1);
        System.gc();

        if (location!=null) {
            try {
                Log.e("6666gt", "GPSTracker.onLocationChanged location != null acc="+location.getAccuracy());
                // Fixes with no accuracy, or with an error radius of 500 metres or more, are
                // ignored and updates continue. For example 120 m is accepted, while 800 m waits
                // for the next one-second update.
                if (location.hasAccuracy() && location.getAccuracy()<500.0F) {
                    // The client is disconnected here first; when sendLocationDataToWebsite calls
                    // this again, the field is already null, so the second call only sets it to
                    // null again.
                    stopLocationUpdates();
                    // The accepted fix becomes the stored value that the failure paths fall back
                    // to in later cycles.
                    pref.setX("" + location.getLongitude());
                    pref.setY("" + location.getLatitude());
                    if (pref.getLocToBroadcast().equals("")) {
                        sendLocationDataToWebsite(location);
                    } else {
                        Intent intent = null;
                        if (pref.getLocToBroadcast().equals("main"))
                            intent = new Intent("get_coords");
                        if (pref.getLocToBroadcast().equals("map"))
                            intent = new Intent("get_map_coords");
                        if (intent != null){
                            intent.putExtra("ycoord", "" + location.getLatitude());
                            intent.putExtra("xcoord", "" + location.getLongitude());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                        pref.setLocToBroadcast("");
                        currentlyProcessingLocation = false;
                        stopSelf();
                    }
                }
            } catch (Exception e1) {
                // Exceptions are only logged.
                Log.e("6666gps", "Exception ", e1);
            }
        }
    }

    /**
     * Disconnecting the client is the only teardown, with no separate call to remove updates. The
     * field is set to null even when the client was not connected, so the next startTracking
     * builds a new client.
     */
    private void stopLocationUpdates() {
        Log.e("6666gt","GPSTracker.stopLocationUpdates");
        System.gc();
        try {
            if ((googleApiClient!=null) && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            googleApiClient = null;
        } catch (Exception e1) {
            Log.e("6666gps", "Exception ", e1);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("6666gt","GPSTracker.onConnected");
        // Both fine and coarse permission are required here; if either is missing, the GPS
        // preference is set to 0 so later starts skip the provider.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Log.e("6666gt", "GPSTracker.onConnected permissions GRANTED");
            try {
                // A null client means stopLocationUpdates ran after connect() was issued; any
                // pending broadcast is answered from the stored coordinates and the service stops.
                if (googleApiClient==null) {
                    Location loc = new Location("dummyprovider");
                    loc.setLongitude(Double.parseDouble(pref.getX()));
                    loc.setLatitude(Double.parseDouble(pref.getY()));
                    if (!pref.getLocToBroadcast().equals("")) {
                        Intent intent = null;
                        if (pref.getLocToBroadcast().equals("main"))
                            intent = new Intent("get_coords");
                        if (pref.getLocToBroadcast().equals("map"))
                            intent = new Intent("get_map_coords");
                        if (intent != null) {
                            intent.putExtra("ycoord", "" + loc.getLatitude());
                            intent.putExtra("xcoord", "" + loc.getLongitude());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                        pref.setLocToBroadcast("");
                        currentlyProcessingLocation = false;
                        stopSelf();
                    }
                    currentlyProcessingLocation = false;
                    stopSelf();
                } else {
                    // Local request with the same one-second, balanced-power settings, used only
                    // to ask whether the device location settings can satisfy it.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setInterval(1000L);
                    locationRequest.setFastestInterval(1000L);
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    LocationSettingsRequest.Builder lsr_builder = new LocationSettingsRequest.Builder();
                    lsr_builder.addLocationRequest(locationRequest);
                    // onResult starts no resolution for a non-SUCCESS code; it falls back to the
                    // stored coordinates instead.
                    lsr_builder.setAlwaysShow(true);
                    mLocationSettingsRequest = lsr_builder.build();

                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, mLocationSettingsRequest);
                    // The service itself is the callback, so the decision continues in onResult.
                    result.setResultCallback(this);
                }
            } catch (Exception e2) {
                // Any exception while building or submitting the check falls back to the stored
                // coordinates and ends the cycle.
                Log.e("6666gt", "GPSTracker.onConnected.Exception " + e2.toString());
                Location loc = new Location("dummyprovider");
                loc.setLongitude(Double.parseDouble(pref.getX()));
                loc.setLatitude(Double.parseDouble(pref.getY()));
                if (!pref.getLocToBroadcast().equals("")) {
                    Intent intent = null;
                    if (pref.getLocToBroadcast().equals("main"))
                        intent = new Intent("get_coords");
                    if (pref.getLocToBroadcast().equals("map"))
                        intent = new Intent("get_map_coords");
                    if (intent != null) {
                        intent.putExtra("ycoord", "" + loc.getLatitude());
                        intent.putExtra("xcoord", "" + loc.getLongitude());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    pref.setLocToBroadcast("");
                }
                currentlyProcessingLocation = false;
                stopSelf();
            }
        } else {
            Log.e("6666gt", "GPSTracker.onConnected NO permissions");
            // Missing permission is recorded as GPS disabled, which sends later starts through the
            // stored-coordinate branch of startTracking.
            pref.setGPSEnabled(0);
            try {
                Double x = Double.parseDouble(pref.getX());
                Double y = Double.parseDouble(pref.getY());
                Location loc = new Location("dummyprovider");
                loc.setLongitude(Double.parseDouble(pref.getX()));
                loc.setLatitude(Double.parseDouble(pref.getY()));
                if (!pref.getLocToBroadcast().equals("")) {
                    Intent intent = null;
                    if (pref.getLocToBroadcast().equals("main"))
                        intent = new Intent("get_coords");
                    if (pref.getLocToBroadcast().equals("map"))
                        intent = new Intent("get_map_coords");
                    if (intent != null) {
                        intent.putExtra("ycoord", "" + loc.getLatitude());
                        intent.putExtra("xcoord", "" + loc.getLongitude());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    pref.setLocToBroadcast("");
                    currentlyProcessingLocation = false;
                    stopSelf();
                }
            } catch (Exception e2) {
                Log.e("6666gps", "Exception ", e2);
            }
            currentlyProcessingLocation = false;
            stopSelf();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("6666gt", "GPSTracker.onConnectionFailed r="+connectionResult.getErrorMessage());
        System.gc();
        try {
            Location loc = new Location("dummyprovider");
            loc.setLongitude(Double.parseDouble(pref.getX()));
            loc.setLatitude(Double.parseDouble(pref.getY()));
            if (!pref.getLocToBroadcast().equals("")) {
                Log.e("6666gt","GPSTracker.onConnectionFailed getLocToBroadcast=TRUE sending broadcast with pref coords (con failed)");
                Intent intent = null;
                if (pref.getLocToBroadcast().equals("main"))
                    intent = new Intent("get_coords");
                if (pref.getLocToBroadcast().equals("map"))
                    intent = new Intent("get_map_coords");
                if (intent != null){
                    intent.putExtra("ycoord", "" + loc.getLatitude());
                    intent.putExtra("xcoord", "" + loc.getLongitude());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                pref.setLocToBroadcast("");
                currentlyProcessingLocation = false;
                stopSelf();
            }
        } catch (Exception e1) {
            Log.e("6666gps", "Exception ", e1);
        }
        // Runs even when the broadcast step threw.
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("6666gt","GPSTracker.onConnectionSuspended GoogleApiClient connection has been suspend");
        System.gc();
        Location loc = new Location("dummyprovider");
        loc.setLongitude(Double.parseDouble(pref.getX()));
        loc.setLatitude(Double.parseDouble(pref.getY()));
        if (!pref.getLocToBroadcast().equals("")) {
            Log.e("6666gt","GPSTracker.onConnectionSuspended getLocToBroadcast=TRUE sending broadcast with pref coords (con failed)");
            Intent intent = null;
            if (pref.getLocToBroadcast().equals("main"))
                intent = new Intent("get_coords");
            if (pref.getLocToBroadcast().equals("map"))
                intent = new Intent("get_map_coords");
            if (intent != null){
                intent.putExtra("ycoord", "" + loc.getLatitude());
                intent.putExtra("xcoord", "" + loc.getLongitude());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            pref.setLocToBroadcast("");
            currentlyProcessingLocation = false;
            stopSelf();
        }
        currentlyProcessingLocation = false;
        stopSelf();
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Log.e("6666gt","GPSTracker.onResult");
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.e("6666gt", "All location settings are satisfied.");
                pref.setGPSEnabled(1);
                // Same check for both permissions as in onConnected; once granted, updates arrive
                // in onLocationChanged.
                if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    locationRequest = LocationRequest.create();
                    locationRequest.setInterval(1000L);
                    locationRequest.setFastestInterval(1000L);
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                } else {
                    Log.e("6666gt", "All location settings are satisfied - no permissions.");
                    Location loc = new Location("dummyprovider");
                    loc.setLongitude(Double.parseDouble(pref.getX()));
                    loc.setLatitude(Double.parseDouble(pref.getY()));
                    if (!pref.getLocToBroadcast().equals("")) {
                        Intent intent = null;
                        if (pref.getLocToBroadcast().equals("main"))
                            intent = new Intent("get_coords");
                        if (pref.getLocToBroadcast().equals("map"))
                            intent = new Intent("get_map_coords");
                        if (intent != null){
                            intent.putExtra("ycoord", "" + loc.getLatitude());
                            intent.putExtra("xcoord", "" + loc.getLongitude());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                        pref.setLocToBroadcast("");
                        currentlyProcessingLocation = false;
                        stopSelf();
                    }
                }
                break;
            default:
                Log.i("6666gt", "Location settings are off.exiting.");
                // While the preference stays 0, later starts skip the provider path in
                // startTracking.
                pref.setGPSEnabled(0);
                Location loc = new Location("dummyprovider");
                loc.setLongitude(Double.parseDouble(pref.getX()));
                loc.setLatitude(Double.parseDouble(pref.getY()));
                if (!pref.getLocToBroadcast().equals("")) {
                    Intent intent = null;
                    if (pref.getLocToBroadcast().equals("main"))
                        intent = new Intent("get_coords");
                    if (pref.getLocToBroadcast().equals("map"))
                        intent = new Intent("get_map_coords");
                    if (intent != null){
                        intent.putExtra("ycoord", "" + loc.getLatitude());
                        intent.putExtra("xcoord", "" + loc.getLongitude());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    pref.setLocToBroadcast("");
                    currentlyProcessingLocation = false;
                    stopSelf();
                }
                currentlyProcessingLocation = false;
                stopSelf();
                break;
        }

    }
}
