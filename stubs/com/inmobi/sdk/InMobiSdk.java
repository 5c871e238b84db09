package com.inmobi.sdk;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the InMobi SDK's InMobiSdk (ad mediation network, not served by any registry
 * here). It only keeps the GDPR consent object that the app hands on ("gdpr",
 * "gdpr_consent_available").
 */
public class InMobiSdk {
    private static JSONObject gdprConsent;

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
        Log.i("InMobi", "GDPR consent " + consent);
    }

    public static JSONObject getGDPRConsent() {
        return gdprConsent;
    }
}
