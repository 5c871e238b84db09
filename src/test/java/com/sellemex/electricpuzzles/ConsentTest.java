/*
 * Robolectric tests of the ad consent step at app start. Outside the EEA no form appears and ads
 * stay personalised. Inside it, the form's choice is stored and passed on to the ad SDKs, and its
 * third item leaves the app for the help page. Consent state is static and outlives a single test,
 * so each run resets it.
 */
package com.sellemex.electricpuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.circuit.AppState;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.inmobi.sdk.InMobiSdk;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The consent check that initSettings starts while ads are not paid for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ConsentTest {

    /**
     * Puts the consent library back to a location outside the EEA and a personalised status, so
     * later tests that launch the app get no form.
     */
    @After
    public void outsideTheEeaAgain() {
        ConsentInformation.setRequestLocationInEeaOrUnknown(false);
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @Test
    public void outsideTheEeaNoFormShowsAndAdsArePersonalized() throws Exception {
        StartApp.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppState.adsPersonalized);
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus());
        // The EEA case below expects "1" under the same key.
        assertEquals("0", InMobiSdk.getGDPRConsent().getString("gdpr"));
    }

    @Test
    public void unknownInTheEeaTheFormShowsAndItsChoiceIsStored() throws Exception {
        ConsentInformation.setRequestLocationInEeaOrUnknown(true);
        ConsentInformation information = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        // Each row picks a form item by index and lists what that choice must leave in the consent
        // library, in AppState and in both ad SDKs.
        Object[][] choices = {
            // {item, status stored, personalized ads, Vungle, InMobi consent available}
            {1, ConsentStatus.NON_PERSONALIZED, false, Vungle.Consent.OPTED_OUT, false},
            {0, ConsentStatus.PERSONALIZED, true, Vungle.Consent.OPTED_IN, true},
        };
        for (Object[] choice : choices) {
            // Reset clears the stored status, so every launch finds it unknown and shows the form
            // again.
            information.reset();
            StartApp.launch();
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(form.isShowing());
            shadowOf(form).clickOnItem((Integer) choice[0]);
            // Runs pending work so the click's effects are in place before the checks.
            StartApp.settle();
            assertEquals(choice[1], information.getConsentStatus());
            assertEquals(choice[2], AppState.adsPersonalized);
            assertEquals(choice[3], Vungle.getConsentStatus());
            assertEquals(choice[4], InMobiSdk.getGDPRConsent().getBoolean("gdpr_consent_available"));
            assertEquals("1", InMobiSdk.getGDPRConsent().getString("gdpr"));
        }
        information.reset();
        MainActivity a = StartApp.launch().get();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);     // ad-free: the help page, and the app ends
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("https://vendor.example/app/help/", opened.getDataString());
        assertTrue(a.isFinishing());
    }
}
