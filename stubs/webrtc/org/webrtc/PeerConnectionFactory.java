/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): makes the peer
 * connection, sources, tracks and streams. The native library cannot load on a JVM, so nothing
 * here touches a camera, a microphone or the network.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static boolean initializeAndroidGlobals(Object context) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack();
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public void dispose() {
    }
}
