package bg.fennevik.app.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * View animation helpers.
 */
public class AnimUtils {

    /**
     * Animates the view's alpha from fromAlpha to toAlpha; the listener, when given, also hears
     * onAnimationEnd after a cancel.
     */
    public static void fade(View v, float fromAlpha, float toAlpha, int durationMs, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(durationMs);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
