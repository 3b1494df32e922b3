/*
 * Firebase calls onTokenRefresh whenever the instance ID token changes; the handler fetches the
 * current token and records in PrefManager whether that fetch went through.
 */
package bg.fennevik.app;

import android.util.Log;

import bg.fennevik.app.helper.PrefManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Fetch id token
 */
public class MyInstIDListSrv extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        PrefManager pref = PrefManager.getInstance(getApplicationContext());

        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // The token itself is not written to the log
            Log.e("6666", "MyInstIDListSrv Refreshed token received: " + (refreshedToken != null));
            // Set true even when the token is null; only an exception clears the flag.
            pref.setGCMLogged(true);
        } catch (Exception e) {
            Log.e("6666", "MyInstIDListSrv Failed to complete GCM token refresh", e);
            pref.setGCMLogged(false);
        }
    }
}
