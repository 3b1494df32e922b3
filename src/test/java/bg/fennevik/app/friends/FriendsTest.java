/*
 * Checks the Friends screen end to end against the test server: riders registered in setup send
 * each other requests through the server API, and the screen is then opened and driven by its
 * tabs, rows, dialogs and buttons. Each assertion reads either what the views show or what the
 * server now holds for a rider. The helpers share the same flow: find a row, tap it to get the
 * latest dialog, press a dialog button and run the queued work. Most steps call host.run() or
 * Host.idle() after a click, so the network replies and broadcasts have landed before the views
 * are read.
 */
package bg.fennevik.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import bg.fennevik.app.ActMain;
import bg.fennevik.app.ActMap;
import bg.fennevik.app.Host;
import bg.fennevik.app.JobTest;
import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.R;
import bg.fennevik.app.Users;
import bg.fennevik.app.helper.PrefManager;

/** Friends (ActFriends): the list, finding people and sending a request, requests, help; Ana, Boris and Vera ride too. */
public class FriendsTest extends JobTest {

    /**
     * Rider records from the Users fixture; their phone and mltoken values sign every server call
     * made on their behalf.
     */
    private JSONObject me, ana, boris, vera;

    /**
     * Runs before each test, so every test starts with Ivan as this device's user and three riders
     * at fixed coordinates, one of them far north of the others.
     */
    @Before
    public void riders() throws Exception {
        me = Users.me(server, "Ivan");
        ana = Users.rider(server, "Ana", 42.7050, 23.3219);
        boris = Users.rider(server, "Boris", 42.8977, 23.3219);
        vera = Users.rider(server, "Vera", 42.6977, 23.3400);
    }

    /** What a rider's device sends with each request. */
    private static JSONObject as(JSONObject rider) throws Exception {
        // Builds a fresh object on each call, so callers can add fields without touching the rider
        // record.
        return new JSONObject().put("phone", rider.getString("phone")).put("mltoken", rider.getString("mltoken"));
    }

    /**
     * Sends one API call as the given rider, with the other rider's phone under the given key, or
     * an empty string when other is null. The tests pass a filler key such as "x" with null for
     * calls that need no second phone. The pattern is always sent empty.
     */
    private JSONObject call(JSONObject rider, String type, String key, JSONObject other) throws Exception {
        return server.api.call(type, as(rider).put(key, other == null ? "" : other.getString("phone")).put("pattern", ""));
    }

    /** A returning rider opens Friends, from the map's drawer or as the app starts it elsewhere. */
    private ActFriends open(boolean fromMap) {
        // The direct path skips the map, so it needs no permission step.
        if (!fromMap) return host.launch(new Intent(Host.app(), ActFriends.class));
        host.launch(ActMain.class);
        // The permission step comes before the drawer is used, because the map screen must be up
        // to find its NavigationView.
        host.permissions(true);
        NavigationView nav = (NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.item_frnd, 0);
        // Running the queued work lets the drawer action start ActFriends, so the top activity can
        // be cast below.
        host.run();
        return (ActFriends) host.top();
    }

