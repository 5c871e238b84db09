/*
 * Declares a single callback taking a mediation interstitial adapter and an AdResult.
 */
package app.ads.listener;

import app.ads.AdResult;
import com.google.ads.mediation.MediationInterstitialAdapter;

@Deprecated
public interface InterstitialListener
{
	void onAdFetched(MediationInterstitialAdapter<?, ?> adapter, AdResult result);
}
