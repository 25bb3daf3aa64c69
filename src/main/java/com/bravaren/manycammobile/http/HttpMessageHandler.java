/*
 * Callback that hands a parsed ResponsePacket to its implementer.
 */
package com.bravaren.manycammobile.http;

public interface HttpMessageHandler {
    void onMessage(ResponsePacket responsePacket);
}
