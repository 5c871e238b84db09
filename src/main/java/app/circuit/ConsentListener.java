/*
 * Handles the ad consent form's callbacks. It shows the form once it has loaded. When the form
 * closes, a user who prefers ad-free leaves the app for a web page. Otherwise the user's choice is
 * recorded in AppState.adsPersonalized and passed to both ad SDKs.
 */
package app.circuit;

import android.content.Intent;
import android.net.Uri;

import com.sellemex.electricpuzzles.MainActivity;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.inmobi.sdk.InMobiSdk;
import com.vungle.warren.Vungle;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentListener extends ConsentFormListener {
    public final MainActivity activity;

    public ConsentListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentFormError(String errorDescription) {
    }

    @Override
    public void onConsentFormOpened() {
    }

    // Shows the consent form full screen once it is loaded
    @Override
    public void onConsentFormLoaded() {
        // consentForm is a field of the activity and must be assigned before the form's load
        // callback fires.
        this.activity.consentForm.show();
    }

    @Override
    public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
        if (userPrefersAdFree) {
            // The page opens in another activity and this one finishes, so no consent status is
            // stored on this path.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app/help/"));
            this.activity.startActivity(intent);
            this.activity.finish();
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            AppState.adsPersonalized = true;
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
            JSONObject jsonObject = new JSONObject();
            try {
                // The two branches differ only in gdpr_consent_available; gdpr is "1" in both.
                jsonObject.put("gdpr_consent_available", true);
                jsonObject.put("gdpr", "1");
            } catch (JSONException e) {
                // put throws only for a null key or a non-finite number, and neither can occur
                // with these literal arguments.
                e.printStackTrace();
            }
            InMobiSdk.updateGDPRConsent(jsonObject);
        } else {
            AppState.adsPersonalized = false;
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gdpr_consent_available", false);
                jsonObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            InMobiSdk.updateGDPRConsent(jsonObject);
        }
    }
}
