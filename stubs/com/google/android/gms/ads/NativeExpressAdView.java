// Stand-in for Google Mobile Ads (not served here): a native express ad view (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
