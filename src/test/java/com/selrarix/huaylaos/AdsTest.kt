/*
 * Robolectric tests of the app's ads, driven through Device the way the app runs on a phone. The
 * first test checks which banner key each screen's AdView gets, reading the first child of
 * adMobView. The others follow SlashActivity.interstitialAd from load to show on real launches,
 * including a launch whose data fails. The last one opens the error screen with no process state
 * and expects no interstitial to be held.
 */
package com.selrarix.huaylaos

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import app.torteto.LaoNewsFragment
import app.torteto.LuckyLottoFragment
import app.torteto.ResultsFragment
import app.torteto.ThaiNewsFragment
import com.google.android.gms.ads.AdView
import com.selrarix.huaylaos.error.ErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * The banner is expected to be the first child of the adMobView container.
     */
    private fun banner(view: View) = (view.findViewById<RelativeLayout>(R.id.adMobView).getChildAt(0) as AdView).adUnitId

    @Test
    fun bannersUseTheKeyTheirScreenPicks() {
        val main = Device.mainScreen()
        val plain = MyApplication.bannerAdKey
        val content = MyApplication.contentBannerAdKey
        // The two keys must differ, or the assertions below could not tell which screen picked
        // which key.
        assertNotEquals(plain, content)
        assertEquals(plain, banner(main.window.decorView))
        // Both news sections use the content key, while the lucky-number section keeps the plain
        // one.
        assertEquals(content, banner(Device.section<LaoNewsFragment>(main, R.id.nav_laonews).requireView()))
        assertEquals(content, banner(Device.section<ThaiNewsFragment>(main, R.id.nav_thainews).requireView()))
        assertEquals(plain, banner(Device.section<LuckyLottoFragment>(main, R.id.nav_lucky).requireView()))
        val news = Device.open(Intent(main, NewsActivity::class.java).putExtra("news_id", "1"))
        assertEquals(content, banner(news.window.decorView))
    }

    @Test
    fun interstitialLoadedFromTheSecondLaunchAndShownOnTheMainScreen() {
        Device.mainScreen()
        // The first launch, done through mainScreen(), comes before this second one; startProcess
        // clears the field in between, so the ad must be loaded by the time this launch reaches
        // the main screen.
        assertTrue(Device.next(Device.launch()) is MainActivity)
        val ad = SlashActivity.interstitialAd!!
        assertEquals(MyApplication.interstitialAdKey, ad.adUnitId)
        // Waits until the main screen shows the ad; the test fails on timeout.
        Device.runUntil { ad.isShown }
    }

    @Test
    fun interstitialPolledFirstWhenApiPathIs1() {
        Device.activatedRemoteConfig("api_path" to "1")
        // "1" is no results host, so the data fails and the error screen, which loads the ad, opens
        val error = Device.next(Device.launch())
        assertTrue(error is ErrorActivity)
        Device.runUntil { SlashActivity.interstitialAd != null }
        val ad = SlashActivity.interstitialAd!!
        Device.open(Intent(error, MainActivity::class.java))
        // Right after the main screen opens, the ad is not yet shown; it is shown only later,
        // while the looper runs.
        assertFalse(ad.isShown)
        Device.runUntil { ad.isShown }
    }

    @Test
    fun adsHelperLoadsOnASectionAndShowsOnTheThaiResults() {
        val main = Device.mainScreen()
        Device.runUntil { SlashActivity.interstitialAd != null }
        val ad = SlashActivity.interstitialAd!!
        // Moving to the Thai results section shows the held ad and clears the field, as
        // AdsHelper.show does.
        Device.section<ResultsFragment>(main, R.id.nav_thai)
        assertTrue(ad.isShown)
        assertNull(SlashActivity.interstitialAd)
    }

    @Test
    fun missingInterstitialKeyFallsBackToTheEmptyKey() {
        Device.startProcess()
        // The error screen is opened straight after a fresh process, without the splash, so
        // MyApplication's key fields stay null.
        Device.open(Intent(RuntimeEnvironment.getApplication(), ErrorActivity::class.java))
        Device.runUntil { true }
        assertNull(SlashActivity.interstitialAd)
    }
}
