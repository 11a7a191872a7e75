// Stand-in for Google Mobile Ads (no registry serves it): an ad service that never fills.
package com.google.android.gms.ads;

/** Base listener; every callback does nothing unless overridden. */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
