/*
 * Holds the outcome of a guid check and is not changed after construction; GuidChecker supplies a
 * ConnectionInfo only with Valid and passes null with LinkDeleted and Invalid.
 */
package com.bravaren.manycammobile.checkers;

import com.bravaren.manycammobile.ConnectionInfo;

public class GuidCheckerResult {
    private GuidState _guidState;
    private ConnectionInfo _connectionInfo;

    @SuppressWarnings("WeakerAccess")
    public GuidState getGuidState() {
        return _guidState;
    }

    public ConnectionInfo getConnectionInfo() {
        return _connectionInfo;
    }

    @SuppressWarnings("WeakerAccess")
    public GuidCheckerResult(GuidState guidState, ConnectionInfo connectionInfo) {
        _guidState = guidState;
        _connectionInfo = connectionInfo;
    }

    public enum GuidState {
        Valid,
        Invalid,
        LinkDeleted
    }
}
