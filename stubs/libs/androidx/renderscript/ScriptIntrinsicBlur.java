// Stand-in for androidx.renderscript: the blur script, run on the CPU. forEach writes a box blur of
// the set radius (separable: a horizontal then a vertical pass, edges clamped) of the input's A, R,
// G and B channels into the output allocation.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        // RenderScript's blur also accepts U8 elements; this stub takes four channels only.
        if (element.channels != 4) {
            throw new IllegalArgumentException("Only U8_4 elements are supported");
        }
        return new ScriptIntrinsicBlur();
    }

    // Like RenderScript, the radius must be in (0, 25].
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25): " + radius);
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        if (input == null) {
            throw new IllegalStateException("No input set");
        }
        if (output.width != input.width || output.height != input.height) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }
        // The radius is rounded to at least 1 for a box blur; RenderScript's blur is Gaussian.
        int r = Math.max(1, Math.round(radius));
        int[] horizontal = new int[input.pixels.length];
        blurPass(input.pixels, horizontal, input.width, input.height, 1, input.width, r);
        blurPass(horizontal, output.pixels, input.height, input.width, input.width, 1, r);
    }

    // Averages each pixel with the r pixels either side of it along one direction. A line has
    // `length` pixels `step` apart; the `lines` lines start `lineStep` apart.
    private static void blurPass(int[] src, int[] dst, int length, int lines, int step, int lineStep, int r) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            long a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (green / window) << 8 | (int) (blue / window);
                int out = src[start + clamp(i - r, length) * step];
                int in = src[start + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
