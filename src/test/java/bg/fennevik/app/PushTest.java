/*
 * Tests how the app handles each kind of Firebase data message by feeding server-shaped payloads
 * to the app and checking the results. The payloads go through host.push, and the checks cover the
 * local DB through DBhelper, the notifications through Robolectric's NotificationManager shadow,
 * and the local broadcasts caught by a receiver. Most tests call start() first, which registers a
 * rider, opens the map and begins collecting broadcasts into a shared list. Each test then makes a
 * change on the fake server as the other rider through bob() or as(), builds the matching push
 * with data() or chat(), and delivers it. Some tests finish by tapping the notification and
 * checking which screen opens.
 */
package bg.fennevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bg.fennevik.app.friends.ActFriends;
import bg.fennevik.app.helper.DBhelper;
import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.app.mess.ActPMChat;

/** Pushes as Firebase delivers them: each one's DB change, notification and broadcast. */
public class PushTest extends JobTest {

    /**
     * Holds every local broadcast with one of start()'s actions, in arrival order. broadcast()
     * returns the first match, so a test that expects a second broadcast with the same action
     * clears this list first.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    JSONObject me, bob;

    /** A returning rider reaches the map, the app registered with the server and its DB filled; Bob rides nearby. */
    void start() throws Exception {
        // Ana is created before the app launches, so ActMain finds a returning rider. Bob rides at
        // 42.70/23.33, a position that the SOS and chat payloads below reuse.
        me = Users.me(server, "Ana");
        bob = Users.rider(server, "Bob", 42.70, 23.33);
        host.launch(ActMain.class);
        host.permissions(true);
        assertTrue(host.top() instanceof ActMap);
        // Only these five actions are captured. A broadcast with any other action never reaches
        // the list.
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"BROADCAST_SOS", "BROADCAST_CHAT", "BROADCAST_DELETE_CHAT", "BROADCAST_BADG", "BROADCAST_PCONV_CLOSED"}) {
            f.addAction(a);
        }
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, f);
    }

    /** A rider's call to the server from another device of theirs. */
    JSONObject as(JSONObject rider, String type, JSONObject in) throws Exception {
        // This mutates the caller's object by adding the rider's phone and mltoken, so the same
        // JSONObject should not be reused for a different rider.
        return server.api.call(type, in.put("phone", rider.getString("phone")).put("mltoken", rider.getString("mltoken")));
    }

    JSONObject bob(String type, JSONObject in) throws Exception {
        return as(bob, type, in);
    }

    /** A server JSON object as an FCM data message (all values strings) of type st. */
    static Map<String, String> data(String st, JSONObject o) {
        // Every value becomes its toString(), because FCM data carries strings only. For example
        // {"sos":7,"fr":1} becomes sos="7" and fr="1", and a nested object becomes its JSON text.
        Map<String, String> m = new HashMap<>();
        for (Iterator<String> i = o.keys(); i.hasNext(); ) {
            String k = i.next();
            m.put(k, o.opt(k).toString());
        }
        // The message type is put last, so any "st" key already in o is overwritten.
        m.put("st", st);
        return m;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user taps a notification: its intent goes to the host as the system's notification shade sends it. */
    void tap(Notification n) {
        // The shadow returns the Intent stored inside the PendingIntent, and the host then
        // launches it as if the notification shade had fired it.
        host.launch(shadowOf(n.contentIntent).getSavedIntent());
    }

    Intent broadcast(String action) {
        // Only the first broadcast with this action is returned, and null if there is none.
        for (Intent i : broadcasts) if (i.getAction().equals(action)) return i;
        return null;
    }

    /** Bob posts an SOS; it as the server lists it for Ana (the keys of push 16). */
    JSONObject postSos(String text) throws Exception {
        // sostype "1" is shown as "Accident" in the notification text checked below.
        JSONArray all = bob("post_sos", new JSONObject().put("sostype", "1").put("text", text).put("fbname", "Bob")
                .put("ycoord", "42.70").put("xcoord", "23.33")).getJSONArray("sos");
        // The last SOS in the list that post_sos returns is taken as the new one.
        int id = all.getJSONObject(all.length() - 1).getInt("sos");
        // The same SOS is looked up again from Ana's side, because that copy carries the fields
        // her push would carry, such as "fr".
        all = as(me, "get_map_data", new JSONObject()).getJSONArray("sos");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("sos") == id) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void newSosIsStoredNotifiedAndOpensTheSosList() throws Exception {
        start();
        JSONObject sos = postSos("Flat tyre");
        int id = sos.getInt("sos");
        host.push(data("16", sos));
        assertEquals("Flat tyre", DBhelper.getInstance(Host.app()).getSOS(id).body);
        // The SOS notification's id is the SOS id plus 10000, so an SOS with id 5 is notified as
        // 10005.
        Notification n = notifications().getNotification(id + 10000);
        assertEquals("Fennevik SOS", shadowOf(n).getContentTitle());
        // The text has the sender's name on the first line, then the SOS type and Ana's distance
        // to it.
        assertEquals("Bob\nAccident 710 m", shadowOf(n).getContentText().toString());
        assertNotNull(n.sound);
        Intent b = broadcast("BROADCAST_SOS");
        assertEquals("open", b.getStringExtra("action"));
        assertEquals(id, b.getIntExtra("id", 0));

        tap(n);
        assertTrue(host.top() instanceof ActSosList);
        assertTrue(host.texts().contains("Flat tyre"));
    }

    @Test
    public void sosPushNotifiesOnceAndSoundsByTheSosSettings() throws Exception {
        start();
        // This turns off the SOS sound for everyone, so only friends' SOS notifications keep their
        // sound.
        PrefManager.getInstance(Host.app()).setNotifSosIvent(false);
        JSONObject sos = postSos("Flat tyre");
        int id = sos.getInt("sos");
        host.push(data("16", sos));
        // The notification still appears, but without sound, because Bob is not a friend yet.
        assertNull(notifications().getNotification(id + 10000).sound);
        ((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The same SOS is pushed again after the shade is cleared, and no notification appears, so
        // an SOS already stored is not notified a second time.
        host.push(data("16", sos));
        assertTrue(notifications().getAllNotifications().isEmpty());
        // With SOS sound for friends only, a friend's SOS sounds.
        bob("friend_new", new JSONObject().put("friendphone", me.getString("phone")).put("pattern", ""));
        // After Ana accepts, the server marks Bob's next SOS with fr 1, which the assert below
        // confirms.
        as(me, "friend_request_accept", new JSONObject().put("friendphone", bob.getString("phone")));
        JSONObject friends = postSos("Chain broke");
        assertEquals(1, friends.getInt("fr"));
        host.push(data("16", friends));
        assertNotNull(notifications().getNotification(friends.getInt("sos") + 10000).sound);
    }

    @Test
    public void closedSosPushKeepsItClosedOrDeletesIt() throws Exception {
        start();
        JSONObject kept = postSos("Out of fuel"), gone = postSos("Chain broke");
        host.push(data("16", kept));
        host.push(data("16", gone));
        int k = kept.getInt("sos"), g = gone.getInt("sos");
        // The server-side close comes first, so the push matches what the server now holds.
        bob("close_sos_by_id", new JSONObject().put("id", String.valueOf(k)));
        // Cleared so that broadcast() finds the "close" broadcast, not the earlier "open" ones.
        broadcasts.clear();
        // A push of type 21 with a non-zero sosoff closes that SOS. With status 2 the local row
        // stays, marked closed.
        host.push(data("21", new JSONObject().put("sosoff", k).put("status", 2)));
        assertNull(notifications().getNotification(k + 10000));
        assertEquals(2, DBhelper.getInstance(Host.app()).getSOS(k).status);
        Intent b = broadcast("BROADCAST_SOS");
        assertEquals("close", b.getStringExtra("action"));
        assertEquals(k, b.getIntExtra("id", 0));

        bob("close_sos_by_id", new JSONObject().put("id", String.valueOf(g)));
        // With status -1 the notification goes too, and so does the local row itself.
        host.push(data("21", new JSONObject().put("sosoff", g).put("status", -1)));
        assertNull(notifications().getNotification(g + 10000));
        assertNull(DBhelper.getInstance(Host.app()).getSOS(g));
    }

    /** Ana as Bob's map shows her: her reported position. */
    JSONObject anaOnBobsMap() throws Exception {
        // "uc" is the list of riders on the map, matched here by Ana's phone. If she is not
        // listed, the result is null.
        JSONArray uc = bob("get_map_data", new JSONObject()).getJSONArray("uc");
        for (int i = 0; i < uc.length(); i++) {
            if (uc.getJSONObject(i).getString("phone").equals(me.getString("phone"))) return uc.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void heartbeatPushReportsTheFreshLocationAndFetchesSos() throws Exception {
        start();
        JSONObject sos = postSos("Flat tyre");
        // The new fix is only recorded on the device. The next assert shows the server still has
        // the position from registration.
        host.location(42.71, 23.35);
        assertEquals(42.6977, anaOnBobsMap().getDouble("y"), 1e-6);
        // A type 21 push with sosoff 0 closes nothing. It makes the app send its fresh location
        // and fetch SOS, which then gets stored and notified as a new one.
        host.push(data("21", new JSONObject().put("sosoff", 0)));
        assertEquals(42.71, anaOnBobsMap().getDouble("y"), 1e-6);
        assertEquals(23.35, anaOnBobsMap().getDouble("x"), 1e-6);
        assertEquals("Flat tyre", DBhelper.getInstance(Host.app()).getSOS(sos.getInt("sos")).body);
        assertNotNull(notifications().getNotification(sos.getInt("sos") + 10000));
    }

    @Test
    public void friendPushNotifiesAndOpensTheRequestsTab() throws Exception {
        start();
        bob("friend_new", new JSONObject().put("friendphone", me.getString("phone")).put("pattern", ""));
        // A type 23 push carries the message text in "m". It produces one notification and a
        // BROADCAST_BADG broadcast, and the map reloads when it gets that broadcast.
        host.push(data("23", new JSONObject().put("k", 1).put("m", "Bob asks to be your friend")));
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Friends", shadowOf(n).getContentTitle());
        assertEquals("Bob asks to be your friend", shadowOf(n).getContentText());
        assertNotNull(broadcast("BROADCAST_BADG"));
        // The map reloads on it: the drawer's friends item shows the request.
        NavigationView nav = host.top().findViewById(R.id.navigation_view);
        // The friends item's action view shows the pending request count.
        assertEquals("1", ((TextView) MenuItemCompat.getActionView(nav.getMenu().findItem(R.id.item_frnd))).getText().toString());

        tap(n);
        assertTrue(host.top() instanceof ActFriends);
        // The notification opens ActFriends on page 2, the requests tab, where Bob's request is
        // listed.
        assertEquals(2, ((ViewPager) host.top().findViewById(R.id.friendsViewpager)).getCurrentItem());
        assertTrue(host.texts().contains("Bob"));
    }

    /** Push 18 as the server sends a message to this rider: the rider's conversation id and name, the sender, its local id. */
    static JSONObject chat(long id, String c, String convName, JSONObject from, long l, String text) throws Exception {
        // The name fields v, n and a and the text m are Base64 of UTF-8, and t is the current time
        // as yyyyMMddHHmmss. By default z, i and k are 0 and s is 1, and tests override single
        // keys with put(). The sender's name comes from "name" and falls back to "Bob".
        return new JSONObject().put("id", id).put("c", c).put("z", 0).put("i", 0).put("v", b64(convName)).put("r", "")
                .put("phone", from.getString("phone")).put("l", l).put("n", b64(from.optString("name", "Bob"))).put("m", b64(text))
                .put("t", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())).put("k", 0).put("s", 1)
                .put("x", 23.33).put("y", 42.70).put("a", b64(""));
    }

    void push18(JSONObject chat) throws Exception {
        // The whole message goes as one string under the "chat" key, not as separate FCM fields.
        host.push(data("18", new JSONObject().put("chat", chat.toString())));
    }

    /** Bob sends a message; the server's id of it. */
    long bobSends(String conv, int type, String text) throws Exception {
        // The local id is the current time in milliseconds. Only the server's message id is
        // returned.
        return bob("chat_send", new JSONObject().put("name", "Bob").put("conv", conv).put("type", type).put("text", text)
                .put("localid", System.currentTimeMillis())).getLong("messid");
    }

    @Test
    public void roomMessagePushNotifiesAndOpensTheChat() throws Exception {
        start();
        long id = bobSends("1", 0, "Hello");
        push18(chat(id, "1", "Fennevik", bob, 0, "Hello"));
        // A message in room "1" counts as unread chat. A message in a "p" or "g" conversation
        // counts as personal instead.
        assertEquals(1, DBhelper.getInstance(Host.app()).getUnreadChat());
        // All room messages share notification id 435345, and personal conversations use 435346,
        // as below.
        Notification n = notifications().getNotification(435345);
        assertEquals("Fennevik chat", shadowOf(n).getContentTitle());
        assertEquals("Bob: Hello", shadowOf(n).getContentText());
        assertNotNull(n.sound);
        // The broadcast carries the message's server id and decoded text, so an open chat can add
        // it.
        Intent b = broadcast("BROADCAST_CHAT");
        assertEquals(id, b.getLongExtra("id", 0));
        assertEquals("Hello", b.getStringExtra("body"));

        tap(n);
        assertTrue(host.top() instanceof ActChat);
        assertTrue(host.texts().contains("Hello"));
    }

    @Test
    public void personalMessagePushNotifiesAndOpensTheConversation() throws Exception {
        start();
        // Each side names a personal conversation after the other rider's phone. Bob sends to "p"
        // plus Ana's phone, and Ana stores it as "p" plus Bob's phone.
        String conv = "p" + bob.getString("phone");
        long id = bobSends("p" + me.getString("phone"), 0, "Hi Ana");
        push18(chat(id, conv, "Bob", bob, 0, "Hi Ana"));
        assertEquals(1, DBhelper.getInstance(Host.app()).getUnreadPers());
        assertTrue(DBhelper.getInstance(Host.app()).getPersConvsJSON().contains(conv));
        Notification n = notifications().getNotification(435346);
        assertEquals("Fennevik Bob", shadowOf(n).getContentTitle());
        assertEquals("Bob: Hi Ana", shadowOf(n).getContentText());
        assertEquals(conv, broadcast("BROADCAST_CHAT").getStringExtra("c"));

        tap(n);
        assertTrue(host.top() instanceof ActPMChat);
        assertTrue(host.texts().contains("Hi Ana"));
    }

    @Test
    public void chatPushNotifiesOnlyWhenSoundingForeignAndUnmuted() throws Exception {
        start();
        // With s set to 0 the message is silent, with i set to 1 it is muted, and the group
        // message follows. None of the three notifies, yet all three count as unread.
        push18(chat(bobSends("1", 0, "quiet"), "1", "Fennevik", bob, 0, "quiet").put("s", 0));
        push18(chat(bobSends("1", 0, "muted"), "1", "Fennevik", bob, 0, "muted").put("i", 1));
        long g = bob("new_group", new JSONObject().put("name", "Riders").put("closed", 0)).getLong("newconv");
        as(me, "join_group", new JSONObject().put("conv", "g" + g));
        push18(chat(bobSends("g" + g, 0, "group"), "g" + g, "Riders", bob, 0, "group"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(3, DBhelper.getInstance(Host.app()).getUnreadChat() + DBhelper.getInstance(Host.app()).getUnreadPers());

        // Chat sound only for friends: a friend's message sounds, another's is silent.
        PrefManager.getInstance(Host.app()).setNotifMesIvent(false);
        // With chat sound for friends only, the fr flag decides the sound, and notification 435345
        // is replaced each time.
        push18(chat(bobSends("1", 0, "friend"), "1", "Fennevik", bob, 0, "friend").put("fr", 1));
        assertNotNull(notifications().getNotification(435345).sound);
        push18(chat(bobSends("1", 0, "stranger"), "1", "Fennevik", bob, 0, "stranger"));
        assertNull(notifications().getNotification(435345).sound);
        // The room notification now counts the room's messages instead of quoting one: quiet,
        // muted, friend and stranger make 4. The group message is not in that count.
        assertEquals("4 " + Host.app().getString(R.string.count_push_mes), shadowOf(notifications().getNotification(435345)).getContentText());
    }

    @Test
    public void openChatVibratesAndOwnEchoReplacesTheSentCopy() throws Exception {
        start();
        // Room 1 is stored as the current room before ActChat opens.
        PrefManager.getInstance(Host.app()).setChatRoom(1);
        host.launch(new Intent(Host.app(), ActChat.class));
        // While that room is open, a message vibrates instead of notifying and shows at once in
        // the chat.
        push18(chat(bobSends("1", 0, "Hello"), "1", "Fennevik", bob, 0, "Hello"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
        assertTrue(host.texts().contains("Hello"));

        ActChat chat = (ActChat) host.top();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hi all");
        chat.findViewById(R.id.btnSend).performClick();
        // Runs the send so that the server holds the message before it is looked up.
        host.run();
        JSONObject sent = null;
        JSONArray mine = as(me, "get_chat_max", new JSONObject().put("maxid", 0)).getJSONArray("chat");
        // The sent message is the one with my equal to 1. If there are several, the last one wins.
        for (int i = 0; i < mine.length(); i++) if (mine.getJSONObject(i).getInt("my") == 1) sent = mine.getJSONObject(i);
        // The name is set so chat() does not fall back to "Bob". The push echoes Ana's own message
        // with the local id the server recorded, so the app can match it to the copy it stored on
        // sending.
        push18(chat(sent.getLong("id"), "1", "Fennevik", me.put("name", "Ana"), sent.getLong("l"), "Hi all"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        int copies = 0;
        for (Message m : DBhelper.getInstance(Host.app()).getMessages(1, 100)) {
            if (m.body.equals("Hi all")) {
                copies++;
                // The only remaining copy carries the server's id, so the echo replaced the local
                // copy and did not add a second one.
                assertEquals(sent.getLong("id"), m.id);
            }
        }
        assertEquals(1, copies);
        // The -1 limit keeps trailing empty strings, so the number of pieces minus one is the
        // number of times "Hi all" appears on screen.
        assertEquals(1, host.texts().split("Hi all", -1).length - 1);
    }

    @Test
    public void deletedRoomMessagePushRemovesItAndItsDownloadedPicture() throws Exception {
        start();
        server.api.setFlags(bob.getString("phone"), 1, 0);
        // Type 1 messages carry picture metadata as JSON, with "id" as the upload id. Ids 12 and 2
        // differ, although 2 is a suffix of 12.
        String twelve = "{\"id\":12,\"tw\":100,\"th\":80,\"s\":5000}", two = "{\"id\":2,\"tw\":100,\"th\":80,\"s\":5000}";
        long a = bobSends("1", 1, twelve), b = bobSends("1", 1, two);
        // k is set to 1 on both pushes, matching the type 1 sent.
        push18(chat(a, "1", "Fennevik", bob, 0, twelve).put("k", 1));
        push18(chat(b, "1", "Fennevik", bob, 0, two).put("k", 1));
        // Where ActChat's download keeps a room's pictures: picture 12 was opened, picture 2 was not.
        File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RideChat/Fennevik/12.jpg");
        // Only 12.jpg is created, so the first delete, of upload 2, has no file of its own.
        pic.getParentFile().mkdirs();
        new FileOutputStream(pic).close();

        bob("del_chat_by_id", new JSONObject().put("id", b));
        // A type 22 push deletes a message by server id and names its upload_id, which decides
        // which picture file is removed.
        host.push(data("22", new JSONObject().put("id", b).put("upload_id", 2)));
        // Deleting upload 2 left 12.jpg in place.
        assertTrue(pic.exists());
        bob("del_chat_by_id", new JSONObject().put("id", a));
        // Cleared so that the delete broadcast is the only one checked.
        broadcasts.clear();
        host.push(data("22", new JSONObject().put("id", a).put("upload_id", 12)));
        // With both messages gone the room is empty, so its notification is gone as well.
        assertTrue(DBhelper.getInstance(Host.app()).getMessages(1, 100).isEmpty());
        assertNull(notifications().getNotification(435345));
        assertEquals(a, broadcast("BROADCAST_DELETE_CHAT").getLongExtra("id", 0));
        assertFalse(pic.exists());
    }

    /** Bob's group "Riders" that Ana joined, as the server lists it for her (the keys of push 26). */
    JSONObject riders() throws Exception {
        long g = bob("new_group", new JSONObject().put("name", "Riders").put("closed", 0)).getLong("newconv");
        as(me, "join_group", new JSONObject().put("conv", "g" + g));
        // The first entry is taken, since Ana is in no other personal conversation at this point.
        return as(me, "get_chat_max", new JSONObject().put("maxid", 0)).getJSONArray("pconvsync").getJSONObject(0);
    }

    @Test
    public void personalConversationPushAddsOrChangesIt() throws Exception {
        start();
        JSONObject row = riders();
        // A type 26 push carries a conversation row. "d" is its id and "n" its name.
        host.push(data("26", row));
        JSONArray local = new JSONArray(DBhelper.getInstance(Host.app()).getPersConvsJSON());
        assertEquals(row.getString("d"), local.getJSONObject(0).getString("d"));
        assertEquals("Riders", local.getJSONObject(0).getString("n"));
        // Renaming on the server uses new_group in editgroup mode for the same conversation.
        bob("new_group", new JSONObject().put("name", "Night riders").put("closed", 0).put("mode", "editgroup").put("conv", row.getString("d")));
        // A second push for the same "d" updates the row in place, so the local list still has
        // exactly one entry.
        host.push(data("26", row.put("n", "Night riders")));
        local = new JSONArray(DBhelper.getInstance(Host.app()).getPersConvsJSON());
        assertEquals(1, local.length());
        assertEquals("Night riders", local.getJSONObject(0).getString("n"));
    }

    @Test
    public void removedPersonalConversationPushDeletesItAndClosesItsScreen() throws Exception {
        start();
        JSONObject row = riders();
        String g = row.getString("d");
        host.push(data("26", row));
        // An unread message is added so the test can check that removal also clears the unread
        // count.
        push18(chat(bobSends(g, 0, "Ride at 8"), g, "Riders", bob, 0, "Ride at 8"));
        host.launch(new Intent(Host.app(), ActPMChat.class).putExtra("pconv_id", g)
                .putExtra("pconv_name", "Riders").putExtra("fromnotification", "no"));
        assertTrue(host.texts().contains("Ride at 8"));

        bob("del_pers_conv", new JSONObject().put("conv", g));
        // A type 25 push removes the conversation, its unread messages and its open ActPMChat. The
        // map is left on top.
        host.push(data("25", new JSONObject().put("conv", g)));
        assertEquals("[]", DBhelper.getInstance(Host.app()).getPersConvsJSON());
        assertEquals(0, DBhelper.getInstance(Host.app()).getUnreadPers());
        assertEquals(g, broadcast("BROADCAST_PCONV_CLOSED").getStringExtra("conv"));
        assertTrue(host.top() instanceof ActMap);
    }

    @Test
    public void pushesAreDroppedWhileUnregistered() throws Exception {
        // start() is not called, so the app has no registered rider, and the friend push produces
        // no notification.
        host.launch(ActMain.class);
        assertTrue(host.top() instanceof ActMap);
        host.push(data("23", new JSONObject().put("k", 1).put("m", "Bob asks to be your friend")));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefreshRecordsThatTheTokenWasFetched() {
        // The service is built, created and then handed a token refresh directly, with no Firebase
        // call.
        Robolectric.buildService(MyInstIDListSrv.class).create().get().onTokenRefresh();
        assertTrue(Host.app().getSharedPreferences("fennevik", Context.MODE_PRIVATE).getBoolean("SENT_TOKEN", false));
    }
}
