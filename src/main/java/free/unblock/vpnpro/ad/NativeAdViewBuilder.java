/*
 * Prepares an inflated native ad layout for binding. It casts the given view to
 * UnifiedNativeAdView and registers each asset view by id, so the ad SDK knows where the headline,
 * body, icon, media and the other assets are drawn.
 */
package free.unblock.vpnpro.ad;

import android.view.View;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import free.unblock.vpnpro.R;

/**
 * Registers the asset views of a native ad layout (layout_exit_ad) on its UnifiedNativeAdView,
 * which is the view handed in.
 */
public class NativeAdViewBuilder {

    private final View view;

    public NativeAdViewBuilder(View view) {
        this.view = view;
    }

    public UnifiedNativeAdView build() {
        // The view passed in must itself be the UnifiedNativeAdView root; any other view makes
        // this cast throw ClassCastException.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) view;
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        return adView;
    }
}
