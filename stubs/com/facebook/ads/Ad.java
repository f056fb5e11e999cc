// Stand-in for Facebook Audience Network (not served here): what every ad is.
package com.facebook.ads;

public interface Ad {
}
