/*
 * Checks a stored guid against the link-check endpoint and turns the reply into a
 * GuidCheckerResult. CheckerBase.start runs asyncStart on a background task, and stop marks that
 * task cancelled and calls cancel, which aborts the POST in flight. A good reply yields Valid with
 * a new ConnectionInfo carrying the reply's get and set URLs and its ICE servers. A false link
 * state yields LinkDeleted, any other failure or exception yields Invalid, and a null input yields
 * a null result.
 */
package com.bravaren.manycammobile.checkers;

import com.bravaren.manycammobile.ConnectionInfo;
import com.bravaren.manycammobile.helpers.DeviceHelper;
import com.bravaren.manycammobile.helpers.HttpHelper;
import com.bravaren.manycammobile.helpers.UrlHelper;
import com.bravaren.manycammobile.http.HttpResult;
import com.bravaren.manycammobile.http.ResponsePacket;
import com.bravaren.manycammobile.http.ResponsePacket.PacketTypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class GuidChecker extends CheckerBase {
    /**
     * Written by asyncStart on the background thread and read by cancel from the thread that calls
     * stop; it stays null until the request is built, so an earlier stop has nothing to abort.
     */
    private HttpPost _httpPost;
    private final ConnectionInfo _connectionInfo;

    @SuppressWarnings("WeakerAccess")
    public GuidChecker(ConnectionInfo connectionInfo, CheckerCallback checkerCallback) {
        super(checkerCallback);
        _connectionInfo = connectionInfo;
    }

    @Override protected void cancel() {
        if (_httpPost != null) {
            _httpPost.abort();
        }
    }

    @Override protected Object asyncStart() {
        GuidCheckerResult result;
        try {
            // A null input gives a null result, which reaches the callback through onComplete
            // rather than onError.
            if (_connectionInfo == null) {
                result = null;
            } else {
                _httpPost = new HttpPost(UrlHelper.CHECK_LINK_URL);
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("guid", _connectionInfo.guid()));
                nvps.add(new BasicNameValuePair("version", DeviceHelper.getAppVersion()));
                nvps.add(new BasicNameValuePair("device_name", DeviceHelper.getDeviceName()));
                nvps.add(new BasicNameValuePair("type", "mobile"));

                _httpPost.setEntity(new UrlEncodedFormEntity(nvps));
                HttpResult httpResult = HttpHelper.executeHttp(_httpPost);
                // A non-200 status counts as Invalid, so transport failures and rejections are not
                // told apart here.
                if (httpResult.getCode() != HttpStatus.SC_OK) {
                    result = new GuidCheckerResult(GuidCheckerResult.GuidState.Invalid, null);
                } else {
                    JSONObject jObj = new JSONObject(httpResult.getValue());
                    ResponsePacket responsePacket = new ResponsePacket(jObj);
                    PacketTypes packetId = responsePacket.packet_id();
                    boolean packetStatus = responsePacket.packet_status();
                    // A reply with a wrong packet id or a false status is rejected.
                    if (packetId != PacketTypes.CheckLink || !packetStatus) {
                        result = new GuidCheckerResult(GuidCheckerResult.GuidState.Invalid, null);
                    } else {
                        JSONObject packetData = responsePacket.packet_data();
                        // A missing state key reads as false, so it also counts as LinkDeleted.
                        if (!packetData.optBoolean("state", false)) {
                            result = new GuidCheckerResult(GuidCheckerResult.GuidState.LinkDeleted, null);
                        } else {
                            // get_url uses optString, which gives an empty string when the key is
                            // absent, while a missing set_url makes getString throw; both cases
                            // end as Invalid, one through the empty check and one through the
                            // catch.
                            String getUrl = packetData.optString("get_url");
                            String setUrl = packetData.getString("set_url");
                            if (getUrl.isEmpty() || setUrl.isEmpty()) {
                                result = new GuidCheckerResult(GuidCheckerResult.GuidState.Invalid, null);
                            } else {
                                // The token is left empty and the guid is carried over from the
                                // input.
                                ConnectionInfo connectionInfo = new ConnectionInfo(getUrl, setUrl, "", _connectionInfo.guid());
                                // isNull is true for a missing key as well as a JSON null, and
                                // either way the result has no ICE servers.
                                if (!packetData.isNull("servers")) {
                                    JSONArray jsonServers = packetData.getJSONArray("servers");
                                    for (int i = 0; i < jsonServers.length(); i++) {
                                        JSONObject jsonIceServerItem = jsonServers.getJSONObject(i);
                                        String serverUrl = jsonIceServerItem.optString("url", "");
                                        String serverUsername = jsonIceServerItem.optString("username", "");
                                        String serverPassword = jsonIceServerItem.optString("password", "");
                                        // Entries without a url are skipped, and a missing
                                        // username or password becomes empty: for example,
                                        // [{"url":"u"},{"username":"x"}] adds one server.
                                        if (!serverUrl.isEmpty()) {
                                            PeerConnection.IceServer server = new PeerConnection.IceServer(serverUrl, serverUsername, serverPassword);
                                            connectionInfo.addIceServer(server);
                                        }
                                    }
                                }
                                result = new GuidCheckerResult(GuidCheckerResult.GuidState.Valid, connectionInfo);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Network, JSON and other failures all collapse into Invalid.
            result = new GuidCheckerResult(GuidCheckerResult.GuidState.Invalid, null);
        }
        return result;
    }
}
