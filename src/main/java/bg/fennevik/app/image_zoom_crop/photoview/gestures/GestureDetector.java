/*
 * Gesture detector contract: it consumes touch events, reports whether a scale gesture is in
 * progress, and sends results to an OnGestureListener.
 */
package bg.fennevik.app.image_zoom_crop.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
