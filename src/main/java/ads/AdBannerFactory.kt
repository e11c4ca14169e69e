/*
 * Creates a BANNER-size AdView and sets its ad-unit id from MyApplication at the moment create()
 * is called, so every call picks up whichever key is held then.
 */
package ads

import android.content.Context
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.selrarix.huaylaos.MyApplication

/**
 * Builds a banner AdView. contentScreen picks the ad-unit key: the content banner key
 * (ads_banner_content_key) on the news screens, the plain banner key (ads_banner_key) elsewhere.
 */
class AdBannerFactory(private val context: Context, private val contentScreen: Boolean) {
    fun create(): AdView {
        val adView = AdView(context)
        adView.setAdSize(AdSize.BANNER)
        // When the chosen key is still null, the unit id is set to the empty string.
        adView.adUnitId = (if (contentScreen) MyApplication.contentBannerAdKey else MyApplication.bannerAdKey) ?: ""
        return adView
    }
}
