/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): a renderer hands frame
 * sizes and I420 frames to its callbacks.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public VideoRenderer(Callbacks callbacks) {
    }

    public interface Callbacks {
        void setSize(int width, int height);

        void renderFrame(I420Frame frame);
    }

    /**
     * A frame of Y, U and V planes; U and V have half the width and height of Y.
     */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }
}
