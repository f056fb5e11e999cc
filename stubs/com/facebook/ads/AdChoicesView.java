// Stand-in for Facebook Audience Network (not served here): the "AdChoices" mark shown with a
// native ad. A blank ad's mark is an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
