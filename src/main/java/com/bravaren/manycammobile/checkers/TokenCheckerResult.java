/*
 * Holds the outcome of a token check and is not changed after construction; TokenChecker supplies
 * a ConnectionInfo only with Valid and passes null otherwise.
 */
package com.bravaren.manycammobile.checkers;

import com.bravaren.manycammobile.ConnectionInfo;

public class TokenCheckerResult {
    private TokenState _tokenState;
    private ConnectionInfo _connectionInfo;

    @SuppressWarnings("WeakerAccess")
    public TokenState getTokenState() {
        return _tokenState;
    }

    @SuppressWarnings("WeakerAccess")
    public ConnectionInfo getConnectionInfo() {
        return _connectionInfo;
    }

    @SuppressWarnings("WeakerAccess")
    public TokenCheckerResult(TokenState tokenState, ConnectionInfo connectionInfo) {
        _tokenState = tokenState;
        _connectionInfo = connectionInfo;
    }

    /**
     * ErrorCheck marks a non-200 reply or an exception, while Invalid marks a reply that was read
     * but rejected.
     */
    public enum TokenState {
        Valid,
        Invalid,
        ErrorCheck
    }
}
