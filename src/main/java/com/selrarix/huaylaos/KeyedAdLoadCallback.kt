/*
 * Handles the interstitial load that uses the remote-config key by publishing the ad to
 * SlashActivity's shared interstitialAd on success, or clearing it to null on failure.
 */
package com.selrarix.huaylaos

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class KeyedAdLoadCallback : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        SlashActivity.interstitialAd = interstitialAd
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        SlashActivity.interstitialAd = null
    }
}
