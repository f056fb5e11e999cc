// Stand-in for Facebook Audience Network (not served here): a native ad. A request for a
// non-empty placement id fills with a blank ad on the main thread, one for an empty id fails to
// load. A blank ad has the title "Ad", an empty subtitle and call to action, and no icon or cover
// image, so nothing is downloaded. Clicks on the views registered for interaction are reported
// to the listener.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;
import java.util.List;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ICON, IMAGE
    }

    /** An ad image; blank ads have none. */
    public static class Image {
        private Image() {
        }
    }

    private final String placementId;
    private AdListener adListener;
    private boolean loaded = false;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** With no image to show, the view is left empty. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        BlankFill.answer(this, placementId, adListener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    /** A blank ad has no media, so there is nothing to cache first. */
    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        loadAd();
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return "Ad";
    }

    public String getAdSubtitle() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(onClick);
        }
    }
}
