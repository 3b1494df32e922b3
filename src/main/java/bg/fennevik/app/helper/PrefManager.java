/*
 * Keeps the app's settings and session state in one private SharedPreferences file behind a lazily
 * created singleton, so getInstance has to run before any read or write. Each value has a fixed
 * key constant. Setters put through one shared editor and commit, and getters read back with a
 * per-key default that applies until the first write or after clearSession. The SOS, chat,
 * private-message and group-invite flags and the in, sh and maxdist strings are also handed to
 * saveToServer under server-side names, which can differ from the local keys. getInstallUUID
 * creates a lasting id on first use, or takes over an id found under the group-invite key.
 */
package bg.fennevik.app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import bg.fennevik.app.NetworkIntentService;

import java.util.Random;

/**
 * Process-wide store for app settings and session state in the "fennevik" SharedPreferences file.
 * Every setter calls commit(), so each write is synchronous and on disk before the method returns.
 * Setters for user-facing settings also push the new value to the server when a network is
 * connected.
 */
public class PrefManager
{
    /**
     * Kept from the first getInstance call; saveToServer uses it to start the network service and
     * isOnline uses it to look up the connectivity service.
     */
    private Context context;
    private final SharedPreferences pref;
    /**
     * One editor is shared by every setter, so a put from one method is written by whichever
     * commit runs next; each setter commits right after its put to keep its write from waiting on
     * another call.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static PrefManager instance = null;
    private static final String PREF_NAME = "fennevik";

    private static final String SENT_TOKEN = "SENT_TOKEN";
    private static final String KEY_GPS_ENABLED = "key_gps_enabled";
    private static final String KEY_FB_LOGGED = "FBLoggedIn";
    private static final String KEY_SETTINGS_IN = "in";
    private static final String KEY_SETTINGS_IN_FR = "in_fr";
    private static final String KEY_SETTINGS_SH = "sh";
    private static final String KEY_PR_type = "prof_type";
    private static final String KEY_SETTINGS_SH_FR = "sh_fr";
    private static final String KEY_SETTINGS_MAX_DIST = "maxdist";
    private static final String KEY_SETTINGS_MAP_ZOOM = "mapzoom";
    private static final String KEY_SETTINGS_MARKER_SIZE = "markerSize";
    /**
     * getGrpInvite reads this key as a boolean, and getInstallUUID also reads it as a possible
     * String id, so it can hold either type.
     */
    private static final String KEY_SETTINGS_GRP_INVITE = "grp_invite";
    private static final String KEY_SETTINGS_NOTIF_FOR_MES = "mesIvent";
    private static final String KEY_SETTINGS_NOTIF_FOR_MES_FR = "mesIventFr";
    private static final String KEY_SETTINGS_NOTIF_FOR_PMES = "pmes_sound";
    private static final String KEY_SETTINGS_NOTIF_FOR_SOS = "sosIvent";
    private static final String KEY_SETTINGS_RECV_PMES = "pmes_recv";
    private static final String KEY_SETTINGS_RECV_PMES_FR = "pmes_recvfr";
    private static final String KEY_SETTINGS_NOTIF_FOR_PMES_FR = "pmes_soundfr";
    private static final String KEY_SETTINGS_NOTIF_FOR_SOS_FR  = "sosIventFr";
    private static final String KEY_SETTINGS_NOT_SLEEP = "sleep";
    private static final String KEY_USER_REG_INFO = "kuri";
    private static final String KEY_INSTALL_UUID = "install_uuid";

    private static final String KEY_CHAT_OPEN = "KEY_CHAT_OPEN";
    private static final String KEY_PCHAT_OPEN = "KEY_PCHAT_OPEN";

    private static final String KEY_ASKING_PERMS = "KEY_ASKING_PERMS";

    private static final String KEY_TEST = "key_test";
    private static final String KEY_ADMIN = "key_admin";
    private static final String KEY_SHOW_MODE = "show_mode";

    private static final String KEY_ACTMAIN_ASKED_PERMISS = "gps_actmain_asked";

    private static final String KEY_X = "KEY_X";
    private static final String KEY_Y = "KEY_Y";

