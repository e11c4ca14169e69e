/*
 * Robolectric tests that start AdActivity from an intent carrying a campaign, a config and network
 * info. They check which fragment ends up on android.R.id.content, which scripts reach its
 * WebViews and which lines it logs under AdLogger.TAG. The notifyAdClosed, notifyAdFailed,
 * dispatchReward and track lines in that log serve as the record of what the activity reported.
 * Campaign flags choose the kind of ad, cards[1] adds a start card and cards[2] an end card.
 * AdManager and ConfigStore are singletons that outlive each test, so their state is reset before
 * each one.
 */
package ads.activity

import ad.player.fragment.CardAdFragment
import ad.player.fragment.MediaPlayerAdFragment
import ad.player.fragment.MraidAdFragment
import ad.player.fragment.VideoAdFragment
import ad.player.fragment.VpaidAdFragment
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageButton
import com.pokkt.sdk.AdConfig
import config.ConfigStore
import controller.MraidStaticView
import controller.MraidView
import core.AdManager
import fragments.AdPlayerFragment
import logging.AdLogger
import model.AdCampaign
import model.AdCard
import network.AdNetworkInfo
import omsdk.OmVendor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import tracking.TrackingEvent

@RunWith(RobolectricTestRunner::class)
class AdActivityTest {

    /**
     * The session is given a non-null value because resumeOrLowMemoryWithNoSessionFinishes shows
     * that a null session makes the activity finish. The back button is re-enabled with mode 0,
     * since backPerFragmentAndMode changes both.
     */
    @Before
    fun resetSdk() {
        AdManager.getInstance().session = Any()
        AdManager.getInstance().adSettings.backButtonDisabled = false
        ConfigStore.getInstance(null).backButtonMode = 0
    }

    private fun campaign(init: AdCampaign.() -> Unit) = AdCampaign().apply(init)
    private fun card(type: Int) = AdCard().apply { this.type = type }
    /**
     * A tracker list holding one event with the given url.
     */
    private fun tracker(url: String) = arrayListOf(TrackingEvent().also { it.url = url })

    /**
     * These are the three extras the activity reads; the rewarded flag travels inside AdConfig.
     */
    private fun intent(c: AdCampaign, rewarded: Boolean = false) =
        Intent(RuntimeEnvironment.getApplication(), AdActivity::class.java)
            .putExtra("AD_CAMPAIGN", c)
            .putExtra("AD_CONFIG", AdConfig().apply { isRewarded = rewarded })
            .putExtra("AD_NETWORK_INFO", AdNetworkInfo())

    /**
     * setup() takes the activity through create, start and resume. launch keeps the controller for
     * later lifecycle steps, while start keeps only the activity.
     */
    private fun launch(c: AdCampaign, rewarded: Boolean = false): ActivityController<AdActivity> =
        Robolectric.buildActivity(AdActivity::class.java, intent(c, rewarded)).setup()

    private fun start(c: AdCampaign, rewarded: Boolean = false): AdActivity = launch(c, rewarded).get()

    /**
     * Idles the main looper first so pending fragment transactions and posted script evaluations
     * have run; several tests call it only for that reason.
     */
    private fun AdActivity.top() = shadowOf(Looper.getMainLooper()).idle().let {
        fragmentManager.findFragmentById(android.R.id.content)
    }

    /**
     * Log lines build up across every activity a test starts, so tests that start several of them
     * clear ShadowLog between cases.
     */
    private fun logs() = ShadowLog.getLogsForTag(AdLogger.TAG).map { it.msg }
    private fun closes() = logs().filter { it.startsWith("notifyAdClosed") }

