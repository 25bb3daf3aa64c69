/*
 * Receives a checker's outcome, called from its background thread.
 */
package com.bravaren.manycammobile.checkers;

public interface CheckerCallback {
    void onCancel();

    void onComplete(Object checkerResult);

    void onError();
}
