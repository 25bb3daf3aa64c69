/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): the camera's track. No
 * frames are captured here, so its renderers are never called.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public void addRenderer(VideoRenderer renderer) {
    }
}
