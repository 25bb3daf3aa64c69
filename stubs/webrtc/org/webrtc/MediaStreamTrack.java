/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): a track keeps its
 * enabled flag; a disabled track sends nothing.
 */
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean _enabled = true;

    public boolean enabled() { return _enabled; }

    public boolean setEnabled(boolean enable) {
        _enabled = enable;
        return true;
    }
}
