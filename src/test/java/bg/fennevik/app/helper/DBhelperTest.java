package bg.fennevik.app.helper;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import bg.fennevik.app.Conversation;

/** The local store's rules that the chat jobs rest on: room sync prunes, unread counts, read marks. */
@RunWith(RobolectricTestRunner.class)
public class DBhelperTest {

    static JSONObject room(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("c", name).put("t", "20240131174500").put("adr", "")
                .put("typ", "0").put("s", "1").put("i", "0");
    }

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
        db.insertJSONMessages(true, new JSONArray().put(message(10, "1", 0)).put(message(11, "1", 1))
                .put(message(12, "2", 0)));
        assertEquals(2, db.getUnreadChat());

        db.insertJSONConvs(new JSONArray().put(room("1", "Sofia Riders")));
        ArrayList<Conversation> convs = db.getConversations();
        assertEquals(1, convs.size());
        assertEquals("Sofia Riders", convs.get(0).name);
        assertEquals(1, convs.get(0).unread);
        assertEquals(1, db.getUnreadChat());

        db.markConvRead(1);
        assertEquals(0, db.getUnreadChat());
    }

    @Test
    public void emptyRoomSyncKeepsLocalRooms() throws Exception {
        DBhelper db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertJSONConvs(new JSONArray().put(room("5", "Varna")));
        db.insertJSONConvs(new JSONArray());
        assertEquals(1, db.getConversations().size());
    }
}
