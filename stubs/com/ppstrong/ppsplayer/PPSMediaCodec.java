package com.ppstrong.ppsplayer;

import java.nio.ByteBuffer;

/**
 * Plain stand-in for the player SDK's hardware decoder: a frame buffer bound to a view; it decodes
 * nothing.
 */
public class PPSMediaCodec {
    /** The frame buffer shared with native code. */
    public final ByteBuffer c = ByteBuffer.allocateDirect(4096);
    private PPSGLSurfaceView view;

    /** Binds the decoder to the view it shows frames on. */
    public void a(PPSGLSurfaceView view) {
        this.view = view;
    }

    /** Releases the decoder. */
    public void b() {
        view = null;
        c.clear();
    }
}
