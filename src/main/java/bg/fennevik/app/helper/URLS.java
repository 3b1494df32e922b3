package bg.fennevik.app.helper;

/**
 * Holds fixed server endpoint addresses.
 */
public class URLS {

    public static final String AUTHORIZE_URL = "https://www.rideapp.example/authorize.php";

    /**
     * Gives url with its scheme and host(:port) replaced by the system property
     * "fennevik.server" when it is set, or url unchanged otherwise. For example, with
     * fennevik.server=https://127.0.0.1:8443, "https://www.chatapp.example/media/thmb/5.jpg"
     * becomes "https://127.0.0.1:8443/media/thmb/5.jpg".
     */
    public static String server(String url) {
        String base = System.getProperty("fennevik.server");
        if (base == null || base.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }

}
