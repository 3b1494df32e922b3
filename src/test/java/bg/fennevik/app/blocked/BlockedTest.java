/*
 * Exercises ActBlocked against the server. Riders are blocked straight through block_user, the
 * screen is opened from the map's drawer or launched on its own, and what it shows is compared
 * with get_blocked_users. Before each test, this device's rider Ivan and two others, Ana and
 * Boris, are registered, and Ana's row comes first in the lists. A row's tap opens a dialog whose
 * buttons unblock or block, and the screen refreshes from the server afterwards.
 */
package bg.fennevik.app.blocked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import bg.fennevik.app.ActMain;
import bg.fennevik.app.ActMap;
import bg.fennevik.app.Host;
import bg.fennevik.app.JobTest;
import bg.fennevik.app.R;
import bg.fennevik.app.Users;

/** Blocked users (ActBlocked): the list, unblocking one or all, search and block, help. */
public class BlockedTest extends JobTest {

    /**
     * Server replies for the three riders: their phone and mltoken authenticate calls and name
     * whom to block.
     */
    private JSONObject me, ana, boris;

    @Before
    public void riders() throws Exception {
        me = Users.me(server, "Ivan");
        ana = Users.rider(server, "Ana", 42.7050, 23.3219);
        boris = Users.rider(server, "Boris", 42.8977, 23.3219);
    }

    /** Blocks a rider as this device would (the chat's author dialog does the same). */
    private void block(JSONObject rider) throws Exception {
        // Ivan's phone and mltoken sign the call, and blockphone names the rider to block.
        server.api.call("block_user", new JSONObject().put("phone", me.getString("phone")).put("mltoken", me.getString("mltoken"))
                .put("blockphone", rider.getString("phone")).put("pattern", ""));
    }

    /**
     * Reads the server's side, so a test checks the block list there as well as on screen.
     */
    private JSONArray blocked() throws Exception {
        return server.api.call("get_blocked_users", new JSONObject().put("phone", me.getString("phone"))
                .put("mltoken", me.getString("mltoken"))).getJSONArray("blocks");
    }

