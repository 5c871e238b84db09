/*
 * Relays an ad-metadata callback to the adapter: when both zzb and zza return non-null for it, m
 * takes a Bundle from field e of the zzb result's a value and hands it to c on the zza result.
 */
package app.ads.listener;

import android.os.Bundle;
import android.os.RemoteException;

import ads.sdk.internal.util.AdsLog;
import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.internal.ads.zzze;

public final class AdMetadataForwarder extends AdMetadataListener
{
    public final AbstractAdViewAdapter adapter;

    public AdMetadataForwarder(AbstractAdViewAdapter adapter)
    {
        this.adapter = adapter;
    }

    public final void m()
    {
        if (AbstractAdViewAdapter.zzb(this.adapter) != null && AbstractAdViewAdapter.zza(this.adapter) != null)
        {
            zzze mAdManagerAdView = AbstractAdViewAdapter.zzb(this.adapter).a;
            if (mAdManagerAdView == null) {
                throw null;
            }
            Bundle bundle;
            // Both a null e and a RemoteException from F yield an empty Bundle, the latter after
            // logging, so the call to c still happens.
            try {
                if (mAdManagerAdView.e != null) {
                    bundle = mAdManagerAdView.e.F();
                } else {
                    bundle = new Bundle();
                }
            } catch (RemoteException e) {
                AdsLog.logError("#007 Could not call remote method.", e);
                bundle = new Bundle();
            }
            AbstractAdViewAdapter.zza(this.adapter).c(bundle);
        }
    }
}
