package bg.fennevik.app;

import android.content.Intent;
import android.util.Log;

import bg.fennevik.app.helper.PrefManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GCMMessageHandler extends FirebaseMessagingService {
    // convert a yyyyMMddHHmmss date-time string to a millisecond timestamp, falling back to the current time
    public static Long getFmtTime(String time){
        Long startDate = 0L;
        try {
            SimpleDateFormat oldDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date d = oldDate.parse(time);
            startDate = d.getTime();
        } catch (ParseException e) {
            Log.e("6666gcm", "Exception ", e);
            startDate = System.currentTimeMillis();
        }
        return startDate;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final String TAG = "6666gcm";

        PrefManager pref = PrefManager.getInstance(getApplicationContext());
        // Messages are dropped until the user is registered with a profile id and a mobile number
        // other than "0".
        if (pref.getNewUnregistered() || pref.getProfileId().equals("") || pref.getMobileNumber().equals("0")){
            return;
        }

        //Putting Map elements to HashMap
        Map map = message.getData();
        // Copied into a HashMap because Intent extras need a Serializable value.
        HashMap<String, String> hmap = new HashMap<String, String>(map);
        Log.e(TAG, "GCM: " + map.toString());
        // Work is handed to NetworkIntentService with request type "GCM" instead of being done in
        // this callback. Android 8 and later refuse to start a service for an app in the
        // background (a normal-priority push gives no allowance); the work is then done here, on
        // this callback's own worker thread.
        Intent in = new Intent(this, NetworkIntentService.class);
        in.putExtra("requestType", "GCM");
        in.putExtra("gcm", hmap);
        try {
            startService(in);
        } catch (IllegalStateException e) {
            new NetworkIntentService() {{ attachBaseContext(GCMMessageHandler.this); }}.onHandleIntent(in);
        }
        System.gc();
        Log.e(TAG, "onMessageReceived END");
    }

}
