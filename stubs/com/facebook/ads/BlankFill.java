// Part of the stand-in for Facebook Audience Network (not served here): answers an ad request on
// the main thread, with a blank ad for a non-empty placement id and an error for an empty one.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class BlankFill {

    /** onFill, if given, runs before the listener hears of the load. */
    static void answer(final Ad ad, final String placementId, final AdListener listener, final Runnable onFill) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null) {
                        listener.onError(ad, new AdError("empty placement id"));
                    }
                    return;
                }
                if (onFill != null) {
                    onFill.run();
                }
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }
}
