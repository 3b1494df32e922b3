/*
 * Holds one SOS request as plain public fields, built either from a local database row or from a
 * server JSON object. Both factories pass values positionally to the single constructor, so all
 * three must keep the same order. Serializable lets an instance be passed whole between
 * components.
 */
package bg.fennevik.app;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SOS implements Serializable {
    public long id;
    public int type;
    public String prof;
    public String name;
    /**
     * Stored and copied as a raw int; no values are interpreted in this class.
     */
    public int conflict;
    public long phone;
    public String body;
    public long created;
    public double x, y;
    public String addr;
    public String dist;
    public int status;

    /**
     * The going count and the need flags are kept as raw ints from the row or JSON, not booleans,
     * so callers decide what non-zero means.
     */
    public int going;
    public int needTransp;
    public int needPeople;
    public int needJurist;
    public int needMedical;
    public int needRemont;
    public int needAccum;
    public int needFuel;

    /**
     * Argument order: identity and author, text and time, location and status, then going followed
     * by the seven need fields.
     */
    public SOS(long Id, int Tp, String Prof, String Nm, int Cnfl, long Ph, String Body, long Cr,
               double X, double Y, String Adr, String Dist, int St,
               int pGoing, int pNeedTransp, int pNeedPeople, int pNeedJurist,
               int pNeedMedical, int pNeedRemont, int pNeedAccum, int pNeedFuel) {
        id = Id;
        type = Tp;
        prof = Prof;
        name = Nm;
        conflict = Cnfl;
        phone = Ph;
        body = Body;
        created = Cr;
        x = X;
        y = Y;
        addr = Adr;
        dist = Dist;
        status = St;
        going = pGoing;
        needTransp = pNeedTransp;
        needPeople = pNeedPeople;
        needJurist = pNeedJurist;
        needMedical = pNeedMedical;
        needRemont = pNeedRemont;
        needAccum = pNeedAccum;
        needFuel = pNeedFuel;
    }

    /**
     * Column names differ from field names in places (need_transport for needTransp, addr for addr
     * but adr in Message), so the query must use exactly these names or getColumnIndex returns -1.
     */
    public static SOS fromCursor(Cursor cursor) {
        return new SOS(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("prof")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getInt(cursor.getColumnIndex("conflict")),
                cursor.getLong(cursor.getColumnIndex("phone")),
                cursor.getString(cursor.getColumnIndex("body")),
                cursor.getLong(cursor.getColumnIndex("created")),
                cursor.getDouble(cursor.getColumnIndex("x")),
                cursor.getDouble(cursor.getColumnIndex("y")),
                cursor.getString(cursor.getColumnIndex("addr")),
                cursor.getString(cursor.getColumnIndex("dist")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("going")),
                cursor.getInt(cursor.getColumnIndex("need_transport")),
                cursor.getInt(cursor.getColumnIndex("need_people")),
                cursor.getInt(cursor.getColumnIndex("need_jurist")),
                cursor.getInt(cursor.getColumnIndex("need_medical")),
                cursor.getInt(cursor.getColumnIndex("need_remont")),
                cursor.getInt(cursor.getColumnIndex("need_accum")),
                cursor.getInt(cursor.getColumnIndex("need_fuel"))
        );
    }

    /**
     * All twenty-one keys are required: a missing key or wrong type makes the constructor call
     * throw before it completes, the exception is only logged and null is returned.
     */
    public static SOS fromJSONObject(JSONObject joTheSOS) {
        SOS res = null;
        try {
            res = new SOS(
                    joTheSOS.getLong("id"),
                    joTheSOS.getInt("type"),
                    joTheSOS.getString("prof"),
                    joTheSOS.getString("name"),
                    joTheSOS.getInt("conflict"),
                    joTheSOS.getLong("phone"),
                    joTheSOS.getString("body"),
                    joTheSOS.getLong("created"),

                    joTheSOS.getDouble("x"),
                    joTheSOS.getDouble("y"),
                    joTheSOS.getString("addr"),
                    joTheSOS.getString("dist"),
                    joTheSOS.getInt("status"),

                    joTheSOS.getInt("going"),
                    joTheSOS.getInt("need_transport"),
                    joTheSOS.getInt("need_people"),
                    joTheSOS.getInt("need_jurist"),
                    joTheSOS.getInt("need_medical"),
                    joTheSOS.getInt("need_remont"),
                    joTheSOS.getInt("need_accum"),
                    joTheSOS.getInt("need_fuel"));
        } catch (Exception e) {Log.e("6666sos", "Exception ", e);}
        // Callers must check for null here; unlike a partially filled object, nothing is built on
        // failure.
        return res;
    }
}
