/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): a capturer for one
 * camera, named as VideoCapturerFactory names the phone's cameras. No frames are captured here.
 */
package org.webrtc;

public class VideoCapturer {
    private VideoCapturer() {
    }

    /**
     * Null when no device name is given, as the library answers for a camera it cannot open.
     */
    public static VideoCapturer create(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) return null;
        return new VideoCapturer();
    }

    public void dispose() {
    }
}
