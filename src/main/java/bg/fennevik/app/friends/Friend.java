/*
 * Holds one friend's record, filled from a JSON object, a JSON string, explicit values or another
 * Friend. It formats the accepted and last-online times, numbers laid out from year to second,
 * into display strings cached per object. A zero time means none and yields null.
 */
package bg.fennevik.app.friends;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Friend implements Serializable {
    public long phone;
    public String name;
    public String profileid;
    public long distkm;
    public String distformat;
    /**
     * Uses the same year-to-second number layout as lastonline, and zero means not set.
     */
    public long accepted;
    public long lastonline;
    private String acceptedFormatted=null;
    private String lastOnlineFormatted =null;
    public double x;
    public double y;

    public Friend(){
    }

    /**
     * The boxed Long arguments are unboxed into the fields, so a null phone or distance throws.
     */
    public Friend(Long pPhone, String pName, String pProfileid, Long pDistkm, String pDistFormat, long pAccepted, long pLastOnline, double pX, double pY) {
        this.phone= pPhone;
        this.name = pName;
        this.profileid = pProfileid;
        this.distkm=pDistkm;
        this.distformat=pDistFormat;
        this.accepted=pAccepted;
        this.lastonline=pLastOnline;
        this.x=pX;
        this.y=pY;
    }

    /**
     * Parses the string first. Invalid JSON or a missing key is logged, leaving the fields read so
     * far and defaults for the rest.
     */
    public Friend(String json) {
        try {
            JSONObject jo=new JSONObject(json);
            phone= jo.getLong("phone");
            name = jo.getString("name");
            profileid = jo.getString("profileid");
            distkm=jo.getLong("distkm");
            distformat=jo.getString("distformat");
            accepted=jo.getLong("accepted");
            lastonline=jo.getLong("last_online");
            x=jo.getDouble("x");
            y=jo.getDouble("y");
        }
        catch(Exception ex){
            Log.e("6666frnd","Exception ",ex);
        }
    }

    /**
     * Reads keys in order and stops at the first missing or mistyped one, keeping the earlier
     * fields and defaults after it. The last-online time comes from the key last_online.
     */
    public Friend(JSONObject jo) {
        try {
            phone= jo.getLong("phone");
            name = jo.getString("name");
            profileid = jo.getString("profileid");
            distkm=jo.getLong("distkm");
            distformat=jo.getString("distformat");
            accepted=jo.getLong("accepted");
            lastonline=jo.getLong("last_online");
            x=jo.getDouble("x");
            y=jo.getDouble("y");
        }
        catch(Exception ex){
            Log.e("6666fr","Exception ",ex);
        }
    }

    /**
     * Copies every public field and drops the cached formatted dates, so they follow the copied
     * values.
     */
    public void copyFrom(Friend src){
        this.phone= src.phone;
        this.name = src.name;
        this.profileid = src.profileid;
        this.distkm=src.distkm;
        this.distformat=src.distformat;
        this.accepted=src.accepted;
        this.lastonline=src.lastonline;
        this.acceptedFormatted=null;
        this.lastOnlineFormatted=null;
        this.x=src.x;
        this.y=src.y;
    }

    public String getDateAccepted(){
        if (accepted==0)
            return(null);
        // The cache is used only when non-empty, so a value that failed to parse is parsed again
        // on each call.
        if ((acceptedFormatted!=null) && (!TextUtils.isEmpty(acceptedFormatted)))
            return(acceptedFormatted);
        SimpleDateFormat fmtinput = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
        // Only the day, month and two-digit year are shown here, while getDateTimeLastOnline adds
        // the time.
        SimpleDateFormat fmtoutput=new SimpleDateFormat("d MMM yy",Locale.getDefault());
        try {
            Date dinp=fmtinput.parse(String.valueOf(accepted));
            acceptedFormatted = fmtoutput.format(dinp);
        }
        catch(Exception ex){
            acceptedFormatted="";
        }
        return (acceptedFormatted);
    }

    public String getDateTimeLastOnline(){
        if (lastonline==0)
            return(null);
        if ((lastOnlineFormatted!=null) && (!TextUtils.isEmpty(lastOnlineFormatted)))
            return(lastOnlineFormatted);
        SimpleDateFormat fmtinput = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
        SimpleDateFormat fmtoutput=new SimpleDateFormat("d MMM yy, HH:mm",Locale.getDefault());
        try {
            Date dinp=fmtinput.parse(String.valueOf(lastonline));
            lastOnlineFormatted = fmtoutput.format(dinp);
        }
        catch(Exception ex){
            lastOnlineFormatted ="";
        }
        return (lastOnlineFormatted);
    }
}
