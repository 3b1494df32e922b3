package bg.fennevik.app.helper;

/**
 * Holds fixed server endpoint addresses.
 */
public class URLS {

    public static final String AUTHORIZE_URL = "https://www.rideapp.example/authorize.php";

}
