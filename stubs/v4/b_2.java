// Stand-in for the Flutter embedding's log, under the name the plugin imports.
package v4;

import android.util.Log;

public final class b_2 {
    /** Debug. */
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    /** Error. */
    public static void b(String tag, String message) {
        Log.e(tag, message);
    }
}
