/*
 * Checks the rules of the local SQLite store and preferences that chat features depend on, each
 * test working on a store obtained through DBhelper.getInstance or PrefManager.getInstance.
 * Conversation sync through insertJSONConvs both adds rooms and removes rooms the server no longer
 * lists, and the unread counts follow those removals. Tests that call fresh() first start from a
 * deleted database, so their counts do not include rows left by earlier tests. The JSON builders
 * produce the shape the sync methods parse.
 */
package bg.fennevik.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import bg.fennevik.app.Conversation;
import bg.fennevik.app.Host;
import bg.fennevik.app.mess.PMessage;

/** The local store's rules that the chat jobs rest on: room sync prunes, unread counts, read marks. */
@RunWith(RobolectricTestRunner.class)
public class DBhelperTest {

    /**
     * One conversation entry in the server's sync format. Only the id and name vary between tests;
     * the other fields are fixed values the parser accepts.
     */
    static JSONObject room(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("c", name).put("t", "20240131174500").put("adr", "")
                .put("typ", "0").put("s", "1").put("i", "0");
    }

    /**
     * One message entry. my is 0 for an incoming message and 1 for an own one; the body is "hi" in
     * Base64, and the a and n fields hold an empty Base64 value.
     */
    static JSONObject message(long id, String conv, int my) throws Exception {
        String empty = Base64.encodeToString(new byte[0], Base64.NO_WRAP);
        return new JSONObject().put("id", id).put("c", conv).put("my", my).put("phone", "100")
                .put("k", 0).put("m", Base64.encodeToString("hi".getBytes(), Base64.NO_WRAP)).put("x", 0).put("y", 0)
                .put("a", empty).put("t", "20990101120000").put("n", empty).put("l", "0").put("d", "0");
    }

    @Test
    public void roomSyncPrunesUnlistedRoomsAndCountsUnreadIncoming() throws Exception {
        DBhelper db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertJSONConvs(new JSONArray().put(room("1", "Sofia")).put(room("2", "Plovdiv")));
        // Messages 10 and 12 are incoming and 11 is Ivan's own, so the unread total is 2: own
        // messages never count.
        db.insertJSONMessages(true, new JSONArray().put(message(10, "1", 0)).put(message(11, "1", 1))
                .put(message(12, "2", 0)));
        assertEquals(2, db.getUnreadChat());

        // A sync listing only room 1, renamed, drops room 2 together with its unread message 12,
        // leaving the total at 1, and updates room 1's name.
        db.insertJSONConvs(new JSONArray().put(room("1", "Sofia Riders")));
        ArrayList<Conversation> convs = db.getConversations();
        assertEquals(1, convs.size());
        assertEquals("Sofia Riders", convs.get(0).name);
        assertEquals(1, convs.get(0).unread);
        assertEquals(1, db.getUnreadChat());

        // Marking the conversation read clears its remaining incoming message.
        db.markConvRead(1);
        assertEquals(0, db.getUnreadChat());
    }

    @Test
    public void emptyRoomSyncKeepsLocalRooms() throws Exception {
        DBhelper db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertJSONConvs(new JSONArray().put(room("5", "Varna")));
        // An empty list is not taken as "no rooms": the local room stays.
        db.insertJSONConvs(new JSONArray());
        assertEquals(1, db.getConversations().size());
    }

    /** A fresh install: the app's singletons and its database go. */
    static Context fresh() {
        new Host();
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("mldb");
        return app;
    }

    static PMessage pm(long id, String conv) {
        // The time value is offset by the id, so each message built here gets a distinct
        // timestamp.
        return new PMessage(id, conv, 0, 100, "Bob", "hi", 1700000000000L + id, 0, false, 0, 0, 0, 0, 0, 0, 0, "");
    }

    static int messages(DBhelper db, String conv) throws Exception {
        // Asks the store for up to 10 messages, which is enough for every conversation the tests
        // build.
        return new JSONObject(db.getPersMesssJSON(conv, 10)).getJSONArray("messarr").length();
    }

    @Test
    public void getConversationWhileAnotherThreadReads() throws Exception {
        DBhelper db = DBhelper.getInstance(fresh());
        db.insertJSONConvs(new JSONArray().put(room("1", "Sofia")));
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // The second thread lists the conversations while the main thread fetches one by id. Any
        // exception there is stored rather than lost with the thread.
        Thread other = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) db.getConversations();
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        other.start();
        for (int i = 0; i < 300; i++) assertEquals("Sofia", db.getConversation(1).name);
        // Joining first means the thread has finished before the stored failure is checked.
        other.join();
        assertNull(failed.get());
    }

    @Test
    public void groupInviteSettingAndInstallIdKeepTheirValues() {
        PrefManager pref = PrefManager.getInstance(fresh());
        // Turning group invites off and on again must not change the install id, and the stored
        // setting must be the one last written.
        pref.setGrpInvite(false);
        String id = pref.getInstallUUID();
        assertFalse(pref.getGrpInvite());
        pref.setGrpInvite(true);
        assertEquals(id, pref.getInstallUUID());
    }

    @Test
    public void groupNumberTakesNoOtherConversationsRow() throws Exception {
        DBhelper db = DBhelper.getInstance(fresh());
        // Two personal conversations exist before any group is added.
        db.insertPMessage(false, pm(5, "p100"), "Bob");
        db.insertPMessage(false, pm(6, "p200"), "Carl");
        // One group is created locally and one is joined. All four conversations must remain, and
        // each personal one must keep its message, so the groups' numbers did not reuse the
        // personal conversations' rows.
        db.insertNewGroup(1, "Night riders", 0, 0, 1);
        db.updateJoinGroup(new JSONObject().put("convid", "g2").put("n", "Sunday ride").put("closed", 0).put("state", 3));
        assertEquals(4, new JSONArray(db.getPersConvsJSON()).length());
        assertEquals(1, messages(db, "p100"));
        assertEquals(1, messages(db, "p200"));
    }

    @Test
    public void storeUpgradedFromVersion5NumbersConversationsPastNine() throws Exception {
        Context app = fresh();
        app.getDatabasePath("mldb").getParentFile().mkdirs();
        // An empty database marked with version 5 makes DBhelper start from an upgrade rather than
        // a new install.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mldb"), null);
        old.setVersion(5);
        old.close();
        DBhelper db = DBhelper.getInstance(app);
        // Conversation ids run from "p101" to "p1011", so the tenth and eleventh ones, such as
        // "p1010", have two-digit suffixes. All 11 must list and keep their own message.
        for (int i = 1; i <= 11; i++) db.insertPMessage(false, pm(i, "p10" + i), "Rider " + i);
        assertEquals(11, new JSONArray(db.getPersConvsJSON()).length());
        for (int i = 1; i <= 11; i++) assertEquals(1, messages(db, "p10" + i));
    }
}
