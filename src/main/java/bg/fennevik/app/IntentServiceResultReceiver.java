package bg.fennevik.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passed to NetworkIntentService as the "receiver" extra; each result the service sends is handed
 * to the screen's Receiver on the thread of the Handler given here (the main thread for screens).
 */
public class IntentServiceResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public IntentServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
