package bg.fennevik.app;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import bg.fennevik.server.FennevikServer;

/** A job's test: the server replacement runs for real, the app points at it, and a host plays the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class JobTest {

    protected FennevikServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        server = new FennevikServer();
        System.setProperty("fennevik.server", "https://127.0.0.1:" + server.start(0));
        host = new Host();
        host.location(42.6977, 23.3219);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("fennevik.server");
    }
}
