// Stand-in for Facebook Audience Network (not served here): a rewarded video. A request for a
// non-empty placement id fills with a blank video on the main thread, one for an empty id fails
// to load. The video stays loaded until show(), which plays it to the end (completed), closes it
// and returns true.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private RewardedVideoAdListener adListener;
    private boolean loaded = false;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener adListener) {
        this.adListener = adListener;
    }

    /** A blank video has no media to cache, so the flag changes nothing. */
    public void loadAd(boolean cacheMedia) {
        BlankFill.answer(this, placementId, adListener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onRewardedVideoCompleted();
            adListener.onRewardedVideoClosed();
        }
        return true;
    }
}
