package support.ads;

import android.util.Log;

/**
 * Stand-in for the ads SDK's internal checks and error logger (the "#007 Could not call remote
 * method." logger) that app.util.StringHelper calls.
 */
public class AdsHelper {
    public static class Checks {
        public static void logError(String message, Throwable error) {
            Log.e("Ads", message, error);
        }

        public static void checkNotNull(Object value, String name) {
            if (value == null) throw new NullPointerException(name + " must not be null");
        }
    }
}
