/*
 * Shows a map centred on the stored position and uploads the point at the camera centre through
 * NetworkIntentService. The server's reply is returned to the caller. It reuses the
 * location-choosing layout with the distance bar hidden. onMapReady moves the camera to the
 * coordinates stored in PrefManager at zoom 17, and a camera-change listener keeps x (longitude)
 * and y (latitude) on the centre. The OK button and the "next" menu item call uploadLocation,
 * which checks the connection, shows a progress dialog and starts the request. onReceiveResult
 * dismisses the dialog and, on success, finishes with RESULT_OK and the reply under "result".
 */
package bg.fennevik.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import bg.fennevik.app.helper.PrefManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class ActLocUpload extends AppCompatActivity implements OnMapReadyCallback, IntentServiceResultReceiver.Receiver, View.OnClickListener
{
    Button okButton,cancelButton;
    ProgressDialog pDialog;
    private PrefManager pref;

    /**
     * Decodes Base64 with the DEFAULT flags and builds the String with the platform default
     * charset. Input that is not valid Base64 makes Base64.decode throw an
     * IllegalArgumentException.
     */
    public static String getDecodeString(String encoded) {
        byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
        return new String(decode);
    }
    private double x,y;
    private long lastClickTime = 0; // guards the next menu item against repeated taps
    private IntentServiceResultReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_loc_choose);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }

        RelativeLayout rlSeekZoom = (RelativeLayout)findViewById(R.id.rlSeekZoom);
        // The distance seek bar belongs to the shared layout and has no use on this screen.
        rlSeekZoom.setVisibility(View.GONE);

        pref = PrefManager.getInstance(getApplicationContext());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mReceiver = new IntentServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        okButton = (Button)findViewById(R.id.okButton);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A single dialog is created here and reused: uploadLocation shows it and onReceiveResult
        // dismisses it.
        pDialog = new ProgressDialog(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.next:
                long actualTime_ms = SystemClock.elapsedRealtime();
                // A tap counts only if more than 2000 ms have passed since the previous tap, and
                // every tap, even an ignored one, resets the timer. Taps at 10000, 11500 and 13000
                // ms: the first uploads, and the next two each come 1500 ms after the one before,
                // so both are skipped.
                if ((actualTime_ms - lastClickTime) > 2000L) {
                    uploadLocation();
                }
                lastClickTime = actualTime_ms;
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {
            case R.id.cancelButton:
                onBackPressed();
                break;
            case R.id.okButton:
                Log.e("6666lca","okButton clicked");
                uploadLocation();
                break;
        }
        System.gc();
    }
    /**
     * Returns the connection state. When offline it shows an alert, so the user sees why nothing
     * was sent.
     */
    public boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean r = netInfo != null && netInfo.isConnected();
        if (!r) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.myPid();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        return r;
    }

    private void uploadLocation() {

        // When offline, no request is started and no progress dialog appears.
        if ( isOnline() ) {
            Log.e("6666lca","uploadLocation");
            pDialog.show();

            Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
            intent.putExtra("receiver", mReceiver );
            intent.putExtra("requestType", "upload_location");
            // The request carries a fixed requestId along with the type. The coordinates go as
            // doubles: x is longitude and y is latitude.
            intent.putExtra("requestId", "28101" );
            intent.putExtra("x", x);
            intent.putExtra("y", y);
            getApplicationContext().startService(intent);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_reg into the toolbar; its items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        return true;
    }
    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera to the stored position and tracks the chosen point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the my-location layer and its button need location permission; the camera and
        // listener are set either way, so x/y follow the map.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled (true);

        // The stored Y is used as latitude and the stored X as longitude. Both must parse as
        // doubles, or parseDouble throws.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(pref.getY()),Double.parseDouble(pref.getX()))
                , 17 );
        googleMap.moveCamera(cu);
        // Each camera change copies the centre into x and y, so an upload sends the point where
        // the camera last stopped.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition camera) {
                double latitude = camera.target.latitude;
                double longitude = camera.target.longitude;

                y=latitude;
                x=longitude;
            }
        });
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.e("6666ca","ActLocUpload.onReceiveResult resultCode="+resultCode);
        System.gc();
        // Result code 0 means running, 1 means finished and 2 means an error.
        switch (resultCode)
        {
            case 0: // running
                    Log.e("6666ca", "ActLocUpload.onReceiveResult (running)");
                break;
            case 1: // finished ok
                String results = resultData.getString("result");
                String requestType = resultData.getString("requestType");
                Log.e("6666ca", "ActLocUpload.onReceiveResult " + requestType + "(finished) " + results );
                switch (requestType) {
                    // Only "upload_location" replies close the screen; any other type leaves it
                    // open.
                    case "upload_location":
                        pDialog.dismiss();
                        Intent intentData = new Intent();
                        // The raw reply string goes back to the caller under "result".
                        intentData.putExtra("result", results);
                        setResult(RESULT_OK, intentData);
                        finish();
                        break;
                }
                break;
            case 2: // finished with error
                try {
                    String error = resultData.getString(Intent.EXTRA_TEXT);
                    requestType = resultData.getString("requestType");
                    // On an upload error the dialog is dismissed and the error logged. The screen
                    // stays open, so the user can try again.
                    switch (requestType) {
                        case "upload_location":
                            pDialog.dismiss();
                            Log.e("6666ca", "ActChat.onErrorResponse" + error);
                        break;
                    }
                }catch(Exception e) {
                    Log.e("6666ca","ActChat.exception",e);
                }
                break;
        }
    }

}
