package bg.fennevik.app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes()
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        Fresco.initialize(this);
    }
}
