package com.google.ads.consent;

/**
 * Stand-in for the Google Mobile Ads Consent SDK's ConsentFormListener, the events of a
 * ConsentForm. Each does nothing unless the app overrides it.
 */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