    private static final String KEY_IS_MLTOKEN = "mltoken";
    private static final String KEY_name = "fbname";
    private static final String KEY_email = "fbemail";
    private static final String KEY_FB_ID = "fb_id";
    private static final String KEY_FB_PICURL = "fb_picurl";
    private static final String KEY_CHAT_ROOM = "chat_room";
    private static final String KEY_SEL_COUNTRY = "reg_sel_country";
    private static final String KEY_COUNTRY = "key_country";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_RESOLV_ERR_MA = "maResolvingError";
    private static final String KEY_LOC_TO_BROADCAST = "hashGjkh";
    private static final String KEY_PHONE_REGISTERED = "getPhoneRegistered";
    private static final String KEY_ENTERED_PHONE = "reg_entered_phone";
    private static final String KEY_RESPONSE_get_map_data = "resp_get_map_data";
    private static final String KEY_RESPONSE_get_sos_data = "resp_get_sos_data";
    private static final String KEY_REG_STATE = "reg_state";
    private static final String KEY_DB_FILLED = "db_filled";
    private static final String KEY_SHOWED_MAP_ALERT = "showedmapalert";
    private static final String KEY_NEW_UNREG = "new_unregistered";

    /**
     * Private so the only way in is getInstance; the file name and MODE_PRIVATE fix which file
     * every getter and setter shares.
     */
    private PrefManager(Context pContext)
    {
        Log.e("6666pref","Pref constructor");
        this.context = pContext;
        this.pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = pref.edit();
    }

