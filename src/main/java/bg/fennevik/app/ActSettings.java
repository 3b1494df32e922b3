/*
 * Settings screen that loads stored options from the shared PrefManager instance into checkboxes
 * and text views, and writes each change back at once. Most checkboxes come in pairs, a main box
 * and its "_Fr" partner, and their listeners keep them consistent by toggling each other, so one
 * click can write two preferences. The three numeric settings are edited in a seek-bar dialog
 * built by showValueDialog, whose OK button stores the value and refreshes the matching text view
 * on this screen. Every preference is read once in onCreate and never reloaded while the screen is
 * open.
 */
package bg.fennevik.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import bg.fennevik.app.helper.PrefManager;

public class ActSettings extends AppCompatActivity {

    /**
     * Shared preference store, set in onCreate before any listener or dialog can run, and used by
     * all of them.
     */
    private PrefManager pref;
    /**
     * Kept as fields rather than locals because the dialog's OK handler rewrites them after
     * saving, so the screen shows the new value without being rebuilt.
     */
    private TextView maxDist, markerSize, mapZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is nullable, so the up-arrow setup is skipped if no action bar is
        // available.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Uses the application context so the singleton keeps no reference to this activity.
        pref = PrefManager.getInstance(getApplicationContext());

        final CheckBox cbSoundSOS = (CheckBox) findViewById(R.id.sw_sos_notif);
        final CheckBox cbSoundSOS_FR = (CheckBox) findViewById(R.id.sw_sos_notif_fr);
        final CheckBox cbSoundChat = (CheckBox) findViewById(R.id.sw_mes_notif);
        final CheckBox cbSoundChat_Fr = (CheckBox) findViewById(R.id.sw_mes_notif_fr);
        final CheckBox cbSoundPMes = (CheckBox) findViewById(R.id.sw_pmes_notif);
        final CheckBox cbSoundPMes_Fr = (CheckBox) findViewById(R.id.sw_pmes_notif_fr);
        final CheckBox cbRecevPMes = (CheckBox) findViewById(R.id.sw_pmes_recv);
        final CheckBox cbRecevPMes_Fr = (CheckBox) findViewById(R.id.sw_pmes_recv_fr);
        final CheckBox cbSleep = (CheckBox) findViewById(R.id.sw_sleep);
        final CheckBox cbIncognito = (CheckBox) findViewById(R.id.sw_in);
        final CheckBox cbIncognito_Fr = (CheckBox) findViewById(R.id.sw_in_fr);
        final CheckBox cbSharing = (CheckBox) findViewById(R.id.sw_sh);
        final CheckBox cbSharing_Fr = (CheckBox) findViewById(R.id.sw_sh_fr);


