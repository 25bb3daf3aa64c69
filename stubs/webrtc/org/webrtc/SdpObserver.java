/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): results of creating and
 * setting session descriptions, called on the peer connection's signalling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