    private void tab(ActFriends a, int i) {
        ((TabLayout) a.findViewById(R.id.friendsTabs)).getTabAt(i).select();
        // Selecting a tab triggers its page's refresh; running the host afterwards delivers the
        // reply before the caller reads the page.
        host.run();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Returns the laid-out child at position i, which matches adapter position i only while the
     * list fits on screen without scrolling.
     */
    private static View row(ActFriends a, int list, int i) {
        return ((RecyclerView) a.findViewById(list)).getChildAt(i);
    }

    private Dialog tap(View row) {
        row.performClick();
        // Clicking a row posts the dialog; idling the main looper shows it, so getLatestDialog
        // returns the new dialog rather than an earlier one.
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog d, int button) {
        d.findViewById(button).performClick();
        host.run();
    }

    /**
     * Reads the count on the requests tab, the third tab. A hidden count reads as an empty string,
     * so a test can tell "no badge" from a number.
     */
    private static String badge(ActFriends a) {
        View count = ((TabLayout) a.findViewById(R.id.friendsTabs)).getTabAt(2).getCustomView().findViewById(R.id.tv_count);
        return count.getVisibility() == View.VISIBLE ? ((TextView) count).getText().toString() : "";
    }

    private static int count(JSONObject reply, String array) throws Exception {
        return reply.getJSONArray(array).length();
    }

    @Test
    public void friendsListNearestFirstWithUnfriendAndMap() throws Exception {
        // Two received requests accepted by Ivan make Ana and Boris friends without going through
        // the screen.
        call(ana, "friend_new", "friendphone", me);
        call(boris, "friend_new", "friendphone", me);
        call(me, "friend_request_accept", "friendphone", ana);
        call(me, "friend_request_accept", "friendphone", boris);
        ActFriends a = open(true);

        // Rows are sorted by distance from Ivan: Ana, 812m away, comes before Boris at 22km,
        // whatever order the friendships were made in.
        assertEquals("Friends: 2", text(a, R.id.friendsListTV));
        View first = row(a, R.id.friendsListRecyclerView, 0);
        assertEquals("Ana", text(first, R.id.friendName));
        assertEquals("812m", text(first, R.id.friendDist));
        assertTrue(text(first, R.id.friendLastOnline).startsWith("Last online "));
        assertTrue(text(first, R.id.friendSince).startsWith("Friends since "));
        assertEquals("Boris", text(row(a, R.id.friendsListRecyclerView, 1), R.id.friendName));
        assertEquals("22km", text(row(a, R.id.friendsListRecyclerView, 1), R.id.friendDist));

        // Boris is tapped and unfriended first, so afterwards Ana is the only row left at position
        // 0 for the map step.
        Dialog d = tap(row(a, R.id.friendsListRecyclerView, 1));
        assertEquals("Boris", text(d.findViewById(android.R.id.content), R.id.friendListDialogName));
        assertTrue(text(d.findViewById(android.R.id.content), R.id.friendListDialogSince).startsWith("Friends since "));
        press(d, R.id.btn_FrLD_unfriend);
        assertEquals("Friends: 1", text(a, R.id.friendsListTV));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.friendsListRecyclerView)).getAdapter().getItemCount());
        // Unfriending is checked on Boris's side too: his own friends list from the server is
        // empty.
        assertEquals(0, count(call(boris, "get_my_friends", "x", null), "friends"));

        // The map button closes Friends and brings the map forward, so ActFriends must no longer
        // be found.
        press(tap(row(a, R.id.friendsListRecyclerView, 0)), R.id.btn_FRLD_map);
        ActMap map = (ActMap) host.top();
        assertNull(host.find(ActFriends.class));
        // getMapAsync reports through a callback, so a one-slot array carries the camera out of
        // the anonymous class. It is filled only once Host.idle() runs the callback.
        final CameraPosition[] camera = new CameraPosition[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                camera[0] = m.getCameraPosition();
            }
        });
        Host.idle();
        // The camera must sit on Ana's stored coordinates at zoom 19.
        assertEquals(42.7050, camera[0].target.latitude, 1e-6);
        assertEquals(23.3219, camera[0].target.longitude, 1e-6);
        assertEquals(19, camera[0].zoom, 0.01);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so a label too wide for its button wraps
    public void findPeopleAndSendRequest() throws Exception {
        ActFriends a = open(false);
        tab(a, 1);
        View search = a.findViewById(R.id.btnFriendSearch);
        TextView pattern = (TextView) a.findViewById(R.id.etFriendPattern);
        // The hint shows before any typing.
        assertEquals("Type at least 2 characters", text(a, R.id.friendsAddTV));
        // Input is trimmed before counting, so " a \n" counts as one character and the button
        // stays disabled.
        pattern.setText(" a \n");
        assertFalse(search.isEnabled());
        assertEquals("Type at least 2 characters", text(a, R.id.friendsAddTV));
        // Trimming leaves "aN", two characters, which enables the button. The search also writes
        // the trimmed text back into the field.
        pattern.setText("\n  \n aN ");
        assertTrue(search.isEnabled());
        search.performClick();
        host.run();
        assertEquals("aN", pattern.getText().toString());
        // Ivan himself matches "an" but is not among the results.
        assertEquals("Found: 1", text(a, R.id.friendsAddTV));
        View ana1 = row(a, R.id.friendsAddRecyclerView, 0);
        assertEquals("Ana", text(ana1, R.id.friendName));

        Dialog d = tap(ana1);
        assertEquals("Ana", text(d.findViewById(android.R.id.content), R.id.friendNewDialogName));
        // Measured under native graphics, the send-request label must fit on a single line.
        assertEquals(1, ((TextView) d.findViewById(R.id.btn_FRLD_new)).getLineCount());
        press(d, R.id.btn_FRLD_new);
        // The search repeats: Ana, now asked, is no longer offered.
        assertEquals("Nobody found", text(a, R.id.friendsAddTV));
        // The server lists Ivan's request under Ana's "foreign" array, that is, one she received.
        JSONArray asked = call(ana, "get_friend_requests", "x", null).getJSONArray("foreign");
        assertEquals(1, asked.length());
        assertEquals("Ivan", asked.getJSONObject(0).getString("name"));
        // Her device accepts; back on the list tab Ana is a friend.
        call(ana, "friend_request_accept", "friendphone", me);
        // Switching back to the list tab refreshes it, which is how the friendship accepted
        // outside the app shows up.
        tab(a, 0);
        assertEquals("Ana", text(row(a, R.id.friendsListRecyclerView, 0), R.id.friendName));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so a label too wide for its button wraps
    public void requestsAcceptRejectAndCancel() throws Exception {
        // Ana and Boris send requests to Ivan, and Ivan sends one to Vera: two received and one
        // sent.
        call(ana, "friend_new", "friendphone", me);
        call(boris, "friend_new", "friendphone", me);
        call(me, "friend_new", "friendphone", vera);
        ActFriends a = open(false);
        // The badge counts only received requests, so it shows 2 while the page below lists 3.
        assertEquals("2", badge(a));
        tab(a, 2);
        assertEquals("Requests: 3", text(a, R.id.friendsRequestTV));
        // Received ones first, each group under its heading.
        String[] names = {"Ana", "Boris", "Vera"};
        // A heading is shown only on the first row of each group: Ana opens the received group,
        // Boris follows under it, and Vera opens the sent group.
        boolean[] heading = {true, false, true};
        for (int i = 0; i < 3; i++) {
            View r = row(a, R.id.friendsRequestRecyclerView, i);
            assertEquals(names[i], text(r, R.id.friendRequestName));
            assertEquals(heading[i], r.findViewById(R.id.requestSeparator).getVisibility() == View.VISIBLE);
        }
        assertTrue(text(row(a, R.id.friendsRequestRecyclerView, 0), R.id.friendRequestSent).startsWith("Received "));
        assertTrue(text(row(a, R.id.friendsRequestRecyclerView, 2), R.id.friendRequestSent).startsWith("Sent "));

        Dialog d = tap(row(a, R.id.friendsRequestRecyclerView, 0));
        assertEquals("Friend request from", text(d.findViewById(android.R.id.content), R.id.friendRequestDialogTitle));
        // Accepting Ana drops the badge from 2 to 1, and the server then lists Ivan among Ana's
        // friends.
        press(d, R.id.btnFriendRequestAccept);
        assertEquals("1", badge(a));
        assertEquals("Ivan", call(ana, "get_my_friends", "x", null).getJSONArray("friends").getJSONObject(0).getString("name"));

        // After Ana's row goes, Boris is at position 0. Rejecting him empties the badge and leaves
        // him with neither a pending request nor a friendship.
        press(tap(row(a, R.id.friendsRequestRecyclerView, 0)), R.id.btnFriendRequestReject);
        assertEquals("", badge(a));
        assertEquals(0, count(call(boris, "get_friend_requests", "x", null), "my"));
        assertEquals(0, count(call(boris, "get_my_friends", "x", null), "friends"));

        // Only Vera's sent request is left at position 0, so the dialog switches to its "to" form:
        // no accept button, and the reject button is relabelled as a cancel.
        d = tap(row(a, R.id.friendsRequestRecyclerView, 0));
        assertEquals("Friend request to", text(d.findViewById(android.R.id.content), R.id.friendRequestDialogTitle));
        assertEquals(View.GONE, d.findViewById(R.id.btnFriendRequestAccept).getVisibility());
        assertEquals("Cancel request", ((TextView) d.findViewById(R.id.btnFriendRequestReject)).getText().toString());
        assertEquals(1, ((TextView) d.findViewById(R.id.btnFriendRequestReject)).getLineCount());
        press(d, R.id.btnFriendRequestReject);
        assertEquals("No friend requests", text(a, R.id.friendsRequestTV));
        // Cancelling also removes the request from Vera's received list on the server.
        assertEquals(0, count(call(vera, "get_friend_requests", "x", null), "foreign"));
    }

    @Test
    public void help() {
        ActFriends a = open(false);
        // The help item is driven directly through onOptionsItemSelected with a fake menu item,
        // with no toolbar menu involved.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuquestionmark));
        assertEquals("Friends see each other on the map and can write to each other.",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), android.R.id.message));
    }

    /** A friend push opens the requests tab. */
    @Test
    public void friendPushOpensRequests() {
        // Launched with this notification extra, the screen opens on page index 2, the requests
        // page.
        ActFriends a = host.launch(new Intent(Host.app(), ActFriends.class).putExtra("NotificationActivatedTo", "Frnd1"));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.friendsViewpager)).getCurrentItem());
    }

    /** Offline: the no-internet alert, and nothing is sent. */
    @Test
    public void offlineSendsNothing() throws Exception {
        ActFriends a = open(false);
        tab(a, 1);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection here; it is set after the tab is
        // open, so only the search meets it.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((TextView) a.findViewById(R.id.etFriendPattern)).setText("Ana");
        a.findViewById(R.id.btnFriendSearch).performClick();
        Host.idle();
        assertEquals("No internet connection", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.alertTitle));
        // No service was started, so the search never reached the network.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNull(sent);
    }

    /** Turned, the screen is built again: selecting a tab still refreshes the page shown. */
    @Test
    public void tabsRefreshAfterRecreate() throws Exception {
        // setup() takes the activity to resumed. recreate() then destroys it and builds a new
        // instance, which c.get() returns.
        ActivityController<ActFriends> c = Robolectric.buildActivity(ActFriends.class, new Intent(Host.app(), ActFriends.class)).setup();
        host.run();
        c.recreate();
        host.run();
        ActFriends a = c.get();
        assertEquals("No friend requests", text(a, R.id.friendsRequestTV));
        // The request is made after the rebuild. Seeing "Requests: 1" on selecting tab 2 shows
        // that the new instance's tab listener still refreshes the page.
        call(ana, "friend_new", "friendphone", me);
        tab(a, 2);
        assertEquals("Requests: 1", text(a, R.id.friendsRequestTV));
    }

    /** A copied friend shows its own dates, not those shown before the copy. */
    @Test
    public void copiedFriendShowsItsDates() {
        Friend f = new Friend(1L, "Ana", "", 0L, "", 20240305143000L, 20240305143000L, 0, 0);
        // The getters are called before the copy, so any value they kept from that first call
        // would show in the assertions after copyFrom.
        f.getDateAccepted();
        f.getDateTimeLastOnline();
        // Same id and name but different dates, so only the dates can tell source and copy apart.
        Friend src = new Friend(1L, "Ana", "", 0L, "", 20230101120000L, 20230101120000L, 0, 0);
        f.copyFrom(src);
        assertEquals(src.getDateAccepted(), f.getDateAccepted());
        assertEquals(src.getDateTimeLastOnline(), f.getDateTimeLastOnline());
    }

    /** While a refresh is loading, an empty or failed reply ends the loading and says so; the next reply shows the list. */
    @Test
    public void requestsLoadingEndsOnEmptyOrFailedReply() throws Exception {
        call(ana, "friend_new", "friendphone", me);
        ActFriends a = open(false);
        // The spinner is found in the requests list's parent, the requests page's own progress
        // bar.
        View spinner = ((View) a.findViewById(R.id.friendsRequestRecyclerView).getParent()).findViewById(R.id.progressbar);
        // Holding the service keeps the refresh started by the tab switch from finishing, so the
        // spinner stays up.
        host.hold.add(NetworkIntentService.class.getName());
        // Going to tab 1 and back to tab 2 forces the requests page to refresh.
        tab(a, 1);
        tab(a, 2);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // An empty stored reply, followed by the broadcast the page listens for, must end the
        // loading and show "Error" rather than leave the spinner up.
        PrefManager.getInstance(a).setDynamic("friend_requests", "");
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("BROADCAST_FRIEND_REQUESTS").putExtra("request_type", "friend_requests"));
        Host.idle();
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("Error", text(a, R.id.friendsRequestTV));
        // Releasing the held service lets the real refresh complete, and the page recovers to the
        // server's one request.
        host.release();
        assertEquals("Requests: 1", text(a, R.id.friendsRequestTV));
        // signed in on another device: the server refuses this one's requests (st 2)
        server.api.call("register_apply", new JSONObject().put("profileid", "googleplus-Ivan").put("prtype", "2")
                .put("name", "Ivan").put("confirm", "1"));
        // The refresh after the server refuses this device must also end with the spinner hidden
        // and the error text visible.
        tab(a, 1);
        tab(a, 2);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.friendsRequestTV).getVisibility());
        assertEquals("Error", text(a, R.id.friendsRequestTV));
    }
}
