/*
 * Sends the local camera and microphone to a remote peer over WebRTC, with an HTTP channel
 * carrying the signalling. Calls are meant to run as initializePeerConnection, connect,
 * disconnect, then release; flag checks make connect and release do nothing when called out of
 * that order. Packets from HttpReceiver arrive in onMessage, where an offer becomes the remote
 * description, remote candidates are queued or applied, and channel deletion is reported as a
 * disconnect. WebRTC observer callbacks arrive in onState, which creates and sends the answer,
 * sends local candidates and maps ICE connection states to MobileSourceStateHandler. Remote
 * candidates wait in a list shared by both paths under _iceCandidateLock until the local
 * description is set.
 */
package com.bravaren.manycammobile;

import android.os.AsyncTask;

import com.bravaren.manycammobile.handlers.MobileSourceStateHandler;
import com.bravaren.manycammobile.handlers.StateHandler;
import com.bravaren.manycammobile.helpers.HttpHelper;
import com.bravaren.manycammobile.helpers.LogHelper;
import com.bravaren.manycammobile.helpers.VideoCapturerFactory;
import com.bravaren.manycammobile.http.HttpMessageHandler;
import com.bravaren.manycammobile.http.HttpReceiver;
import com.bravaren.manycammobile.http.ResponsePacket;
import com.bravaren.manycammobile.wrappers.PeerConnectionObserver;
import com.bravaren.manycammobile.wrappers.SessionDescriptionObserver;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MobileSource implements HttpMessageHandler,StateHandler {
	
	private final ConnectionInfo _connectionInfo;
	private MobileSourceStateHandler _mobileSourceStateHandler;
	/**
	 * True from a successful initializePeerConnection until release; connect refuses to start
	 * without it.
	 */
	private boolean _isInitializePeerConnection = false;
	private boolean _isConnected = false;
    /**
     * Set once the signalling channel is deleted, either by disconnect or by a ChannelDeleted
     * packet, so disconnect never sends a second delete.
     */
    private boolean _isConnectionChannelDestroy;
    private HttpReceiver _httpReceiver;
    /**
     * Holds remote candidates that arrive before the local description exists. Null means the
     * descriptions are in place and candidates go straight to the peer connection.
     */
    private List<IceCandidate> _iceCandidate;
    private final Object _iceCandidateLock = new Object();
    private SessionDescriptionObserver _sessionDescriptionObserver;
    private PeerConnectionObserver _peerConnectionObserver;

    private PeerConnectionFactory _peerConnectionFactory;
    private PeerConnection _peerConnection;
    /**
     * Constraints for the answer: receive video, do not receive audio.
     */
    private MediaConstraints _sdpMediaConstraints;
    private VideoSource _videoSource;
    private AudioTrack _audioTrack;
    private VideoTrack _videoTrack;
    private VideoCapturer _videoCapturer;

    /**
     * Wires both WebRTC observers back into onState and the HTTP receiver into onMessage. It does
     * not touch the camera or create the WebRTC factory.
     */
    public MobileSource(ConnectionInfo connectionInfo,MobileSourceStateHandler mobileSourceStateHandler) {
		_connectionInfo = connectionInfo;
		_mobileSourceStateHandler = mobileSourceStateHandler;
        _sdpMediaConstraints = new MediaConstraints();
        _sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        _sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        _sessionDescriptionObserver = new SessionDescriptionObserver(this);
        _peerConnectionObserver = new PeerConnectionObserver(this);
        _iceCandidate = new LinkedList<IceCandidate>();
        _httpReceiver = new HttpReceiver(_connectionInfo,this);
	}
	
	/**
	 * Creates the factory lazily, once; release disposes it and nulls it, so the next
	 * initialization creates a fresh one.
	 */
	public synchronized void initializePeerConnectionFactory() {
        if (_peerConnectionFactory == null) _peerConnectionFactory = new PeerConnectionFactory();
	}

    /**
     * The init flag is set first and cleared again if no capturer exists for currentCameraID. In
     * that case onErrorOpenCamera is reported and no peer connection is built. Otherwise this
     * builds a peer connection from the connection info's ICE servers, a video source limited to
     * 176x144 through 1280x720 at 20 to 30 fps, and one stream with a video and an audio track.
     */
    public synchronized void initializePeerConnection(VideoView videoView,int currentCameraID) {
        _isInitializePeerConnection = true;

        if (_peerConnectionFactory == null) initializePeerConnectionFactory();

        _videoCapturer = VideoCapturerFactory.getVideoCapturer(currentCameraID);

        if (_videoCapturer == null) {
            _isInitializePeerConnection = false;
            if (_mobileSourceStateHandler != null) _mobileSourceStateHandler.onErrorOpenCamera();
        }
        else {
            MediaConstraints mediaConstraints = new MediaConstraints();
            _peerConnection = _peerConnectionFactory.createPeerConnection(_connectionInfo.getIceServerList(), mediaConstraints, _peerConnectionObserver);
            // Each new peer connection queues the candidates that come before its descriptions.
            _iceCandidate = new LinkedList<IceCandidate>();

            MediaConstraints videoConstraints = new MediaConstraints();
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "176"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "144"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "1280"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "720"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "20"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "30"));

            // A ratio of -1 means the view gave none. Any other value becomes an optional minimum
            // aspect ratio, so 1.5 is sent as "1.5".
            float ratio = videoView.getRatio();
            if (ratio != -1) videoConstraints.optional.add(new MediaConstraints.KeyValuePair("minAspectRatio",String.valueOf(ratio)));

            _videoSource = _peerConnectionFactory.createVideoSource(_videoCapturer,videoConstraints);

            _videoTrack = _peerConnectionFactory.createVideoTrack("MANYCAM_VIDEO_0", _videoSource);
            // Local preview: frames from the video track are rendered into the given view through
            // VideoStreamCallback.
            VideoStreamCallback videoStreamCallback = new VideoStreamCallback();
            videoStreamCallback.setView(videoView);
            VideoRenderer videoRenderer = new VideoRenderer(videoStreamCallback);
            _videoTrack.addRenderer(videoRenderer);

            MediaStream mediaStream = _peerConnectionFactory.createLocalMediaStream("MANYCAM");
            mediaStream.addTrack(_videoTrack);

            _audioTrack = _peerConnectionFactory.createAudioTrack("MANYCAM_AUDIO_0");
            mediaStream.addTrack(_audioTrack);

            _peerConnection.addStream(mediaStream,new MediaConstraints());
        }
    }

    /**
     * Does nothing until initializePeerConnection has created the audio track.
     */
    public void mute(boolean isMute){
        if (_audioTrack != null) _audioTrack.setEnabled(isMute);
    }

    /**
     * Does nothing until initializePeerConnection has created the video track.
     */
    public void enabledVideo(boolean isEnabled){
        if (_videoTrack != null) _videoTrack.setEnabled(isEnabled);
    }

	/**
	 * Starts at most once per connect/disconnect cycle, and only after initialization. The destroy
	 * flag is reset so the next disconnect deletes the new channel.
	 */
	public synchronized void connect() {
		if (_isInitializePeerConnection && !_isConnected) {
            _isConnected = true;
            _isConnectionChannelDestroy = false;
			if (_mobileSourceStateHandler != null) _mobileSourceStateHandler.onConnecting();
			_httpReceiver.start();
		}
	}

	/**
	 * After deleting the channel, this stops the receiver, closes the peer connection and stops
	 * the video source. Disposing of these objects is left to release.
	 */
	public synchronized void disconnect() {
		if (_isConnected) {
			_isConnected = false;

            if (!_isConnectionChannelDestroy) {
                _isConnectionChannelDestroy = true;

                try {
                    final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            HttpHelper.deleteChannel(_connectionInfo);
                            return null;
                        }
                    };

                    // get() waits for the background deletion to finish, so disconnect blocks
                    // until the request ends; failures are swallowed.
                    asyncTask.execute().get();
                }
                catch (Exception e) {}
            }

            _httpReceiver.stop();
			_peerConnection.close();
            _videoSource.stop();
		}
	}
	
	/**
	 * Does nothing while connected, so disconnect has to run first. Each object is disposed and
	 * nulled in turn: connection, source, capturer, then factory.
	 */
	public synchronized void release() {
		if (_isInitializePeerConnection && !_isConnected) {
            _isInitializePeerConnection = false;

            if (_peerConnection != null) {
                _peerConnection.dispose();
                _peerConnection = null;
            }
            if (_videoSource != null) {
                _videoSource.dispose();
                _videoSource = null;
            }
            if (_videoCapturer != null) {
                _videoCapturer.dispose();
                _videoCapturer = null;
            }
            if (_peerConnectionFactory != null) {
                _peerConnectionFactory.dispose();
                _peerConnectionFactory = null;
            }
		}
	}
	
	/**
	 * Packets whose status is false are ignored. Any exception, such as a missing sdp_type or
	 * sdp_mid, drops the packet through the empty catch.
	 */
	@Override
    public void onMessage(ResponsePacket responsePacket) {
        try {
            if (responsePacket.packet_status()) {
                LogHelper.debug(String.valueOf(responsePacket.packet_id()));

                if (responsePacket.packet_id() == ResponsePacket.PacketTypes.ChannelDeleted) {
                    _isConnectionChannelDestroy = true;
                    _mobileSourceStateHandler.onDisconnected();
                }
                else {
                    // The offer is applied only while no local description exists, so an offer
                    // that arrives after answering is ignored. Its SDP is first passed through
                    // SessionDescriptionObserver.preferISAC.
                    if (responsePacket.packet_id() == ResponsePacket.PacketTypes.WebRTC_Offer) {
                        JSONObject dataObject = responsePacket.packet_data();
                        String sdp = dataObject.optString("sdp");
                        String sdp_type = dataObject.getString("sdp_type");

                        if (!sdp.isEmpty() && !sdp_type.isEmpty()) {
                            sdp = SessionDescriptionObserver.preferISAC(sdp);
                            if (_peerConnection.getLocalDescription() == null) {
                                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp_type),sdp);
                                _peerConnection.setRemoteDescription(_sessionDescriptionObserver, sessionDescription);
                            }
                        }
                    }
                    else {
                        if (responsePacket.packet_id() == ResponsePacket.PacketTypes.WebRTC_Candidate) {
                            JSONObject dataObject = responsePacket.packet_data();
                            String sdp = dataObject.optString("sdp");
                            String sdp_mid = dataObject.getString("sdp_mid");
                            // -777 marks a missing index, since 0 is a valid line index.
                            int sdp_mline_index = dataObject.optInt("sdp_mline_index",-777);

                            if (!sdp.isEmpty() && !sdp_mid.isEmpty() && sdp_mline_index != -777) {
                                IceCandidate iceCandidate = new IceCandidate(sdp_mid,sdp_mline_index,sdp);
                                // Before the local description is set the list exists and the
                                // candidate is queued; afterwards onState has set the list to null
                                // and the candidate is applied at once.
                                synchronized(_iceCandidateLock) {
                                    if (_iceCandidate == null) _peerConnection.addIceCandidate(iceCandidate);
                                    else _iceCandidate.add(iceCandidate);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    @Override
    public void onState(StateHandler.State state,Object data) {
        // SetSuccessDescription fires after each description is set. The sequence runs: offer,
        // setRemoteDescription, success with no local description, createAnswer,
        // CreateDescription, setLocalDescription, success again, then the queued candidates are
        // applied in arrival order. Finally the list is set to null so later candidates skip the
        // queue.
        if (state == State.SetSuccessDescription) {
            if (_peerConnection.getRemoteDescription() != null) {
                if (_peerConnection.getLocalDescription() == null)
                    _peerConnection.createAnswer(_sessionDescriptionObserver,_sdpMediaConstraints);
                else {
                    synchronized(_iceCandidateLock) {
                        for (int i = 0; i < _iceCandidate.size(); i++)
                            _peerConnection.addIceCandidate(_iceCandidate.get(i));
                        _iceCandidate = null;
                    }
                }
            }
        }

        if (state == State.CreateDescription) {
            LogHelper.debug("CreateDescription");

            // The answer is sent to the peer before it is set locally; if building or sending the
            // packet throws, the local description is never set.
            SessionDescription origSdp = (SessionDescription) data;
            SessionDescription sdp = new SessionDescription(origSdp.type, SessionDescriptionObserver.preferISAC(origSdp.description));

            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("sdp_type",origSdp.type.canonicalForm());
                dataObject.put("sdp",origSdp.description);

                JSONObject packet = new JSONObject();
                packet.put("packet_id", "WebRTC_Answer");
                packet.put("packet_data",dataObject);

                HttpHelper.sendJson(packet, _connectionInfo);
            }
            catch (Exception e) { return; }

            _peerConnection.setLocalDescription(_sessionDescriptionObserver, sdp);
        }

        // Each local candidate is sent as a WebRTC_Candidate packet with the same three fields
        // that onMessage reads from the peer.
        if (state == State.CreateIceCandidate) {
            JSONObject dataObject = new JSONObject();
            try {
                IceCandidate iceCandidate = (IceCandidate) data;

                dataObject.put("sdp_mline_index",iceCandidate.sdpMLineIndex);
                dataObject.put("sdp_mid",iceCandidate.sdpMid);
                dataObject.put("sdp",iceCandidate.sdp);

                LogHelper.debug("CreateIceCandidate, sdp = " + iceCandidate.sdp);

                JSONObject packet = new JSONObject();
                packet.put("packet_id", "WebRTC_Candidate");
                packet.put("packet_data",dataObject);

                HttpHelper.sendJson(packet, _connectionInfo);
            }
            catch (Exception e) { return; }
        }

        // ICE states are reported only while connected, so changes after disconnect stay silent.
        // States other than CONNECTED, DISCONNECTED and FAILED are ignored.
        if (state == State.ChangeIceConnectionState) {
            if (_mobileSourceStateHandler != null) {
                PeerConnection.IceConnectionState iceConnectionState = (PeerConnection.IceConnectionState) data;
                LogHelper.debug("ChangeIceConnectionState = " + iceConnectionState);

                if (_isConnected) {
                    if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) _mobileSourceStateHandler.onConnectedP2P();
                    if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) _mobileSourceStateHandler.onDisconnectedP2P();
                    if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) _mobileSourceStateHandler.onError();
                }
            }
        }

        // Errors are reported only while connected and a handler exists.
        if (state == State.Error) {
            if (_mobileSourceStateHandler != null) if (_isConnected) _mobileSourceStateHandler.onError();
        }
    }
}
