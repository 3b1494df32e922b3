/*
 * Lets the user choose a point on the map and a maximum distance, then returns them to the caller
 * with RESULT_OK. The extras are "choosedx" (longitude), "choosedy" (latitude) and "chooseddist"
 * (kilometres). onCreate wires the buttons and sets the seek bar from the stored maximum distance.
 * onMapReady, called later by the map fragment, can place the camera from "mapx"/"mapy"/"mapz"
 * extras, adds a translucent circle and installs the listeners. The camera listeners keep x, y and
 * the circle's centre on the camera target. The seek bar listener keeps dist and the circle's
 * radius in step.
 */
package bg.fennevik.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bg.fennevik.app.helper.PrefManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class ActLocChoose extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    Button okButton,cancelButton;
    SeekBar sbDist;
    TextView tv_sb_val;

    private PrefManager pref;
    private GoogleMap mMap;

    /**
     * x holds the longitude and y the latitude of the camera target, written by the camera
     * listeners in onMapReady.
     */
    private double x,y;
    /**
     * The distance is in kilometres, because the circle radius is dist * 1000 metres. A value of 0
     * means unlimited.
     */
    int dist; //max distance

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
        }
        pref = PrefManager.getInstance(getApplicationContext());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        okButton = (Button)findViewById(R.id.okButton);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        RelativeLayout rlSeekZoom = (RelativeLayout)findViewById(R.id.rlSeekZoom);
        rlSeekZoom.setVisibility(View.VISIBLE);
        sbDist = (SeekBar)findViewById(R.id.seekBar);
        // The seek bar covers 0 to 400 km.
        sbDist.setMax(400);

        // max distance
        dist =Integer.parseInt(pref.getMaxDist());
                // No seek bar listener exists yet at this point, so this initial progress does not
                // touch the circle, which onMapReady creates later.
                sbDist.setProgress( dist );
        tv_sb_val = (TextView) findViewById( R.id.tv_sb_val);
        // The stored string is shown as is, even "0"; the "unlimited" wording appears only after
        // the listener runs.
        tv_sb_val.setText( pref.getMaxDist() );
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {
            // Cancel leaves without calling setResult, so the caller receives RESULT_CANCELED.
            case R.id.cancelButton:
                onBackPressed();
                break;
            case R.id.okButton:
                Log.e("6666lca","okButton clicked");
                Intent intentData = new Intent();
                // The values are whatever the last camera callback stored, or 0 if none has run
                // yet.
                intentData.putExtra("choosedx", x);
                intentData.putExtra("choosedy", y);
                intentData.putExtra("chooseddist", dist);
                setResult(RESULT_OK, intentData);
                finish();
                break;
        }
        System.gc();
    }
    /**
     * Returns whether the active network is connected. When it is not, it also shows a no-internet
     * alert before returning false.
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows only the up button.
        return true;
    }
    /**
     * Created in onMapReady before any listener that uses it is registered, so those listeners
     * always find it set.
     */
    private Circle circle;
    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera, adds the distance circle and the seekbar and camera listeners.
     */
    @Override
    public void onMapReady( GoogleMap pMap )
    {
        mMap = pMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer is enabled if either location permission is granted. Without one,
        // the map still works without it.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
           ||ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
        }

        Intent currIntent = getIntent();
        // The camera moves only when all three extras are present, so the fallback defaults are
        // never used. LatLng takes latitude first, so mapy is latitude: mapx=23.3, mapy=42.7,
        // mapz=12 centres on latitude 42.7, longitude 23.3 at zoom 12.
        if ( currIntent.hasExtra("mapx") && currIntent.hasExtra("mapy") && currIntent.hasExtra("mapz")) {
            int zoom  = currIntent.getIntExtra("mapz",2);
            double initX  = currIntent.getDoubleExtra("mapx",20);
            double initY = currIntent.getDoubleExtra("mapy",60);

            LatLng latLng = new LatLng(initY,initX);
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            mMap.moveCamera(cu);
        }

        if(currIntent.hasExtra("tvtext")) {
            TextView mapTV = (TextView) findViewById(R.id.mapTV);
            mapTV.setText(currIntent.getStringExtra("tvtext"));
        }
        // The circle starts at the current camera target, with a radius of the stored distance in
        // metres: "50" gives 50000 m.
        CircleOptions cOptions = new CircleOptions()
                .center( mMap.getCameraPosition().target )
                .radius( Double.parseDouble(pref.getMaxDist()) * 1000) // radius in meters
                .strokeWidth(0)
                .fillColor( 0x400000FF );
        circle = mMap.addCircle(cOptions);

        // dist seekbar
        sbDist.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {              }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // dist follows every change, including 0. At 0 the label shows "unlimited" and the
                // circle is hidden. At 25 the label shows "25" and the radius becomes 25000 m.
                dist = progress;
                if(progress <= 0) {
                    tv_sb_val.setText( getResources().getString(R.string.unlimited));
                    circle.setVisible( false );
                }
                else {
                    tv_sb_val.setText(progress + "");
                    circle.setVisible( true );
                    circle.setRadius(progress * 1000);
                }
            }
        });

        // The map has stopped moving
        mMap.setOnCameraIdleListener( new GoogleMap.OnCameraIdleListener()
        {
            @Override
            public void onCameraIdle()
            {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;

                circle.setCenter(cp.target);
            }
        });
        // User starts moving the map
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
        {
            @Override
            public void onCameraMoveStarted(int reason)
            {
                //reason - explains what initiated the move (i.e. zoom in gesture, move gesture)
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;

                circle.setCenter(cp.target);
            }
        });
        // Repeatedly while the user moves the map
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
        {
            @Override
            public void onCameraMove()
            {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;

                circle.setCenter(cp.target);
            }
        });
        // Each user action that cancels the movement of the map.
        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener()
        {
            @Override
            public void onCameraMoveCanceled()
            {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;

                circle.setCenter(cp.target);
            }
        });


    }
    @Override
    public void onNewIntent(Intent intent) {
        Log.e("6666ca", "ActChat.onNewIntent" + getIntent().getExtras());
        super.onNewIntent(intent);
        // The map extras are read only in onMapReady, so a new intent that arrives after the map
        // is ready does not move the camera.
        setIntent(intent);

        System.gc();
    }


}
