package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

/** Stand-in for the offers SDK's logger: writes to android.util.Log, with {0}-style arguments. */
public class Logger {
    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? String.valueOf(message) : MessageFormat.format(message, args);
    }
}
