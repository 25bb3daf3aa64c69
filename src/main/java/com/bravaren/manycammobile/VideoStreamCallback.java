/*
 * Forwards WebRTC renderer callbacks to a VideoView: size changes are queued as view events and
 * frames are handed to queueFrame. Both are dropped when no view has been set.
 */
package com.bravaren.manycammobile;

import org.webrtc.VideoRenderer;

public class VideoStreamCallback implements VideoRenderer.Callbacks {

    private VideoView _view = null;

    public void setView(VideoView view) {
        _view = view;
    }

    @Override
    public void setSize(final int width, final int height) {
        if (_view != null) {
            // The new size is applied inside a Runnable that the view runs from its own event
            // queue.
            _view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    _view.setSize(width, height);
                }
            });
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (_view != null) _view.queueFrame(frame);
    }
}
