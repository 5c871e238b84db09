package com.google.ads.consent;

/**
 * Stand-in for the Google Mobile Ads Consent SDK's ConsentInfoUpdateListener, the answer to
 * ConsentInformation.requestConsentInfoUpdate.
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
