package bg.fennevik.app;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import bg.fennevik.app.helper.PrefManager;
import bg.fennevik.server.FennevikServer;

/** Registered riders for the jobs' tests. */
public final class Users {

    private Users() {
    }

    /** Registers another rider on the server only, as that rider's device would; the reply holds phone and mltoken. */
    public static JSONObject rider(FennevikServer server, String name, double lat, double lon) throws Exception {
        return server.api.call("register_apply", new JSONObject().put("profileid", "googleplus-" + name)
                .put("prtype", "2").put("name", name).put("email", name + "@example.org")
                .put("xcoord", String.valueOf(lon)).put("ycoord", String.valueOf(lat)).put("version", 179));
    }

    /** Registers this device's rider on the server and keeps what ActRegFB keeps after register_apply, so the app starts as a returning user. */
    public static JSONObject me(FennevikServer server, String name) throws Exception {
        JSONObject r = rider(server, name, 42.6977, 23.3219);
        PrefManager pref = PrefManager.getInstance(RuntimeEnvironment.getApplication());
        pref.setNewUnregistered(false);
        pref.setProfileType("2");
        pref.setProfileId("googleplus-" + name);
        pref.setUserName(name);
        pref.setUserEmail(name + "@example.org");
        pref.setMobileNumber(r.getString("phone"));
        pref.setMlToken(r.getString("mltoken"));
        pref.setFBLoggedIn(true);
        pref.setNeededRegApply(false);
        return r;
    }
}
