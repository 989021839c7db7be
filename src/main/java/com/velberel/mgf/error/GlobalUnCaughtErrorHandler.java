package com.velberel.mgf.error;

import android.content.Context;
import android.util.Log;

/**
 * Logs every uncaught exception, then hands it on to the handler that was in place before.
 */
public class GlobalUnCaughtErrorHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler _previous;

    public void init(Context context) {
        _previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("mgf", "uncaught exception in " + thread.getName(), ex);
        if (_previous != null) {
            _previous.uncaughtException(thread, ex);
        }
    }
}
