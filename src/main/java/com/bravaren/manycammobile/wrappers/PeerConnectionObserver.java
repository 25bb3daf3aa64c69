/*
 * Forwards WebRTC peer-connection events to a StateHandler. ICE connection state changes, newly
 * gathered ICE candidates and errors are passed on with a matching State. Signaling, gathering,
 * stream and data-channel events are ignored. A null handler turns every callback into a no-op.
 */
package com.bravaren.manycammobile.wrappers;

import com.bravaren.manycammobile.handlers.StateHandler;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class PeerConnectionObserver implements PeerConnection.Observer {

    private StateHandler _stateHandler;

    public PeerConnectionObserver(StateHandler stateHandler) {
        _stateHandler = stateHandler;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {}

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        if (_stateHandler != null) {
            _stateHandler.onState(StateHandler.State.ChangeIceConnectionState, iceConnectionState);
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {}

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        if (_stateHandler != null) {
            // The IceCandidate object itself is passed as the payload.
            _stateHandler.onState(StateHandler.State.CreateIceCandidate, iceCandidate);
        }
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {}

    @Override
    public void onRemoveStream(MediaStream mediaStream) {}

    @Override
    public void onDataChannel(DataChannel dataChannel) {}

    @Override
    public void onError() {
        if (_stateHandler != null) {
            // Error carries no payload, so null is passed as the second argument.
            _stateHandler.onState(StateHandler.State.Error, null);
        }
    }
}
