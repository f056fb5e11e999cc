// Stand-in for Facebook Audience Network (not served here): a banner size, named only; the
// stand-in's banners are blank.
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
