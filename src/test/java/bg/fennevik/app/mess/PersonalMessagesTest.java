/*
 * Drives the personal chat and group screens against the test server: Ann is the user on this
 * device, and Bob and Carl exist only as server accounts whose actions are made through direct API
 * calls. A typical test prepares messages or groups on the server, opens the conversation list
 * through the map's drawer or an intent, and follows rows into chats, searches and the group form.
 * Incoming pushes are replayed through deliver(). Sends go through NetworkIntentService, whose
 * start can be held and released to order them against pushes. Assertions read adapter contents,
 * row marks, toasts, notifications and what the server reports to Bob.
 */
package bg.fennevik.app.mess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import bg.fennevik.app.ActMain;
import bg.fennevik.app.ActMap;
import bg.fennevik.app.Host;
import bg.fennevik.app.JobTest;
import bg.fennevik.app.R;
import bg.fennevik.app.NetworkIntentService;
import bg.fennevik.app.Users;
import bg.fennevik.app.helper.DBhelper;

/** Personal conversations and groups (jobs E1-E8): Ann on this device, Bob and Carl on the server only. */
public class PersonalMessagesTest extends JobTest {

    private JSONObject me, bob;

    /**
     * With flag set, the server records flags for Ann's phone. Without them the drawer's Messages
     * item is hidden, as messagesItemHiddenWithoutServerFlags checks.
     */
    private void users(boolean flag) throws Exception {
        me = Users.me(server, "Ann");
        if (flag) server.api.setFlags(me.getString("phone"), 0, 1);
        bob = Users.rider(server, "Bob", 42.7, 23.33);
    }

    private static JSONObject as(JSONObject who) throws Exception {
        return new JSONObject().put("phone", who.getString("phone")).put("mltoken", who.getString("mltoken"));
    }

    private String p(JSONObject who) throws Exception {
        // A personal conversation's id is "p" followed by the other party's phone. Bob sends to
        // p(me), and Ann's chat with Bob is p(bob).
        return "p" + who.getString("phone");
    }

    /** Bob's device sends to a conversation; the server's reply. */
    private JSONObject bobSends(String conv, int type, String text) throws Exception {
        // The localid comes from System.nanoTime, so successive sends get different local ids.
        // type selects the message kind: 0 text, 1 picture, 2 location, as the list test sends
        // them.
        return server.api.call("chat_send", as(bob).put("conv", conv).put("text", text).put("type", type).put("localid", System.nanoTime()));
    }

    private String newGroup(JSONObject owner, String name, int closed) throws Exception {
        return "g" + server.api.call("new_group", as(owner).put("name", name).put("closed", closed)).getLong("newconv");
    }

    /** A picture posted to the upload host; the reply is a picture message's body. */
    private String upload() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 300x200 JPEG is enough for the upload host to accept it.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fennevik.server") + "/upload_image.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(jpeg.toByteArray());
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes Scanner return the whole response as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Firebase brings Ann's device the pushes the server sent it. */
    private void deliver() throws Exception {
        // Pushes are handed to the host one by one, in the order the server returns them.
        for (Map<String, String> push : server.api.pushes(me.getString("phone"))) host.push(push);
    }

    /** From the app's start through the map's drawer item Messages. */
    private ActPMDigest launch() {
        host.launch(ActMain.class);
        host.permissions(true);
        NavigationView nav = (NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view);
        // Fails early when the server flags were not set, before the drawer is used.
        assertTrue(nav.getMenu().findItem(R.id.item_mess).isVisible());
        nav.getMenu().performIdentifierAction(R.id.item_mess, 0);
        host.run();
        return (ActPMDigest) host.top();
    }

