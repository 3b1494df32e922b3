/*
 * Robolectric tests that drive the app's SOS screens through the inherited host harness and fake
 * server, then check the result both on screen and in what the server's API lists. Each test
 * except the unregistered one calls start(), which registers the device rider "Ana" on the server
 * and launches the main screen. After that, a test clicks views, runs queued work with host.run()
 * and reads state back through the helpers at the end. Other riders' SOS entries are posted
 * straight through server.api, and changes to the list arrive through heartbeat() pushes. The
 * field me is set only by start(), so sosOf and lastSosId(me) need start() to have run first.
 */
package bg.fennevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bg.fennevik.app.helper.PrefManager;

/** SOS jobs: create, close my SOS, the active SOS list, going, the list's tools and an SOS chat's tools. */
public class SosTest extends JobTest {

    /**
     * The device rider's server record, whose phone and mltoken fields sosRequest and the API
     * calls read; start() sets it. closeMySos also stores its own SOS id here under "sos".
     */
    private JSONObject me;

    @Test
    public void createSos() throws Exception {
        ActMap map = start();
        map.findViewById(R.id.btn_user_help).performClick();
        // Runs the work queued by the click so that host.top() returns the SOS form.
        host.run();
        ActSOS form = (ActSOS) host.top();
        // the rider moves the map: its centre is the SOS place
        final GoogleMap[] sosMap = new GoogleMap[1];
        ((SupportMapFragment) form.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> sosMap[0] = m);
        // Delivers the getMapAsync callback; without it sosMap[0] would still be null on the next
        // line.
        host.run();
        // These coordinates come back later as the SOS's y (latitude) and x (longitude).
        sosMap[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.7001, 23.3302), 17));
        host.run();
        // Advances the clock, taps the form button and returns the dialog it opens.
        Dialog d = openForm(form);
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(2);
        ((EditText) d.findViewById(R.id.et_name)).setText("Bob");
        // Each click ticks its need: conflict and need_fuel arrive as 1, while need_people, which
        // is not ticked, stays 0.
        d.findViewById(R.id.cb_conflict).performClick();
        d.findViewById(R.id.cb_fuel).performClick();
        ((EditText) d.findViewById(R.id.et_sos_mes)).setText("Out of fuel near the bridge");
        d.findViewById(R.id.btn_next).performClick();
        // The toast is read before host.run(), so it is raised by the click itself; the server
        // only holds the SOS after the run.
        assertEquals("SOS is sent to Fennevik", ShadowToast.getTextOfLatestToast());
        host.run();

        // sosOf decodes the Base64 fbname, so it can be compared with "Bob" directly.
        JSONObject sos = sosOf(me);
        assertEquals("Bob", sos.getString("fbname"));
        // Spinner position 2 is sent as sostype 2, which the marker snippet below shows as
        // "Breakdown".
        assertEquals(2, sos.getInt("sostype"));
        assertEquals(1, sos.getInt("conflict"));
        assertEquals(1, sos.getInt("need_fuel"));
        assertEquals(0, sos.getInt("need_people"));
        assertEquals(42.7001, sos.getDouble("y"), 1e-9);
        assertEquals(23.3302, sos.getDouble("x"), 1e-9);
        // on the map: a star at the place, and the help button is now "close my SOS"
        assertSame(map, host.top());
        // Markers are matched by the start of their title, here "SOS " followed by the name typed
        // in the form.
        Marker star = marker(map, "SOS Bob");
        assertEquals(42.7001, star.getPosition().latitude, 1e-9);
        assertEquals("Breakdown", star.getSnippet());
        // icon() gives the resource the button's drawable was built from, so the art swap can be
        // checked by id.
        assertEquals(R.mipmap.ic_bar_help_close, icon(map, R.id.btn_user_help));
        // in the SOS list and as its chat room
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        // rows() renders every adapter row, so this count is the list's own count.
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).contains("Bob"));
        // Returns to the map before its chat button is tapped.
        host.back();
        map.findViewById(R.id.btn_chat).performClick();
        host.run();
        // The screen texts also serve as the failure message, so a miss shows what was on screen.
        assertTrue(host.texts(), host.texts().contains("SOS Bob"));
    }

    @Test
    public void sosFormRules() throws Exception {
        start().findViewById(R.id.btn_user_help).performClick();
        host.run();
        ActSOS form = (ActSOS) host.top();
        Dialog d = openForm(form);
        Spinner spinner = (Spinner) d.findViewById(R.id.spinner);
        EditText name = (EditText) d.findViewById(R.id.et_name);
        // the prompt row shows but cannot be chosen
        assertEquals(0, spinner.getSelectedItemPosition());
        // The adapter disables row 0, the prompt, while real types such as row 1 stay enabled.
        assertFalse(((ArrayAdapter<?>) spinner.getAdapter()).isEnabled(0));
        assertTrue(((ArrayAdapter<?>) spinner.getAdapter()).isEnabled(1));
        // nothing chosen: both errors at once, both fields red, nothing sent
        d.findViewById(R.id.btn_next).performClick();
        // One click raises both toasts, so validation does not stop at the first missing field.
        assertTrue(ShadowToast.showedToast(form.getString(R.string.sos_participant_title_tv_name)));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.sos_title_spin)));
        // The name field's background is rebuilt from the red drawable resource.
        assertEquals(R.drawable.btn_lay_red, shadowOf(name.getBackground()).getCreatedFromResId());
        assertEquals(form.getResources().getColor(R.color.red), ((ColorDrawable) spinner.getBackground()).getColor());
        // The dialog stays open after failed validation.
        assertTrue(d.isShowing());
        host.run();
        // Only after host.run() can the null prove that no request went out.
        assertNull(sosOf(me));
        // a typed name clears its red mark; a chosen type its red colour
        name.setText("Bob");
        // Setting the text alone restores the plain background, so the field reacts to the text
        // change and not to the next submit.
        assertEquals(R.drawable.btn_lay, shadowOf(name.getBackground()).getCreatedFromResId());
        spinner.setSelection(5);
        // Lets the selection be delivered before the spinner's colour is read.
        host.run();
        assertEquals(form.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) spinner.getBackground()).getColor());
        // each need says what it asks for
        int[] needs = {R.id.cb_truck, R.id.cb_people, R.id.cb_court, R.id.cb_hospital, R.id.cb_wrench, R.id.cb_battery, R.id.cb_fuel};
        int[] toasts = {R.string.need_transport_toast, R.string.need_people_toast, R.string.need_jurist_toast,
                R.string.need_medical_toast, R.string.need_remont_toast, R.string.need_accum_toast, R.string.need_fuel_toast};
        for (int i = 0; i < needs.length; i++) {
            // Each click is checked against the latest toast, so the pairs must stay in the same
            // order.
            d.findViewById(needs[i]).performClick();
            assertEquals(form.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // the rider who needs help: the name field goes and the rider's own name is sent
        d.findViewById(R.id.cb_participant).performClick();
        // Ticking cb_participant hides the name field, and the "Bob" typed into it earlier is not
        // sent.
        assertEquals(View.GONE, name.getVisibility());
        d.findViewById(R.id.btn_next).performClick();
        host.run();
        JSONObject sos = sosOf(me);
        // The rider's own name from start() is sent instead of the field's text.
        assertEquals("Ana", sos.getString("fbname"));
        assertEquals(5, sos.getInt("sostype"));
        // All seven needs ticked in the loop above arrive as 1; the need's key is the failure
        // message.
        for (String need : new String[]{"need_transport", "need_people", "need_jurist", "need_medical", "need_remont", "need_accum", "need_fuel"}) {
            assertEquals(need, 1, sos.getInt(need));
        }
    }

    @Test
    public void closeMySos() throws Exception {
        // Bob's SOS is on the server before the map loads.
        riderSos("Bob", 42.7050, 23.3300);
        ActMap map = start();
        // Ana's own SOS is posted through the API rather than the form, so the map only learns of
        // it after the refresh below.
        server.api.call("post_sos", sosRequest(me, "Ana", 42.6977, 23.3219));
        map.findViewById(R.id.btnRefresh).performClick();
        host.run();
        assertEquals(R.mipmap.ic_bar_help_close, icon(map, R.id.btn_user_help));
        // with an SOS of my own, another rider's SOS in the list opens nothing
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        // Two rows: Bob's and Ana's own.
        assertEquals(2, rows().size());
        // Kept so that assertSame can prove the tap opened no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // The test does not fix the row order, so Bob's row is found by its text.
        tapRow(indexOf("Bob"));
        assertSame(before, ShadowDialog.getLatestDialog());
        host.back();
        // nor does "going" in my own SOS's chat
        openSosChat(me.put("sos", lastSosId(me))).findViewById(R.id.btnCTMGo).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        host.back();
        // Two backs leave the map on top again.
        assertSame(map, host.top());

        map.findViewById(R.id.btn_user_help).performClick();
        // With an SOS of her own, the help button opens a dialog with a close button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_own_sos_close).performClick();
        host.run();
        assertNull(sosOf(me));
        assertEquals(R.mipmap.ic_bar_help, icon(map, R.id.btn_user_help));
        // Only Ana's star leaves the map; Bob's stays.
        assertNull(markerOrNull(map, "SOS Ana"));
        assertNotNull(markerOrNull(map, "SOS Bob"));
        // closed here too: the list has only Bob's, which now opens its dialog
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        assertEquals(1, rows().size());
        tapRow(0);
        // The go-by-car button shows that the rider's SOS dialog opened.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnGoCar));
    }

    @Test
    public void closeSosReplies() throws Exception {
        ActMap map = start();
        server.api.call("post_sos", sosRequest(me, "Ana", 42.6977, 23.3219));
        map.findViewById(R.id.btnRefresh).performClick();
        host.run();
        // closed meanwhile elsewhere: the server says so (code 4); OK closes the map
        server.api.call("close_sos_by_id", new JSONObject(me.toString()).put("id", String.valueOf(lastSosId(me))));
        map.findViewById(R.id.btn_user_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_own_sos_close).performClick();
        host.run();
        assertEquals("This SOS is already closed", alertMessage());
        // The neutral button is the alert's only one and acts as OK.
        alertButton(DialogInterface.BUTTON_NEUTRAL);
        host.run();
        // No activity is left on the host's stack.
        assertNull(host.top());

        // not known to the server any more (code 2)
        server.api.call("post_sos", sosRequest(me, "Ana", 42.6977, 23.3219));
        host.launch(ActMain.class);
        // ActMain leads on to the map, which host.find returns.
        map = host.find(ActMap.class);
        // Posts register_apply for Ana's profile between posting the SOS and closing it; the close
        // then gets the no-registration alert.
        server.api.call("register_apply", new JSONObject().put("profileid", "googleplus-Ana").put("prtype", "2")
                .put("name", "Ana").put("confirm", "1"));
        map.findViewById(R.id.btn_user_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_own_sos_close).performClick();
        host.run();
        assertEquals(map.getString(R.string.alert_mes_no_reg), alertMessage());
    }

    @Test
    public void activeSosList() throws Exception {
        // Bob's SOS also carries need_people and need_medical as 1.
        JSONObject bob = riderSos("Bob", 42.7050, 23.3300, "need_people", "need_medical");
        JSONObject cid = Users.rider(server, "Cid", 42.70, 23.32);
        // Cid goes to Bob's SOS by transport "1", which gives the "Going: 1" below; the call works
        // on a copy of cid.
        server.api.call("go_to_sos", new JSONObject(cid.toString()).put("tosos", bob.getString("sos")).put("transp", "1"));
        start().findViewById(R.id.btn_sos).performClick();
        host.run();
        ActSosList list = (ActSosList) host.top();
        View row = row(0);
        assertEquals("Bob", text(row, R.id.tv_sos_fbname));
        // sostype "3" from sosRequest is shown as "Flat tyre".
        assertEquals("Flat tyre", text(row, R.id.tv_sos_problem));
        assertFalse(text(row, R.id.tv_sos_time).isEmpty());
        assertEquals("Distance: 1.0km", text(row, R.id.tv_sos_dist));
        // The address line shows the coordinates with five decimals.
        assertEquals("42.70500, 23.33000", text(row, R.id.tv_sos_adr));
        assertEquals("Flat tyre at the bridge", text(row, R.id.tv_sos_mes));
        // conflict 1 from sosRequest makes the conflict mark visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_conflict).getVisibility());
        assertEquals("Going: 1", text(row, R.id.tv_sos_going));
        assertEquals(View.VISIBLE, row.findViewById(R.id.llNeeded).getVisibility());
        // The checkboxes mirror the need flags: need_medical ticks cb_hospital, and fuel, which
        // was never sent, stays clear.
        assertTrue(((CheckBox) row.findViewById(R.id.cb_people)).isChecked());
        assertTrue(((CheckBox) row.findViewById(R.id.cb_hospital)).isChecked());
        assertFalse(((CheckBox) row.findViewById(R.id.cb_fuel)).isChecked());

        // Dan's SOS comes, Bob's goes: the list follows the next sync's SOS broadcasts
        JSONObject dan = riderSos("Dan", 42.6900, 23.3200);
        server.api.call("close_sos_by_id", new JSONObject(bob.toString()).put("id", bob.getString("sos")));
        // The push makes the app sync and rebuild the open list.
        heartbeat();
        // The list is rebuilt in place instead of being reopened.
        assertSame(list, host.top());
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).contains("Dan"));
        // With no needs and nobody going, both the needs row and the going count are hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.llNeeded).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_sos_going).getVisibility());
        // and closes when none is left
        server.api.call("close_sos_by_id", new JSONObject(dan.toString()).put("id", dan.getString("sos")));
        heartbeat();
        // An empty list closes itself and leaves the map on top.
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void goingToSos() throws Exception {
        JSONObject bob = riderSos("Bob", 42.7050, 23.3300);
        ActMap map = start();
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        tapRow(0);
        // Choosing the car both marks Ana as going and opens the SOS's chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGoCar).performClick();
        host.run();
        // the SOS's chat opens
        assertTrue(host.top() instanceof ActChat);
        // The chat room is the SOS id negated, as openSosChat also sets it.
        assertEquals(-bob.getLong("sos"), PrefManager.getInstance(host.top()).getChatRoom());
        // the going count and the car on the map
        host.back();
        // One back leaves the chat and the other leaves the list.
        host.back();
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        assertEquals("Going: 1", text(row(0), R.id.tv_sos_going));
        host.back();
        // The going rider appears as her own marker, titled by her name.
        Marker going = marker(map, "Ana");
        assertEquals(map.getString(R.string.going_to_SOS) + "Bob", going.getSnippet());
        // The walk check on the next line shows that the comparison tells the two arts apart.
        assertTrue(drawnAs(map, going, R.drawable.ic_car_grey600_48dp));
        assertFalse(drawnAs(map, going, R.drawable.ic_walk_grey600_48dp));
        // not going: the count and the marker go
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        tapRow(0);
        // Not going also opens the chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGoNo).performClick();
        host.run();
        assertTrue(host.top() instanceof ActChat);
        host.back();
        host.back();
        // Ana's marker is only removed after the refresh.
        map.findViewById(R.id.btnRefresh).performClick();
        host.run();
        assertNull(markerOrNull(map, "Ana"));
        // sosOf(bob) asks as me but picks Bob's entry by his phone.
        assertEquals(0, sosOf(bob).getInt("going"));
    }

    @Test
    public void fromTheList() throws Exception {
        JSONObject bob = riderSos("Bob", 42.7050, 23.3300);
        ActMap map = start();
        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_soslist_to_chat).performClick();
        host.run();
        assertTrue(host.top() instanceof ActChat);
        assertEquals(-bob.getLong("sos"), PrefManager.getInstance(host.top()).getChatRoom());
        host.back();
        host.back();

        map.findViewById(R.id.btn_sos).performClick();
        host.run();
        tapRow(0);
        // No maps package is installed here, so navigation goes to the store page; sosChatTools
        // installs the package first.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_nav_sos).performClick();
        host.run();
        assertEquals("market://details?id=com.google.android.apps.maps", host.lastOutside().intent.getDataString());

        // The outside intent left the list on top, so its row is tapped again without reopening
        // it.
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_map).performClick();
        host.run();
        assertSame(map, host.top());
        // The map's camera is centred on Bob's SOS.
        assertEquals(42.7050, camera(map).target.latitude, 1e-9);
        assertEquals(23.3300, camera(map).target.longitude, 1e-9);
    }

    @Test
    public void listDialogKeepsItsSosWhenTheListChanges() throws Exception {
        JSONObject bob = riderSos("Bob", 42.7050, 23.3300);
        JSONObject dan = riderSos("Dan", 42.6900, 23.3200);
        start().findViewById(R.id.btn_sos).performClick();
        host.run();
        // The test does not fix the row order, so the SOS behind row 1 is read from its text and
        // the other is the remaining one.
        JSONObject tapped = rows().get(1).contains("Bob") ? bob : dan, other = tapped == bob ? dan : bob;
        tapRow(1);
        Dialog d = ShadowDialog.getLatestDialog();
        // while the dialog is open the other SOS closes and the list is rebuilt under it
        server.api.call("close_sos_by_id", new JSONObject(other.toString()).put("id", other.getString("sos")));
        heartbeat();
        // After the rebuild only the tapped SOS is left, and it is now at index 0.
        assertEquals(1, rows().size());
        d.findViewById(R.id.btn_soslist_to_chat).performClick();
        host.run();
        assertTrue(host.top() instanceof ActChat);
        // The dialog still opens the room of the SOS that was tapped, not the one now at that
        // index.
        assertEquals(-tapped.getLong("sos"), PrefManager.getInstance(host.top()).getChatRoom());
    }

    @Test
    public void unregisteredRiderRegistersFromTheSosForm() throws Exception {
        // start() is not used, so location permissions are granted here and no rider is registered
        // on the server.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        host.launch(ActMain.class);
        host.top().findViewById(R.id.btn_user_help).performClick();
        host.run();
        Dialog d = openForm((ActSOS) host.top());
        ((EditText) d.findViewById(R.id.et_name)).setText("Bob");
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(1);
        d.findViewById(R.id.btn_next).performClick();
        host.run();
        // Accepts the alert shown to an unregistered rider.
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // Host.idle() lets the restart be queued before it is read.
        Host.idle();
        // ActMain starts afresh in a cleared task, which the platform clears only for a new task
        Intent restart = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), restart.getComponent().getClassName());
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks both flags so that only these two bits are compared.
        assertEquals(task, restart.getFlags() & task);
        host.run();
        assertTrue(host.top() instanceof ActRegFB);
        // The registration screen is left alone on the stack.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void sosChatTools() throws Exception {
        JSONObject bob = riderSos("Bob", 42.7050, 23.3300);
        ActMap map = start();
        ActChat chat = openSosChat(bob);
        // A chat opened for an SOS shows the top menu.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatTopMenu).getVisibility());
        chat.findViewById(R.id.btnCTMGo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGoMotor).performClick();
        host.run();
        // Going by motorbike from the chat counts like going from the list.
        assertEquals(1, sosOf(bob).getInt("going"));

        chat.findViewById(R.id.btnCTMSOSList).performClick();
        host.run();
        assertTrue(host.top() instanceof ActSosList);
        host.back();

        // openSosChat is called again because the list replaced the chat on top.
        openSosChat(bob).findViewById(R.id.btnCTMMap).performClick();
        host.run();
        assertSame(map, host.top());
        assertEquals(42.7050, camera(map).target.latitude, 1e-9);

        // Makes the maps package known, so navigation targets it directly instead of the store.
        shadowOf(host.top().getPackageManager()).installPackage(mapsApp());
        openSosChat(bob).findViewById(R.id.btnCTMNavigate).performClick();
        host.run();
        // The coordinates are printed as the shortest double text, so 42.7050 appears as 42.705.
        assertEquals("google.navigation:q=42.705, 23.33", host.lastOutside().intent.getDataString());
        assertEquals("com.google.android.apps.maps", host.lastOutside().intent.getPackage());
    }

    // ---- the device's rider and the other riders ----

    private ActMap start() throws Exception {
        // Registers Ana on the fake server and stores her record in me for later calls.
        me = Users.me(server, "Ana");
        host.launch(ActMain.class);
        // Grants the location permissions the main screen asks for.
        host.permissions(true);
        return host.find(ActMap.class);
    }

    private static JSONObject sosRequest(JSONObject rider, String name, double lat, double lon) throws Exception {
        // Builds the post_sos body: latitude goes in ycoord and longitude in xcoord as strings,
        // for example 42.7050 becomes "42.705"; sostype "3", conflict 1 and part 1 are fixed.
        return new JSONObject().put("phone", rider.getString("phone")).put("mltoken", rider.getString("mltoken"))
                .put("sostype", "3").put("text", "Flat tyre at the bridge").put("fbname", name).put("conflict", 1)
                .put("ycoord", String.valueOf(lat)).put("xcoord", String.valueOf(lon)).put("part", 1);
    }

    /** Another rider registered on the server posts an SOS as that rider's device would; "sos" is its id. */
    private JSONObject riderSos(String name, double lat, double lon, String... needs) throws Exception {
        JSONObject rider = Users.rider(server, name, lat, lon);
        JSONObject in = sosRequest(rider, name, lat, lon);
        // Each named need is sent as 1; with none given, no need keys are sent.
        for (String need : needs) in.put(need, 1);
        server.api.call("post_sos", in);
        // Stores the new id on the rider record as a string and returns that same record.
        return rider.put("sos", String.valueOf(lastSosId(rider)));
    }

    /** The newest active SOS the server lists to this rider. */
    private int lastSosId(JSONObject rider) throws Exception {
        JSONArray all = server.api.call("get_sos_data", rider).getJSONArray("sos");
        // Takes the last array entry; with an empty list, index -1 makes org.json throw.
        return all.getJSONObject(all.length() - 1).getInt("sos");
    }

    /** The rider's active SOS as the server lists it, or null. */
    private JSONObject sosOf(JSONObject rider) throws Exception {
        // Always asks as me, whatever rider is passed, and picks the entry by the rider's phone.
        JSONArray all = server.api.call("get_sos_data", me).getJSONArray("sos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject sos = all.getJSONObject(i);
            if (sos.getString("phone").equals(rider.getString("phone"))) {
                // The first matching entry is returned with its fbname replaced by the decoded
                // UTF-8 text.
                return sos.put("fbname", new String(Base64.getDecoder().decode(sos.getString("fbname")), StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    /** Firebase delivers the server's location heartbeat (push 21 without an SOS). */
    private void heartbeat() {
        Map<String, String> data = new HashMap<>();
        data.put("st", "21");
        data.put("sosoff", "0");
        // host.push delivers the map as a push payload.
        host.push(data);
    }

    // ---- screens ----

    private Dialog openForm(ActSOS form) {
        // the form opens at most once in 2 s; the device has been up longer than that
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Its result is the dialog that ShadowDialog saw last.
        form.findViewById(R.id.okButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private ActChat openSosChat(JSONObject rider) throws Exception {
        // The chat reads its room from preferences, so the negated SOS id is stored before launch.
        PrefManager.getInstance(Host.app()).setChatRoom(-rider.getLong("sos"));
        // CLEAR_TOP with SINGLE_TOP reuses a chat already on the stack instead of stacking
        // another.
        return host.launch(new Intent(Host.app(), ActChat.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private ListView list() {
        // Always reads the list of whatever activity is on top.
        return (ListView) host.top().findViewById(R.id.listView);
    }

    private View row(int i) {
        // A null convertView builds a fresh row each time, so it shows the adapter's current data.
        return list().getAdapter().getView(i, null, list());
    }

    /** The texts of each row of the SOS list. */
    private List<String> rows() {
        List<String> r = new ArrayList<>();
        // Each row's texts are joined by newlines, so a name can be found with contains().
        for (int i = 0; i < list().getAdapter().getCount(); i++) r.add(texts(row(i), new StringBuilder()));
        return r;
    }

    private int indexOf(String name) {
        List<String> r = rows();
        for (int i = 0; i < r.size(); i++) if (r.get(i).contains(name)) return i;
        // -1 when no row holds the name.
        return -1;
    }

    private void tapRow(int i) {
        // The position is also passed as the item id.
        list().performItemClick(row(i), i, i);
        // Runs the dialog or screen the tap starts.
        host.run();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String texts(View v, StringBuilder sb) {
        // EditTexts, checkboxes and buttons are TextViews too, so their text is included.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            // Walks children depth first into the shared builder, so texts keep the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
        return sb.toString();
    }

    private static String alertMessage() {
        // Reads the platform message view of the latest AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void alertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static int icon(Activity a, int id) {
        // Returns the resource id that the button's current drawable was created from.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static PackageInfo mapsApp() {
        // Only the package name is set, which is enough for the package manager to report the maps
        // app as installed.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.apps.maps";
        return p;
    }

    // ---- the map ----

    private static View mapView(Activity a) {
        // Markers are drawn as children of this fragment's view.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static CameraPosition camera(Activity a) {
        final GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        // The getMapAsync callback only runs once the looper idles; before that, m[0] is null.
        Host.idle();
        return m[0].getCameraPosition();
    }

    /** Whether the marker is drawn with this art, scaled as the map scales it. */
    private static boolean drawnAs(Activity a, Marker m, int art) {
        ViewGroup g = (ViewGroup) mapView(a);
        Bitmap drawn = null;
        for (int i = 0; i < g.getChildCount(); i++) {
            // The child view tagged with this marker holds its drawn bitmap.
            if (g.getChildAt(i).getTag() == m) drawn = ((BitmapDrawable) ((ImageView) g.getChildAt(i)).getDrawable()).getBitmap();
        }
        Bitmap b = ((BitmapDrawable) a.getResources().getDrawable(art, null)).getBitmap();
        // The art is scaled to the drawn size without filtering and compared pixel by pixel.
        return drawn.sameAs(Bitmap.createScaledBitmap(b, drawn.getWidth(), drawn.getHeight(), false));
    }

    private static Marker markerOrNull(Activity a, String titleStart) {
        ViewGroup g = (ViewGroup) mapView(a);
        for (int i = 0; i < g.getChildCount(); i++) {
            Object tag = g.getChildAt(i).getTag();
            // This is a prefix match, so "Ana" would also match a longer title; the first child in
            // order wins.
            if (tag instanceof Marker && ((Marker) tag).getTitle() != null && ((Marker) tag).getTitle().startsWith(titleStart)) {
                return (Marker) tag;
            }
        }
        return null;
    }

    private static Marker marker(Activity a, String titleStart) {
        Marker m = markerOrNull(a, titleStart);
        // Fails with the searched title when no marker matches.
        assertNotNull("no marker " + titleStart, m);
        return m;
    }
}
