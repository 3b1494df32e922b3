/*
 * Stand-in for the RenderScript support library's android.support.v8.renderscript.RenderScript
 * (build-tools' renderscript support mode, no Maven artifact): the context the other classes are
 * made in. The stand-in computes on the CPU, so it holds nothing.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
