/*
 * Stand-in for the RenderScript support library's
 * android.support.v8.renderscript.ScriptIntrinsicBlur. The stand-in's blur is plain: it copies its
 * input into the output, whatever the radius.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        System.arraycopy(input.pixels, 0, output.pixels, 0, output.pixels.length);
    }

    public void destroy() {
    }
}