    @Suppress("DEPRECATION")
    private fun send(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
    private fun lastScript(web: WebView) = shadowOf(web).lastEvaluatedJavascript

    // 21: the video campaign's IMA page and its bridge events
    @Test
    fun videoCampaignRunsTheImaBridge() {
        // The skip tracker url has spaces around it; the later assertion expects it logged without
        // them.
        val a = start(campaign { videoCampaign = true; trackers["skip"] = tracker(" https://t.example/skip ") })
        val f = a.top() as VideoAdFragment
        // The page goes in through loadDataWithBaseURL, and its data must begin with <html>.
        assertEquals("<html>", shadowOf(f.webView).lastLoadDataWithBaseURL.data.take(6))
        send(f.webView, "pokktbridge://adEvent?params=loaded")
        // Answers the loaded event by running playAd(); in the script.
        assertEquals("playAd();", lastScript(f.webView))
        send(f.webView, "pokktbridge://adEvent?params=start")
        assertTrue("onAdDismissed" in logs())
        send(f.webView, "pokktbridge://adEvent?params=skip")
        assertTrue("track https://t.example/skip" in logs())
        // A skip alone reports and tracks but does not finish the activity.
        assertFalse(a.isFinishing)
    }

    @Test
    fun allAdsCompletedRewardsOnlyAnUnskippedRewardedAd() {
        // Each row is (rewarded, skip, reward). Only the first row, rewarded and not skipped,
        // dispatches the reward and fires the gratification tracker. The third row, unrewarded and
        // not skipped, still closes with true.
        for ((rewarded, skip, reward) in listOf(Triple(true, false, true), Triple(true, true, false), Triple(false, false, false))) {
            // Cleared per row, so each row's assertions see only its own activity's lines.
            ShadowLog.clear()
            val c = campaign { videoCampaign = true; rewardValue = 5.0; trackers["gratification"] = tracker("https://t.example/g") }
            val a = start(c, rewarded)
            val web = (a.top() as VideoAdFragment).webView
            if (skip) send(web, "pokktbridge://adEvent?params=skip")
            send(web, "pokktbridge://adEvent?params=allAdsCompleted")
            assertTrue(a.isFinishing)
            // The close is reported exactly once, with true unless the ad was skipped.
            assertEquals(listOf("notifyAdClosed ${!skip}"), closes())
            assertEquals(reward, "dispatchReward 5.0" in logs())
            assertEquals(reward, "track https://t.example/g" in logs())
        }
    }

    @Test
    fun adErrorFailsAndTheCloseButtonCloses() {
        val failed = start(campaign { videoCampaign = true })
        send((failed.top() as VideoAdFragment).webView, "pokktbridge://adEvent?params=adError")
        assertTrue(failed.isFinishing)
        // The failure comes before the close, and the close carries false.
        assertEquals(listOf("notifyAdFailed Failed to Show ad", "notifyAdClosed false"),
            logs().filter { it.startsWith("notifyAd") })

        ShadowLog.clear()
        val closed = start(campaign { videoCampaign = true })
        // The activity's close button, looked up by the id it is created with.
        closed.findViewById<ImageButton>(1011).performClick()
        assertTrue(closed.isFinishing)
        assertEquals(listOf("notifyAdClosed false"), closes())
    }

    // 22: the start card, then the ad when it ends
    @Test
    fun startCardOfType1ThenTheAd() {
        // A type 1 start card is shown as a CardAdFragment; once it ends, the MRAID end card
        // follows on a static view.
        val a = start(campaign { cards[1] = card(1); mraidEndCard = "<html/>" })
        val startCard = a.top() as CardAdFragment
        assertTrue(startCard.isStartCard)
        startCard.onCardEnded(false, false)
        assertTrue((a.top() as MraidAdFragment).adView is MraidStaticView)
    }

    @Test
    fun startCardOfType2ThenTheAd() {
        // A type 2 start card is itself an MRAID fragment on a live MraidView; once it ends, the
        // VPAID ad follows.
        val a = start(campaign { cards[1] = card(2); vpaidEndCard = true })
        val startCard = a.top() as MraidAdFragment
        assertTrue(startCard.isMraidCard && startCard.isStartCard && startCard.adView is MraidView)
        startCard.onCardEnded(false, false)
        assertTrue(a.top() is VpaidAdFragment)
    }

    // 23: each kind of ad, added on top of the start card or, with endCardOnly, replacing it
    @Test
    fun eachAdKind() {
        // Each end-card flag alone picks its fragment; a media ad starts with prepare and then
        // startPlayer.
        assertTrue((start(campaign { mraidEndCard = "<html/>" }).top() as MraidAdFragment).adView is MraidStaticView)
        val media = start(campaign { videoEndCard = true }).top() as MediaPlayerAdFragment
        assertEquals(listOf("prepare", "startPlayer"), media.playerController.calls)
        assertTrue(start(campaign { vpaidEndCard = true }).top() is VpaidAdFragment)
        // With none of those flags the campaign goes to AdPlayerFragment; the orientation string
        // sets the requested orientation.
        val player = start(campaign { orientation = "6" })
        assertTrue(player.top() is AdPlayerFragment)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)
    }

