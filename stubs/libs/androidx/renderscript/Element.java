// Stand-in for androidx.renderscript: the pixel type a script works on. Only U8_4 (four 8-bit
// channels, the layout of an ARGB_8888 bitmap) is made.
package androidx.renderscript;

public class Element {

    final int channels;

    private Element(int channels) {
        this.channels = channels;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(4);
    }
}
