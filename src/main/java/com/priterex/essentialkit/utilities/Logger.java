package com.priterex.essentialkit.utilities;

import android.util.Log;

/**
 * Writes the plug-in's log lines through android.util.Log under one tag.
 */
public class Logger {
    private final static String TAG = "EssentialKit";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
