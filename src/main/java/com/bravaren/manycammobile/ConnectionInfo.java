/*
 * Holds the signalling URLs, credentials, peer-to-peer flag, device name and ICE server list used
 * to reach a peer, and carries them between Android components as a Parcelable. The public
 * constructor turns null strings into empty ones and takes the device name from DeviceHelper. The
 * private parcel constructor rebuilds the same fields in the exact order writeToParcel writes
 * them. ICE servers travel as a count followed by one url, username and password triple per
 * server.
 */
package com.bravaren.manycammobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravaren.manycammobile.helpers.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection.IceServer;

public class ConnectionInfo implements Parcelable {

    private String _getUrl;
    private String _setUrl;
    private String _token;
    private String _guid;
    private boolean _start_p2p = false;
    private String _deviceName;
    private List<IceServer> _iceServerList;

    public String urlWriteData() { return _setUrl; }

    public String urlReadData() { return _getUrl; }

    public String token() { return _token; }

    public String guid() {return _guid;}

    public boolean isStartP2P() {return _start_p2p;}

    public String deviceName() {return _deviceName;}

    /**
     * Null or empty names are ignored, so the name chosen at construction stays in place.
     */
    public void setDeviceName(String deviceName) {
        if (deviceName != null && !deviceName.isEmpty()) _deviceName = deviceName;
    }

    public void setStartP2P(boolean startP2P) { _start_p2p = startP2P; }

    public List<IceServer> getIceServerList() { return _iceServerList; }

    /**
     * Null servers are skipped, and the server is added to the same list that getIceServerList
     * returns.
     */
    public void addIceServer(IceServer iceServer) { if (iceServer != null) _iceServerList.add(iceServer); }

    /**
     * Null arguments become empty strings, so callers such as Connector can test guid().isEmpty()
     * and token().isEmpty() without null checks. If DeviceHelper throws, the device name falls
     * back to "Android".
     */
    public ConnectionInfo(String getUrl,String setUrl,String token,String guid) {
        _getUrl = getUrl == null ? "" : getUrl;
        _setUrl = setUrl == null ? "" : setUrl;
        _token = token == null ? "" : token;
        _guid = guid == null ? "" : guid;
        _iceServerList = new ArrayList<IceServer>();

        try { _deviceName = DeviceHelper.getDeviceName(); }
        catch (Exception e) { _deviceName = "Android"; }
    }

    /**
     * Reads must match writeToParcel field for field. Guid is read before token here, which is the
     * reverse of the constructor's argument order. Reordering either side would silently swap
     * values.
     */
    private ConnectionInfo(Parcel parcel) {
        _getUrl = parcel.readString();
        _setUrl = parcel.readString();
        _guid = parcel.readString();
        _token = parcel.readString();
        // The boolean travels as an int, where 1 means true and anything else means false.
        _start_p2p = parcel.readInt() == 1;
        _deviceName = parcel.readString();

        _iceServerList = new ArrayList<IceServer>();
        // Each loop pass consumes three strings, so a count of 2 reads six strings.
        int count = parcel.readInt();

        for (int i = 0; i < count; i++) {
            String url = parcel.readString();
            String user  = parcel.readString();
            String password  = parcel.readString();

            _iceServerList.add(new IceServer(url, user, password));
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(_getUrl);
        parcel.writeString(_setUrl);
        parcel.writeString(_guid);
        parcel.writeString(_token);
        parcel.writeInt(_start_p2p ? 1 : 0);
        parcel.writeString(_deviceName);

        // The size is written first so the reader knows how many url, username and password
        // triples follow.
        parcel.writeInt(_iceServerList.size());

        for (IceServer iceServer: _iceServerList) {
            parcel.writeString(iceServer.uri);
            parcel.writeString(iceServer.username);
            parcel.writeString(iceServer.password);
        }
    }

    public static final Parcelable.Creator<ConnectionInfo> CREATOR
            = new Parcelable.Creator<ConnectionInfo>() {
        public ConnectionInfo createFromParcel(Parcel in) {
            return new ConnectionInfo(in);
        }

        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };
}
