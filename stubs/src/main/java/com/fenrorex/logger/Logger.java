// Stand-in for the maker's logger (com.fenrorex.logger.Logger): formats with String.format and writes to android.util.Log.
package com.fenrorex.logger;

import android.util.Log;

public final class Logger {
    private static final String TAG = "fenrorex";

    private Logger() {
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void e(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }

    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
