/*
 * Drives ActMain through its start-up paths against the in-process server that JobTest provides.
 * The paths are the demo map on a fresh install, and leaving the demo by the drawer, the chat or
 * the help flow. They also cover e-mail, Facebook and Google registration, a returning rider, the
 * server's gates, and choosing a home zone by hand. Tests arrange riders or this device's
 * preferences through Users and PrefManager, launch through host, act on views, menus or dialogs,
 * and call host.run() after an action so its pending work settles before asserting. Requests to
 * outside screens such as gallery, camera, sign-in, uninstall and store are answered through
 * host.lastOutside() and host.answer(...).
 */
package bg.fennevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import bg.fennevik.app.helper.PrefManager;

/** Start-up and registration: demo map, leaving it, e-mail, Facebook and Google sign-up, returning user, zone choice. */
@Config(shadows = HostMediaStore.class)
public class StartupTest extends JobTest {

    /**
     * Looked up on every call through PrefManager.getInstance(Host.app()), so tests both arrange
     * and check stored values through it.
     */
    private PrefManager pref() {
        return PrefManager.getInstance(Host.app());
    }

    /**
     * performClick alone would leave what the click started pending; host.run() lets it finish so
     * the next assertion sees its effects.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    /**
     * The Robolectric shadow calls the activity's menu handling without a visible menu; the
     * registration form's next step goes through here.
     */
    private void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        host.run();
    }

    /**
     * Only sets the text and runs nothing, so several fields can be filled before the menu step
     * that reads them.
     */
    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * No error comes back as the empty string, so a field that passed can be checked with
     * assertEquals against "".
     */
    private String error(Activity a, int layoutId) {
        CharSequence e = ((TextInputLayout) a.findViewById(layoutId)).getError();
        return e == null ? "" : e.toString();
    }

    /** The riders' markers on a map screen's map. */
    private int markers(android.support.v4.app.FragmentActivity a) {
        // Only children of the map fragment's view tagged with a Marker count, so other views
        // inside the map are left out.
        ViewGroup mv = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        int n = 0;
        for (int i = 0; i < mv.getChildCount(); i++) {
            if (mv.getChildAt(i).getTag() instanceof Marker) n++;
        }
        return n;
    }

    /** Lets postDelayed work (animations, the map's camera) run, then the host's part. */
    private void wait(int ms) {
        // idleFor advances the main looper's clock by ms and runs the tasks that fall due;
        // host.run() then handles what those tasks started. For example, wait(2500) in
        // leaveDemoToRegister lets the help flow's delayed work run before its OK button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * Throws if no dialog has been shown or the latest one has no android.R.id.message view.
     */
    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = (TextView) d.findViewById(android.R.id.message);
        return m.getText().toString();
    }

    /** Presses a button of the app's latest AlertDialog (support or platform). */
    private void answer(int which) {
        // Support and platform AlertDialogs share no getButton API, so the cast follows the
        // dialog's class; which is a DialogInterface.BUTTON_* constant.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        host.run();
    }

    /** A rider of this install who left the demo: ActMain asks for location and goes on to ActRegFB. */
    private ActRegFB toRegistration() {
        // Clearing the new-unregistered flag skips the demo. host.permissions(true) grants the
        // location request so ActMain goes on, and the cast fails if the top screen is not
        // ActRegFB.
        pref().setNewUnregistered(false);
        host.launch(ActMain.class);
        host.permissions(true);
        return (ActRegFB) host.top();
    }

    /** Name and e-mail, the mailed code, then register_apply: the screen shows the avatar panel. */
    private ActRegFB registerByMail(String name, String email) {
        ActRegFB reg = toRegistration();
        type(reg, R.id.input_uname, name);
        type(reg, R.id.input_email, email);
        // The first next sends name and e-mail. The server records a code, which the test reads
        // back through server.api.emailCode.
        menu(reg, R.id.next);
        type(reg, R.id.input_ecode, server.api.emailCode(email));
        menu(reg, R.id.next);
        return reg;
    }

    @Test
    public void freshInstallShowsDemoMap() throws Exception {
        // One other rider is registered, so the demo map has exactly one marker to count.
        Users.rider(server, "Bob", 42.70, 23.33);
        host.launch(ActMain.class);
        wait(500);
        assertEquals(1, markers((ActMap) host.top()));
        assertEquals("0", pref().getMobileNumber());
    }

    @Test
    public void leaveDemoToRegister() throws Exception {
        host.launch(ActMain.class);
        // First path out of the demo: the drawer's registration item, fired without opening the
        // drawer.
        NavigationView nv = (NavigationView) host.top().findViewById(R.id.navigation_view);
        nv.getMenu().performIdentifierAction(R.id.item_regs, 0);
        host.run();
        host.permissions(true);
        assertTrue(host.top() instanceof ActRegFB);

        // Second path: with the flag set again, sending from the chat asks a question whose
        // positive answer leads to registration and clears the flag.
        pref().setNewUnregistered(true);
        host.launch(ActMain.class);
        click(host.top(), R.id.btn_chat);
        click(host.top(), R.id.btnSend);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof ActRegFB);
        assertFalse(pref().getNewUnregistered());

        // Third path: the help flow. Its name and spinner form sits in a dialog, and position 1
        // picks the second entry rather than the first.
        pref().setNewUnregistered(true);
        host.launch(ActMain.class);
        click(host.top(), R.id.btn_user_help);
        wait(2500);
        click(host.top(), R.id.okButton);
        Dialog sos = ShadowDialog.getLatestDialog();
        ((EditText) sos.findViewById(R.id.et_name)).setText("Bob");
        ((Spinner) sos.findViewById(R.id.spinner)).setSelection(1);
        sos.findViewById(R.id.btn_next).performClick();
        host.run();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof ActRegFB);
    }

    @Test
    public void registerWithNameAndEmail() throws Exception {
        ActRegFB reg = registerByMail("Anna Rider", " Anna@Example.org ");
        assertEquals(View.VISIBLE, reg.findViewById(R.id.wrapPIC).getVisibility());
        assertEquals("99", pref().getProfileType());
        assertEquals("99motolifeanna_example.org", pref().getProfileId());
        assertNotEquals("0", pref().getMobileNumber());
        // Skipping the picture ends registration on the map.
        click(reg, R.id.btnSkipPicture);
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void emailFormChecksItsInput() throws Exception {
        ActRegFB reg = toRegistration();
        // " Ann " is five characters raw but draws minimum_4_chars, so the name is trimmed before
        // the check. The e-mail is rejected too, and no code is issued for it.
        type(reg, R.id.input_uname, " Ann ");
        type(reg, R.id.input_email, "ann@example");
        menu(reg, R.id.next);
        assertEquals(reg.getString(R.string.minimum_4_chars), error(reg, R.id.linput_name));
        assertEquals(reg.getString(R.string.invalid_email), error(reg, R.id.linput_email));
        assertNull(server.api.emailCode("ann@example"));

        type(reg, R.id.input_uname, "Anna");
        type(reg, R.id.input_email, "ann@example.org");
        menu(reg, R.id.next);
        assertEquals("", error(reg, R.id.linput_name));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.wrapECODE).getVisibility());
        // A five-digit entry is rejected on the form as invalid_code, while the six-digit wrong
        // code below gets the server's "Wrong code" and the code panel stays.
        type(reg, R.id.input_ecode, "12345");
        menu(reg, R.id.next);
        assertEquals(reg.getString(R.string.invalid_code), error(reg, R.id.linput_ecode));
        String code = server.api.emailCode("ann@example.org");
        // Picks a six-digit code that surely differs from the issued one.
        type(reg, R.id.input_ecode, code.equals("000000") ? "111111" : "000000");
        menu(reg, R.id.next);
        assertEquals("Wrong code", error(reg, R.id.linput_ecode));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.wrapECODE).getVisibility());
        assertFalse(pref().FBLoggedIn());

        // Back leaves the code panel for the first panel, the one holding the Facebook button.
        host.back();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.wrapFB).getVisibility());
    }

    @Test
    public void registrationAvatarIsUploaded() throws Exception {
        ActRegFB reg = registerByMail("Avery Rider", "avery@example.org");
        click(reg, R.id.ivPicture);
        wait(300);
        click(reg, R.id.btnMenuGallery);
        // The gallery request is caught as an outside screen; answering it RESULT_CANCELED only
        // toasts request_cancelled.
        ShadowActivity.IntentForResult gallery = host.lastOutside();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        host.answer(gallery, Activity.RESULT_CANCELED, null);
        assertEquals(reg.getString(R.string.request_cancelled), ShadowToast.getTextOfLatestToast());

        click(reg, R.id.ivPicture);
        wait(300);
        click(reg, R.id.btnMenuCamera);
        ShadowActivity.IntentForResult camera = host.lastOutside();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the file to write. The test writes an 800x600 JPEG there itself
        // before answering RESULT_OK.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        host.answer(camera, Activity.RESULT_OK, null);
        // okButton confirms the picture. The upload toasts success, leaves
        // myavatardir/myavatar.jpg under external files and ends on the map.
        click(host.top(), R.id.okButton);
        assertEquals(reg.getString(R.string.file_uploaded_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(reg.getExternalFilesDir(null), "myavatardir/myavatar.jpg").exists());
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void registerWithFacebook() throws Exception {
        ActRegFB reg = toRegistration();
        click(reg, R.id.fblogin_button);
        // The sign-in result carries id, name and email extras. The app stores profile type 1 and
        // id 777 and builds the Graph picture URL from that id.
        host.answer(host.lastOutside(), Activity.RESULT_OK, new Intent().putExtra("id", "777")
                .putExtra("name", "Fred Rider").putExtra("email", "fred@example.org"));
        assertEquals("1", pref().getProfileType());
        assertEquals("777", pref().getProfileId());
        assertEquals("https://graph.facebook.com/777/picture?type=large", pref().getFBPicURL());
        assertTrue(pref().FBLoggedIn());
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void registerWithGoogleProfileRegisteredBefore() throws Exception {
        // Gina is already registered on the server, so signing in as googleplus-Gina shows
        // profile_registered_already.
        JSONObject before = Users.rider(server, "Gina", 42.70, 23.33);
        Intent account = new Intent().putExtra("id", "Gina").putExtra("name", "Gina Rider").putExtra("email", "gina@example.org");
        ActRegFB reg = toRegistration();
        click(reg, R.id.gsign_in_button);
        host.answer(host.lastOutside(), Activity.RESULT_OK, account);
        assertEquals(reg.getString(R.string.profile_registered_already), dialogText());
        // Neutral declines, so no profile id is stored and the device stays logged out.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", pref().getProfileId());
        assertFalse(pref().FBLoggedIn());

        click(reg, R.id.gsign_in_button);
        host.answer(host.lastOutside(), Activity.RESULT_OK, account);
        // Positive takes over the profile: the server's phone is kept, but a new mltoken is
        // issued, so it differs from the one in the first reply.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", pref().getProfileType());
        assertEquals("googleplus-Gina", pref().getProfileId());
        assertEquals(before.getString("phone"), pref().getMobileNumber());
        assertNotEquals(before.getString("mltoken"), pref().getMlToken());
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void returningUserReachesMap() throws Exception {
        Users.me(server, "Rita");
        host.launch(ActMain.class);
        // Granting location turns GPS on. Y and X then equal the latitude and longitude Users.me
        // registers with, and the database is marked filled.
        host.permissions(true);
        assertTrue(host.top() instanceof ActMap);
        assertEquals(1, pref().getGPSEnabled());
        assertEquals("42.6977", pref().getY());
        assertEquals("23.3219", pref().getX());
        assertTrue(pref().getDBFilled());
    }

    @Test
    public void serverGatesAtAuthorize() throws Exception {
        Users.me(server, "Gus");
        // Location is granted up front, so launch reaches the server's checks without a
        // permissions step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Gate one: a server notice is shown, and its neutral button ends ActMain.
        server.api.setNotice("Closed for repairs");
        ActMain main = host.launch(ActMain.class);
        assertEquals("Closed for repairs", dialogText());
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
        server.api.setNotice(null);

        // Gate two: versions of 180 make ActMain offer the store page for this package and end.
        // 179 is set back afterwards, the version Users registers with.
        server.api.setVersions(180, 180);
        main = host.launch(ActMain.class);
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=bg.fennevik.app", host.lastOutside().intent.getDataString());
        assertTrue(main.isFinishing());
        server.api.setVersions(179, 179);

        // Gate three: an unknown mobile number sends the rider to registration and clears the
        // logged-in flag.
        String phone = pref().getMobileNumber();
        pref().setMobileNumber("1");
        host.launch(ActMain.class);
        assertTrue(host.top() instanceof ActRegFB);
        assertFalse(pref().FBLoggedIn());

        pref().setMobileNumber(phone);
        // Gate four: a wrong mltoken brings "Please log in again". Registration follows with
        // register_apply marked needed, and the stored position is kept.
        pref().setMlToken("1");
        pref().setFBLoggedIn(true);
        host.launch(ActMain.class);
        assertEquals("Please log in again", dialogText());
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(host.top() instanceof ActRegFB);
        assertTrue(pref().getNeededRegApply());
        assertEquals("42.6977", pref().getY());
    }

    @Test
    public void chooseHomeZoneWithoutGps() throws Exception {
        Users.me(server, "Zed");
        Users.rider(server, "Far", 43.05, 24.75);
        host.launch(ActMain.class);
        // Refusing location opens ActLocChoose instead of the map.
        host.permissions(false);
        ActLocChoose choose = (ActLocChoose) host.top();
        // A one-element array lets the anonymous callback hand back the map, and host.run() lets
        // getMapAsync deliver it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) choose.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        host.run();
        // With no position known, the chooser starts at latitude 60, zoom 2.
        assertEquals(60.0, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(2, map[0].getCameraPosition().zoom, 1e-6);
        // The camera target becomes the chosen zone, so X and Y are stored as 24.75 and 42.15.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.15, 24.75), 7));
        host.run();
        ((SeekBar) choose.findViewById(R.id.seekBar)).setProgress(150);
        click(choose, R.id.okButton);
        assertEquals("24.75", pref().getX());
        assertEquals("42.15", pref().getY());
        assertEquals("150", pref().getMaxDist());
        assertEquals(0, pref().getGPSEnabled());
        wait(500);
        assertEquals(1, markers((ActMap) host.top()));
    }

    @Test
    public void locationAfterTheOldAppIsUninstalledReachesTheMap() throws Exception {
        Users.me(server, "Olga");
        android.content.pm.PackageInfo old = new android.content.pm.PackageInfo();
        old.packageName = "fennevik.sofiariders.net.app";
        // With the old app's package installed, ActMain first asks to uninstall it.
        shadowOf(Host.app().getPackageManager()).installPackage(old);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // no last known place: the fix comes through GPSTracker
        android.location.LocationManager lm = (android.location.LocationManager) Host.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers have no last known place, so the position must come through GPSTracker.
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, null);
        ActMain main = host.launch(ActMain.class);
        ShadowActivity.IntentForResult uninstall = host.lastOutside();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());

        // the system's uninstall screen covers ActMain, removes the old app and returns to it
        org.robolectric.android.controller.ActivityController<?> screen = host.stack.get(host.stack.size() - 1).controller;
        screen.pause().stop();
        shadowOf(Host.app().getPackageManager()).removePackage("fennevik.sofiariders.net.app");
        screen.restart().start();
        host.outside.remove(uninstall);
        shadowOf(main).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        screen.resume();
        host.run();
        assertEquals("23.3219", pref().getX());
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void zoneChooserOpensWhenGeoipCannotBeReached() throws Exception {
        Users.me(server, "Una");
        host.launch(ActMain.class);
        // the geoip host cannot be reached: its call fails
        String live = System.getProperty("fennevik.server");
        System.setProperty("fennevik.server", "https://127.0.0.1:1");
        host.permissions(false);
        System.setProperty("fennevik.server", live);
        ActLocChoose choose = (ActLocChoose) host.top();
        // On the failed lookup, the chooser's intent falls back to mapy 60 and mapz 2.
        assertEquals(60.0, choose.getIntent().getDoubleExtra("mapy", 0), 1e-9);
        assertEquals(2, choose.getIntent().getIntExtra("mapz", 0));
        click(choose, R.id.okButton);
        // OK without moving the camera stores that fallback latitude as "60.0".
        assertEquals("60.0", pref().getY());
        assertTrue(host.top() instanceof ActMap);
    }
}
