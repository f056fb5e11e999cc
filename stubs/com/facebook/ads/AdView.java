// Stand-in for Facebook Audience Network (not served here): a banner view. A request for a
// non-empty placement id fills with a blank banner, one for an empty id fails to load. The answer
// comes on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        BlankFill.answer(this, placementId, adListener, null);
    }
}
