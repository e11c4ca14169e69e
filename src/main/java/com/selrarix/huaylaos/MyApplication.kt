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
        var primaryUrl: String? = null
        var secondaryUrl: String? = null
        var shareTitle: String? = null
        var remoteHost: String? = null
        var supportEmail: String? = null
        var privacyUrl: String? = null
        var rateUrl: String? = null
        var facebookPage: String? = null
        var adFlag: String? = null
        var appFont: Typeface? = null
        var analytics: FirebaseAnalytics? = null
        var remoteConfig: FirebaseRemoteConfig? = null
        var contactPhone: String? = null
        var serverMode: String? = null
        /**
         * The value "1" makes MainActivity poll for the interstitial instead of showing it at
         * once.
         */
        var adUnitId: String? = null
    }
}
