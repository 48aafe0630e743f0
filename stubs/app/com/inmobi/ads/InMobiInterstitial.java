package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the InMobi SDK's interstitial ad. There is no ad network here: load() reports a
 * failed load to the listener, isReady() is false and show() shows nothing.
 */
public class InMobiInterstitial {

    public interface InterstitialAdListener {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> params);
    }

    private final InterstitialAdListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        listener.onAdLoadFailed(this, new InMobiAdRequestStatus());
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
