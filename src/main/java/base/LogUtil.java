/*
 * Writes the title and message, joined with no separator, to the Android info log under the given
 * tag.
 */
package base;

import android.util.Log;

public class LogUtil {
    public static void log(String title, String message, String tag) {
        Log.i(tag, title + message);
    }
}
