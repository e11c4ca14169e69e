/*
 * Loads an interstitial into SlashActivity.interstitialAd when none is held, and shows the one
 * held. After showing it, it clears the field so that the next setup loads a new one.
 */
package utils

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrarix.huaylaos.KeyedAdLoadCallback
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.SlashActivity

/** Keeps the interstitial of SlashActivity.interstitialAd loaded and shows it. */
object AdsHelper {
    fun setup(context: Context) {
        // While an ad is held no new load starts; with a null key, the empty string is passed.
        if (SlashActivity.interstitialAd == null) {
            InterstitialAd.load(context, MyApplication.interstitialAdKey ?: "", AdRequest.Builder().build(), KeyedAdLoadCallback())
        }
    }

    fun show(context: Context) {
        val ad = SlashActivity.interstitialAd
        // Showing needs an Activity: for any other context the held ad stays held for a later
        // call.
        if (ad != null && context is Activity) {
            ad.show(context)
            SlashActivity.interstitialAd = null
        }
    }
}