    @Test
    fun endCardOnlyReplacesTheContent() {
        for (only in listOf(false, true)) {
            // When a start card ends, the player is added on top of it and the card stays added.
            // With endCardOnly the player replaces it, so the card is no longer added.
            val a = start(campaign { cards[1] = card(1); endCardOnly = only })
            val startCard = a.top() as CardAdFragment
            startCard.onCardEnded(false, false)
            assertTrue(a.top() is AdPlayerFragment)
            assertEquals(!only, startCard.isAdded)
        }
    }

    // 24: the close
    @Test
    fun ctaClickWithCard2ShowsTheEndCardAndTheCloseIsReportedOnce() {
        // launch keeps the controller so the activity can be destroyed at the end.
        val c = launch(campaign { videoEndCard = true; cards[2] = card(1) })
        val a = c.get()
        (a.top() as MediaPlayerAdFragment).onCardEnded(false, true)
        // A card end with the second flag set, on a campaign with cards[2], brings up the end card
        // instead of finishing.
        val endCard = a.top() as CardAdFragment
        assertFalse(endCard.isStartCard || a.isFinishing)
        // Nothing has been reported closed while the end card shows.
        assertTrue(closes().isEmpty())
        endCard.onCardEnded(false, true)
        // The end card is ended twice, and the activity is then destroyed, to show that none of
        // these adds a second close.
        endCard.onCardEnded(false, true)
        c.pause().stop().destroy()
        assertTrue(a.isFinishing)
        assertEquals(listOf("notifyAdClosed true"), closes())
    }

    @Test
    fun closeWithoutCtaFinishesAndFailureReports() {
        val closed = start(campaign { videoEndCard = true; cards[2] = card(1) })
        (closed.top() as MediaPlayerAdFragment).onCardEnded(false, false)
        // With the second flag false the activity finishes at once, even though cards[2] exists,
        // and the close carries false.
        assertTrue(closed.isFinishing)
        assertEquals(listOf("notifyAdClosed false"), closes())

        val failed = start(campaign { videoEndCard = true })
        (failed.top() as MediaPlayerAdFragment).onCardDismissed()
        assertTrue(failed.isFinishing)
        assertTrue("notifyAdFailed Failed to Show ad" in logs())
    }

    // 25: back, per fragment and back-button mode
    @Test
    fun backPerFragmentAndMode() {
        val store = ConfigStore.getInstance(null)
        val player = start(campaign { })
        val pf = player.top() as AdPlayerFragment
        // backPresses is cumulative on the same fragment, so the expected counts run 0, 1, 1, 2.
        // Mode -1 never forwards back. Mode 1 forwards even while disabled. Mode 0 forwards only
        // when back is not disabled.
        for ((mode, disabled, handled) in listOf(Triple(-1, false, 0), Triple(1, true, 1), Triple(0, true, 1), Triple(0, false, 2))) {
            store.backButtonMode = mode
            AdManager.getInstance().adSettings.backButtonDisabled = disabled
            player.onBackPressed()
            assertEquals(handled, pf.backPresses)
        }
        val media = start(campaign { videoEndCard = true })
        val controller = (media.top() as MediaPlayerAdFragment).playerController
        // For a media ad, mode -1 leaves the player alone, and mode 1 makes back release it.
        store.backButtonMode = -1
        media.onBackPressed()
        assertFalse("release" in controller.calls)
        store.backButtonMode = 1
        media.onBackPressed()
        assertTrue("release" in controller.calls)

        store.backButtonMode = -1
        // Even in mode -1, back releases the MRAID view, the VPAID view and a start card's view.
        for (c in listOf(campaign { mraidEndCard = "<html/>" }, campaign { vpaidEndCard = true }, campaign { cards[1] = card(1) })) {
            val a = start(c)
            val view = when (val f = a.top()) {
                is MraidAdFragment -> f.adView
                is VpaidAdFragment -> f.vpaidView
                else -> (f as CardAdFragment).cardView
            }
            a.onBackPressed()
            assertTrue("release" in view.calls)
        }
    }

