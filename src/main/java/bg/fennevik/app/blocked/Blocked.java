/*
 * Holds one blocked contact parsed from a JSON object and turns its block time, a number laid out
 * from year to second, into a short display string that is computed once and cached on the object.
 */
package bg.fennevik.app.blocked;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class Blocked implements Serializable {
    public String name;
    public long phone;
    long timeBlocked;
    private String timeBlockedFormatted =null;

    Blocked(JSONObject jo){
        try {
            phone =jo.getLong("phone");
            name= jo.getString("name");
            timeBlocked=jo.getLong("timeblocked");
        }
        catch(Exception ex){
            Log.e("6666bl","Exception ",ex);
        }
    }

    String getDateBlocked() {
        if (timeBlocked == 0)
            return(null);
        // An empty cache also means an earlier parse failed, so a bad value is parsed again on
        // each call and keeps returning the empty string.
        if (timeBlockedFormatted ==null || TextUtils.isEmpty(timeBlockedFormatted)){
            SimpleDateFormat fmtinput = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            SimpleDateFormat fmtoutput = new SimpleDateFormat("d MMM yy HH:mm", Locale.getDefault());
            try {
                Date dinp=fmtinput.parse(String.valueOf(timeBlocked));
                timeBlockedFormatted = fmtoutput.format(dinp);
            }
            catch(Exception ex){
                timeBlockedFormatted ="";
            }
        }
        return (timeBlockedFormatted);
    }
}