    /** The conversation list as the drawer item opens it, without the app's start (for jobs that need no synced data). */
    private ActPMDigest digest() {
        return host.launch(new Intent(Host.app(), ActPMDigest.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** The add button's popup item. */
    private void pick(ActPMDigest d, int item) {
        // The popup is built only to obtain its menu items and is never shown; the item goes
        // straight to the activity's click handler.
        PopupMenu popup = new PopupMenu(d, d.findViewById(R.id.btnMGnewCNT));
        popup.inflate(R.menu.menu_pm_digest);
        d.onMenuItemClick(popup.getMenu().findItem(item));
        host.run();
    }

    /** A toolbar menu item, as the overflow menu would select it. */
    private Menu menu(Activity a) {
        Host.idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Next on the group form, a few seconds after the form opened (it ignores taps within 4 s). */
    private void next(ActNewGroup n) {
        // Five seconds is past the form's 4 s guard.
        later(5);
        select(n, R.id.next);
    }

    /** The user waits: time passes on the main looper (animations, debounces). */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void select(Activity a, int item) {
        menu(a).performIdentifierAction(item, 0);
        host.run();
    }

    private static View row(Activity a, int list, String name) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Only children currently laid out are searched, so a row scrolled off screen also returns
        // null.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.prConvName);
            if (name.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PMChatAdapter messages(Activity chat) {
        return (PMChatAdapter) ((RecyclerView) chat.findViewById(R.id.rvMain)).getAdapter();
    }

    private static PMessage last(Activity chat) {
        return messages(chat).getMessageAtPosition(messages(chat).getItemCount() - 1);
    }

    private void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        host.run();
    }

    @Test
    public void conversationListShowsMarksAndOpensChat() throws Exception {
        users(true);
        // Four messages of three kinds arrive from Bob, which makes the unread count "4" on his
        // row.
        bobSends(p(me), 0, "Hi Ann");
        bobSends(p(me), 1, upload());
        bobSends(p(me), 2, server.api.call("upload_location", new JSONObject().put("phone", bob.getString("phone")).put("x", 23.33).put("y", 42.7)).toString());
        bobSends(p(me), 0, "Ride today?");
        // The subscription status stored for Bob's conversation is what shows the pconvIgnInd mark
        // on his row.
        server.api.call("store_subscription", as(me).put("conv", p(bob)).put("status", 1));
        // Ann creates the closed group herself, so its row shows both the admin and closed marks
        // and has no unread count.
        newGroup(me, "Night riders", 1);

        ActPMDigest d = launch();
        View b = row(d, R.id.rvMessDigestList, "Bob");
        assertEquals("4", ((TextView) b.findViewById(R.id.prConvUnread)).getText().toString());
        assertEquals(Typeface.BOLD, ((TextView) b.findViewById(R.id.prConvName)).getTypeface().getStyle());
        assertTrue(shown(b, R.id.prConvLastTime) && shown(b, R.id.pconvIgnInd));
        assertFalse(shown(b, R.id.prConvMembers) || shown(b, R.id.prConvAdmin) || shown(b, R.id.pconvCloseInd));
        View g = row(d, R.id.rvMessDigestList, "Night riders");
        assertEquals("1 members", ((TextView) g.findViewById(R.id.prConvMembers)).getText().toString());
        assertTrue(shown(g, R.id.prConvAdmin) && shown(g, R.id.pconvCloseInd) && !shown(g, R.id.prConvUnread));

        b.performClick();
        host.run();
        ActPMChat chat = (ActPMChat) host.top();
        assertEquals("Bob", chat.getTitle().toString());
        PMChatAdapter m = messages(chat);
        assertEquals(4, m.getItemCount());
        assertEquals("Hi Ann", m.getMessageAtPosition(0).body);
        assertEquals(1, m.getMessageAtPosition(1).type);
        assertEquals(2, m.getMessageAtPosition(2).type);
        // The location message is shown as its y and x values to five decimals.
        assertTrue(host.texts().contains("42.70000, 23.33000"));
        assertEquals("Ride today?", last(chat).body);

        // Returning from the chat leaves Bob's conversation read, so its unread count is hidden.
        host.back();
        assertFalse(shown(row(d, R.id.rvMessDigestList, "Bob"), R.id.prConvUnread));
    }

    @Test
    public void messagesItemHiddenWithoutServerFlags() throws Exception {
        users(false);
        host.launch(ActMain.class);
        host.permissions(true);
        NavigationView nav = (NavigationView) host.find(ActMap.class).findViewById(R.id.navigation_view);
        assertFalse(nav.getMenu().findItem(R.id.item_mess).isVisible());
    }

    @Test
    public void longPressDeletesConversation() throws Exception {
        users(true);
        bobSends(p(me), 0, "Hi Ann");
        ActPMDigest d = launch();
        // A long press opens a dialog built on the friend-list dialog layout; its unfriend button
        // deletes the conversation.
        row(d, R.id.rvMessDigestList, "Bob").performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.friendListDialogName)).getText().toString());
        dialogButton(R.id.btn_FrLD_unfriend);
        assertNull(row(d, R.id.rvMessDigestList, "Bob"));
        JSONArray sync = server.api.call("get_chat_max", as(me).put("maxid", 0)).getJSONArray("pconvsync");
        // The deletion reaches the server, which reports the conversation with state 4 in its sync
        // list.
        assertEquals(4, sync.getJSONObject(0).getInt("s"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so a label too wide for its button wraps
    public void findContactMessageAndSend() throws Exception {
        users(true);
        ActPMDigest d = launch();
        pick(d, R.id.item_contact);
        ActPMContactSearch s = (ActPMContactSearch) host.top();
        type(s, R.id.etMessCntSearch, "Bo");
        click(s, R.id.btnMessCntSearch);
        assertEquals("Found: 1", text(s, R.id.tvMessCntSearch));
        row(s, R.id.rvMessCntSearch, "Bob").performClick();
        Host.idle();
        assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_FRLD_new)).getLineCount());
        dialogButton(R.id.btn_FRLD_new);

        ActPMChat chat = (ActPMChat) host.top();
        assertEquals("Bob", chat.getTitle().toString());
        assertEquals(0, messages(chat).getItemCount());
        type(chat, R.id.etMessage, "Hello Bob");
        // The click is not followed by host.run, so the message is checked before the network
        // reply: it shows at once with a negative local id.
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals("Hello Bob", last(chat).body);
        assertTrue(last(chat).id < 0);
        // Once the send completes, the row takes the id the server gave the message, and the text
        // field is emptied.
        host.run();
        JSONObject got = server.api.call("get_chat_max", as(bob).put("maxid", 0)).getJSONArray("pmessync").getJSONObject(0);
        assertEquals(p(me), got.getString("c"));
        assertEquals("Hello Bob", got.getJSONArray("f").getJSONObject(0).getString("m"));
        assertEquals(got.getJSONArray("f").getJSONObject(0).getLong("id"), last(chat).id);
        assertEquals("", text(chat, R.id.etMessage));

        // Sending with an empty field opens the attachment menu instead of sending; the second's
        // wait lets it finish opening before the location button is pressed.
        click(chat, R.id.btnSend);
        later(1);
        click(chat, R.id.btnMenuLocation);
        // Confirming the location picker returns to the chat, where a kind 2 message is added and
        // matches the server's entry by id.
        click(host.top(), R.id.okButton);
        assertEquals(chat, host.top());
        assertEquals(2, last(chat).type);
        got = server.api.call("get_chat_max", as(bob).put("maxid", 0)).getJSONArray("pmessync").getJSONObject(0);
        assertEquals(1, got.getJSONArray("f").length());
        assertEquals(2, got.getJSONArray("f").getJSONObject(0).getInt("k"));
        assertEquals(last(chat).id, got.getJSONArray("f").getJSONObject(0).getLong("id"));
    }

    @Test
    public void findGroupAndJoin() throws Exception {
        users(true);
        newGroup(bob, "Sunday ride", 0);
        ActPMDigest d = digest();
        pick(d, R.id.item_addgroup);
        ActPMContactSearch s = (ActPMContactSearch) host.top();
        // In group mode the search lists the joinable groups as soon as it opens, without typing,
        // and finds Bob's open group.
        assertEquals("Groups found: 1", text(s, R.id.tvMessCntSearch));
        row(s, R.id.rvMessCntSearch, "Sunday ride").performClick();
        // Joining returns to the conversation list, where the group now has a row.
        dialogButton(R.id.btn_FRLD_new);
        assertEquals(d, host.top());
        assertNotNull(row(d, R.id.rvMessDigestList, "Sunday ride"));
    }

    @Test
    public void createGroup() throws Exception {
        users(true);
        ActPMDigest d = digest();
        pick(d, R.id.item_newgroup);
        ActNewGroup n = (ActNewGroup) host.top();
        type(n, R.id.input_gname, "Night riders");
        ((CheckBox) n.findViewById(R.id.cbClosed)).setChecked(true);
        next(n);
        assertEquals("Group Night riders created", ShadowToast.getTextOfLatestToast());
        assertEquals(d, host.top());
        View g = row(d, R.id.rvMessDigestList, "Night riders");
        assertTrue(shown(g, R.id.prConvAdmin) && shown(g, R.id.pconvCloseInd));
    }

    @Test
    public void ownerEditsGroupSeesMembersAndInvites() throws Exception {
        users(true);
        String g = newGroup(me, "Night riders", 0);
        server.api.call("join_group", as(bob).put("conv", g));
        bobSends(g, 0, "Evening!");
        // Carl is registered on the server only, so he can be found by the invite search but is
        // not a member.
        Users.rider(server, "Carl", 42.69, 23.32);
        ActPMDigest d = launch();
        row(d, R.id.rvMessDigestList, "Night riders").performClick();
        host.run();
        ActPMChat chat = (ActPMChat) host.top();
        assertEquals("Evening!", last(chat).body);
        Menu m = menu(chat);
        // The edit, members and invite items are all visible to Ann because she owns the group.
        assertTrue(m.findItem(R.id.item_pm_edit_group).isVisible() && m.findItem(R.id.item_pm_members).isVisible()
                && m.findItem(R.id.item_pm_invite).isVisible());

        select(chat, R.id.item_pm_edit_group);
        ActNewGroup edit = (ActNewGroup) host.top();
        assertEquals("Night riders", text(edit, R.id.input_gname));
        type(edit, R.id.input_gname, "Night owls");
        // Saving the rename returns to the chat, whose title follows the new name while its
        // messages stay.
        next(edit);
        assertEquals(chat, host.top());
        assertEquals("Night owls", chat.getTitle().toString());
        assertEquals("Evening!", last(chat).body);

        select(chat, R.id.item_pm_members);
        ActPMContactSearch members = (ActPMContactSearch) host.top();
        // The members list shows Bob, the one rider who joined.
        assertEquals("Members: 1", text(members, R.id.tvMessCntSearch));
        assertNotNull(row(members, R.id.rvMessCntSearch, "Bob"));
        host.back();

        select(chat, R.id.item_pm_invite);
        ActPMContactSearch invite = (ActPMContactSearch) host.top();
        assertEquals("Invite to Night owls", text(invite, R.id.actTitle));
        type(invite, R.id.etMessCntSearch, "Carl");
        click(invite, R.id.btnMessCntSearch);
        assertNotNull(row(invite, R.id.rvMessCntSearch, "Carl"));
        type(invite, R.id.etMessCntSearch, "Bob");
        click(invite, R.id.btnMessCntSearch);
        // Bob is already a member, so the invite search leaves him out while it finds Carl.
        assertNull(row(invite, R.id.rvMessCntSearch, "Bob"));

        host.back();
        host.back();
        // The list row carries the new name, and the chat it opens still has Bob's message.
        row(d, R.id.rvMessDigestList, "Night owls").performClick();
        host.run();
        assertEquals("Evening!", last(host.top()).body);
    }

    @Test
    public void pushedMessageShowsInOpenChatAndIsRead() throws Exception {
        users(true);
        bobSends(p(me), 0, "Hi Ann");
        ActPMDigest d = launch();
        row(d, R.id.rvMessDigestList, "Bob").performClick();
        host.run();
        ActPMChat chat = (ActPMChat) host.top();
        server.api.pushes(me.getString("phone")); // delivered before the start
        long id = bobSends(p(me), 0, "Are you there?").getLong("messid");
        deliver();
        // The pushed message is added to the open chat with the server's id.
        assertEquals(2, messages(chat).getItemCount());
        assertEquals("Are you there?", last(chat).body);
        assertEquals(id, last(chat).id);
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted while the chat for that conversation is open.
        assertEquals(0, shadowOf(nm).size());
        host.back();
        assertFalse(shown(row(d, R.id.rvMessDigestList, "Bob"), R.id.prConvUnread));
    }

    /** The time colour of the chat's last row: light grey while an own message is unconfirmed. */
    private static int timeColor(Activity chat) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvMain);
        return ((TextView) rv.getChildAt(rv.getChildCount() - 1).findViewById(R.id.time)).getCurrentTextColor();
    }

    private ActPMChat open(ActPMDigest d, String name) {
        row(d, R.id.rvMessDigestList, name).performClick();
        host.run();
        return (ActPMChat) host.top();
    }

    @Test
    public void ownMessageConfirmedByItsPushAndOthersNotified() throws Exception {
        users(true);
        host.launch(ActMain.class);
        host.permissions(true);
        bobSends(p(me), 0, "Hi Ann");
        deliver();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is shown as one notification under this fixed id, with "sender: text" as its
        // text.
        Notification n = shadowOf(nm).getNotification(435346);
        assertEquals("Bob: Hi Ann", n.extras.getString(Notification.EXTRA_TEXT));
        // Launching the notification's saved intent stands for the user's tap and opens the chat
        // with Bob.
        host.launch(shadowOf(n.contentIntent).getSavedIntent()); // the user taps it
        ActPMChat chat = (ActPMChat) host.top();
        assertEquals("Hi Ann", last(chat).body);
        type(chat, R.id.etMessage, "Hello Bob");
        click(chat, R.id.btnSend);
        // An own message stays light grey until the push carrying it arrives; deliver() then turns
        // its time grey.
        assertEquals(Color.LTGRAY, timeColor(chat));
        deliver();
        assertEquals(0xFF666666, timeColor(chat));
        host.back();
        // The confirmed colour is kept when the chat is opened again from the list.
        assertEquals(0xFF666666, timeColor(open(host.find(ActPMDigest.class), "Bob")));
    }

    @Test
    public void longPressDeletesMessage() throws Exception {
        users(true);
        bobSends(p(me), 0, "Hi Ann");
        bobSends(p(me), 0, "Ride today?");
        bobSends(p(me), 0, "At eight");
        ActPMDigest d = launch();
        ActPMChat chat = open(d, "Bob");
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvMain);
        // A long press selects the row and shows the bottom menu, whose delete button removes the
        // selected message and hides the menu again.
        rv.getChildAt(1).performLongClick();
        assertTrue(messages(chat).getMessageAtPosition(1).selected);
        assertTrue(chat.findViewById(R.id.chatBottomMenu).isShown());
        click(chat, R.id.btnDeleteMessage);
        assertFalse(chat.findViewById(R.id.chatBottomMenu).isShown());
        assertEquals(2, messages(chat).getItemCount());
        assertEquals("At eight", messages(chat).getMessageAtPosition(1).body);

        // a reply that syncs, then the chat again
        type(chat, R.id.etMessage, "Ok");
        click(chat, R.id.btnSend);
        host.back();
        chat = open(d, "Bob");
        // After a later send syncs and the chat reopens, the deleted message stays gone: 3 rows,
        // with "At eight" still second.
        assertEquals(3, messages(chat).getItemCount());
        assertEquals("At eight", messages(chat).getMessageAtPosition(1).body);
    }

    @Test
    public void contactSearchRules() throws Exception {
        users(true);
        bobSends(p(me), 0, "Hi Ann");
        ActPMContactSearch s = host.launch(new Intent(Host.app(), ActPMContactSearch.class).putExtra("mode", "individual"));
        // Trimmed, " a \n\n" is one character, so the button stays disabled and the hint stays.
        type(s, R.id.etMessCntSearch, " a \n\n");
        assertFalse(s.findViewById(R.id.btnMessCntSearch).isEnabled());
        assertEquals("Type at least 2 characters", text(s, R.id.tvMessCntSearch));
        // Two characters enable the search and change the hint to "Press search"; a search that
        // matches nobody says so.
        type(s, R.id.etMessCntSearch, "zz");
        assertEquals("Press search", text(s, R.id.tvMessCntSearch));
        click(s, R.id.btnMessCntSearch);
        assertEquals("Nobody found", text(s, R.id.tvMessCntSearch));

        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(s, R.id.btnMessCntSearch);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No internet connection", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        // Confirming the no-internet alert closes the search screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertTrue(s.isFinishing());
    }

    @Test
    public void groupFormRules() throws Exception {
        users(true);
        Intent edit = new Intent(Host.app(), ActNewGroup.class).putExtra("mode", "editgroup").putExtra("convid", "g42")
                .putExtra("convname", "Gone group").putExtra("closed", 0);
        // Opened for editing with role 0, the form does not stay: the launch yields no activity.
        assertNull(host.launch(new Intent(edit).putExtra("role", 0)));
        ActNewGroup n = host.launch(new Intent(Host.app(), ActNewGroup.class));
        // The name is trimmed on Next, leaving "abc", which fails the 4-character minimum. No
        // group is created, so Bob's group search finds none.
        type(n, R.id.input_gname, "  abc ");
        next(n);
        assertEquals("abc", text(n, R.id.input_gname));
        assertEquals("At least 4 characters", ((TextInputLayout) n.findViewById(R.id.linput_name)).getError().toString());
        assertEquals(0, server.api.call("mess_contact_search", as(bob).put("pattern", "").put("mode", "group")).getJSONArray("pconvs").length());

        // With role 1 the form submits the edit for g42. The server's refusal keeps the form open
        // and shows the error text.
        n = host.launch(new Intent(edit).putExtra("role", 1));
        next(n);
        assertEquals(n, host.top());
        assertTrue(n.findViewById(R.id.tvError).isShown());
        assertEquals("Only the group's owner can edit it", text(n, R.id.tvError));
    }

    @Test
    public void chatSendRules() throws Exception {
        users(true);
        // Bob turns off receiving personal messages, so Ann's sends to him are refused.
        server.api.call("set_settings", as(bob).put("settingname", "pm_rcv").put("settingvalue", "0"));
        host.launch(new Intent(Host.app(), ActPMDigest.class).putExtra("pconv_id", p(bob)).putExtra("pconv_name", "Bob"));
        ActPMChat chat = (ActPMChat) host.top();
        // Whitespace alone sends nothing and opens the attachment menu instead.
        type(chat, R.id.etMessage, "  \n ");
        click(chat, R.id.btnSend);
        later(1);
        assertEquals(0, messages(chat).getItemCount());
        assertTrue(chat.findViewById(R.id.viewForMenuBehind).isShown());
        // Back closes the menu first; the chat stays on top.
        host.back();
        later(1);
        assertEquals(chat, host.top());
        type(chat, R.id.etMessage, "Hello Bob");
        // The message shows at once. After the send runs, the refused message is removed and a
        // toast reports it.
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals(1, messages(chat).getItemCount());
        host.run();
        assertEquals(0, messages(chat).getItemCount());
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAfterAFailedSendActsOnTheRowPressed() throws Exception {
        users(true);
        server.api.call("set_settings", as(bob).put("settingname", "pm_rcv").put("settingvalue", "0"));
        bobSends(p(me), 0, "Hi Ann");
        ActPMChat chat = open(launch(), "Bob");
        server.api.pushes(me.getString("phone")); // delivered before the start
        // Holding the service keeps Ann's send pending while Bob's next message arrives by push.
        host.hold.add(NetworkIntentService.class.getName());
        type(chat, R.id.etMessage, "Hello Bob");
        click(chat, R.id.btnSend);
        // Clearing the hold list lets later service starts run; the send already held waits for
        // release().
        host.hold.clear();
        bobSends(p(me), 0, "Are you there?");
        deliver();
        // After the failed row goes, Bob's message is the last row. The long press on the last
        // child must select that message, so deleting it leaves only "Hi Ann".
        host.release(); // the send fails: its row goes
        assertEquals("Are you there?", last(chat).body);
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.rvMain);
        rv.getChildAt(rv.getChildCount() - 1).performLongClick();
        assertTrue(last(chat).selected);
        click(chat, R.id.btnDeleteMessage);
        assertEquals(1, messages(chat).getItemCount());
    }

    /** An entry that is not an object, between two good ones. */
    private static JSONArray withBadEntry(JSONArray good) throws Exception {
        // Puts the number 0 between the first two entries; the given array must have at least two.
        return new JSONArray().put(good.get(0)).put(0).put(good.get(1));
    }

    @Test
    public void listsKeepTheEntriesPastABadOne() throws Exception {
        users(true);
        bobSends(p(me), 0, "Hi Ann");
        bobSends(p(me), 0, "Ride today?");
        newGroup(me, "Night riders", 0);
        ActPMDigest d = launch();
        DBhelper db = DBhelper.getInstance(d);
        AdapterPMDigest convs = (AdapterPMDigest) ((RecyclerView) d.findViewById(R.id.rvMessDigestList)).getAdapter();
        // Loading the conversations with a bad entry in the middle still gives exactly the two
        // good rows, Bob's and the group's.
        convs.addFromJSONArray(withBadEntry(new JSONArray(db.getPersConvsJSON())));
        Host.idle();
        assertEquals(2, convs.getItemCount());
        assertNotNull(row(d, R.id.rvMessDigestList, "Bob"));
        assertNotNull(row(d, R.id.rvMessDigestList, "Night riders"));

        ActPMChat chat = open(d, "Bob");
        JSONObject jo = new JSONObject(db.getPersMesssJSON(p(bob), 10));
        // The same holds for messages: Bob's two messages survive the bad entry between them.
        messages(chat).addFromJSONArrayString(jo.put("messarr", withBadEntry(jo.getJSONArray("messarr"))).toString());
        assertEquals(2, messages(chat).getItemCount());
    }
}
