/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): the signalling half of a
 * peer connection, with no media. Callbacks come on a signalling thread of its own. It answers a
 * remote offer with an answer whose media sections follow the offer's, gives one host candidate
 * per media section once the answer is set, and reports CONNECTED once both descriptions and a
 * remote candidate are in.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Imitates only the answering side of a peer connection, with no media or network, unlike the real
 * library. A remote offer goes through setRemoteDescription, createAnswer and setLocalDescription,
 * each queued in turn on one daemon executor thread. setLocalDescription then emits loopback host
 * candidates and moves ICE to CHECKING. A remote candidate given to addIceCandidate then moves ICE
 * to CONNECTED.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onError();

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private final Observer _observer;
    private final ExecutorService _signalingThread;
    private final Random _random = new Random();
    private final List<MediaStream> _localStreams = new LinkedList<MediaStream>();
    private final List<IceCandidate> _remoteCandidates = new LinkedList<IceCandidate>();
    private volatile SessionDescription _localDescription;
    private volatile SessionDescription _remoteDescription;
    private IceConnectionState _iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        _observer = observer;
        _signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "signaling_thread");
            thread.setDaemon(true);
            return thread;
        });
    }

    public SessionDescription getLocalDescription() { return _localDescription; }

    public SessionDescription getRemoteDescription() { return _remoteDescription; }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        _localStreams.add(stream);
        return true;
    }

    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
        _signalingThread.execute(() -> {
            // Anything but an offer with at least one m= section fails here, whereas the real
            // library also accepts an answer as the remote description after a local offer.
            if (sdp.type != SessionDescription.Type.OFFER || mediaSections(sdp.description).isEmpty()) {
                observer.onSetFailure("Only an offer with media sections can be set as the remote description");
                return;
            }
            _remoteDescription = sdp;
            _observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
            observer.onSetSuccess();
        });
    }

    public void createAnswer(final SdpObserver observer, final MediaConstraints constraints) {
        _signalingThread.execute(() -> {
            if (_remoteDescription == null) {
                observer.onCreateFailure("No remote offer to answer");
                return;
            }
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answerFor(_remoteDescription.description, constraints)));
        });
    }

    public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
        _signalingThread.execute(() -> {
            // Only an answer is accepted here, whereas the real library also accepts a local
            // offer.
            if (_remoteDescription == null || sdp.type != SessionDescription.Type.ANSWER) {
                observer.onSetFailure("Only an answer to a remote offer can be set as the local description");
                return;
            }
            _localDescription = sdp;
            _observer.onSignalingChange(SignalingState.STABLE);
            observer.onSetSuccess();

            _observer.onIceGatheringChange(IceGatheringState.GATHERING);
            List<String[]> sections = mediaSections(sdp.description);
            for (int i = 0; i < sections.size(); i++) {
                // Candidates are invented loopback host lines with a random port from 49152 to
                // 65535, not gathered from network interfaces as the real library does.
                int port = 49152 + _random.nextInt(16384);
                _observer.onIceCandidate(new IceCandidate(mid(sections.get(i)), i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
            }
            _observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            changeIceConnectionState(IceConnectionState.CHECKING);
            checkConnected();
        });
    }

    /**
     * False when no remote description is set or the candidate names a media section the remote
     * description lacks.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        SessionDescription remote = _remoteDescription;
        if (remote == null || candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= mediaSections(remote.description).size()) return false;
        _signalingThread.execute(() -> {
            _remoteCandidates.add(candidate);
            checkConnected();
        });
        return true;
    }

    public void close() {
        _signalingThread.execute(() -> {
            changeIceConnectionState(IceConnectionState.CLOSED);
            _observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        _signalingThread.shutdown();
    }

    /**
     * CHECKING is reached only once the answer is set and the local candidates are given.
     */
    private void checkConnected() {
        if (!_remoteCandidates.isEmpty() && _iceConnectionState == IceConnectionState.CHECKING)
            changeIceConnectionState(IceConnectionState.CONNECTED);
    }

    private void changeIceConnectionState(IceConnectionState state) {
        _iceConnectionState = state;
        _observer.onIceConnectionChange(state);
    }

    /**
     * The lines of each media section, each section starting with its m= line.
     */
    private static List<String[]> mediaSections(String sdp) {
        List<String[]> sections = new ArrayList<String[]>();
        String[] parts = sdp.split("\r?\n(?=m=)");
        for (int i = 1; i < parts.length; i++) sections.add(parts[i].split("\r?\n"));
        return sections;
    }

    private static String mid(String[] section) {
        for (String line : section) {
            if (line.startsWith("a=mid:")) return line.substring("a=mid:".length());
        }
        return section[0].substring(2, section[0].indexOf(' '));
    }

    private static String direction(String[] section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))
                return line.substring(2);
        }
        return "sendrecv";
    }

    /**
     * Each media section of the offer is answered with the same media, protocol and codecs. This
     * side sends a kind of media when it has a local track of that kind and the offer takes it, and
     * receives when the offer sends and the constraints do not refuse it (OfferToReceiveAudio or
     * OfferToReceiveVideo "false").
     */
    private String answerFor(String offer, MediaConstraints constraints) {
        String ufrag = Long.toString(_random.nextLong() & Long.MAX_VALUE, 36);
        StringBuilder answer = new StringBuilder();
        answer.append("v=0\r\no=- ").append(_random.nextLong() & Long.MAX_VALUE).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");

        for (String[] section : mediaSections(offer)) {
            String[] mLine = section[0].split(" ");
            String media = mLine[0].substring(2);
            answer.append("m=").append(media).append(" 9");
            for (int i = 2; i < mLine.length; i++) answer.append(' ').append(mLine[i]);
            answer.append("\r\nc=IN IP4 0.0.0.0\r\n");
            answer.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(ufrag).append(ufrag).append("\r\n");
            answer.append("a=setup:active\r\n");
            for (String line : section) {
                if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:"))
                    answer.append(line).append("\r\n");
            }

            String offered = direction(section);
            String receive = constraints == null ? null : constraints.findMandatory("OfferToReceive" + media.substring(0, 1).toUpperCase(Locale.US) + media.substring(1));
            boolean isSend = hasLocalTrack(media) && (offered.equals("sendrecv") || offered.equals("recvonly"));
            boolean isReceive = !"false".equals(receive) && (offered.equals("sendrecv") || offered.equals("sendonly"));
            answer.append("a=").append(isSend ? (isReceive ? "sendrecv" : "sendonly") : (isReceive ? "recvonly" : "inactive")).append("\r\n");
        }
        return answer.toString();
    }

    private boolean hasLocalTrack(String media) {
        for (MediaStream stream : _localStreams) {
            if (media.equals("audio") && !stream.audioTracks.isEmpty()) return true;
            if (media.equals("video") && !stream.videoTracks.isEmpty()) return true;
        }
        return false;
    }
}
