/*
 * Parses a JSON message into a packet type, a success flag and a data object. The constructor maps
 * the packet_id string onto PacketTypes, then sets status and data by type. WebRTC packets succeed
 * whenever packet_data is present, while the other types read packet_status and take packet_data
 * only when it is true. Unknown ids or a null response leave the defaults: None, false and an
 * empty object.
 */
package com.bravaren.manycammobile.http;

import org.json.JSONObject;

public class ResponsePacket {

    private PacketTypes _packet_id = PacketTypes.None;
    private boolean _packet_status = false;
    private JSONObject _packet_data = new JSONObject();

    public PacketTypes packet_id() {
        return _packet_id;
    }
    public boolean packet_status() {
        return _packet_status;
    }
    public JSONObject packet_data() {
        return _packet_data;
    }

    public ResponsePacket(JSONObject response) {

        if (response != null) {

            // A missing key matches no branch below, so the type stays None.
            String packetId = response.optString("packet_id");

            if (packetId.equals("GetLink")) {
                _packet_id = PacketTypes.GetLink;
            } else if (packetId.equals("CheckLink")) {
                _packet_id = PacketTypes.CheckLink;
            } else if(packetId.equals("DeleteLink")) {
                _packet_id = PacketTypes.DeleteLink;
            } else if (packetId.equals("DeleteChannel")) {
                _packet_id = PacketTypes.DeleteChannel;
            } else if (packetId.equals("TokenState")) {
                _packet_id = PacketTypes.TokenState;
            } else if (packetId.equals("ChannelDeleted")) {
                _packet_id = PacketTypes.ChannelDeleted;
            } else if (packetId.equals("WebRTC_Candidate")) {
                _packet_id = PacketTypes.WebRTC_Candidate;
            } else if (packetId.equals("WebRTC_Offer")) {
                _packet_id = PacketTypes.WebRTC_Offer;
            } else if (packetId.equals("WebRTC_Answer")) {
                _packet_id = PacketTypes.WebRTC_Answer;
            }

            if (_packet_id != PacketTypes.None) {

                if (_packet_id == PacketTypes.WebRTC_Answer || _packet_id == PacketTypes.WebRTC_Candidate || _packet_id == PacketTypes.WebRTC_Offer) {
                    // isNull is true for both a missing key and a JSON null, so either case leaves
                    // status false.
                    if (!response.isNull("packet_data")) {
                        _packet_status = true;
                        _packet_data = response.optJSONObject("packet_data");
                    }
                } else {
                    _packet_status = response.optBoolean("packet_status", false);
                    if (_packet_status) {
                        // If packet_data is missing or not an object, optJSONObject returns null,
                        // which replaces the empty default.
                        _packet_data = response.optJSONObject("packet_data");
                    }
                }
            }
        }
    }

    public enum PacketTypes {
        None, GetLink, CheckLink, DeleteLink, DeleteChannel, TokenState, ChannelDeleted, WebRTC_Candidate, WebRTC_Offer, WebRTC_Answer
    }
}
