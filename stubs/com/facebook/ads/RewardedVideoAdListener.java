// Stand-in for Facebook Audience Network (not served here): the rewarded video callbacks.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
