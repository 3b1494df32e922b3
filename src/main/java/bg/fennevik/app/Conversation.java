/*
 * Holds one conversation's fields and builds them from three sources: direct values, a JSON
 * object, or the current row of a database cursor. It implements Serializable, and all of its
 * fields are primitives or Strings.
 */
package bg.fennevik.app;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Conversation implements Serializable {
    public long id;
    public String name;
    public String created;
    public String addr;
    public int type;
    public int status;
    public int ignored;
    public int unread;

    public Conversation(long pId, String pName, String pCreated,
                        String pAddr, int pType, int pStatus, int pIgnored, int pUnread) {
        this.id = pId;
        this.name = pName;
        this.created = pCreated;
        this.addr = pAddr;
        this.type = pType;
        this.status = pStatus;
        this.ignored = pIgnored;
        this.unread = pUnread;
    }

    /**
     * Each missing key gets a default: 0 for id, ignored and unread, an empty string for the three
     * text fields, 1 for type and 2 for status.
     */
    public Conversation(JSONObject jo) {
        try {
            if (jo.has("id")) {
                this.id = jo.getLong("id");
            } else {
                this.id = 0;
            }
            if (jo.has("name")) {
                this.name = jo.getString("name");
            } else {
                this.name = "";
            }
            if (jo.has("created")) {
                created = jo.getString("created");
            } else {
                created = "";
            }
            if (jo.has("addr")) {
                this.addr = jo.getString("addr");
            } else {
                this.addr = "";
            }
            if (jo.has("type")) {
                type = jo.getInt("type");
            } else {
                type = 1;
            }
            if (jo.has("status")) {
                status = jo.getInt("status");
            } else {
                status = 2;
            }

            if (jo.has("ignored")) {
                ignored = jo.getInt("ignored");
            } else {
                ignored = 0;
            }
            if (jo.has("unread")) {
                unread = jo.getInt("unread");
            } else {
                unread = 0;
            }
        } catch (Exception e) {
            // A key that is present with a value of the wrong kind throws, and every field after
            // it is left at its Java default. If "type" holds "abc", then id, name, created and
            // addr are filled, while type, status, ignored and unread stay 0, so status ends up 0
            // rather than the default 2.
            Log.e("6666cv", "Exception ", e);
        }
    }

    /**
     * Reads the cursor's current row by column name, with the "_id" column supplying id, so the
     * cursor must already be positioned on a row.
     */
    public static Conversation fromCursor(Cursor cursor) {
        return new Conversation(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("created")),
                cursor.getString(cursor.getColumnIndex("addr")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("ignored")),
                cursor.getInt(cursor.getColumnIndex("unread"))
        );
    }
}