    /** A returning rider opens Blocked users, from the map's drawer or as the app starts it. */
    private ActBlocked open(boolean fromMap) {
        // Launched on its own, the screen needs no location step. From the map, ActMain must first
        // pass permissions before the drawer item opens it.
        if (!fromMap) return host.launch(new Intent(Host.app(), ActBlocked.class));
        host.launch(ActMain.class);
        host.permissions(true);
        NavigationView nav = (NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.item_blck, 0);
        host.run();
        return (ActBlocked) host.top();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(ActBlocked a, int list, int i) {
        // getChildAt counts laid-out children, so index 0 is the first row shown.
        return ((RecyclerView) a.findViewById(list)).getChildAt(i);
    }

    private static boolean shown(ActBlocked a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the dialog that the row's click opened.
     */
    private Dialog tap(View row) {
        row.performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private void press(View button) {
        button.performClick();
        host.run();
    }

    @Test
    public void listWithUnblockOne() throws Exception {
        block(ana);
        block(boris);
        ActBlocked a = open(true);
        View list = a.getWindow().getDecorView();
        // The header counts blocked riders, and with two the unblock-all row is shown.
        assertEquals("Blocked: 2", text(list, R.id.blocksListTV));
        assertTrue(shown(a, R.id.blocksListUnblockAllLayout));
        assertEquals("Ana", text(row(a, R.id.blocksListRecyclerView, 0), R.id.blockedName));
        assertTrue(text(row(a, R.id.blocksListRecyclerView, 0), R.id.blockedTime).startsWith("Blocked since "));

        // A blocked rider's dialog hides the map button and labels its unfriend button Unblock.
        Dialog d = tap(row(a, R.id.blocksListRecyclerView, 0));
        assertTrue(text(d.findViewById(android.R.id.content), R.id.friendListDialogSince).startsWith("Blocked since "));
        assertEquals(View.GONE, d.findViewById(R.id.btn_FRLD_map).getVisibility());
        assertEquals("Unblock", text(d.findViewById(android.R.id.content), R.id.btn_FrLD_unfriend));
        // Unblocking refreshes the header and the list.
        press(d.findViewById(R.id.btn_FrLD_unfriend));
        assertEquals("Blocked: 1", text(list, R.id.blocksListTV));
        assertEquals("Boris", text(row(a, R.id.blocksListRecyclerView, 0), R.id.blockedName));
        // With one left, the unblock-all row goes.
        assertEquals(View.GONE, a.findViewById(R.id.blocksListUnblockAllLayout).getVisibility());
        assertEquals(1, blocked().length());
        assertEquals("Boris", blocked().getJSONObject(0).getString("name"));
    }

    @Test
    public void unblockAll() throws Exception {
        block(ana);
        block(boris);
        ActBlocked a = open(false);
        // Unblock all empties both the screen's list and the server's.
        press(a.findViewById(R.id.btnUnblockAll));
        assertEquals("The list is empty", text(a.getWindow().getDecorView(), R.id.blocksListTV));
        assertEquals(View.GONE, a.findViewById(R.id.blocksListUnblockAllLayout).getVisibility());
        assertEquals(0, blocked().length());
    }

    @Test
    public void searchAndBlock() throws Exception {
        ActBlocked a = open(false);
        ((TabLayout) a.findViewById(R.id.blocksTabs)).getTabAt(1).select();
        host.run();
        View page = a.getWindow().getDecorView();
        View search = a.findViewById(R.id.btnFriendSearch);
        TextView pattern = (TextView) a.findViewById(R.id.etFriendPattern);
        assertEquals("Type at least 2 characters", text(page, R.id.friendsAddTV));
        // " b\n" is three characters raw yet leaves search disabled, so the pattern is trimmed to
        // one character, under the two asked for.
        pattern.setText(" b\n");
        assertEquals(false, search.isEnabled());
        pattern.setText(" bor ");
        press(search);
        // Pressing search writes the trimmed pattern back into the field.
        assertEquals("bor", pattern.getText().toString());
        assertEquals("Found: 1", text(page, R.id.friendsAddTV));
        View boris1 = row(a, R.id.friendsAddRecyclerView, 0);
        assertEquals("Boris", text(boris1, R.id.blockedName));
        // A found rider who is not blocked shows no blocked-since time.
        assertEquals(View.GONE, boris1.findViewById(R.id.blockedTime).getVisibility());

        Dialog d = tap(boris1);
        assertEquals("Block", text(d.findViewById(android.R.id.content), R.id.btn_FRLD_new));
        // Blocking from search repeats the search, so the same row now shows its blocked time.
        press(d.findViewById(R.id.btn_FRLD_new));
        // The search repeats and shows Boris as blocked now.
        View again = row(a, R.id.friendsAddRecyclerView, 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.blockedTime).getVisibility());
        assertTrue(text(again, R.id.blockedTime).startsWith("Blocked since "));
        assertEquals("Boris", blocked().getJSONObject(0).getString("name"));
    }

    @Test
    public void help() {
        ActBlocked a = open(false);
        // Calls the menu handler directly with a fake item to open the help dialog.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuquestionmark));
        assertEquals("Blocked users cannot see you or write to you.",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), android.R.id.message));
    }

    /** Turned, the screen is built again: selecting the list tab still refreshes it. */
    @Test
    public void listRefreshesAfterRecreate() throws Exception {
        block(ana);
        // Built outside host, so recreate() can be called on its controller; the new instance
        // comes from c.get().
        ActivityController<ActBlocked> c = Robolectric.buildActivity(ActBlocked.class, new Intent(Host.app(), ActBlocked.class)).setup();
        host.run();
        c.recreate();
        host.run();
        ActBlocked a = c.get();
        assertEquals("Blocked: 1", text(a.getWindow().getDecorView(), R.id.blocksListTV));
        // Boris is blocked only after the recreate, so "Blocked: 2" can show only if moving to the
        // search tab and back refreshes the list.
        block(boris);
        ((TabLayout) a.findViewById(R.id.blocksTabs)).getTabAt(1).select();
        ((TabLayout) a.findViewById(R.id.blocksTabs)).getTabAt(0).select();
        host.run();
        assertEquals("Blocked: 2", text(a.getWindow().getDecorView(), R.id.blocksListTV));
    }
}
