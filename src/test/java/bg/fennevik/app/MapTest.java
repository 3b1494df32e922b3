/*
 * Drives the app's map screens end to end against the running server replacement and checks what
 * the map, its drawer and badges show. Each test seeds other riders, SOS posts and flags through
 * server API calls, then starts or pokes the app through the host, which runs activities, services
 * and location fixes. After a tap or click the tests call host.run(), or settle() where the map
 * must also redraw its markers, before reading any result. Markers are read as the map view's
 * children tagged with a Marker, and the server's own view of this device's rider is checked
 * through another rider's get_map_data.
 */
package bg.fennevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import bg.fennevik.app.helper.PrefManager;

/** Map and location jobs (jobs.md B1-B10, K1-K3): ActMap, ActLocChoose, GPSTracker. */
public class MapTest extends JobTest {

    /**
     * The device's own rider, whose phone and token the app signs in with; tests that need it
     * before the first launch create it, and start() creates it otherwise.
     */
    private JSONObject me;

    /** Another rider near the device who shows the name (incognito off), as that rider's settings would. */
    private JSONObject rider(String name, double lat, double lon) throws Exception {
        // A rider made only by Users.rider stays incognito, so the map shows no name for it, as
        // Eve in riderInfoWindowShowsNameTimeAndDistance.
        JSONObject r = Users.rider(server, name, lat, lon);
        server.api.call("set_settings", creds(r).put("settingname", "incgn").put("settingvalue", "0"));
        return r;
    }

    private static JSONObject creds(JSONObject rider) throws Exception {
        // Every call made as a rider carries this pair of phone and mltoken fields.
        return new JSONObject().put("phone", rider.getString("phone")).put("mltoken", rider.getString("mltoken"));
    }

    private void sos(JSONObject rider, double lat, double lon) throws Exception {
        // The server takes longitude as xcoord and latitude as ycoord, the reverse of this
        // method's argument order.
        server.api.call("post_sos", creds(rider).put("sostype", "2").put("text", "Flat tyre").put("xcoord", String.valueOf(lon)).put("ycoord", String.valueOf(lat)));
    }

    /** A returning user starts the app and allows location: the map with its first load. */
    private ActMap start() throws Exception {
        // Keeps a rider the test already made, so seeded friend requests or flags stay on the same
        // phone.
        if (me == null) me = Users.me(server, "Ana");
        host.launch(ActMain.class);
        host.permissions(true);
        settle();
        // Null if the launch did not get as far as the map, for example while the app still waits
        // for a fix.
        return host.find(ActMap.class);
    }

    /** Runs the app's work and the map's camera animation (100 ms) after which the clusters are drawn. */
    private void settle() {
        host.run();
        // Moving the main looper's clock one second covers the 100 ms animation; the second run
        // handles what the redraw posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.run();
    }

