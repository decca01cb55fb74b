// Stand-in for androidx.renderscript: the context a script runs in. This stand-in computes on the
// CPU, so there is nothing to set up.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        // The context is ignored here; androidx RenderScript builds its script context from it.
        return new RenderScript();
    }
}
