/*
 * Lets the user pick a location on a map by moving the camera, then fill in and send an SOS report
 * for the point at the centre of the map. The fields x (longitude) and y (latitude) start from the
 * coordinates stored in PrefManager and are then overwritten by the camera listeners. On each
 * resume while GPSChecked is false, the activity runs a chain of steps: permission check,
 * GoogleApiClient connect, onConnected, checkGPSSettings, then onResult or onActivityResult. The
 * chain ends in enabledGPS or disabledGPS, which store the outcome in preferences. The SOS dialog
 * is checked field by field and then either asks the user to register or starts
 * NetworkIntentService with the report as extras.
 */
package bg.fennevik.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The activity itself is passed as `this` to the map fragment, both buttons, the GoogleApiClient
 * builder and the settings PendingResult, so all of their callbacks land in this one class.
 */
public class ActSOS extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {

    /**
     * Request code sent with the fine-location permission request made in requestPermissions.
     */
    protected static final int REQUEST_PERMISSIONS = 354;
    /**
     * Request code for the location-settings resolution dialog started from onResult;
     * onActivityResult turns RESULT_OK into enabledGPS and RESULT_CANCELED into disabledGPS.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 355;
    /**
     * Request code for resolving a failed client connection; onActivityResult clears the stored
     * resolving flag and reconnects only on RESULT_OK.
     */
    protected static final int REQUEST_RESOLVE_ERROR = 356;
    Button okButton, cancelButton;
    /**
     * Created once in onCreate and reused; alertEdit replaces its content view on every opening,
     * so the form starts empty each time. onPause, onStop and onBackPressed rely on it being
     * non-null.
     */
    Dialog sosDialog = null;
    /**
     * Checked first by onBackPressed; the registration prompt in the send handler is held in a
     * local variable of the same name instead.
     */
    AlertDialog regAlert = null;
    /**
     * Name sent with the SOS. It starts as the stored user name, and the send handler replaces it
     * with the typed name unless the participant box is checked.
     */
    private String fbname;
    private PrefManager pref;
    /**
     * x is longitude and y latitude (see the LatLng(y, x) call in onMapReady). Both are 0 when the
     * stored values cannot be parsed, and they are sent as the xcoord and ycoord extras.
     */
    private double x, y;
    /**
     * Spinner position as a string; it stays "0" until a position above 0 is chosen and the send
     * check passes.
     */
    private String sostype;
    /**
     * Time of the last "next" press in SystemClock.elapsedRealtime milliseconds; used by
     * onNextPressed to ignore quick repeats.
     */
    private long lastClickTime = 0;
    /**
     * Created lazily by checkGPSSettings or googleConnect, and disconnected in onStop.
     */
    private GoogleApiClient googleApiClient = null;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Set to true by disabledGPS and false by enabledGPS. While it is true, onResume skips the
     * permission and connection chain, so a device that has already been found without usable
     * location is not asked again on each resume.
     */
    private boolean GPSChecked = false;
    /**
     * Null until onMapReady runs; disabledGPS and enabledGPS check for that before touching the
     * map.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("6666sos", "1 onCreate");

        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_sos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        pref = PrefManager.getInstance(getApplicationContext());

        // Any failure (null or non-numeric stored text) falls back to 0.0, which onMapReady treats
        // as "no stored position".
        try {
            x = Double.parseDouble(pref.getX());
        } catch (Exception e) {
            x = 0.0;
        }

        try {
            y = Double.parseDouble(pref.getY());
        } catch (Exception e) {
            y = 0.0;
        }

        fbname = pref.getUserName();
        sostype = "0";
        // The dialog is built without a title bar; its layout is set later by alertEdit.
        sosDialog = new Dialog(this);
        sosDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        // Both buttons go through onClick, which tells them apart by view id.
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Called on every onResume. getMapAsync calls onMapReady again, which re-reads the stored
     * coordinates and re-registers the camera listeners.
     */
    private void initMap() {
        Log.e("6666sos", "2 initMap");
        // get SupportMapFragment and request notification
        // when map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Requires the layout to contain a SupportMapFragment with id map; otherwise mapFragment
        // is null and this call throws.
        mapFragment.getMapAsync(this);
    }

