// Stand-in for Google Mobile Ads (not served here): the view an ad is shown in. A request for a
// non-empty ad unit id fills with a blank ad (onAdLoaded); one for an empty id fails to load.
// The answer comes on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        BlankFill.answer(adUnitId, adListener, null);
    }
}
