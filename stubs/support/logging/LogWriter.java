package support.logging;

import android.util.Log;

/**
 * Stand-in for an SDK logger that app.util.StringHelper.logConcatenated writes a line to. The
 * line goes to the Android log.
 */
public class LogWriter {
    private final String tag;

    public LogWriter(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        Log.i(tag, message);
    }
}
