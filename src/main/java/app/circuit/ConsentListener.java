package app.circuit;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import app.ads.listener.consent.ConsentSender;

import support.mediation.ConsentUpdater;

import com.sellemex.electricpuzzles.MainActivity;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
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
    public void b() {
    }

    // Shows the consent form full screen once it is loaded
    @Override
    public void a() {
        ConsentForm form = this.activity.consentForm;
        // Each refusal is reported through the form's own listener rather than thrown.
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.onConsentFormError("Consent form is not ready to be displayed.");
        } else if (ConsentInformation.getInstance(form.context).d()) {
            form.listener.onConsentFormError("Error: tagged for under age of consent");
        } else {
            // -1 fills the window in both directions, and colour 0 gives a fully transparent
            // background.
            form.dialog.getWindow().setLayout(-1, -1);
            form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            form.dialog.setOnShowListener(new ConsentForm$3(form));
            form.dialog.show();
            // Checked right after show(). If the dialog did not appear, an error is reported.
            if (!form.dialog.isShowing()) {
                form.listener.onConsentFormError("Consent form could not be displayed.");
            }
        }
    }

    @Override
    public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
        // A null userPrefersAdFree throws when unboxed. The ad-free path leaves the app and stores
        // no consent state.
        if (userPrefersAdFree) {
            final Intent p1 = new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/app/help/"));
            this.activity.startActivity(p1);
            this.activity.finish();
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            AppState.adsPersonalized = true;
            ConsentUpdater.update(Vungle.Consent.OPTED_IN, "1.0.0");
            JSONObject jsonObject = new JSONObject();
            // Both branches send the same keys, and only gdpr_consent_available differs.
            try {
                jsonObject.put("gdpr_consent_available", true);
                jsonObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ConsentSender.send(jsonObject);
        } else {
            AppState.adsPersonalized = false;
            ConsentUpdater.update(Vungle.Consent.OPTED_OUT, "1.0.0");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gdpr_consent_available", false);
                jsonObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ConsentSender.send(jsonObject);
        }
    }
}
