package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads Consent SDK's ConsentInformation. No consent server is
 * reached: the user counts as outside the EEA, and consent as given (PERSONALIZED), so the app
 * shows no consent form. Only a test's own call to setRequestLocationInEeaOrUnknown(true) puts the
 * user in the EEA; reset() makes the consent UNKNOWN. The status lasts while the process runs.
 */
public class ConsentInformation {
    private static ConsentInformation instance;
    private static boolean requestLocationInEeaOrUnknown = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** For tests: whether the next answers place the user in the EEA or at an unknown place. */
    public static void setRequestLocationInEeaOrUnknown(boolean inEeaOrUnknown) {
        requestLocationInEeaOrUnknown = inEeaOrUnknown;
    }

    /**
     * This stub ignores the publisher IDs and makes no request: it posts the current status back
     * on the main looper, so onFailedToUpdateConsentInfo is never called, while the real SDK can
     * report a failure.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEeaOrUnknown;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
    }
}
