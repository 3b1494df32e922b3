/*
 * Stand-in for the RenderScript support library's android.support.v8.renderscript.Element: the
 * type of an allocation's cells. The stand-in's allocations hold ARGB pixels, the U8_4 element.
 */
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
