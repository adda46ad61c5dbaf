/*
 * Each method passes the tag and message unchanged to the android.util.Log method of the same
 * level; the fully qualified name is needed because this class is also called Log.
 */
package com.quavador.dca.log;

/**
 * The SDK's log, written to Android's.
 */
public class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
