/*
 * Holds one chat message as plain public fields and builds it from one of three sources: the full
 * argument list, a JSON object with one-letter keys, or a database cursor row. copyFrom overwrites
 * an existing instance in place from another one. Two display strings are formatted lazily from
 * created (epoch milliseconds) and cached in private fields, so each SimpleDateFormat pass runs at
 * most once per message while its result is non-empty. Serializable lets the whole object, caches
 * included, travel between components.
 */
package bg.fennevik.app;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class Message implements Serializable {
    public long id, convId;
    public int my;
    public long phone;
    public String name, body, dist;
    public long created;
    public int type;
    public boolean isNew;
    public long localId;
    /**
     * Defaults for the upload and size fields.
     */
    public long uploadId = 0;
    public int tWidth = 0;
    public int tHeight = 0;
    public long normSize = 0;
    public double x, y;
    public boolean selected = false;

    private String timestampInfoFormatted = null;
    private String timestampDateSeparatorFormatted = null;
    
    /**
     * ChatRVAdapter caches the created day here; -1 until it is computed.
     */
    int yearOfCreated = -1;
    int dayOfYearCreated = -1;
    public String adr = "";

    /**
     * Parameter order must match the argument order in fromCursor, which passes values
     * positionally.
     */
    public Message(long pId, long pConvId, int pMy, long pPhone, String sName, String sBody, String sDist,
                   long pCreated, int iType, boolean bNew, long lLocalId, long lUploadId,
                   int iTWidth, int iTHeight, long lNormSize, double dX, double dY, String sAdr) {
        id = pId;
        convId = pConvId;
        my = pMy;
        phone = pPhone;
        name = sName;
        body = sBody;
        dist = sDist;
        created = pCreated;
        type = iType;
        isNew = bNew;
        localId = lLocalId;
        uploadId = lUploadId;
        tWidth = iTWidth;
        tHeight = iTHeight;
        normSize = lNormSize;
        x = dX;
        y = dY;
        adr = sAdr;
    }

    /**
     * Keys are read in alphabetical order, and any missing key or wrong type ends parsing there:
     * the exception is logged and thrown on as an IllegalArgumentException, so no half-filled
     * message is returned.
     */
    public Message(JSONObject jo) {
        try {
            adr = jo.getString("a");
            body = jo.getString("b");
            convId = jo.getLong("c");
            dist = jo.getString("d");
            isNew = jo.getBoolean("e");
            tHeight = jo.getInt("h");
            id = jo.getLong("i");
            localId = jo.getLong("l");
            my = jo.getInt("m");
            name = jo.getString("n");
            phone = jo.getLong("p");
            created = jo.getLong("r");
            type = jo.getInt("t");
            uploadId = jo.getLong("u");
            tWidth = jo.getInt("w");
            x = jo.getDouble("x");
            y = jo.getDouble("y");
            normSize = jo.getLong("z");
        } catch (Exception e) {Log.e("6666mes", "Exception ", e); throw new IllegalArgumentException(e);}
    }

    public int getType() { return type; }

    /**
     * Each column is looked up by name, so the query must select all eighteen columns; isnew
     * becomes true only for the stored value 1.
     */
    public static Message fromCursor(Cursor cursor) {
        return new Message(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("conv_id")),
                cursor.getInt(cursor.getColumnIndex("my")),
                cursor.getLong(cursor.getColumnIndex("phone")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("body")),
                cursor.getString(cursor.getColumnIndex("dist")),
                cursor.getLong(cursor.getColumnIndex("created")),
                cursor.getInt(cursor.getColumnIndex("message_type")),
                cursor.getInt(cursor.getColumnIndex("isnew"))==1,
                cursor.getLong(cursor.getColumnIndex("local_id")),
                cursor.getLong(cursor.getColumnIndex("upload_id")),
                cursor.getInt(cursor.getColumnIndex("twidth")),
                cursor.getInt(cursor.getColumnIndex("theight")),
                cursor.getLong(cursor.getColumnIndex("normsize")),
                cursor.getDouble(cursor.getColumnIndex("x")),
                cursor.getDouble(cursor.getColumnIndex("y")),
                cursor.getString(cursor.getColumnIndex("adr")));
    }

    /**
     * Copies the eighteen data fields and leaves selected as it was; the two cached format strings
     * and the year/day fields are reset, so they are computed again from the new created.
     */
    void copyFrom(Message src) {
        id = src.id;
        convId = src.convId;
        my = src.my;
        phone = src.phone;
        name = src.name;
        body = src.body;
        dist = src.dist;
        created = src.created;
        type = src.type;
        isNew = src.isNew;
        localId = src.localId;
        uploadId = src.uploadId;
        tWidth = src.tWidth;
        tHeight = src.tHeight;
        normSize = src.normSize;
        x = src.x;
        y = src.y;
        adr = src.adr;
        timestampInfoFormatted = null;
        timestampDateSeparatorFormatted = null;
        yearOfCreated = -1;
        dayOfYearCreated = -1;
    }

    /**
     * Formats as day, full month name and four-digit year in the device's default locale and time
     * zone; returns an empty string if formatting throws.
     */
    private String timeSeparatorStyle(long milliseconds) {
        String res = "";

        try {
            Timestamp timestamp = new Timestamp(milliseconds);
            java.util.Date date = new java.util.Date(timestamp.getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            res = dateFormat.format(date);
        } catch (Exception e) {Log.e("6666mes", "Exception ", e);}

        return res;
    }

    /**
     * An empty cached value is treated as not yet computed, so a failed format is retried on every
     * call.
     */
    String getTimeDateSeparator() {
        String timeWithDate;
        if (timestampDateSeparatorFormatted != null && !isEmpty(timestampDateSeparatorFormatted)) {
            timeWithDate = timestampDateSeparatorFormatted;
        } else {
            timestampDateSeparatorFormatted = timeSeparatorStyle(created);
            timeWithDate = timestampDateSeparatorFormatted;
        }
        return timeWithDate;
    }

    public static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Same as timeSeparatorStyle but with abbreviated month, two-digit year and 24-hour time,
     * giving a string shaped like "5 Mar 21, 14:07" in an English locale.
     */
    private String timeWithDate(long milliseconds) {
        String res = "";

        try {
            Timestamp timestamp = new Timestamp(milliseconds);
            java.util.Date date = new java.util.Date(timestamp.getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy, HH:mm", Locale.getDefault());
            res = dateFormat.format(date);
        } catch (Exception e) {
            Log.e("6666mes", "Exception ", e);
        }
        return res;
    }

    /**
     * Caches like getTimeDateSeparator, using the Android TextUtils check instead of the local
     * isEmpty.
     */
    String getTimeInfoCreated() {
        String timeWithDate;
        if (timestampInfoFormatted != null && !TextUtils.isEmpty(timestampInfoFormatted)) {
            timeWithDate = timestampInfoFormatted;
        } else {
            timestampInfoFormatted = timeWithDate(created);
            timeWithDate = timestampInfoFormatted;
        }
        return timeWithDate;
    }
}
