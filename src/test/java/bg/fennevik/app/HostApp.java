package bg.fennevik.app;

/** The host's part: a device's package manager sets nativeLibraryDir, Robolectric leaves it null (Fresco's SoLoader needs it). */
public class HostApp extends App {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getApplicationInfo().dataDir;
        super.onCreate();
    }
}