    /**
     * Has three branches. A connected client gets a settings check. A client that exists but is
     * not connected is connected again. A null client is built and connected. In the last two
     * branches the check only happens later, when onConnected calls back into this method with the
     * client now connected.
     */
    private void checkGPSSettings() {
        Log.e("6666sos", "3 checkGPSSettings");
        if (googleApiClient != null) {
            Log.e("6666sos", "4 checkGPSSettings googleApiClient!=null");
            if (googleApiClient.isConnected()) {
                Log.e("6666sos", "5 checkGPSSettings googleApiClient.isConnected()");
                // The high-accuracy, one-second request is only used to describe the needs passed
                // to the settings check; the shown code does not ask for location updates with it.
                final LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                final LocationSettingsRequest.Builder lsr_builder = new LocationSettingsRequest.Builder();
                lsr_builder.addLocationRequest(locationRequest);
                // Asks the settings API to always show its resolution dialog when a change is
                // needed.
                lsr_builder.setAlwaysShow(true);
                mLocationSettingsRequest = lsr_builder.build();

                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                        .checkLocationSettings(googleApiClient, mLocationSettingsRequest);
                // The outcome arrives asynchronously in onResult.
                result.setResultCallback(this);
            } else {
                Log.e("6666sos", "6 checkGPSSettings googleApiClient.!isConnected()");
                // try to connect again
                googleApiClient.connect();
            }
        } else {
            Log.e("6666sos", "7 checkGPSSettings googleApiClient==null");
            // create and try to connect again
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("6666sos", "8 onConnected");

        // Both fine and coarse permission must be granted. If either one is missing, the location
        // flow stops at disabledGPS.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            Log.e("6666sos", "9 onConnected permissions GRANTED");
            try {
                // When this callback fires, the client that raised it is normally stored already,
                // so the usual path is checkGPSSettings. That call now finds the client connected
                // and starts the settings check.
                if (googleApiClient == null) {
                    googleConnect();
                } else {
                    checkGPSSettings();
                }
            } catch (Exception ex) {
                // Any failure while starting the check counts the same as having no location.
                Log.e("6666sos", "onConnected.Exception " + ex);
                disabledGPS();
            }

        } else {
            Log.e("6666sos", "10 onConnected permissions not GRANTED");
            disabledGPS();
        }
    }

