package com.selrarix.huaylaos

import android.app.Application
import android.graphics.Typeface
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Holds process-wide configuration in static fields. Every field stays null until assigned outside
 * this class.
 */
class MyApplication() : Application() {
    companion object {
        var bannerAdKey: String? = null
        var interstitialAdKey: String? = null
        var contentBannerAdKey: String? = null
        var contentInterstitialAdKey: String? = null
        var emergencyStatus: String? = null
        var emergencyUrl: String? = null
        var emergencyText: String? = null
        var facebookPage: String? = null
        var lineUrl: String? = null
        var appFont: Typeface? = null
        var analytics: FirebaseAnalytics? = null
        var remoteConfig: FirebaseRemoteConfig? = null
        var enableInAppUpdate: String? = null
        var mainAdsDelay: String? = null
        /**
         * The results server's host and path (api_path). The value "1" also makes MainActivity poll
         * for the interstitial instead of showing it at once.
         */
        var apiPath: String? = null
    }
}
