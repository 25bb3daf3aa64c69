/*
 * Runs a CheckerBase's asyncStart on the AsyncTask background thread and reports the outcome to
 * the CheckerCallback on that same thread. The callback gets onCancel if the task was cancelled by
 * the time the work returns, onComplete with the result otherwise, and onError if anything throws.
 */
package com.bravaren.manycammobile.checkers;

import android.os.AsyncTask;

public class AsyncTaskChecker extends AsyncTask<Void, Void, Void> {
    private CheckerBase _checkerBase;
    private CheckerCallback _checkerCallback;

    @SuppressWarnings("WeakerAccess")
    public AsyncTaskChecker(CheckerBase checkerBase, CheckerCallback checkerCallback) {
        _checkerBase = checkerBase;
        _checkerCallback = checkerCallback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.currentThread().setName("Async_Task_Checker");
            Object callbackResult = _checkerBase.asyncStart();
            if (this.isCancelled()) {
                _checkerCallback.onCancel();
            } else {
                _checkerCallback.onComplete(callbackResult);
            }
        } catch (Exception ex) {
            if (_checkerCallback != null) {
                _checkerCallback.onError();
            }
        }
        return null;
    }
}
