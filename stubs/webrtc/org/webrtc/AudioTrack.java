/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): the microphone's track.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
