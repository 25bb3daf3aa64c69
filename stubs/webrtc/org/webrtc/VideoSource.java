/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): the source that a
 * capturer feeds. Nothing is captured here, so there is nothing to stop or free.
 */
package org.webrtc;

public class VideoSource {
    public void stop() {
    }

    public void dispose() {
    }
}
