/*
 * Stand-in for the native WebRTC library's org.webrtc API (stubs/webrtc): mandatory and optional
 * key/value constraints.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    public static class KeyValuePair {
        private final String _key;
        private final String _value;

        public KeyValuePair(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() { return _key; }

        public String getValue() { return _value; }
    }

    /**
     * The value of a mandatory constraint, or null when none is set under that key.
     */
    String findMandatory(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) return pair.getValue();
        }
        return null;
    }
}
