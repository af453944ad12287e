/*
 * Provides one shared logger whose five levels forward the caller's tag and message unchanged to
 * android.util.Log's verbose, debug, info, warning and error calls.
 */
package sync.kony.com.syncv2library.Android.Logger;

import android.util.Log;

/**
 * The sync library's logger, onto android.util.Log.
 */
public class SyncLogger {

    /**
     * Created when the class loads, so getSharedInstance always returns the same object.
     */
    private static final SyncLogger SHARED_INSTANCE = new SyncLogger();

    public static SyncLogger getSharedInstance() {
        return SHARED_INSTANCE;
    }

    public void logTrace(String tag, String message) {
        Log.v(tag, message);
    }

    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
