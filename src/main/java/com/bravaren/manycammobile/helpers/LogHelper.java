/*
 * Passes messages to Android Log at four levels under one fixed tag, only when _isDebug is true.
 * Nothing here sets it to true, so every call logs nothing.
 */
package com.bravaren.manycammobile.helpers;

import android.util.Log;

public class LogHelper {

    private static boolean _isDebug = false;
    private static String _tag = "LogHelper";

    public static void debug(String msg) {
        if (_isDebug) Log.d(_tag, msg);
    }

    public static void warning(String msg) {
        if (_isDebug) Log.w(_tag, msg);
    }

    public static void error(String msg) {
        if (_isDebug) Log.e(_tag, msg);
    }

    public static void info(String msg) {
        if (_isDebug) Log.i(_tag, msg);
    }
}
