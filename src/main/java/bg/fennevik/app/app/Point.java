package bg.fennevik.app.app;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * One user or SOS point of the map, kept for its info window. time is epoch milliseconds.
 */
public class Point {
    private long phone;
    private double lat;
    private double lon;
    private String fbToken;
    private long time;
    private String info;
    private String name;

    public Point() {
    }

    public void setPhone(long phone) {
        this.phone = phone;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getFbToken() {
        return fbToken;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Date and time in the same form as the SOS marker titles.
     */
    public String getStringTime(Context context) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
