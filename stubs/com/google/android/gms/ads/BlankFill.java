// Part of the stand-in for Google Mobile Ads (not served here): answers an ad request on the main
// thread, with a blank ad for a non-empty ad unit id and a failure for an empty one.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class BlankFill {

    /** onFill, if given, runs before the listener hears of the load. */
    static void answer(final String adUnitId, final AdListener listener, final Runnable onFill) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                if (onFill != null) {
                    onFill.run();
                }
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