    // 26: the VPAID bridge
    @Test
    fun vpaidBridgeStartsTheOmidSessionFromTheVendors() {
        fun vendor(key: String, url: String) = OmVendor().apply { vendorKey = key; javascriptResourceUrl = url; verificationParameters = "p" }
        // Of three vendors, only the one with a resource url survives: the vendor with an empty
        // url and the null entry are dropped.
        val f = start(campaign { vpaidEndCard = true; omVendors = arrayListOf(vendor("a", "https://om.example/a.js"), vendor("b", ""), null) }).top() as VpaidAdFragment
        val web = f.vpaidWebHolder.webViewVPAID
        // The bridge url is consumed rather than loaded.
        assertTrue(send(web, "pokktbridge://vjsPlayerReady"))
        // The script's argument is the JSON session, so the prefix and suffix are stripped before
        // it is parsed.
        val session = JSONObject(lastScript(web).removePrefix("initOMIDSession(").removeSuffix(")"))
        val vendors = session.getJSONArray("vendors")
        assertEquals(1, vendors.length())
        assertEquals("https://om.example/a.js", vendors.getJSONObject(0).getString("javascriptResourceUrl"))
        assertTrue("om createSession" in logs())
        send(web, "pokktbridge://omWrapperReady")
        // Playback waits for the OM wrapper and begins once it reports ready.
        assertEquals("playAd()", lastScript(web))
        assertTrue("om wrapperReady" in logs())
        send(web, "pokktbridge://vjsPlayerReady")
        send(web, "pokktbridge://omWrapperFailed")
        // A second session that reports failure still ends with playAd(), so a wrapper failure
        // does not block playback.
        assertEquals("playAd()", lastScript(web))
        f.vpaidWebHolder.pokktSkipButton.performClick()
        // The skip button's click is forwarded to the VPAID view as buttonClick.
        assertTrue("buttonClick" in f.vpaidView.calls)
    }

    @Test
    fun vpaidWithoutVendorsPlaysAtOnce() {
        val f = start(campaign { vpaidEndCard = true }).top() as VpaidAdFragment
        val web = f.vpaidWebHolder.webViewVPAID
        // With no vendors, player-ready goes straight to playAd() and no OM session is created.
        send(web, "pokktbridge://vjsPlayerReady")
        assertEquals("playAd()", lastScript(web))
        assertFalse("om createSession" in logs())
    }

    // 27: lifecycle
    @Test
    fun resumeOrLowMemoryWithNoSessionFinishes() {
        val resumed = launch(campaign { mraidEndCard = "<html/>" })
        val lowOnMemory = launch(campaign { mraidEndCard = "<html/>" })
        // The session is cleared only after both activities are up, so what is tested is how they
        // react later on.
        AdManager.getInstance().session = null
        resumed.pause().resume()
        lowOnMemory.get().onLowMemory()
        assertTrue(resumed.get().isFinishing && lowOnMemory.get().isFinishing)
        resumed.pause().stop().destroy()
        lowOnMemory.pause().stop().destroy()
        // Each activity reports its close once when it is torn down, which gives two in all.
        assertEquals(2, closes().size)
    }

    @Test
    fun vpaidPausesAndResumesWithTheScreen() {
        val c = launch(campaign { vpaidEndCard = true })
        val web = (c.get().top() as VpaidAdFragment).vpaidWebHolder.webViewVPAID
        // Pausing the screen pauses the ad; top() only drains the looper so the posted script has
        // run.
        c.pause()
        c.get().top()
        assertEquals("pauseAd()", lastScript(web))
        c.resume()
        c.get().top()
        assertEquals("resumeAd()", lastScript(web))
    }

    @Test
    fun focusReachesThePlayerController() {
        val c = launch(campaign { })
        val calls = (c.get().top() as AdPlayerFragment).playerController.calls
        // The calls made during setup are cleared, so only the focus changes are counted.
        calls.clear()
        c.windowFocusChanged(false).windowFocusChanged(true)
        assertEquals(listOf("onFocusLost", "onFocusGained"), calls)
    }

    @Test
    fun permissionResultReachesTheMraidFragment() {
        val a = start(campaign { mraidEndCard = "<html/>" })
        // The request code reaches the MRAID view's permission handler untouched.
        a.onRequestPermissionsResult(7, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        assertEquals(7, (a.top() as MraidAdFragment).adView.permissionHandler.requestCode)
    }

    @Test
    fun newIntentIsReadAgain() {
        val c = launch(campaign { mraidEndCard = "<html/>" })
        // A new intent is read again, so the video campaign replaces the MRAID ad that was on top.
        c.newIntent(intent(campaign { videoCampaign = true }))
        assertTrue(c.get().top() is VideoAdFragment)
    }
}
