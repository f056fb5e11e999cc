/*
 * Base class for rewarded-ad sources: each source loads with a Context, and showAd reports whether
 * anything was displayed.
 */
package free.unblock.vpnpro.ad;

import android.content.Context;

/**
 * A rewarded-ad source that AdProviderChain loads and offers in turn.
 */
public abstract class AdProvider {

    public abstract void loadAd(Context context);

    /**
     * True when an ad was shown.
     */
    public abstract boolean showAd();
}
