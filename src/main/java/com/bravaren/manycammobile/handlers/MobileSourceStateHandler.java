/*
 * Callbacks for the mobile source's connection, P2P link and camera-error state changes.
 */
package com.bravaren.manycammobile.handlers;

public interface MobileSourceStateHandler {
    void onConnecting();

    void onConnectedP2P();

    void onDisconnectedP2P();

    void onDisconnected();

    void onError();

    void onErrorOpenCamera();
}