    /**
     * Builds the client if needed and starts connecting; the result comes back through onConnected
     * or onConnectionFailed.
     */
    private void googleConnect() {
        Log.e("6666sos", "11 googleConnect");
        if (googleApiClient == null) {
            Log.e("6666sos", "12 googleConnect googleApiClient==null");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // A disconnect and reconnect happens only when the client reports both connected and
        // connecting at once. In every other state connect is called directly.
        if (googleApiClient.isConnected() && googleApiClient.isConnecting()) {
            Log.e("6666sos", "14 googleConnect googleApiClient reconnect");
            try {
                googleApiClient.disconnect();
            } catch (Exception ignored) {
            }
            googleApiClient.connect();
        } else {
            Log.e("6666sos", "13 googleConnect googleApiClient not connected");
            googleApiClient.connect();
        }
    }

    /**
     * The permission request is made only when both fine and coarse permission are denied. If
     * either one is granted the code goes straight to googleConnect, but onConnected still needs
     * both, so a device with only one permission ends in disabledGPS.
     */
    private void requestPermissions() {
        Log.e("6666sos", "15 requestPermissions");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Log.e("6666sos", "17 requestPermissions NOT granted");
            // Both branches make the same request for fine location; the rationale check changes
            // only what is logged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.e("6666sos", "18 requestPermissions NOT granted shouldShowRequestPermissionRationale, disableGPS");
                // The user's answer is not handled in the shown code; the next onResume runs this
                // check again while GPSChecked stays false.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
            } else {
                Log.e("6666sos", "19 requestPermissions granted requesting prems");
                // show permissions dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
            }
        } else {
            Log.e("6666sos", "16 requestPermissions granted");
            googleConnect();
        }
    }

    @Override
    public void onResume() {
        Log.e("6666sos", "20 onResume");
        super.onResume();
        // Only runs while GPSChecked is false. disabledGPS sets it to true and stops further
        // attempts; enabledGPS sets it back to false.
        if (!GPSChecked) {
            Log.e("6666sos", "21 onResume !GPSChecked requestPermissions");
            requestPermissions();
        }
        initMap();
    }

    @Override
    public void onClick(View v) {
        // Cancel goes through onBackPressed, so it closes an open dialog first and only finishes
        // the activity when none is showing.
        switch (v.getId()) {
            case R.id.cancelButton:
                onBackPressed();
                break;
            case R.id.okButton:
                onNextPressed();
                break;
            default:
                break;
        }
        System.gc();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // R.id.next comes from the menu_reg menu inflated in onCreateOptionsMenu, and the home
            // arrow comes from the up button turned on in onCreate.
            case R.id.next:
                onNextPressed();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Items not listed here are passed to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Opens the SOS dialog at most once per 2000 ms burst of presses. lastClickTime is updated
     * even when a press is ignored, so steady tapping keeps the window open. Example: presses at
     * 50000, 51000 and 52500 ms open the dialog once, because the gaps are 1000 and 1500.
     */
    private void onNextPressed() {
        final long clickTime = SystemClock.elapsedRealtime();
        if (clickTime - lastClickTime > 2000) {
            alertEdit();
        }
        lastClickTime = clickTime;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        return true;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("6666sos", "22 onMapReady");
        mMap = googleMap;

        // The my-location layer is only turned on with both permissions granted; the button that
        // goes with it follows the GPS flag stored by enabledGPS and disabledGPS.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            Log.e("6666sos", "23 onMapReady GRANTED setMyLocationEnabled");
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(pref.getGPSEnabled() == 1);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Start at the last stored coordinates
        try {
            x = Double.parseDouble(pref.getX());
        } catch (Exception e) {
            x = 0;
        }

        try {
            y = Double.parseDouble(pref.getY());
        } catch (Exception e) {
            y = 0;
        }

        // LatLng takes latitude first, so y is latitude and x is longitude.
        final LatLng latLng = new LatLng(y, x);
        // The camera only moves to zoom 17 when both values are non-zero. If either failed to
        // parse (for example an empty stored latitude gives y = 0), the map stays at its default
        // view.
        if (x != 0 && y != 0) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 17);
            mMap.moveCamera(update);
        }

        // All four camera listeners copy the current camera target into x and y. The SOS location
        // is therefore the map centre at the last camera event, not a device fix.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;
            }
        });

        // Also captures the target at the start of a move, so the fields are set even if no idle
        // event follows.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;
            }
        });

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;
            }
        });

        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                CameraPosition cp = mMap.getCameraPosition();
                x = cp.target.longitude;
                y = cp.target.latitude;
            }
        });
    }

    /**
     * Rebuilds the dialog's views on every call and wires each listener again, then shows the
     * dialog. The send button is the only place where the form is checked and sent.
     */
    private void alertEdit() {
        sosDialog.setContentView(R.layout.dialog_sos_list_edit);

        final Spinner spinner = (Spinner) sosDialog.findViewById(R.id.spinner);
        final String[] items = getResources().getStringArray(R.array.sos_types);
        // The first entry of sos_types works as a placeholder: the adapter disables position 0,
        // and the send check rejects it.
        SosSpinnerAdapter adapter = new SosSpinnerAdapter(this, items);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        Log.e("6666sos", "Display width in px is  " + displaymetrics.widthPixels);
        Log.e("6666sos", "Display height in px is " + displaymetrics.heightPixels);


        // The spinner is set to 80 % of the screen width in pixels, with the multiplication done
        // before the integer division. Example: 1080 px gives 8640 / 10 = 864 px.
        spinner.getLayoutParams().width = (width * 8) / 10;
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                // Picking a real type resets the red background set by a failed send to the
                // primary colour. Going back to position 0 leaves the colour as it is.
                if (position > 0) {
                    spinner.setBackgroundColor(ContextCompat.getColor(ActSOS.this, R.color.colorPrimary));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.e("6666sos", "convSpinner.OnItemSelectedListener nothing selected");
            }

        });


        final CheckBox cbConflict = (CheckBox) sosDialog.findViewById(R.id.cb_conflict);
        final CheckBox cbParticipant = (CheckBox) sosDialog.findViewById(R.id.cb_participant);
        final CheckBox cbNeedTransp = (CheckBox) sosDialog.findViewById(R.id.cb_truck);
        final CheckBox cbNeedPeople = (CheckBox) sosDialog.findViewById(R.id.cb_people);
        final CheckBox cbNeedJurist = (CheckBox) sosDialog.findViewById(R.id.cb_court);
        final CheckBox cbNeedMedical = (CheckBox) sosDialog.findViewById(R.id.cb_hospital);
        final CheckBox cbNeedRemont = (CheckBox) sosDialog.findViewById(R.id.cb_wrench);
        final CheckBox cbNeedAccum = (CheckBox) sosDialog.findViewById(R.id.cb_battery);
        final CheckBox cbNeedFuel = (CheckBox) sosDialog.findViewById(R.id.cb_fuel);
        final EditText etName = (EditText) sosDialog.findViewById(R.id.et_name);
        final EditText etMess = (EditText) sosDialog.findViewById(R.id.et_sos_mes);

        // An empty name is marked red only while the participant box is unchecked, because a
        // checked box means the stored user name is used instead.
        etName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    etName.setBackgroundResource(R.drawable.btn_lay);
                } else {
                    if (!cbParticipant.isChecked()) {
                        etName.setBackgroundResource(R.drawable.btn_lay_red);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Checking the participant box hides the name field, and the send handler then uses the
        // stored user name. Unchecking shows the field again with whatever text it held before.
        cbParticipant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (buttonView.isChecked()) {
                    etName.setVisibility(View.GONE);
                } else {
                    etName.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each "need" checkbox only shows a short toast when it is checked. Its state is read as 1
        // or 0 when the report is sent.
        cbNeedTransp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_transport_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        cbNeedPeople.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_people_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        cbNeedJurist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_jurist_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        cbNeedMedical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_medical_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        cbNeedRemont.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_remont_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        cbNeedAccum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_accum_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        cbNeedFuel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.need_fuel_toast),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Both checks (name, then type) run before any decision, so one press can show both error
        // toasts and mark both fields red. check_errors counts the failures.
        Button btnSend = (Button) sosDialog.findViewById(R.id.btn_next);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int check_errors = 0;

                // With the participant box unchecked a non-blank name is required; its trimmed
                // text becomes fbname.
                if (!cbParticipant.isChecked()) {
                    if (etName.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.sos_participant_title_tv_name,
                                Toast.LENGTH_LONG)
                                .show();
                        etName.setBackgroundResource(R.drawable.btn_lay_red);
                        check_errors++;
                    } else {
                        fbname = etName.getText().toString().trim();
                    }
                } else {
                    fbname = pref.getUserName();
                }

                // The type is the spinner position as text. For example, position 3 gives sostype
                // "3"; position 0, the placeholder, is an error.
                if (spinner.getSelectedItemPosition() > 0) {
                    sostype = "" + spinner.getSelectedItemPosition();
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.sos_title_spin,
                            Toast.LENGTH_LONG)
                            .show();
                    spinner.setBackgroundColor(ContextCompat.getColor(ActSOS.this, R.color.red));
                    check_errors++;
                }
                if (check_errors == 0) {
                    // An unregistered user sends nothing here. A registration prompt is shown
                    // instead, and the SOS dialog stays open behind it.
                    if (pref.getNewUnregistered()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActSOS.this);
                        TextView Msg = new TextView(ActSOS.this);
                        Msg.setText(getResources().getString(R.string.mess_register_sos_send));
                        Msg.setGravity(Gravity.CENTER_HORIZONTAL);
                        // The prompt cannot be cancelled with back, so it closes only through one
                        // of its two buttons.
                        builder.setView(Msg).setCancelable(false);
                        builder.setTitle(R.string.reg_required);
                        builder.setNeutralButton(R.string.reg_btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.setPositiveButton(R.string.reg_btn_register, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Registering clears the unregistered flag, deletes the "mldb"
                                // database and restarts ActMain as the only activity in a new task
                                // (NEW_TASK together with CLEAR_TASK). It then finishes this
                                // activity.
                                pref.setNewUnregistered(false);
                                deleteDatabase("mldb");
                                final Intent intent = new Intent(ActSOS.this, ActMain.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                System.gc();
                                startActivity(intent);
                                finish();
                                dialog.cancel();
                            }
                        });
                        AlertDialog regAlert = builder.create();
                        regAlert.show();

                    } else if (isOnline()) {
                        // The report is handed to NetworkIntentService as extras. The flags go in
                        // as int 1 or 0 and the coordinates as strings of the current x and y. The
                        // request type and id are fixed.
                        final Intent intent = new Intent(getApplicationContext(), NetworkIntentService.class);
                        intent.putExtra("requestType", "post_sos");
                        intent.putExtra("requestId", "28101");
                        intent.putExtra("sostype", sostype);
                        intent.putExtra("text", etMess.getText().toString().trim());
                        intent.putExtra("fbname", fbname);
                        intent.putExtra("conflict", cbConflict.isChecked() ? 1 : 0);
                        intent.putExtra("need_transport", cbNeedTransp.isChecked() ? 1 : 0);
                        intent.putExtra("need_people", cbNeedPeople.isChecked() ? 1 : 0);
                        intent.putExtra("need_jurist", cbNeedJurist.isChecked() ? 1 : 0);
                        intent.putExtra("need_medical", cbNeedMedical.isChecked() ? 1 : 0);
                        intent.putExtra("need_remont", cbNeedRemont.isChecked() ? 1 : 0);
                        intent.putExtra("need_accum", cbNeedAccum.isChecked() ? 1 : 0);
                        intent.putExtra("need_fuel", cbNeedFuel.isChecked() ? 1 : 0);
                        intent.putExtra("ycoord", String.valueOf(y));
                        intent.putExtra("xcoord", String.valueOf(x));
                        intent.putExtra("part", cbParticipant.isChecked() ? 1 : 0);
                        // The service is started from the application context. After that the
                        // dialog is dismissed and the activity finished, so the user does not wait
                        // for the upload here.
                        getApplicationContext().startService(intent);
                        sosDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "SOS is sent to Fennevik",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });
        // Cancel only closes the dialog; the activity and its chosen map position stay.
        Button btnCancel = (Button) sosDialog.findViewById(R.id.btn_cansel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sosDialog.dismiss();
            }
        });
        sosDialog.show();
    }

    /**
     * Returns false when there is no active network or it is not connected, and in that case also
     * shows an alert as a side effect. Callers do not need to report the failure themselves.
     */
    public boolean isOnline() {
        boolean res = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            res = false;
        }
        if (!res) {
            new AlertDialog.Builder(ActSOS.this).
                    setTitle(getResources().getString(R.string.alert_mes_no_internet))
                    .setMessage(getResources().getString(R.string.alert_mes_no_internet_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the activity's window.
        if (sosDialog.isShowing()) {
            sosDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sosDialog.isShowing()) {
            sosDialog.dismiss();
        }
        // The client is disconnected on every stop. onResume builds or reconnects it again only
        // while GPSChecked is false.
        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Exception ee) {
            Log.e("6666sos", "Exception ", ee);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost visible dialog first; the activity finishes only when neither
        // dialog is showing.
        if (regAlert != null && regAlert.isShowing()) {
            regAlert.dismiss();
        } else if (sosDialog != null && sosDialog.isShowing()) {
            sosDialog.dismiss();
        } else {
            finish();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("6666sos", "onConnectionFailed" + connectionResult);
        Log.e("6666sos", "onConnectionFailed hasresolution=" + connectionResult.hasResolution());
        Log.e("6666sos", "onConnectionFailed errorcode=" + connectionResult.getErrorCode() + " " + connectionResult.getErrorMessage());
        Toast.makeText(getApplicationContext(),
                "Can't connect to Location service, result=" + connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
        // The stored resolving flag limits resolution to one attempt. While it is set, any further
        // failure goes straight to disabledGPS, and onActivityResult clears it when the resolution
        // returns.
        if (pref.getMAResolvingError()) {
            disabledGPS();
        } else if (connectionResult.hasResolution()) {
            Log.e("6666sos", "ActMain.onConnectionFailed - connectionResult.hasResolution");
            try {
                // The flag is set before the resolution starts, so a second failure that arrives
                // before onActivityResult does not start another one.
                pref.setMAResolvError(true);
                Log.e("6666sos", "ActMain.onConnectionFailed - connectionResult.startResolutionForResult");
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                disabledGPS();
            }
        } else {
            // With no resolution available, location is turned off, the standard Google Play
            // services error dialog is shown, and the flag is set to block later attempts.
            Log.e("6666sos", "ActMain.onConnectionFailed - !connectionResult.hasResolution");
            disabledGPS();
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            pref.setMAResolvError(true);
        }
    }

    /**
     * A suspended connection counts as lost location; there is no reconnect from here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("6666sos", "onConnectionSuspended GoogleApiClient connection has been suspend");
        disabledGPS();
    }

    /**
     * Stores GPS as off (0). If this layout has a navigation view it shows its item_mloc entry;
     * when there is none, findViewById returns null and the exception is ignored. It also turns
     * the map's location layer off and sets GPSChecked so that onResume stops retrying.
     */
    private void disabledGPS() {
        Log.e("6666sos", "disabledGPS");
        pref.setGPSEnabled(0);
        try {
            final NavigationView nv = (NavigationView) findViewById(R.id.navigation_view);
            nv.getMenu().findItem(R.id.item_mloc).setVisible(true);
        } catch (Exception ignored) {
        }

        if (mMap != null) {
            // setMyLocationEnabled needs a location permission, so it is only called when at least
            // one is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(false);
            }
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(true);
        }
        GPSChecked = true;
    }

    /**
     * The mirror of disabledGPS. It stores GPS as on (1), hides item_mloc, and turns the map's
     * location layer on. It clears GPSChecked, so the next onResume checks permissions and
     * settings again.
     */
    private void enabledGPS() {
        Log.e("6666sos", "enabledGPS");
        pref.setGPSEnabled(1);
        try {
            final NavigationView nv = (NavigationView) findViewById(R.id.navigation_view);
            nv.getMenu().findItem(R.id.item_mloc).setVisible(false);
        } catch (Exception ignored) {
        }

        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
        }
        GPSChecked = false;
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Log.e("6666sos", "ActMain.onResult");
        final Status status = locationSettingsResult.getStatus();
        // SUCCESS turns GPS on, RESOLUTION_REQUIRED opens the system dialog and waits for
        // onActivityResult, and SETTINGS_CHANGE_UNAVAILABLE turns GPS off. Any other status code
        // changes nothing.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.e("6666sos", "All location settings are satisfied.");
                enabledGPS();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    Log.e("6666sos", "RESOLUTION_REQUIRED");
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException et) {
                    disabledGPS();
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.e("6666sos", "SETTINGS_CHANGE_UNAVAILABLE");
                disabledGPS();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("6666sos", "ActMain.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Results for REQUEST_PERMISSIONS and other codes fall through to default; a settings
        // result other than OK or CANCELED is ignored.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("6666sos", "ActMain.onActivityResult REQUEST_CHECK_SETTINGS--RESULT_OK");
                        enabledGPS();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("6666sos", "ActMain.onActivityResult REQUEST_CHECK_SETTINGS--RESULT_CANCELED");
                        disabledGPS();
                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_RESOLVE_ERROR:
                // The resolving flag is cleared before the result is checked. A later connection
                // failure can then try resolution again, whether or not this attempt worked.
                pref.setMAResolvError(false);
                Log.e("6666sos", "ActMain.onActivityResult REQUEST_RESOLVE_ERROR");
                // On success the code reconnects through googleConnect, which leads back to
                // onConnected; any other result turns GPS off.
                if (resultCode == RESULT_OK) {
                    Log.e("6666sos", "ActMain.onActivityResult REQUEST_RESOLVE_ERROR--RESULT_OK");
                    googleConnect();
                    break;
                }
                disabledGPS();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates its own row layouts for the closed spinner and for the drop-down list. The resource
     * id passed to the superclass is therefore 0, and rows from convertView are reused when given.
     */
    private class SosSpinnerAdapter extends ArrayAdapter<String> {
        SosSpinnerAdapter(Context context, String[] objects) {
            super(context, 0, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            String item = getItem(position);
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.cntr_sp_layout_drop, parent, false);
            }
            final TextView tvName = (TextView) row.findViewById(R.id.tvName);
            // Only checked when Java assertions are on. The items come from a resource array, and
            // null entries are not expected.
            assert item != null;
            tvName.setText(item);
            return row;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            String item = getItem(position);
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.cntr_sp_layout, parent, false);
            }
            assert item != null;
            final TextView tvDesc = (TextView) row.findViewById(R.id.tvDesc);
            tvDesc.setText(item);
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            // Position 0 cannot be picked in the drop-down, so the placeholder can only stay
            // selected as the first item shown.
            return position != 0;
        }
    }

}
