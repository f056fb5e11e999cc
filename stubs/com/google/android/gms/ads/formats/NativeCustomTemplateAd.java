// Stand-in for Google Mobile Ads (not served here): a custom template native ad, named as a type
// only.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {
}
