/*
 * Tests the settings screen, the profile screen with its avatar upload, and the map's drawer
 * header, through the Robolectric host and a fake server. Each test calls start(), which registers
 * the rider in the shared field and opens the map. The drawer then opens a screen, and the helpers
 * act on the current top activity. A setting is checked in three places: what the screen shows,
 * what PrefManager stores, and what server.api.setting reports. The map is checked by marker icon
 * widths and camera zoom. The avatar test holds the upload service to see the state while the
 * upload waits, then releases it.
 */
package bg.fennevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import net.gotev.uploadservice.UploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.helper.URLS;

/** Settings and profile (jobs H1-H4): ActSettings, ActUserInfo with its avatar upload, the map's drawer header. */
@Config(shadows = HostMediaStore.class)
public class SettingsTest extends JobTest {

    /**
     * Set by start() and read by the helpers that query the server for this rider.
     */
    private JSONObject me;

    /** A returning rider's start, up to the map. */
    private ActMap start() throws Exception {
        me = Users.me(server, "Rosa");
        host.launch(ActMain.class);
        host.permissions(true);
        // host.find returns the ActMap that the launch led to.
        return host.find(ActMap.class);
    }

    private Activity drawer(int item) {
        ((NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // Running pending work lets the activity that the drawer item starts come to the top.
        host.run();
        return host.top();
    }

    private String onServer(String setting) throws Exception {
        // The server returns the stored value as a string, so the tests compare against "0" and
        // "1".
        return server.api.setting(me.getString("phone"), setting);
    }

    private boolean checked(int id) {
        return ((CheckBox) host.top().findViewById(id)).isChecked();
    }

    /** Taps a check box of the top screen; its new state. */
    private boolean tap(int id) {
        host.top().findViewById(id).performClick();
        host.run();
        // The state is read after the click and after pending work, so it includes any change the
        // screen's rules made.
        return checked(id);
    }

    /** Taps the settings row that shows this value; the slider dialog it opens. */
    private static Dialog slider(Activity settings, int value) {
        ((View) settings.findViewById(value).getParent()).performClick();
        // The value's parent view is the clickable row, and its slider dialog is the newest dialog
        // shown.
        return ShadowDialog.getLatestDialog();
    }

    private static String slide(Dialog d, int progress) {
        ((SeekBar) d.findViewById(R.id.seekBar)).setProgress(progress);
        // The label shows the value the dialog accepts, not the raw progress. On max distance, 500
        // reads 400.
        return ((TextView) d.findViewById(R.id.tv_sb_val)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Widths of the riders' marker icons on the map, once its pending work is done. */
    private List<Integer> markers(ActMap map) {
        // Idling the main looper for one second lets delayed marker drawing finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.run();
        ViewGroup g = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // Views tagged with a Marker are the rider icons. The bitmap width reflects the marker
            // size setting: 43 before the change and 23 at size 20.
            if (c.getTag() instanceof Marker) r.add(((BitmapDrawable) ((ImageView) c).getDrawable()).getBitmap().getWidth());
        }
        return r;
    }

    private static float zoom(ActMap map) {
        // The callback writes into this one-element array, and Host.idle runs it before the value
        // is read.
        final float[] z = new float[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                z[0] = m.getCameraPosition().zoom;
            }
        });
        Host.idle();
        return z[0];
    }

    /** Whether another rider's map shows this rider. */
    private boolean seenBy(JSONObject other) throws Exception {
        JSONArray uc = server.api.call("get_map_data", new JSONObject().put("phone", other.getString("phone"))
                .put("mltoken", other.getString("mltoken"))).getJSONArray("uc");
        for (int i = 0; i < uc.length(); i++) {
            if (uc.getJSONObject(i).getString("phone").equals(me.getString("phone"))) return true;
        }
        return false;
    }

    /** A photo as a gallery or camera app leaves it: a JPEG of one colour. */
    private static File photo(File f, Color c) throws Exception {
        // 400 by 300 pixels, all in one colour, which is enough for a crop and a pixel test.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 400, 300);
        g.dispose();
        ImageIO.write(img, "jpg", f);
        return f;
    }

    private static boolean red(int rgb) {
        // Red means the red byte is above 200 and green and blue are below 60. For example
        // 0xF01010 passes, which leaves room for JPEG colour shifts.
        return (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60;
    }

    /** Taps the picture and picks a source in the menu that fades in; the outside app it opens. */
    private ShadowActivity.IntentForResult pick(ActUserInfo ui, int source) {
        ui.findViewById(R.id.ivPicture).performClick();
        // Waits 300 ms for the picture menu's fade-in, so that its buttons can be clicked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ui.findViewById(source).performClick();
        host.run();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The source's intent is returned so the test can answer it with a result.
        return host.lastOutside();
    }

    private static File avatar(Activity a) {
        // The local avatar copy, which exists only after the upload succeeds.
        return new File(a.getExternalFilesDir(null), "myavatardir/myavatar.jpg");
    }

    @Test
    public void togglesAreStoredLinkedAndSent() throws Exception {
        JSONObject bob = Users.rider(server, "Bob", 42.70, 23.33);
        ActMap map = start();
        drawer(R.id.item_sett);
        // SOS sound from friends off: the sound for everyone goes off with it, both stored and sent
        assertFalse(tap(R.id.sw_sos_notif_fr));
        // The sound for everyone follows the sound for friends, so it is now off as well.
        assertFalse(checked(R.id.sw_sos_notif));
        assertFalse(PrefManager.getInstance(map).NotifSosIvent());
        assertEquals("0", onServer("sossound"));
        assertEquals("0", onServer("sossoundfr"));
        // sharing with everyone off: other riders' maps no longer show this rider
        assertTrue(seenBy(bob));
        // Sharing with everyone off leaves sharing with friends on.
        assertFalse(tap(R.id.sw_sh));
        assertTrue(checked(R.id.sw_sh_fr));
        assertEquals("0", PrefManager.getInstance(map).getSH());
        assertFalse(seenBy(bob));
        // keep the screen on: the map does so when it shows again
        assertEquals(0, map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The flag was clear before this change.
        assertTrue(tap(R.id.sw_sleep));
        host.back();
        // Back returns to the same map instance, which applies the setting when it resumes.
        assertSame(map, host.top());
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // and off again: the open map lets the screen sleep
        drawer(R.id.item_sett);
        assertFalse(tap(R.id.sw_sleep));
        host.back();
        assertEquals(0, map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void toggleRules() throws Exception {
        start();
        drawer(R.id.item_sett);
        // sounds, personal messages and sharing: the plain setting needs its friends' twin
        int[][] pairs = {{R.id.sw_sos_notif, R.id.sw_sos_notif_fr}, {R.id.sw_mes_notif, R.id.sw_mes_notif_fr},
                {R.id.sw_pmes_notif, R.id.sw_pmes_notif_fr}, {R.id.sw_pmes_recv, R.id.sw_pmes_recv_fr}, {R.id.sw_sh, R.id.sw_sh_fr}};
        // Server keys, in the same order as the pairs above.
        String[][] names = {{"sossound", "sossoundfr"}, {"chatsound", "chatsoundfr"}, {"pm_snd", "pm_sndfr"},
                {"pm_rcv", "pm_rcvfr"}, {"sh", "shfr"}};
        for (int i = 0; i < pairs.length; i++) {
            assertFalse(tap(pairs[i][1]));
            assertFalse(checked(pairs[i][0]));
            // Friends' twin off first turns the plain setting off: "00". Plain on then turns the
            // twin on: "11". Plain off leaves the twin on: "01".
            assertEquals(names[i][0], "0" + "0", onServer(names[i][0]) + onServer(names[i][1]));
            assertTrue(tap(pairs[i][0]));
            assertTrue(checked(pairs[i][1]));
            assertEquals(names[i][0], "11", onServer(names[i][0]) + onServer(names[i][1]));
            assertFalse(tap(pairs[i][0]));
            assertTrue(checked(pairs[i][1]));
            assertEquals(names[i][0], "01", onServer(names[i][0]) + onServer(names[i][1]));
        }
        // incognito the other way round: incognito for friends needs incognito for everyone
        assertFalse(tap(R.id.sw_in));
        // Incognito for everyone off leaves incognito for friends off, but turning friends on
        // brings the plain setting back on.
        assertFalse(checked(R.id.sw_in_fr));
        assertTrue(tap(R.id.sw_in_fr));
        assertTrue(checked(R.id.sw_in));
        assertEquals("11", onServer("incgn") + onServer("incgnfr"));
        assertFalse(tap(R.id.sw_in));
        assertFalse(checked(R.id.sw_in_fr));
        assertEquals("00", onServer("incgn") + onServer("incgnfr"));
        // the screen opened again shows what was stored
        host.back();
        drawer(R.id.item_sett);
        // After the loop every pair ends with the plain setting off and the friends' twin on. The
        // reopened screen has to show exactly that.
        for (int[] p : pairs) {
            assertFalse(checked(p[0]));
            assertTrue(checked(p[1]));
        }
        assertFalse(checked(R.id.sw_in));
        assertFalse(checked(R.id.sw_in_fr));
        // offline a change is only stored; the next start's authorize brings it to the server
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(tap(R.id.sw_in));
        // Offline, the change is stored but never reaches the server.
        assertEquals("0", onServer("incgn"));
        shadowOf(cm).setActiveNetworkInfo(online);
        host.launch(ActMain.class);
        // Relaunching ActMain authorizes again and sends the stored value.
        assertEquals("1", onServer("incgn"));
    }

    @Test
    public void mapSettingsAreStoredAndUsed() throws Exception {
        Users.rider(server, "Bob", 42.70, 23.33);   // about 1 km away
        Users.rider(server, "Far", 42.95, 23.32);   // about 28 km away
        ActMap map = start();
        // Both riders show at the default maximum distance with 43-pixel markers, and the map
        // starts at zoom 14.
        assertEquals(Arrays.asList(43, 43), markers(map));
        assertEquals(14f, zoom(map), 0);
        Activity settings = drawer(R.id.item_sett);
        // Each row pairs a value view with the value to slide to: max distance 10, marker size 20
        // and zoom 10.
        for (int[] row : new int[][]{{R.id.tv_max_dist, 10}, {R.id.tv_marker_size, 20}, {R.id.tv_map_zoom, 10}}) {
            Dialog d = slider(settings, row[0]);
            assertEquals(String.valueOf(row[1]), slide(d, row[1]));
            d.findViewById(R.id.okButton).performClick();
            host.run();
            assertEquals(String.valueOf(row[1]), text(settings, row[0]));
        }
        // Only max distance is checked on the server here.
        assertEquals("10", onServer("maxdist"));
        // back on the map: only the rider within 10 km, with the smaller marker
        host.back();
        // Far, about 28 km away, drops out at 10 km, and Bob's marker shrinks to 23 pixels.
        assertEquals(Arrays.asList(23), markers(map));
        // the map opened again starts at the chosen zoom
        host.launch(ActMain.class);
        // A new map instance starts at the stored zoom.
        assertEquals(10f, zoom(host.find(ActMap.class)), 0);
    }

    @Test
    public void sliderLimits() throws Exception {
        start();
        Activity settings = drawer(R.id.item_sett);
        Dialog d = slider(settings, R.id.tv_max_dist);
        // The max distance slider runs to 400, starts at the stored 70, and caps 500 at 400.
        assertEquals(400, ((SeekBar) d.findViewById(R.id.seekBar)).getMax());
        assertEquals("70", ((TextView) d.findViewById(R.id.tv_sb_val)).getText().toString());
        assertEquals("400", slide(d, 500));
        // cancel keeps the stored value
        d.findViewById(R.id.cancelButton).performClick();
        // The cancelled 400 reaches neither the screen nor the server.
        host.run();
        assertEquals("70", text(settings, R.id.tv_max_dist));
        assertEquals("70", onServer("maxdist"));
        // marker size at least 1, zoom at least 3
        d = slider(settings, R.id.tv_marker_size);
        // Progress 0 shows 1 on the marker slider, and progress 2 shows 3 on the zoom slider. OK
        // stores those floors.
        assertEquals(50, ((SeekBar) d.findViewById(R.id.seekBar)).getMax());
        assertEquals("1", slide(d, 0));
        d.findViewById(R.id.okButton).performClick();
        d = slider(settings, R.id.tv_map_zoom);
        assertEquals(17, ((SeekBar) d.findViewById(R.id.seekBar)).getMax());
        assertEquals("3", slide(d, 2));
        d.findViewById(R.id.okButton).performClick();
        host.back();
        settings = drawer(R.id.item_sett);
        // The reopened screen shows the clamped values, not the raw progress.
        assertEquals("1", text(settings, R.id.tv_marker_size));
        assertEquals("3", text(settings, R.id.tv_map_zoom));
    }

    @Test
    public void editName() throws Exception {
        JSONObject bob = Users.rider(server, "Bob", 42.70, 23.33);
        start();
        ActUserInfo ui = (ActUserInfo) drawer(R.id.item_prfl);
        EditText name = (EditText) ui.findViewById(R.id.input_name);
        assertEquals("Rosa", name.getText().toString());
        name.setText("Rosalind");
        shadowOf(ui).clickMenuItem(R.id.next);
        host.run();
        assertSame(host.find(ActMap.class), host.top());
        assertEquals("Rosalind", PrefManager.getInstance(ui).getUserName());
        // the server learns it with the next authorize
        JSONObject search = new JSONObject().put("phone", bob.getString("phone")).put("mltoken", bob.getString("mltoken"))
                .put("pattern", "Rosalind");
        // The new name is only stored locally, so a search by it finds nobody yet.
        assertEquals(0, server.api.call("friend_search", search).getJSONArray("friends").length());
        host.launch(ActMain.class);
        JSONArray found = server.api.call("friend_search", search).getJSONArray("friends");
        // After the relaunch's authorize, the server finds this rider under the new name.
        assertEquals(me.getString("phone"), found.getJSONObject(0).getString("phone"));
        View header = ((NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("Rosalind", ((TextView) header.findViewById(R.id.tvMenuHeaderName)).getText().toString());
    }

    @Test
    public void nameRules() throws Exception {
        start();
        ActUserInfo ui = (ActUserInfo) drawer(R.id.item_prfl);
        // fewer than 4 characters once trimmed: the error, nothing stored
        ((EditText) ui.findViewById(R.id.input_name)).setText("  Ros  ");
        // Trimmed, the name is "Ros", three characters, below the minimum of four. The screen
        // stays open and the stored name is kept.
        shadowOf(ui).clickMenuItem(R.id.next);
        host.run();
        assertSame(ui, host.top());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.tv_er).getVisibility());
        assertEquals(ui.getString(R.string.name_too_short), text(ui, R.id.tv_er));
        assertEquals("Rosa", PrefManager.getInstance(ui).getUserName());
        // while the picture menu is open, "next" only closes it
        ((EditText) ui.findViewById(R.id.input_name)).setText("Rosalind");
        // The menu needs 300 ms to fade in, and "next" then takes 300 ms to close it.
        ui.findViewById(R.id.ivPicture).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(ui.findViewById(R.id.btnMenuGallery).isShown());
        shadowOf(ui).clickMenuItem(R.id.next);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        host.run();
        assertSame(ui, host.top());
        assertFalse(ui.findViewById(R.id.btnMenuGallery).isShown());
        // With the menu open, "next" did not save the valid new name.
        assertEquals("Rosa", PrefManager.getInstance(ui).getUserName());
    }

    @Test
    public void changeAvatar() throws Exception {
        start();
        ActUserInfo ui = (ActUserInfo) drawer(R.id.item_prfl);
        // With storage denied, tapping the picture asks for permission first, and granting it
        // opens the menu.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ui.findViewById(R.id.ivPicture).performClick();
        host.run();
        host.permissions(true);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ui.findViewById(R.id.btnMenuGallery).performClick();
        host.run();
        ShadowActivity.IntentForResult gallery = host.lastOutside();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), Color.RED);
        // The gallery answers with a file URI of a red photo, which leads to the crop screen.
        host.answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(host.top() instanceof ActImageCrop);
        // the crop is taken; the upload waits, as on a slow network: the blurred preview and the spinner show
        host.hold.add(UploadService.class.getName());
        // The held UploadService does not run, so the screen stays in its waiting state.
        host.top().findViewById(R.id.okButton).performClick();
        host.run();
        assertSame(ui, host.top());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.progressbar).getVisibility());
        Bitmap preview = ((BitmapDrawable) ((ImageView) ui.findViewById(R.id.ivPicture)).getDrawable()).getBitmap();
        // The preview already shows the cropped red picture, but the avatar file is not written
        // until the upload finishes.
        assertTrue(red(preview.getPixel(5, 5)));
        assertFalse(avatar(ui).exists());
        // Releasing the hold runs the upload. The spinner hides, the success toast shows and the
        // local avatar appears.
        host.release();
        assertEquals(View.GONE, ui.findViewById(R.id.progressbar).getVisibility());
        assertEquals(ui.getString(R.string.file_uploaded_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(avatar(ui).exists());
        // the map opened again: its drawer header shows the server's copy
        host.back();
        host.launch(ActMain.class);
        View header = ((NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view)).getHeaderView(0);
        // The avatar's address as URLS.server maps it for these tests.
        String url = URLS.server("https://www.ridersmap.example/users50avatars/googleplus-Rosa.jpg");
        String shown = String.valueOf(((SimpleDraweeView) header.findViewById(R.id.menuHeaderAvatar)).getController());
        // The drawee controller's text includes the address it loads, and on failure the message
        // shows it.
        assertTrue(shown, shown.contains(url));
        // The image the server serves at that address is red, so the uploaded crop reached it.
        assertTrue(red(ImageIO.read(new URL(url)).getRGB(5, 5)));
    }

    @Test
    public void avatarRules() throws Exception {
        start();
        ActUserInfo ui = (ActUserInfo) drawer(R.id.item_prfl);
        // storage refused: the screen says why, and the menu stays closed
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ui.findViewById(R.id.ivPicture).performClick();
        host.run();
        // A refused request shows the storage dialog, and confirming it leaves the menu closed.
        host.permissions(false);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ui.getString(R.string.storage_access_needed), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(ui.findViewById(R.id.btnMenuGallery).isShown());
        // the gallery left without a picture
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A cancelled gallery result with no data keeps the profile screen and shows the cancel
        // toast.
        host.answer(pick(ui, R.id.btnMenuGallery), Activity.RESULT_CANCELED, null);
        assertSame(ui, host.top());
        assertEquals(ui.getString(R.string.request_cancelled), ShadowToast.getTextOfLatestToast());
        // the rider signed in on another device, so this one's mltoken is stale: the camera's photo is refused
        server.api.call("register_apply", new JSONObject().put("profileid", "googleplus-Rosa").put("prtype", "2")
                .put("name", "Rosa").put("confirm", "1"));
        // register_apply for the same profile runs just before this, on another device, so this
        // device's mltoken no longer matches.
        ShadowActivity.IntentForResult camera = pick(ui, R.id.btnMenuCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output file, so the test writes the photo there as a camera
        // app would.
        photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
        // The result carries no data. The app reads the photo from the output file it chose.
        host.answer(camera, Activity.RESULT_OK, null);
        host.top().findViewById(R.id.okButton).performClick();
        host.run();
        assertSame(ui, host.top());
        // The upload is refused for the stale token, the toast says so and no local avatar is
        // written.
        assertEquals(ui.getString(R.string.mltoken_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(avatar(ui).exists());
    }
}
