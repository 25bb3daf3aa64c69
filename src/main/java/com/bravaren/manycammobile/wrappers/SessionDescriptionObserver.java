package com.bravaren.manycammobile.wrappers;

import com.bravaren.manycammobile.handlers.StateHandler;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Forwards the results of creating and setting session descriptions to the StateHandler.
 */
public class SessionDescriptionObserver implements SdpObserver {

    private StateHandler _stateHandler;

    /**
     * A null handler is allowed and makes every forwarded callback a no-op.
     */
    public SessionDescriptionObserver(StateHandler stateHandler) {
        _stateHandler = stateHandler;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        if (_stateHandler != null) {
            _stateHandler.onState(StateHandler.State.CreateDescription, sessionDescription);
        }
    }

    @Override
    public void onSetSuccess() {
        if (_stateHandler != null) {
            _stateHandler.onState(StateHandler.State.SetSuccessDescription, null);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        if (_stateHandler != null) {
            _stateHandler.onState(StateHandler.State.FailCreateDescription, error);
        }
    }

    @Override
    public void onSetFailure(String error) {
        if (_stateHandler != null) {
            _stateHandler.onState(StateHandler.State.FailSetDescription, error);
        }
    }

    /**
     * Moves the payload type of the ISAC/16000 codec to the front of the audio m= line's format
     * list, so that it is the preferred audio codec. The SDP comes back unchanged when it has no
     * audio section or no such codec in it.
     */
    public static String preferISAC(String sdpDescription) {
        String separator = sdpDescription.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = sdpDescription.split(separator, -1);

        int mLineIndex = -1;
        String isac16kPayload = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                // Only the rtpmap lines of the audio section count.
                if (mLineIndex != -1) break;
                if (lines[i].startsWith("m=audio ")) mLineIndex = i;
            } else if (mLineIndex != -1 && lines[i].startsWith("a=rtpmap:") && lines[i].endsWith(" ISAC/16000")) {
                isac16kPayload = lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' '));
                break;
            }
        }

        if (mLineIndex == -1 || isac16kPayload == null) {
            return sdpDescription;
        }

        // m=audio <port> <proto> <formats...>: the ISAC payload goes first among the formats.
        String[] origMLineParts = lines[mLineIndex].split(" ");
        if (origMLineParts.length < 4) {
            return sdpDescription;
        }

        StringBuilder newMLine = new StringBuilder();
        newMLine.append(origMLineParts[0]).append(' ').append(origMLineParts[1]).append(' ').append(origMLineParts[2]).append(' ').append(isac16kPayload);
        for (int i = 3; i < origMLineParts.length; i++) {
            if (!origMLineParts[i].equals(isac16kPayload)) {
                newMLine.append(' ').append(origMLineParts[i]);
            }
        }
        lines[mLineIndex] = newMLine.toString();

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) newSdpDescription.append(separator);
            newSdpDescription.append(lines[i]);
        }
        return newSdpDescription.toString();
    }
}
