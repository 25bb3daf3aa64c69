/*
 * Trades a token for connection details at the get-link endpoint and turns the reply into a
 * TokenCheckerResult. CheckerBase.start runs asyncStart on a background task, and stop aborts the
 * POST in flight through cancel. An accepted reply yields Valid with a ConnectionInfo holding the
 * reply's guid and URLs, the original token, the start_p2p flag and any ICE servers. A rejected or
 * incomplete reply yields Invalid, a non-200 status or any exception yields ErrorCheck, and a null
 * input yields a null result.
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

public class TokenChecker extends CheckerBase {
    /**
     * Written by asyncStart on the background thread and read by cancel from the thread calling
     * stop; stop has nothing to abort until the request is built.
     */
    private HttpPost _httpPost;
    private final ConnectionInfo _connectionInfo;

    @SuppressWarnings("WeakerAccess")
    public TokenChecker(ConnectionInfo connectionInfo, CheckerCallback checkerCallback) {
        super(checkerCallback);
        _connectionInfo = connectionInfo;
    }

    @Override
    protected void cancel() {
        if (_httpPost != null) {
            _httpPost.abort();
        }
    }

    @Override
    protected Object asyncStart() {
        TokenCheckerResult result;
        try {
            // A null input gives a null result, which reaches the callback through onComplete.
            if (_connectionInfo == null) {
                result = null;
            } else {
                _httpPost = new HttpPost(UrlHelper.GET_LINK_URL);
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new BasicNameValuePair("token", _connectionInfo.token()));
                nvps.add(new BasicNameValuePair("version", DeviceHelper.getAppVersion()));
                // The device name comes from the input ConnectionInfo here, not from DeviceHelper.
                nvps.add(new BasicNameValuePair("device_name", _connectionInfo.deviceName()));

                _httpPost.setEntity(new UrlEncodedFormEntity(nvps));

                HttpResult httpResult = HttpHelper.executeHttp(_httpPost);
                // A non-200 status is ErrorCheck, which keeps transport failures apart from
                // rejected replies, which are Invalid.
                if (httpResult.getCode() != HttpStatus.SC_OK) {
                    result = new TokenCheckerResult(TokenCheckerResult.TokenState.ErrorCheck, null);
                } else {
                    JSONObject jObj = new JSONObject(httpResult.getValue());
                    ResponsePacket responsePacket = new ResponsePacket(jObj);
                    PacketTypes packetId = responsePacket.packet_id();
                    boolean packetStatus = responsePacket.packet_status();
                    // A reply is rejected when the packet id is wrong or the status is false.
                    if (packetId != PacketTypes.GetLink || !packetStatus) {
                        result = new TokenCheckerResult(TokenCheckerResult.TokenState.Invalid, null);
                    } else {
                        JSONObject packetData = responsePacket.packet_data();
                        // A missing exists key reads as false and is rejected.
                        if (!packetData.optBoolean("exists", false)) {
                            result = new TokenCheckerResult(TokenCheckerResult.TokenState.Invalid, null);
                        } else {
                            // optString gives an empty string for an absent key, so all three
                            // values are required, while a missing start_p2p simply defaults to
                            // false.
                            String guid = packetData.optString("guid");
                            String getUrl = packetData.optString("get_url");
                            String setUrl = packetData.optString("set_url");
                            boolean startP2P = packetData.optBoolean("start_p2p", false);
                            if (guid.isEmpty() || getUrl.isEmpty() || setUrl.isEmpty()) {
                                result = new TokenCheckerResult(TokenCheckerResult.TokenState.Invalid, null);
                            } else
                            {
                                // The token is carried over from the input because the reply does
                                // not return one.
                                ConnectionInfo connectionInfo = new ConnectionInfo(getUrl, setUrl, _connectionInfo.token(), guid);
                                connectionInfo.setStartP2P(startP2P);
                                // A missing or null servers entry leaves the list empty; entries
                                // without a url are skipped and missing credentials become empty
                                // strings.
                                if (!packetData.isNull("servers")) {
                                    JSONArray jsonServers = packetData.getJSONArray("servers");
                                    for (int i = 0; i < jsonServers.length(); i++) {
                                        JSONObject jsonIceServerItem = jsonServers.getJSONObject(i);
                                        String serverUrl = jsonIceServerItem.optString("url", "");
                                        String serverUsername = jsonIceServerItem.optString("username", "");
                                        String serverPassword = jsonIceServerItem.optString("password", "");
                                        if (!serverUrl.isEmpty()) {
                                            PeerConnection.IceServer server = new PeerConnection.IceServer(serverUrl, serverUsername, serverPassword);
                                            connectionInfo.addIceServer(server);
                                        }
                                    }
                                }
                                result = new TokenCheckerResult(TokenCheckerResult.TokenState.Valid, connectionInfo);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // JSON parse failures and any other exception end as ErrorCheck rather than Invalid.
            result = new TokenCheckerResult(TokenCheckerResult.TokenState.ErrorCheck, null);
        }
        return result;
    }
}