        // Each checkbox gets its stored state before its own listener is attached, so filling the
        // screen fires no listener and writes no preference.
        if (pref.NotifSosIvent()) {
            cbSoundSOS.setChecked(true);
        } else {
            cbSoundSOS.setChecked(false);
        }
        // Checking the main box also checks its partner, and that in turn fires the partner's
        // listener and stores true for it too. Unchecking the main box leaves the partner alone.
        cbSoundSOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setNotifSosIvent(true);
                    // The isChecked guards stop the two listeners from ping-ponging; setChecked
                    // fires a listener only when the state actually changes.
                    if (!cbSoundSOS_FR.isChecked()) {
                        cbSoundSOS_FR.setChecked(true);
                    }
                } else {
                    pref.setNotifSosIvent(false);
                }
            }
        });

        if (pref.NotifSosIventFr()) {
            cbSoundSOS_FR.setChecked(true);
        } else {
            cbSoundSOS_FR.setChecked(false);
        }
        // Mirror rule for the partner: unchecking it also unchecks the main box and stores false
        // for both. Together with the main box's listener, a checked main box therefore always has
        // a checked partner.
        cbSoundSOS_FR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setNotifSosIventFr(true);
                } else {
                    pref.setNotifSosIventFr(false);
                    if (cbSoundSOS.isChecked()) {
                        cbSoundSOS.setChecked(false);
                    }
                }
            }
        });


        if (pref.NotifMesIvent()) {
            cbSoundChat.setChecked(true);
        } else {
            cbSoundChat.setChecked(false);
        }
        // Same pairing rule as the SOS boxes: checking the main box forces the partner on.
        cbSoundChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setNotifMesIvent(true);
                    if (!cbSoundChat_Fr.isChecked()) {
                        cbSoundChat_Fr.setChecked(true);
                    }
                } else {
                    pref.setNotifMesIvent(false);
                }
            }
        });


        if (pref.NotifMesIventFr()) {
            cbSoundChat_Fr.setChecked(true);
        } else {
            cbSoundChat_Fr.setChecked(false);
        }
        // Unchecking the partner forces the main box off.
        cbSoundChat_Fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setNotifMesIventFr(true);
                } else {
                    pref.setNotifMesIventFr(false);
                    if (cbSoundChat.isChecked()) {
                        cbSoundChat.setChecked(false);
                    }
                }
            }
        });


        if (pref.NotifSndPMes()) {
            cbSoundPMes.setChecked(true);
        } else {
            cbSoundPMes.setChecked(false);
        }
        // Same pairing rule as above: main checked implies partner checked.
        cbSoundPMes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setNotifSndPMes(true);
                    if (!cbSoundPMes_Fr.isChecked()) {
                        cbSoundPMes_Fr.setChecked(true);
                    }
                } else {
                    pref.setNotifSndPMes(false);
                }
            }
        });


        if (pref.NotifSndPMesFr()) {
            cbSoundPMes_Fr.setChecked(true);
        } else {
            cbSoundPMes_Fr.setChecked(false);
        }
        // Unchecking the partner clears the main box as well.
        cbSoundPMes_Fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setNotifSndPMesFr(true);
                } else {
                    pref.setNotifSndPMesFr(false);
                    if (cbSoundPMes.isChecked()) {
                        cbSoundPMes.setChecked(false);
                    }
                }
            }
        });

        if (pref.Receive_PMes()) {
            cbRecevPMes.setChecked(true);
        } else {
            cbRecevPMes.setChecked(false);
        }
        // Same pairing rule again, applied to the receive option and its partner.
        cbRecevPMes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setReceive_PMes(true);
                    if (!cbRecevPMes_Fr.isChecked()) {
                        cbRecevPMes_Fr.setChecked(true);
                    }
                } else {
                    pref.setReceive_PMes(false);
                }
            }
        });


        if (pref.Receive_PMesFr()) {
            cbRecevPMes_Fr.setChecked(true);
        } else {
            cbRecevPMes_Fr.setChecked(false);
        }
        cbRecevPMes_Fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setReceive_PMesFr(true);
                } else {
                    pref.setReceive_PMesFr(false);
                    if (cbRecevPMes.isChecked()) {
                        cbRecevPMes.setChecked(false);
                    }
                }
            }
        });


        // Standalone option with no partner box.
        if (pref.appSleep()) {
            cbSleep.setChecked(true);
        } else {
            cbSleep.setChecked(false);
        }
        cbSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setAppSleep(true);
                } else {
                    pref.setAppSleep(false);
                }
            }
        });

        // Stored as the strings "1" and "0" rather than booleans; any value other than "1" shows
        // as unchecked.
        if (pref.getIN().equals("1")) {
            cbIncognito.setChecked(true);
        } else {
            cbIncognito.setChecked(false);
        }
        // The pairing runs the other way here: unchecking the main box clears the partner, while
        // checking it leaves the partner unchanged.
        cbIncognito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setIN("1");
                } else {
                    pref.setIN("0");
                    if (cbIncognito_Fr.isChecked()) {
                        cbIncognito_Fr.setChecked(false);
                    }
                }
            }
        });

        if (pref.getINFr().equals("1")) {
            cbIncognito_Fr.setChecked(true);
        } else {
            cbIncognito_Fr.setChecked(false);
        }
        // Checking the partner forces the main box on, so a checked partner always has a checked
        // main box, the reverse of the other pairs.
        cbIncognito_Fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setINFr("1");
                    if (!cbIncognito.isChecked()) {
                        cbIncognito.setChecked(true);
                    }
                } else {
                    pref.setINFr("0");
                }
            }
        });

        if (pref.getSH().equals("1")) {
            cbSharing.setChecked(true);
        } else {
            cbSharing.setChecked(false);
        }
        // Back to the usual direction: checking the main box forces the partner on, stored as "1".
        cbSharing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setSH("1");
                    if (!cbSharing_Fr.isChecked()) {
                        cbSharing_Fr.setChecked(true);
                    }
                } else {
                    pref.setSH("0");
                }
            }
        });

        if (pref.getSHFr().equals("1")) {
            cbSharing_Fr.setChecked(true);
        } else {
            cbSharing_Fr.setChecked(false);
        }
        // Unchecking the partner stores "0" and clears the main box as well.
        cbSharing_Fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.setSHFr("1");
                } else {
                    pref.setSHFr("0");
                    if (cbSharing.isChecked()) {
                        cbSharing.setChecked(false);
                    }
                }
            }
        });


        // Shows the stored strings as they are; the same strings are later parsed as integers when
        // a dialog opens.
        maxDist = (TextView) findViewById(R.id.tv_max_dist);
        maxDist.setText(pref.getMaxDist());
        markerSize = (TextView) findViewById(R.id.tv_marker_size);
        markerSize.setText(pref.getMarkerSize());
        mapZoom = (TextView) findViewById(R.id.tv_map_zoom);
        mapZoom.setText(pref.getMapZoom());

        TextView problemstv = (TextView) findViewById(R.id.problemstv_settings);
        // The two-argument Html.fromHtml exists from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            problemstv.setText(Html.fromHtml(getResources().getString(R.string.reg_tv_contact), Html.FROM_HTML_MODE_LEGACY));
        } else {
            problemstv.setText(Html.fromHtml(getResources().getString(R.string.reg_tv_contact)));
        }

    }


    /**
     * Public handler taking a View. The stored value must parse as an integer, or parseInt throws
     * NumberFormatException before any dialog appears. Range here is 0 to 400.
     */
    public void maxDistSet(View v) {
        showValueDialog("2", 0, 400, Integer.parseInt(pref.getMaxDist()));
    }

    /**
     * Marker size is edited with a range of 1 to 50.
     */
    public void markerSizeSet(View v) {
        showValueDialog("3", 1, 50, Integer.parseInt(pref.getMarkerSize()));
    }

    /**
     * Initial map zoom is edited with a range of 3 to 17.
     */
    public void mapZoomSet(View v) {
        showValueDialog("5", 3, 17, Integer.parseInt(pref.getMapZoom()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The home item is the up arrow turned on in onCreate; it behaves like the back button.
        // Other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    /**
     * The lint suppression covers the values built by string concatenation for the text view. The
     * type code picks both the label and, on OK, the preference that is written.
     */
    @SuppressLint("SetTextI18n")
    private void showValueDialog(final String type, final int min, int max, int val) {

        final Dialog dialog = new Dialog(this);
        // requestWindowFeature must run before setContentView, since Android rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.setting_seek_bar);

        dialog.setTitle(R.string.input_new_val);

        final TextView tvValue = (TextView) dialog.findViewById(R.id.tv_sb_val);
        TextView name = (TextView) dialog.findViewById(R.id.tv_sb_name);
        switch (type) {
            case "2":
                name.setText(getResources().getString(R.string.set_maximum_distance));
                break;
            case "3":
                name.setText(getResources().getString(R.string.set_marker_size));
                break;
            case "4":
                name.setText(getResources().getString(R.string.set_markers_grouping_precision));
                break;
            case "5":
                name.setText(getResources().getString(R.string.set_Initial_map_zoom));
                break;
        }
        // The text starts at the stored value exactly as passed. The seek-bar listener is attached
        // only after setProgress, so that initial call does not rewrite the text.
        tvValue.setText("" + val);

        SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekBar);
        // A SeekBar always starts at 0, so only the upper bound can be set here. The lower bound
        // is applied in the listener below.
        sb.setMax(max);
        sb.setProgress(val);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Clamps only what is shown. For marker size (min 1, max 50), dragging to 0
                // displays "1", and because OK reads this text, "1" is what gets saved. The bar
                // itself still sits at 0.
                if (progress < min) {
                    tvValue.setText("" + min);
                } else {
                    tvValue.setText("" + progress);
                }
            }
        });

        Button btnOk = (Button) dialog.findViewById(R.id.okButton);
        btnOk.setText(R.string.reg_btn_ok);
        // OK saves the shown text, not the bar's progress, so the min clamp above is what reaches
        // the preference. The same string is copied into this screen's text view.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Separate if checks per type code; a code with no branch stores nothing and just
                // closes the dialog.
                if (type.equals("2")) {
                    pref.setMaxDist(tvValue.getText().toString());
                    maxDist.setText(tvValue.getText().toString());
                }
                if (type.equals("3")) {
                    pref.setMarkerSize(tvValue.getText().toString());
                    markerSize.setText(tvValue.getText().toString());
                }
                if (type.equals("5")) {
                    pref.setMapZoom(tvValue.getText().toString());
                    mapZoom.setText(tvValue.getText().toString());
                }
                dialog.dismiss();
            }
        });

        Button btnExit = (Button) dialog.findViewById(R.id.cancelButton);
        // Cancel closes the dialog without writing anything, leaving the preference and screen
        // text unchanged.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is modal only in look. Nothing waits on it, and all results are applied in
        // the button handlers.
        dialog.show();
    }


}