    /**
     * Synchronized so two threads calling first at the same time cannot build two instances. Only
     * the first caller's context is stored, and contexts passed later are ignored.
     */
    public static synchronized PrefManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new PrefManager(context);
        }
        return instance;
    }


    /**
     * Removes every key, including the install id and all settings, so later getters return their
     * defaults and the next getInstallUUID makes a fresh id; nothing is sent to the server.
     */
    public void clearSession()
    {
        editor.clear();
        editor.commit();
    }

    /**
     * pKey shares the file with the named constants, so passing one of them overwrites that value.
     * Storing a String under a key that another getter reads as boolean, int or long makes that
     * getter throw ClassCastException.
     */
    public void setDynamic(String pKey, String pVal){
        editor.putString(pKey, pVal);
        editor.commit();
    }

    public void setTest(int pStatus)
    {
        editor.putInt(KEY_TEST, pStatus);
        editor.commit();
    }

    public void setGPSEnabled(int pStatus)
    {
        editor.putInt(KEY_GPS_ENABLED, pStatus);
        editor.commit();
    }



    public void setAdmin(int v)
    {
        editor.putInt(KEY_ADMIN, v);
        editor.commit();
    }

    public void setShowMode(int v)
    {
        editor.putInt(KEY_SHOW_MODE, v);
        editor.commit();
    }



    /**
     * Stored as a long; getChatRoom reads 0 until this is called.
     */
    public void setChatRoom(long v)
    {
        editor.putLong(KEY_CHAT_ROOM, v);
        editor.commit();
    }



    public void setRegState(String v)
    {
        editor.putString(KEY_REG_STATE, v);
        editor.commit();
    }

    public void setCountry(String v)
    {
        editor.putString(KEY_COUNTRY, v);
        editor.commit();
    }

    public void setSelCountry(String v)
    {
        editor.putString(KEY_SEL_COUNTRY, v);
        editor.commit();
    }
    public void setRespGetMapData(String v)
    {
        editor.putString(KEY_RESPONSE_get_map_data, v);
        editor.commit();
    }
    public void setRespGetSOSData(String v)
    {
        editor.putString(KEY_RESPONSE_get_sos_data, v);
        editor.commit();
    }

    public void setEnteredPhone(String v)
    {
        editor.putString(KEY_ENTERED_PHONE, v);
        editor.commit();
    }


    public void setX(String pStatus)
    {
        editor.putString(KEY_X, pStatus);
        editor.commit();
    }

    public void setY(String pStatus)
    {
        editor.putString(KEY_Y, pStatus);
        editor.commit();
    }

    public void setMlToken(String pStatus)
    {
        Log.e("6666pref","setMlToken()", new Exception());
        editor.putString(KEY_IS_MLTOKEN, pStatus);
        editor.commit();
    }
    public void setMobileNumber(String v)
    {
        editor.putString(KEY_MOBILE, v);
        editor.commit();
    }

    public void setUserName(String name)
    {
        editor.putString(KEY_name, name);
        editor.commit();
    }

    public void setUserEmail(String email)
    {
        editor.putString(KEY_email, email);
        editor.commit();
    }

    public void setProfileId(String v)
    {
        editor.putString(KEY_FB_ID, v);
        editor.commit();
    }
    public void setFBPicURL(String v)
    {
        editor.putString(KEY_FB_PICURL, v);
        editor.commit();
    }

    public void setProfileType(String v)
    {
        editor.putString(KEY_PR_type, v);
        editor.commit();
    }

    public void setLocToBroadcast(String v)
    {
        editor.putString(KEY_LOC_TO_BROADCAST, v);
        editor.commit();
    }

    /**
     * The boolean setters from here to setFBLoggedIn only store locally and never call
     * saveToServer.
     */
    public void setPhoneRegistered(boolean pStatus)
    {
        editor.putBoolean(KEY_PHONE_REGISTERED, pStatus);
        editor.commit();
    }

    public void setGCMLogged(boolean pStatus)
    {
        editor.putBoolean(SENT_TOKEN, pStatus);
        editor.commit();
    }

    public void setChatOpen(boolean pStatus)
    {
        editor.putBoolean(KEY_CHAT_OPEN, pStatus);
        editor.commit();
    }

    public void setPChatOpen(boolean pStatus)
    {
        editor.putBoolean(KEY_PCHAT_OPEN, pStatus);
        editor.commit();
    }


    public void setAskingPerms(boolean pStatus)
    {
        editor.putBoolean(KEY_ASKING_PERMS, pStatus);
        editor.commit();
    }

    public void setShowedMapAlert(boolean pStatus)
    {
        editor.putBoolean(KEY_SHOWED_MAP_ALERT, pStatus);
        editor.commit();
    }

    public void setDBFilled(boolean pStatus)
    {
        editor.putBoolean(KEY_DB_FILLED, pStatus);
        editor.commit();
    }

    public void setNewUnregistered(boolean b)
    {
        editor.putBoolean(KEY_NEW_UNREG, b);
        editor.commit();
    }


    public void setMAResolvError(boolean pStatus)
    {
        editor.putBoolean(KEY_RESOLV_ERR_MA, pStatus);
        editor.commit();
    }

    public void setNeededRegApply(boolean pStatus) {
        editor.putBoolean(KEY_USER_REG_INFO, pStatus);
        editor.commit();
    }

    public void setFBLoggedIn(boolean pStatus)
    {
        editor.putBoolean(KEY_FB_LOGGED, pStatus);
        editor.commit();
    }

    /**
     * The server name differs from the local key, and the boolean is sent as "1" or "0"; true goes
     * out as saveToServer("sossound","1"). The local commit happens first, so the value is kept
     * even when offline.
     */
    public void setNotifSosIvent(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOTIF_FOR_SOS, pStatus);
        editor.commit();
        saveToServer("sossound",pStatus?"1":"0");
    }

    public void setNotifSosIventFr(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOTIF_FOR_SOS_FR, pStatus);
        editor.commit();
        saveToServer("sossoundfr",pStatus?"1":"0");
    }


    public void setNotifMesIvent(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOTIF_FOR_MES, pStatus);
        editor.commit();
        saveToServer("chatsound",pStatus?"1":"0");
    }

    public void setNotifMesIventFr(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOTIF_FOR_MES_FR, pStatus);
        editor.commit();
        saveToServer("chatsoundfr",pStatus?"1":"0");
    }

    public void setNotifSndPMes(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOTIF_FOR_PMES, pStatus);
        editor.commit();
        saveToServer("pm_snd",pStatus?"1":"0");
    }

    public void setNotifSndPMesFr(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOTIF_FOR_PMES_FR, pStatus);
        editor.commit();
        saveToServer("pm_sndfr",pStatus?"1":"0");
    }

    public void setReceive_PMes(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_RECV_PMES, pStatus);
        editor.commit();
        saveToServer("pm_rcv",pStatus?"1":"0");
    }

    public void setReceive_PMesFr(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_RECV_PMES_FR, pStatus);
        editor.commit();
        saveToServer("pm_rcvfr",pStatus?"1":"0");
    }

    public void setGrpInvite(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_GRP_INVITE, pStatus);
        editor.commit();
        saveToServer("grp_invite",pStatus?"1":"0");
    }


    /**
     * Only stored locally, unlike the notification flags above; appSleep reads false until this is
     * called.
     */
    public void setAppSleep(boolean pStatus)
    {
        editor.putBoolean(KEY_SETTINGS_NOT_SLEEP, pStatus);
        editor.commit();
    }

    public void setActMainAskedforGPSPerms(boolean pStatus)
    {
        editor.putBoolean(KEY_ACTMAIN_ASKED_PERMISS, pStatus);
        editor.commit();
    }


    /**
     * The string goes to the server unchanged under "incgn"; getIN reads "1" until this is called.
     */
    public void setIN(String pStatus)
    {
        editor.putString(KEY_SETTINGS_IN, pStatus);
        editor.commit();
        saveToServer("incgn",pStatus);
    }

    public void setINFr(String pStatus)
    {
        editor.putString(KEY_SETTINGS_IN_FR, pStatus);
        editor.commit();
        saveToServer("incgnfr",pStatus);
    }


    public void setSH(String pStatus)
    {
        editor.putString(KEY_SETTINGS_SH, pStatus);
        editor.commit();
        saveToServer("sh",pStatus);
    }

    public void setSHFr(String pStatus)
    {
        editor.putString(KEY_SETTINGS_SH_FR, pStatus);
        editor.commit();
        saveToServer("shfr",pStatus);
    }
    /**
     * Unlike the other settings, the local key constant doubles as the server name, so "maxdist"
     * is used for both.
     */
    public void setMaxDist(String pStatus)
    {
        editor.putString(KEY_SETTINGS_MAX_DIST, pStatus);
        editor.commit();
        saveToServer(KEY_SETTINGS_MAX_DIST, pStatus);
    }
    /**
     * Marker size and map zoom, below, only change locally and are never sent to the server.
     */
    public void setMarkerSize(String pStatus)
    {
        editor.putString(KEY_SETTINGS_MARKER_SIZE, pStatus);
        editor.commit();
    }
    public void setMapZoom(String pStatus)
    {
        editor.putString(KEY_SETTINGS_MAP_ZOOM, pStatus);
        editor.commit();
    }


    /**
     * All eight notification and receive flags default to true, so a fresh install or a cleared
     * session reports each of them as enabled.
     */
    public boolean NotifSosIvent()
    {
        return pref.getBoolean(KEY_SETTINGS_NOTIF_FOR_SOS, true);
    }

    public boolean NotifSosIventFr()
    {
        return pref.getBoolean(KEY_SETTINGS_NOTIF_FOR_SOS_FR, true);
    }


    public boolean NotifMesIvent()
    {
        return pref.getBoolean(KEY_SETTINGS_NOTIF_FOR_MES, true);
    }

    public boolean NotifMesIventFr()
    {
        return pref.getBoolean(KEY_SETTINGS_NOTIF_FOR_MES_FR, true);
    }


    public boolean NotifSndPMes()
    {
        return pref.getBoolean(KEY_SETTINGS_NOTIF_FOR_PMES, true);
    }

    public boolean NotifSndPMesFr()
    {
        return pref.getBoolean(KEY_SETTINGS_NOTIF_FOR_PMES_FR, true);
    }

    public boolean Receive_PMes()
    {
        return pref.getBoolean(KEY_SETTINGS_RECV_PMES, true);
    }

    public boolean Receive_PMesFr()
    {
        return pref.getBoolean(KEY_SETTINGS_RECV_PMES_FR, true);
    }

    public boolean getGrpInvite()
    {
        // Earlier versions kept the install id under this key too; a value that is not a
        // boolean reads as the default.
        Object v = pref.getAll().get(KEY_SETTINGS_GRP_INVITE);
        // The instanceof check also catches a missing key, where get returns null, so unboxing
        // never sees null and an absent value reads true.
        return v instanceof Boolean ? (Boolean) v : true;
    }

    public boolean appSleep()
    {
        return pref.getBoolean(KEY_SETTINGS_NOT_SLEEP, false);
    }

    /**
     * The pair has different defaults: getIN reads "1" and getINFr reads "0" when unset.
     */
    public String getIN()
    {
        return pref.getString(KEY_SETTINGS_IN, "1");
    }

    public String getINFr()
    {
        return pref.getString(KEY_SETTINGS_IN_FR, "0");
    }


    public String getSH()
    {
        return pref.getString(KEY_SETTINGS_SH, "1");
    }

    public String getSHFr()
    {
        return pref.getString(KEY_SETTINGS_SH_FR, "1");
    }

    /**
     * Numeric settings are stored and returned as strings, so callers parse them. Unset values
     * read "70", "40" and "14" for max distance, marker size and zoom.
     */
    public String getMaxDist()
    {
        return pref.getString(KEY_SETTINGS_MAX_DIST, "70");
    }

    public String getMarkerSize()
    {
        return pref.getString(KEY_SETTINGS_MARKER_SIZE, "40");
    }
    public String getMapZoom()
    {
        return pref.getString(KEY_SETTINGS_MAP_ZOOM, "14");
    }

    /**
     * The int getters below all default to 0 when their key is unset.
     */
    public int getGPSEnabled()
    {
        return pref.getInt(KEY_GPS_ENABLED, 0);
    }

    public int getTest()
    {
        return pref.getInt(KEY_TEST, 0);
    }
    public int getAdmin()
    {
        return pref.getInt(KEY_ADMIN, 0);
    }
    public int getShowMode()
    {
        return pref.getInt(KEY_SHOW_MODE, 0);
    }

    public long getChatRoom()
    {
        return pref.getLong(KEY_CHAT_ROOM, 0l);
    }

    public String getFBPicURL()
    {
        return pref.getString(KEY_FB_PICURL, "");
    }

    public String getProfileId()
    {
        // Trimmed, so stray spaces around a stored id are dropped; when unset it reads "".
        return pref.getString(KEY_FB_ID, "").trim();
    }

    public String getUserEmail()
    {
        return pref.getString(KEY_email, "");
    }

    public String getUserName()
    {
        return pref.getString(KEY_name, "");
    }

    /**
     * Reads "0" when unset, so a stored "0" and a missing token look the same; getMobileNumber,
     * getX and getY behave the same way.
     */
    public String getMlToken()
    {
        return pref.getString(KEY_IS_MLTOKEN, "0");
    }
    public String getMobileNumber()
    {
        return pref.getString(KEY_MOBILE, "0");
    }

    public String getX()
    {
        return pref.getString(KEY_X, "0");
    }

    public String getY()
    {
        return pref.getString(KEY_Y, "0");
    }



    public String getEnteredPhone()
    {
        return pref.getString(KEY_ENTERED_PHONE, "");
    }

    public String getRespGetSOSData()
    {
        // The default is shaped like a response with st 0 and an empty sos array, so code that
        // parses it gets an empty list before any response is cached.
        return pref.getString(KEY_RESPONSE_get_sos_data, "{\"st\":0,\"sos\":[]}");
    }
    public String getRespGetMapData()
    {
        // The map default adds an empty uc array next to sos, so both lists parse as empty before
        // the first response is stored.
        return pref.getString(KEY_RESPONSE_get_map_data, "{\"st\":0,\"uc\":[],\"sos\":[]}");
    }

    public String getSelCountry()
    {
        // The selected country defaults to "BG", while getCountry below defaults to an empty
        // string.
        return pref.getString(KEY_SEL_COUNTRY, "BG");
    }

    public String getCountry()
    {
        return pref.getString(KEY_COUNTRY, "");
    }


    public String getRegState()
    {
        // Registration state reads "begin" until setRegState stores another value.
        return pref.getString(KEY_REG_STATE, "begin");
    }


    public String getProfileType()
    {
        return pref.getString(KEY_PR_type, "");
    }


    /**
     * Reads any string key. A key holding a boolean, int or long throws ClassCastException,
     * because this uses getString.
     */
    public String getDynamic(String pKey)
    {
        return pref.getString(pKey, "");
    }

    /**
     * Any exception from the read, such as a non-String under this key, returns "". The stored
     * value is also replaced with "" so later reads succeed.
     */
    public String getLocToBroadcast()
    {
        String str="";
        try {
            str = pref.getString(KEY_LOC_TO_BROADCAST, "");
        } catch (Exception e)
        {
            setLocToBroadcast("");// stored value is unreadable as a string; reset it
        }
        return str;
    }

    public boolean getPhoneRegistered()
    {
        return pref.getBoolean(KEY_PHONE_REGISTERED, false);
    }
    public boolean FBLoggedIn()
    {
        return pref.getBoolean(KEY_FB_LOGGED, false);
    }

    public boolean getMAResolvingError()
    {
        return pref.getBoolean(KEY_RESOLV_ERR_MA, false);
    }
    public boolean getDBFilled()
    {
        return pref.getBoolean(KEY_DB_FILLED, false);
    }
    public boolean getShowedMapAlert()
    {
        return pref.getBoolean(KEY_SHOWED_MAP_ALERT, false);
    }
    /**
     * These two flags read true when unset, unlike the other boolean getters here, which default
     * to false.
     */
    public boolean getNewUnregistered()
    {
        return pref.getBoolean(KEY_NEW_UNREG, true);
    }


    public boolean chatOpenIn()
    {
        return pref.getBoolean(KEY_CHAT_OPEN, false);
    }

    public boolean pchatOpenIn()
    {
        return pref.getBoolean(KEY_PCHAT_OPEN, false);
    }

    public boolean getNeededRegApply() {
        return pref.getBoolean(KEY_USER_REG_INFO, true);
    }
    public boolean getActMainAskedforGPSPerms()
    {
        return pref.getBoolean(KEY_ACTMAIN_ASKED_PERMISS, false);
    }

    /**
     * Fire and forget: the intent is queued and the method returns before the server is reached.
     * When offline nothing is sent and this class keeps no record to retry later, so the server
     * keeps its old value.
     */
    private void saveToServer(String pName, String pValue)
    {
        if (isOnline())
        {
            Log.e("6666pref","saveSettingToServer("+pName+","+pValue+")");
            Intent msgIntent = new Intent(context, NetworkIntentService.class);
            // Each call sends one setting as a name/value pair with requestType "set_settings";
            // all values arrive as strings.
            msgIntent.putExtra("requestType", "set_settings");
            msgIntent.putExtra("settingname", pName);
            msgIntent.putExtra("settingvalue", pValue);
            context.startService(msgIntent);
        }
    }

    public boolean isOnline()
    {
        // getActiveNetworkInfo gives null when there is no default network, which the null check
        // turns into false.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return ((netInfo != null) && (netInfo.isConnected()));
    }
    public String getInstallUUID()
    {
        String res= pref.getString(KEY_INSTALL_UUID, "");
        // Earlier versions kept the id under the group-invite setting's key; one still there is
        // kept as this install's id.
        Object old = pref.getAll().get(KEY_SETTINGS_GRP_INVITE);
        // Runs only while no id is stored yet. The old value stays under the group-invite key,
        // where getGrpInvite reads it as true until setGrpInvite overwrites it.
        if (res.equals("") && old instanceof String)
        {
            res = (String) old;
            editor.putString(KEY_INSTALL_UUID, res);
            editor.commit();
        }
        // Also covers a stored empty id, so an empty string is never returned.
        if (res.equals(""))
        {
            Random r = new Random();
            // nextInt(1000) adds 0 to 999 to the current milliseconds, and the sum is stored as
            // decimal text. If currentTimeMillis gave 1000000 and nextInt gave 417, the id would
            // be "1000417".
            res=(System.currentTimeMillis() + r.nextInt(1000))+"";
            // Committed at once so every later call finds it and returns the same id rather than
            // making a new one.
            editor.putString(KEY_INSTALL_UUID, res);
            editor.commit();
        }
        return res;
    }

}
