package com.vungle.warren;

import android.util.Log;

/**
 * Stand-in for the Vungle SDK's Vungle (ad mediation network, not served by any registry here).
 * It only keeps the user's consent and the consent message version that the app hands on.
 */
public class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static Consent consentStatus;
    private static String consentMessageVersion;

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
        Log.i("Vungle", "Consent " + status + ", message version " + messageVersion);
    }

    public static Consent getConsentStatus() {
        return consentStatus;
    }
}
