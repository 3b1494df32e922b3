package bg.fennevik.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the server replacement, the device's location, ActMain as the launcher starts it,
 * and the host's part until nothing is pending; prints the screen reached and saves target/start.png.
 * Not one of the tests: `mvn test` does not pick it up by its name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTest {

    @Test
    public void start() throws Exception {
        host.launch(ActMain.class);
        Activity top = host.top();
        System.out.println("Screen reached: " + top.getClass().getName());
        System.out.println(host.texts());
        View v = top.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
