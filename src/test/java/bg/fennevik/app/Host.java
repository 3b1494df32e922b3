package bg.fennevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of an Android device, which Robolectric does not play: it opens the activities the app
 * starts (keeping their back stack, delivering results and new intents), runs the services the app starts
 * (NetworkIntentService, GPSTracker, gotev's UploadService) and delivers their results, and gives the device
 * its location fixes. Activities of other apps (camera, gallery, sign-in screens, settings, maps) are kept in
 * {@link #outside} for a run or a person to answer with {@link #answer}.
 */
public class Host {

    /** One activity on the back stack and who started it for which request. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Screen caller;
        int requestCode = -1;
        Intent intent;
    }

    public final List<Screen> stack = new ArrayList<>();
    public final List<ShadowActivity.IntentForResult> outside = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Location fix;
    private int startId = 1;
    /** Class names of services whose starts wait, as on a slow device, until {@link #release()}. */
    public final List<String> hold = new ArrayList<>();
    private final List<Intent> held = new ArrayList<>();
    private boolean fixWanted;

    public Host() {
        // AsyncTasks run where they are started, so the host knows when their work is done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each test is a fresh install in a fresh process: the app's singletons of an earlier test go.
        forget(bg.fennevik.app.helper.PrefManager.class, "instance");
        forget(bg.fennevik.app.helper.DBhelper.class, "instance");
        // The support library's, too: receivers of an earlier test's screens would take this test's broadcasts.
        forget(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
    }

    private static void forget(Class<?> singleton, String field) {
        try {
            java.lang.reflect.Field f = singleton.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's GPS and network providers are on and report this place, as a device would. */
    public void location(double lat, double lon) {
        location(lat, lon, 10);
    }

    /** As {@link #location(double, double)}, with the fix's accuracy radius in metres. */
    public void location(double lat, double lon, float accuracy) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        deliverFix();
    }

    private boolean listening() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        return fix != null && !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    private void deliverFix() {
        if (fix == null) return;
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(new Location(fix));
        Location net = new Location(fix);
        net.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
    }

    /** Starts an activity as the launcher does and runs until nothing is pending. */
    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        open(intent, -1);
        run();
        return (T) top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).controller.get())) return (T) stack.get(i).controller.get();
        }
        return null;
    }

    /** Runs the main looper, the started services and activities, and delivers results until none is pending. */
    public void run() {
        for (int round = 0; round < 2000; round++) {
            idle();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                if (hold.contains(service.getComponent().getClassName())) held.add(service);
                else runService(service);
                continue;
            }
            ShadowActivity.IntentForResult started = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivityForResult();
            if (started != null) {
                open(started);
                continue;
            }
            if (closeFinished()) continue;
            if (stopServices()) continue;
            // A device's GPS reports every second: a service that began listening after its start gets a fix.
            if (fixWanted && listening()) {
                fixWanted = false;
                deliverFix();
                continue;
            }
            return;
        }
        throw new IllegalStateException("the app keeps starting work");
    }

    /** Runs the services held so far, and later ones at once. */
    public void release() {
        hold.clear();
        for (Intent i : held) app().startService(i);
        held.clear();
        run();
    }

    /** Answers an activity of another app that the app started for result, then runs on. */
    public void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        outside.remove(started);
        Activity caller = top();
        shadowOf(caller).receiveResult(started.intent, resultCode, data);
        run();
    }

    /** Firebase delivers a push (its data map) to the app's messaging service, then runs on. */
    public void push(Map<String, String> data) {
        Robolectric.buildService(GCMMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(data));
        run();
    }

    /** The user answers the app's last permission request: all granted, or all denied. */
    public void permissions(boolean granted) {
        ShadowActivity.IntentForResult asked = null;
        for (ShadowActivity.IntentForResult i : outside) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.intent.getAction())) asked = i;
        }
        outside.remove(asked);
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(withGroup(names));
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        // As the system's permission screen answers: the activity's pending request ends with its result.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        run();
    }

    /**
     * The app targets SDK 23: before 26 a granted permission also grants the others of its group that the
     * app declares (location: fine and coarse).
     */
    private static String[] withGroup(String[] names) {
        List<String> all = new ArrayList<>(java.util.Arrays.asList(names));
        String fine = android.Manifest.permission.ACCESS_FINE_LOCATION, coarse = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        if (all.contains(fine) && !all.contains(coarse)) all.add(coarse);
        if (all.contains(coarse) && !all.contains(fine)) all.add(fine);
        return all.toArray(new String[0]);
    }

    /** The last activity of another app that the app started, or null. */
    public ShadowActivity.IntentForResult lastOutside() {
        return outside.isEmpty() ? null : outside.get(outside.size() - 1);
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        run();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(ShadowActivity.IntentForResult started) {
        ComponentName cn = started.intent.resolveActivity(app().getPackageManager());
        if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
            outside.add(started);
            return;
        }
        open(started.intent, started.requestCode);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        ComponentName cn = intent.resolveActivity(app().getPackageManager());
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) remove(stack.get(stack.size() - 1), false);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass() == cls && !stack.get(i).controller.get().isFinishing()) at = i;
            }
            if (at >= 0) {
                while (stack.size() > at + 1) remove(stack.get(stack.size() - 1), false);
                Screen s = stack.get(at);
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    s.controller.newIntent(intent);
                    if (!s.controller.get().isFinishing()) s.controller.restart().start().resume();
                    return;
                }
                remove(s, false);
            }
        }
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        s.caller = requestCode >= 0 ? below : null;
        if (below != null && !below.controller.get().isFinishing()) below.controller.pause();
        s.controller = Robolectric.buildActivity(cls, intent);
        stack.add(s);
        s.controller.setup();
        if (below != null && !below.controller.get().isFinishing()) below.controller.stop();
    }

    /** Closes finished activities, delivering the result of one started for result to its caller. */
    private boolean closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.controller.get().isFinishing()) {
                remove(s, true);
                return true;
            }
        }
        return false;
    }

    private void remove(Screen s, boolean resumeBelow) {
        boolean wasTop = stack.get(stack.size() - 1) == s;
        stack.remove(s);
        Activity a = s.controller.get();
        try {
            s.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // an activity finished in onCreate is already past some of these steps
        }
        if (s.caller != null && stack.contains(s.caller)) {
            ShadowActivity sa = shadowOf(a);
            shadowOf(s.caller.controller.get()).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
        }
        if (resumeBelow && wasTop && !stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            if (!below.controller.get().isFinishing()) below.controller.restart().start().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            return;
        }
        ServiceController<? extends Service> sc = services.get(cls);
        if (sc == null) {
            sc = Robolectric.buildService(cls, intent).create();
            services.put(cls, sc);
        }
        sc.withIntent(intent).startCommand(0, startId++);
        // A device's GPS keeps reporting: the service that now listens gets the next fix.
        deliverFix();
        fixWanted = true;
        // Uploads run on the service's own threads: wait for them as a device would.
        long until = System.currentTimeMillis() + 30000;
        while (cls.getName().startsWith("net.gotev") && !shadowOf(sc.get()).isStoppedBySelf()
                && System.currentTimeMillis() < until) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    private boolean stopServices() {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                services.remove(e.getKey());
                return true;
            }
        }
        return false;
    }

    /** The visible texts of the top activity, for the start's print and the tests. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }
}
