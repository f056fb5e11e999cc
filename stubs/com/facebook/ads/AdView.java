// Stand-in for Facebook Audience Network (not served here): a banner view. A request for a
// non-empty placement id fills with a blank banner, one for an empty id fails to load. The answer
// comes on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(AdView.this, new AdError("empty placement id"));
                } else {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }
}
