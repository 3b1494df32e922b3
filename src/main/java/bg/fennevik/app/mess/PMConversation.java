/*
 * Holds one conversation entry parsed from a JSON object with one-letter keys, and formats its
 * last-message time for display, caching the text on first use; SortPMConvs orders these entries.
 */
package bg.fennevik.app.mess;

import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PMConversation {
    public String id;
    public String name;
    public long lastMessTime;
    public String lastMessTimeFormatted = null;
    public int unread = 0;
    public int ignored;
    public int role = 0;
    public int closed = 0;
    public int members = 0;
    public int waiting = 0;
    public int state = 0;

    /**
     * Keys are read in the order shown; the first missing or mistyped key is logged and stops
     * parsing, leaving that field and every later one at its default.
     */
    public PMConversation(JSONObject jo) {
        try {
            this.id = jo.getString("d");
            this.name = jo.getString("n");
            this.lastMessTime = jo.getLong("l");
            this.unread = jo.getInt("u");
            this.ignored = jo.getInt("i");
            this.members = jo.getInt("m");
            this.role = jo.getInt("r");
            this.closed = jo.getInt("c");
            this.waiting = jo.getInt("w");
            this.state = jo.getInt("s");

        } catch (Exception e) {
            Log.e("6666pmc", "Exception ", e);
        }
    }

    /**
     * Returns "" when lastMessTime is 0 or negative; otherwise it formats the milliseconds as day,
     * short month, two-digit year and 24-hour time in the default locale, and reuses that text on
     * later calls even if lastMessTime changes.
     */
    public String getDateTimeLastMess() {
        String reply;
        if (lastMessTime <= 0) {
            reply = "";
        } else {
            if (lastMessTimeFormatted != null) {
                reply = lastMessTimeFormatted;
            } else {
                try {
                    Timestamp stamp = new Timestamp(lastMessTime);
                    Date date = new Date(stamp.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy, HH:mm", Locale.getDefault());
                    lastMessTimeFormatted = sdf.format(date);
                    reply = lastMessTimeFormatted;
                } catch (Exception e) {
                    Log.e("6666pmc", "Exception ", e);
                    reply = "";
                }
            }
        }
        return reply;
    }
}
