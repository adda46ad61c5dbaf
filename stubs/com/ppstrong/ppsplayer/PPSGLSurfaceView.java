package com.ppstrong.ppsplayer;

import android.content.Context;
import android.view.View;

/**
 * Plain stand-in for the player SDK's video view; it draws nothing.
 */
public class PPSGLSurfaceView extends View {
    public PPSGLSurfaceView(Context context) {
        super(context);
    }

    /** Clears the view. */
    public void a() {
        invalidate();
    }
}
