/*
 * Singleton that runs at most one checker at a time. It picks GuidChecker when the connection info
 * has a guid and TokenChecker when it has only a token. The _isRunning flag, guarded by locking
 * the single instance, rejects overlapping connect calls until stop or release clears it.
 */
package com.bravaren.manycammobile;

import com.bravaren.manycammobile.checkers.CheckerBase;
import com.bravaren.manycammobile.checkers.CheckerCallback;
import com.bravaren.manycammobile.checkers.GuidChecker;
import com.bravaren.manycammobile.checkers.TokenChecker;

public class Connector {
    private static final Connector _instance = new Connector();

    private CheckerBase _checkerBase = null;
    private boolean _isRunning = false;

    public static Connector getInstance() { return _instance; }

    private Connector() { }

    /**
     * Returns false if a checker is already running, if either argument is null, or if both guid
     * and token are empty; otherwise it starts the checker and returns true. When both guid and
     * token are set, the guid wins.
     */
    public boolean connect(ConnectionInfo connectionInfo,CheckerCallback checkerCallback) {
        synchronized (_instance) {
            if (_isRunning) return false;
            _isRunning = true;
        }

        // These early returns clear the flag again, so a later connect call can start a checker.
        if (connectionInfo == null || checkerCallback == null) { release(); return false; }

        if (!connectionInfo.guid().isEmpty())
            _checkerBase = new GuidChecker(connectionInfo,checkerCallback);
        else {
            if (!connectionInfo.token().isEmpty())
                _checkerBase = new TokenChecker(connectionInfo,checkerCallback);
            else { release(); return false; }
        }
        _checkerBase.start();

        return true;
    }

    /**
     * Clears the flag and stops the checker, but keeps the reference until release drops it.
     */
    public void stop() {
        synchronized (_instance) {
            if (_checkerBase != null && _isRunning) {
                _isRunning = false;
                _checkerBase.stop();
            }
        }
    }

    /**
     * Unconditionally clears the flag and forgets the checker without calling stop on it.
     */
    public boolean release() {
        synchronized (_instance) {
            _isRunning = false;
            _checkerBase = null;
            return true;
        }
    }

}