    private static ViewGroup mapView(ActMap map) {
        // The map fragment's view, whose children stand for markers and, last of all, the open
        // info window.
        return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static List<Marker> markers(ActMap map) {
        List<Marker> r = new ArrayList<>();
        ViewGroup g = mapView(map);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i).getTag() instanceof Marker) r.add((Marker) g.getChildAt(i).getTag());
        }
        return r;
    }

    /** Where the riders' markers (cluster items, without a title) are, as "lat,lon". */
    private static TreeSet<String> riders(ActMap map) {
        TreeSet<String> r = new TreeSet<>();
        // A TreeSet sorts the strings, so the order of the expected lists does not depend on
        // drawing order; doubles print without trailing zeros, so 42.70 and 23.30 give
        // "42.7,23.3".
        for (Marker m : markers(map)) if (m.getTitle() == null) r.add(m.getPosition().latitude + "," + m.getPosition().longitude);
        return r;
    }

    private static Marker titled(ActMap map, String start) {
        // A prefix match: "SOS Cid\n" needs the newline the SOS title has after the name, while
        // "SOS" alone matches any SOS marker.
        for (Marker m : markers(map)) if (m.getTitle() != null && m.getTitle().startsWith(start)) return m;
        return null;
    }

    /** Taps a marker and returns the texts of the info window it opens. */
    private String tap(ActMap map, Marker marker) {
        ViewGroup g = mapView(map);
        // Matches by identity, so only the view of this exact marker is clicked; a null marker
        // clicks nothing.
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getTag() == marker) g.getChildAt(i).performClick();
        host.run();
        // String.valueOf turns a missing description into "null" rather than throwing.
        return String.valueOf(infoWindow(map).getContentDescription());
    }

    private static Marker at(ActMap map, double lat) {
        // Only untitled cluster items count, and latitude alone picks one, so each test places its
        // riders on distinct latitudes.
        for (Marker m : markers(map)) if (m.getTitle() == null && Math.abs(m.getPosition().latitude - lat) < 1e-9) return m;
        return null;
    }

    private static View infoWindow(ActMap map) {
        ViewGroup g = mapView(map);
        // The info window is taken to be the newest child, added after all marker views.
        return g.getChildAt(g.getChildCount() - 1);
    }

    private static String text(ActMap map, int id) {
        View v = map.findViewById(id);
        // A hidden badge reads as "", so the tests can tell an empty badge from a shown "0".
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private static Menu drawer(ActMap map) {
        return ((NavigationView) map.findViewById(R.id.navigation_view)).getMenu();
    }

    private static PrefManager pref() {
        return PrefManager.getInstance(Host.app());
    }

    /** What another rider's map shows of this device's rider ("lat,lon"), or null. */
    private String seenBy(JSONObject rider) throws Exception {
        // Another rider's map data lists nearby users under "uc" with y as latitude and x as
        // longitude; null means the server does not show this device's rider to that rider.
        JSONArray uc = server.api.call("get_map_data", creds(rider)).getJSONArray("uc");
        for (int i = 0; i < uc.length(); i++) {
            if (uc.getJSONObject(i).getString("phone").equals(me.getString("phone"))) {
                return uc.getJSONObject(i).getDouble("y") + "," + uc.getJSONObject(i).getDouble("x");
            }
        }
        return null;
    }

    private static void location(boolean on) {
        // Only the providers change; the fix the host holds stays, so the next refresh finds
        // location off.
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void mapShowsNearbyRidersGoersAndSos() throws Exception {
        me = Users.me(server, "Ana");
        JSONObject bob = rider("Bob", 42.70, 23.33);
        JSONObject cid = rider("Cid", 42.69, 23.31);
        JSONObject dan = rider("Dan", 42.71, 23.35);
        sos(cid, 42.68, 23.30);
        server.api.call("go_to_sos", creds(dan).put("tosos", "1001").put("transp", "2"));
        server.api.call("friend_new", creds(bob).put("friendphone", me.getString("phone")).put("pattern", "Ana"));
        server.api.setVersions(179, 180);
        ActMap map = start();

        // the first map asks whether to show this rider to others
        assertEquals("42.6977,23.3219", seenBy(bob));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertNull(seenBy(bob));
        // Bob and Cid (moved to his SOS) as riders; Dan, going to the SOS, only by his transport
        assertEquals("[42.68,23.3, 42.7,23.33]", riders(map).toString());
        Marker goer = titled(map, "Dan");
        assertEquals(42.71, goer.getPosition().latitude, 1e-9);
        assertEquals("Going to SOS: Cid", goer.getSnippet());
        Marker star = titled(map, "SOS Cid\n");
        assertEquals("Breakdown", star.getSnippet());
        assertEquals(42.68, star.getPosition().latitude, 1e-9);
        assertEquals("1", text(map, R.id.badge_notification_sos));
        // a friend request and a newer version
        assertEquals("2", text(map, R.id.menuBadge));
        assertTrue(drawer(map).findItem(R.id.item_updt).isVisible());
        // The hand-set zone is offered only when location is not granted, as
        // zoneSetByHandWithoutGps shows.
        assertFalse(drawer(map).findItem(R.id.item_mloc).isVisible());
    }

    @Test
    public void refreshTimerAndBroadcastsReload() throws Exception {
        ActMap map = start();
        assertTrue(riders(map).isEmpty());

        JSONObject eve = rider("Eve", 42.70, 23.33);
        // A new fix far enough away that the server's copy of the rider changes, so seenBy can
        // tell it reached the server.
        host.location(42.66, 23.36);
        map.findViewById(R.id.btnRefresh).performClick();
        settle();
        assertEquals("[42.7,23.33]", riders(map).toString());
        // the new fix went through GPSTracker with get_map_data
        assertEquals("42.66,23.36", seenBy(eve));

        rider("Fay", 42.71, 23.34);
        // Two minutes on the main looper's clock run the map's refresh timer; settle then draws
        // Fay.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        settle();
        assertEquals(2, riders(map).size());

        rider("Gus", 42.72, 23.35);
        // The map listens for this local broadcast and reloads; the host clears the broadcast
        // manager's instance so only this test's map receives it.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("BROADCAST_BADG"));
        settle();
        assertEquals(3, riders(map).size());
    }

    @Test
    public void sosOnlyModeHidesRiders() throws Exception {
        rider("Bob", 42.70, 23.33);
        sos(rider("Cid", 42.69, 23.31), 42.68, 23.30);
        ActMap map = start();
        assertEquals(2, riders(map).size());

        map.findViewById(R.id.showSOSButton).performClick();
        settle();
        // In SOS mode rider markers go while SOS markers stay, and the mode is saved as 1 in the
        // preferences.
        assertTrue(riders(map).isEmpty());
        assertNotNull(titled(map, "SOS Cid"));
        assertEquals(1, pref().getShowMode());

        map.findViewById(R.id.showEverythingButton).performClick();
        settle();
        assertEquals(2, riders(map).size());
        assertEquals(0, pref().getShowMode());
    }

    @Test
    public void riderInfoWindowShowsNameTimeAndDistance() throws Exception {
        rider("Bob", 42.70, 23.33);
        rider("Cid", 42.69, 23.31);
        rider("Dan", 42.75, 23.45);
        Users.rider(server, "Eve", 42.72, 23.30);
        ActMap map = start();

        // The info window's lines are name, time of the last report and distance from the device,
        // which is at the host's 42.6977,23.3219.
        String[] bob = tap(map, at(map, 42.70)).split("\n");
        assertEquals("Bob", bob[0]);
        // The time line must hold a four-digit year and an h:mm time, without fixing a format or
        // time zone.
        assertTrue(bob[1], bob[1].matches(".*\\d{4}.*\\d:\\d\\d.*"));
        assertEquals("710 m", bob[2]);
        assertTrue(tap(map, at(map, 42.69)).endsWith("\n1.3 km"));
        // Distances of a kilometre or more are shown in km, under that in metres, as Bob's 710 m
        // against Cid's 1.3 km.
        assertTrue(tap(map, at(map, 42.75)).endsWith("\n12 km"));
        // Eve is incognito: no name
        assertEquals(2, tap(map, at(map, 42.72)).split("\n").length);

        // location off on the device: no distance
        location(false);
        map.findViewById(R.id.btnRefresh).performClick();
        settle();
        // The refresh sees both providers off and saves GPS as disabled; without a fix the
        // distance line is dropped.
        assertEquals(0, pref().getGPSEnabled());
        assertEquals(2, tap(map, at(map, 42.70)).split("\n").length);
    }

    @Test
    public void sosInfoWindowOpensNavigation() throws Exception {
        sos(rider("Cid", 42.69, 23.31), 42.68, 23.30);
        ActMap map = start();

        assertTrue(tap(map, titled(map, "SOS Cid")).endsWith("\nBreakdown"));
        infoWindow(map).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_nav_sos).performClick();
        host.run();
        // With no maps app installed the button sends the user to the store page of the maps app,
        // an activity of another app the host keeps in outside.
        assertEquals("market://details?id=com.google.android.apps.maps", host.lastOutside().intent.getDataString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Once the package manager reports the maps app, the button hands the SOS place to it
        // directly.
        shadowOf(Host.app().getPackageManager()).installPackage(maps);
        tap(map, titled(map, "SOS Cid"));
        infoWindow(map).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_nav_sos).performClick();
        host.run();
        Intent nav = host.lastOutside().intent;
        assertEquals("google.navigation:q=42.68, 23.3", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
    }

    @Test
    public void zoneSetByHandWithoutGps() throws Exception {
        me = Users.me(server, "Ana");
        rider("Bob", 42.70, 23.33);
        JSONObject far = rider("Far", 43.50, 24.50);
        // a returning user with a saved place who does not allow location
        pref().setX("23.3219");
        pref().setY("42.6977");
        host.launch(ActMain.class);
        host.permissions(false);
        settle();
        ActMap map = host.find(ActMap.class);
        assertEquals("[42.7,23.33]", riders(map).toString());
        assertTrue(drawer(map).findItem(R.id.item_mloc).isVisible());

        drawer(map).performIdentifierAction(R.id.item_mloc, 0);
        host.run();
        ActLocChoose choose = (ActLocChoose) host.top();
        // The map chooser is opened with zoom 9 in its mapz extra.
        assertEquals(9, choose.getIntent().getIntExtra("mapz", 0));
        GoogleMap[] chooser = new GoogleMap[1];
        ((SupportMapFragment) choose.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> chooser[0] = m);
        host.run();
        assertEquals(42.6977, chooser[0].getCameraPosition().target.latitude, 1e-9);
        // the user drags the map to the new centre and sets 150 km
        chooser[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.4, 24.4), 9));
        host.run();
        ((SeekBar) choose.findViewById(R.id.seekBar)).setProgress(150);
        choose.findViewById(R.id.okButton).performClick();
        settle();

        assertSame(map, host.top());
        assertEquals("24.4", pref().getX());
        assertEquals("43.4", pref().getY());
        assertEquals("150", pref().getMaxDist());
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        host.run();
        assertEquals(43.4, shown[0].getCameraPosition().target.latitude, 1e-9);
        // Back on the map the camera goes to the chosen centre at zoom 14, not the chooser's 9.
        assertEquals(14, shown[0].getCameraPosition().zoom, 0);
        // the server has the new centre and 150 km: Far (14 km) and Bob (117 km) are both near
        assertEquals("43.4,24.4", seenBy(far));
        assertEquals("[42.7,23.33, 43.5,24.5]", riders(map).toString());

        // Cancel keeps the zone
        drawer(map).performIdentifierAction(R.id.item_mloc, 0);
        host.run();
        // Cancel returns to the map with the saved place and radius unchanged.
        host.top().findViewById(R.id.cancelButton).performClick();
        settle();
        assertSame(map, host.top());
        assertEquals("43.4", pref().getY());
        assertEquals("150", pref().getMaxDist());
    }

    @Test
    public void drawerHeaderAndItems() throws Exception {
        me = Users.me(server, "Ana");
        ActMap map = start();
        NavigationView nav = (NavigationView) map.findViewById(R.id.navigation_view);
        assertEquals("Ana", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvMenuHeaderName)).getText().toString());
        assertFalse(drawer(map).findItem(R.id.item_mess).isVisible());
        assertFalse(drawer(map).findItem(R.id.item_updt).isVisible());

        // the server marks the user as a tester and offers a newer version
        server.api.setFlags(me.getString("phone"), 0, 1);
        server.api.setVersions(179, 180);
        map.findViewById(R.id.btnRefresh).performClick();
        settle();
        assertTrue(drawer(map).findItem(R.id.item_mess).isVisible());
        assertTrue(drawer(map).findItem(R.id.item_updt).isVisible());

        Map<Integer, Class<?>> screens = new HashMap<>();
        screens.put(R.id.item_prfl, ActUserInfo.class);
        screens.put(R.id.item_mess, bg.fennevik.app.mess.ActPMDigest.class);
        screens.put(R.id.item_frnd, bg.fennevik.app.friends.ActFriends.class);
        screens.put(R.id.item_blck, bg.fennevik.app.blocked.ActBlocked.class);
        screens.put(R.id.item_sett, ActSettings.class);
        // HashMap order is not fixed, but each pass starts and ends on the map, so the order does
        // not matter.
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            drawer(map).performIdentifierAction(e.getKey(), 0);
            host.run();
            assertSame(e.getValue(), host.top().getClass());
            host.back();
            assertSame(map, host.top());
        }
        drawer(map).performIdentifierAction(R.id.item_updt, 0);
        host.run();
        assertEquals("market://details?id=bg.fennevik.app", host.lastOutside().intent.getDataString());
        drawer(map).performIdentifierAction(R.id.item_exit, 0);
        // The exit item kills the app's own process, which Robolectric records instead of ending
        // the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void notificationsLeadThroughTheMap() throws Exception {
        JSONObject cid = rider("Cid", 42.69, 23.31);
        sos(cid, 42.68, 23.30);
        me = Users.me(server, "Ana");
        // a tapped SOS notification opens ActMain with its target
        Intent tapped = new Intent(Host.app(), ActMain.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("NotificationActivatedTo", "SOS_1001");
        host.launch(tapped);
        host.permissions(true);
        // After the permission answer ActMain goes on to the map, which opens the SOS list named
        // in the extra.
        assertSame(ActSosList.class, host.top().getClass());
        host.back();
        ActMap map = (ActMap) host.top();

        // the other targets, as the screens and notifications hand them to the map
        String[] targets = {"Chat-1001", "Frnd1", "pmesp" + cid.getString("phone") + "||Cid"};
        Class<?>[] reached = {ActChat.class, bg.fennevik.app.friends.ActFriends.class, bg.fennevik.app.mess.ActPMChat.class};
        for (int i = 0; i < targets.length; i++) {
            // With CLEAR_TOP and SINGLE_TOP the host finds the map on the stack, hands it the
            // intent as a new intent and resumes it, so the same ActMap instance opens each
            // target.
            map.startActivity(new Intent(map, ActMap.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("NotificationActivatedTo", targets[i]));
            host.run();
            assertSame(targets[i], reached[i], host.top().getClass());
            while (host.top() != map) host.back();
        }
        assertEquals(-1001, pref().getChatRoom());
    }

    @Test
    public void chatPushSetsChatBadge() throws Exception {
        JSONObject bob = rider("Bob", 42.70, 23.33);
        ActMap map = start();
        assertEquals("", text(map, R.id.badge_notification_chat));

        server.api.call("chat_send", creds(bob).put("conv", "1").put("text", "Coffee at the bridge?").put("type", 0).put("localid", 1));
        // The pushes the server queued for this device's phone are delivered one by one, as
        // Firebase would.
        for (Map<String, String> push : server.api.pushes(me.getString("phone"))) host.push(push);
        assertEquals("1", text(map, R.id.badge_notification_chat));
    }

    @Test
    public void startWaitsForAnAccurateFix() throws Exception {
        me = Users.me(server, "Ana");
        // no last known place; the first fixes are 800 m wide
        host.location(42.66, 23.36, 800);
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // Clearing both last known places leaves the app only the 800 m wide fixes, which it does
        // not take.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        host.launch(ActMain.class);
        host.permissions(true);
        assertSame(ActMain.class, host.top().getClass());
        // No fix accepted yet, so the saved longitude is still "0" and the app stays on ActMain.
        assertEquals("0", pref().getX());

        // a second later a sharper one
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The default 10 m accuracy is sharp enough, so the app saves the place and moves on to
        // the map.
        host.location(42.66, 23.36);
        settle();
        assertEquals("23.36", pref().getX());
        assertEquals("42.66", pref().getY());
        assertSame(ActMap.class, host.top().getClass());
    }

    @Test
    public void heartbeatReportsLocationAndSyncsSos() throws Exception {
        JSONObject cid = rider("Cid", 42.69, 23.31);
        ActMap map = start();
        assertNull(titled(map, "SOS"));

        sos(cid, 42.68, 23.30);
        host.location(42.66, 23.36);
        Map<String, String> heartbeat = new HashMap<>();
        heartbeat.put("st", "21");
        heartbeat.put("sosoff", "0");
        // The heartbeat push makes the app report its new fix and fetch the SOS list, which the
        // server check and the SOS marker below confirm.
        host.push(heartbeat);
        settle();
        assertEquals("42.66,23.36", seenBy(cid));
        assertNotNull(titled(map, "SOS Cid"));
        assertEquals("1", text(map, R.id.badge_notification_sos));

        // closed on the server: the next report closes it here
        server.api.call("close_sos_by_id", creds(cid).put("id", "1001"));
        // The same push again: the server no longer lists the SOS, so the app drops its marker and
        // its badge.
        host.push(heartbeat);
        settle();
        assertNull(titled(map, "SOS"));
        assertEquals("", text(map, R.id.badge_notification_sos));
    }
}
