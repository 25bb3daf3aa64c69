/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): the app never opens a
 * data channel, so the type only has to exist for PeerConnection.Observer.
 */
package org.webrtc;

public class DataChannel {
}
