/*
 * Represents one chat message, built either field by field or from a JSON object with one-letter
 * keys, and serializable. It caches two formatted forms of its creation time, and PMChatAdapter
 * stores the creation year and day of year in package-level fields to speed up date-separator
 * checks. The selected flag is view state that the adapter sets and clears.
 */
package bg.fennevik.app.mess;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PMessage implements Serializable {
    public long id;
    public String convId;
    public int my;
    public long phone;
    public String name;
    public String body;
    public long created;
    public int type;
    public long uploadId = 0;
    public int tWidth = 0, tHeight = 0;
    public long normSize = 0;
    public boolean isNew;
    public long localId;
    public double x, y;
    public boolean selected = false;
    /**
     * Cached formatted strings; null or empty means not yet computed, so a failed format that
     * returned "" is retried.
     */
    private String timestampInfoFormatted = null;
    private String timestampDateSeparatorFormatted = null;

    /**
     * -1 means not yet computed; PMChatAdapter's same-date check fills these in.
     */
    int yearOfCreated = -1;
    int dayOfYearCreated = -1;
    public String adr = "";

    public PMessage(long pId, String pConvId, int pMy, long pPhone, String pName, String pBody, long pCreated,
                    int pType, boolean pIsNew, long pLocalId, long pUploadId, int pTWidth, int pTHeight, long pNormSize, double px, double py, String padr) {
        id = pId;
        convId = pConvId;
        my = pMy;
        phone = pPhone;
        name = pName;
        body = pBody;
        created = pCreated;
        type = pType;
        isNew = pIsNew;
        localId = pLocalId;
        uploadId = pUploadId;
        tWidth = pTWidth;
        tHeight = pTHeight;
        normSize = pNormSize;
        x = px;
        y = py;
        adr = padr;
    }

    /**
     * Keys are read in the order shown, starting with "a"; the first missing or mistyped key is
     * logged and leaves that field and every later one at its default, so a message lacking "a"
     * keeps adr as "" and nothing else is set.
     */
    public PMessage(JSONObject jo) {
        try {
            this.adr = jo.getString("a");

            this.body = jo.getString("b");
            this.convId = jo.getString("c");

            // "true" or "1" marks the message as new; any other string, including "false" and "0",
            // leaves it old.
            switch (jo.getString("e")) {
                case "true":
                case "1":
                    this.isNew = true;
                    break;
                case "false":
                case "0":
                default:
                    this.isNew = false;
                    break;
            }

            this.tHeight = jo.getInt("h");
            this.id = jo.getLong("i");
            this.localId = jo.getLong("l");
            this.my = jo.getInt("m");
            this.name = jo.getString("n");
            this.phone = jo.getLong("p");
            this.created = jo.getLong("r");
            this.type = jo.getInt("t");
            this.uploadId = jo.getLong("u");
            this.tWidth = jo.getInt("w");

            this.x = jo.getDouble("x");
            this.y = jo.getDouble("y");
            this.normSize = jo.getLong("z");

        } catch (Exception e) {
            Log.e("6666pm", "Exception ", e);
        }

    }

    public int getType() {
        return type;
    }

    /**
     * True for null or zero-length input.
     */
    public static boolean isEmpty(@Nullable CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Formats as day, full month name and four-digit year in the default locale for the date
     * separator rows, or returns "" if formatting throws.
     */
    private String timeSeparatorStyle(long time) {
        String reply;

        try {
            Timestamp stamp = new Timestamp(time);
            Date date = new Date(stamp.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            reply = sdf.format(date);

        } catch (Exception e) {
            Log.e("6666pm", "Exception ", e);
            reply = "";
        }

        return reply;
    }

    String getTimeDateSeparator() {
        // Formats once from created and reuses the result; an empty result is rebuilt on the next
        // call.
        if (timestampDateSeparatorFormatted == null || PMessage.isEmpty(timestampDateSeparatorFormatted)) {
            this.timestampDateSeparatorFormatted = timeSeparatorStyle(created);
        }
        return this.timestampDateSeparatorFormatted;
    }

    String getTimeInfoCreated() {
        if (timestampInfoFormatted == null || PMessage.isEmpty(timestampInfoFormatted)) {
            this.timestampInfoFormatted = timeWithDate(created);
        }
        return this.timestampInfoFormatted;
    }

    /**
     * Uses the same pattern as PMConversation's last-message time: day, short month, two-digit
     * year and 24-hour time.
     */
    private String timeWithDate(long time) {
        String reply;

        try {
            Timestamp stamp = new Timestamp(time);
            Date date = new Date(stamp.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy, HH:mm", Locale.getDefault());
            reply = sdf.format(date);

        } catch (Exception e) {
            Log.e("6666pm", "Exception ", e);
            reply = "";
        }

        return reply;
    }
}
