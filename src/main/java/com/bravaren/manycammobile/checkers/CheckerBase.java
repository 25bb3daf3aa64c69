package com.bravaren.manycammobile.checkers;

/**
 * Runs one check once on a background task; the task is created in the constructor and cannot be
 * restarted.
 */
public abstract class CheckerBase {
    private final AsyncTaskChecker _task;
    private boolean _isExecute;

    @SuppressWarnings("WeakerAccess")
    public CheckerBase(CheckerCallback checkerCallback) {
        _task = new AsyncTaskChecker(this, checkerCallback);
        _isExecute = false;
    }

    public void start() {
        synchronized (_task) {
            // Guards against a second execute, which AsyncTask would reject with an exception.
            if (!_isExecute) {
                _isExecute = true;
                _task.execute();
            }
        }
    }

    public void stop() {
        synchronized (_task) {
            if (_isExecute) {
                // The task is marked cancelled before the subclass aborts its request, so the
                // thread that the abort unblocks reports a cancel; cancel(false) does not
                // interrupt the thread, so the abort is what unblocks it.
                _task.cancel(false);
                cancel();
            }
        }
    }

    /**
     * Blocks the caller until the task ends; do not call it on the UI thread.
     */
    public void join() {
        if (_isExecute) {
            try {
                _task.get();
            } catch (Exception ex) {
                // ignore exceptions
            }
        }
    }

    protected boolean isCancelled() {
        return _task.isCancelled();
    }

    protected abstract Object asyncStart();

    protected abstract void cancel();
}
