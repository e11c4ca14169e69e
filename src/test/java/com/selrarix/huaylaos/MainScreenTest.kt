/*
 * Robolectric tests of the main screen: switching drawer sections, the store and settings
 * launches, back handling, the tablet layout, Facebook sharing, the lucky-number generator and the
 * Dream banner. Each test builds the screen with Device.mainScreen and then drives it through menu
 * actions, clicks and the main looper. It checks MainActivity's static currentSection, the action
 * bar title, the intents the activity started and the toasts it showed. assertSection pairs a
 * drawer item with the section index and title string that the item must produce, so every switch
 * is checked the same way.
 */
package com.selrarix.huaylaos

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.torteto.AppSuggestFragment
import app.torteto.DreamFragment
import app.torteto.LaoNewsFragment
import app.torteto.LuckyLottoFragment
import app.torteto.ResultsFragment
import app.torteto.ThaiNewsFragment
import app.torteto.TorteToFragment
import com.facebook.FacebookActivity
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The reified T hands the fragment type to Device.section. currentSection is static on
     * MainActivity, so this check reads the value the last switch left behind.
     */
    private inline fun <reified T : Fragment> assertSection(main: MainActivity, item: Int, section: Int, title: Int) {
        Device.section<T>(main, item)
        assertEquals(section, MainActivity.currentSection)
        assertEquals(main.getString(title), main.supportActionBar!!.title)
    }

    @Test
    fun drawerSwitchesSections() {
        val main = Device.mainScreen()
        // The expected indexes skip 6. nav_lao comes last to show the drawer can return to section
        // 0 after visiting every other section.
        assertSection<LaoNewsFragment>(main, R.id.nav_laonews, 1, R.string.menu2)
        assertSection<DreamFragment>(main, R.id.nav_dream, 2, R.string.menu3)
        assertSection<LuckyLottoFragment>(main, R.id.nav_lucky, 3, R.string.menu4)
        assertSection<ResultsFragment>(main, R.id.nav_thai, 4, R.string.menu5)
        assertSection<ThaiNewsFragment>(main, R.id.nav_thainews, 5, R.string.menu6)
        assertSection<AppSuggestFragment>(main, R.id.nav_app, 7, R.string.menu8)
        assertSection<TorteToFragment>(main, R.id.nav_lao, 0, R.string.menu1)

        val menu = main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
        // performIdentifierAction with flags 0 runs the same selection handler that a tap on the
        // drawer item would run.
        menu.performIdentifierAction(R.id.nav_rate, 0)
        assertEquals("market://details?id=com.selrarix.huaylaos", shadowOf(main).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.nav_setting, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Back is expected to start a home-category intent instead of finishing the activity,
        // which is why isFinishing is checked next.
        main.onBackPressed()
        assertTrue(shadowOf(main).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(!main.isFinishing)

        // With checkActivities(true), Robolectric's startActivity throws when nothing resolves the
        // intent, so the rate item must fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        menu.performIdentifierAction(R.id.nav_rate, 0)
        assertEquals("ไม่พบ Google Play", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun tabletShowsTheSideListWithoutDrawer() {
        val main = Device.mainScreen()
        // Under the sw600dp-land qualifier the layout has no drawer_layout, so findViewById
        // returns null.
        assertNull(main.findViewById(R.id.drawer_layout))
        // Waits until the start section's first field shows the value the test data supplies
        // before switching sections from the side list.
        Device.runUntil { Device.text(main, R.id.txt_First) == "483920" }
        assertSection<ThaiNewsFragment>(main, R.id.nav_thainews, 5, R.string.menu6)
    }

    @Test
    fun shareOpensTheDialogWithThePageLink() {
        val main = Device.mainScreen()
        // clickMenuItem goes through the options-menu handler, and the started intent must target
        // FacebookActivity.
        shadowOf(main).clickMenuItem(R.id.action_facebook)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FacebookActivity::class.java.name, intent.component!!.className)
        // The page link is searched in the bundle's string form, so it may sit under any extra
        // key.
        assertTrue(intent.extras.toString().contains("https://facebook.com/example.page/"))
    }

    @Test
    fun luckyNumberRunsUntilStopped() {
        val main = Device.mainScreen()
        Device.section<LuckyLottoFragment>(main, R.id.nav_lucky)
        val number = main.findViewById<TextView>(R.id.txt_rand1)
        val start = main.findViewById<Button>(R.id.btn_start)
        start.performClick()
        // Start is pressed twice, so the checks below also cover a repeated start.
        start.performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // Advances the main looper in ten 100 ms steps and takes one sample of the number's text
        // after each step.
        val drawn = (1..10).map { looper.idleFor(Duration.ofMillis(100)); number.text.toString() }
        assertTrue(drawn.all { it.matches(Regex("\\d{3}")) })
        // More than five distinct values among the ten samples shows that the number keeps
        // changing instead of being drawn once.
        assertTrue(drawn.toSet().size > 5)
        main.findViewById<Button>(R.id.btn_stop).performClick()
        val stopped = number.text
        // After stop, a full second of looper time must leave the text unchanged.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(stopped, number.text)

        start.performClick()
        // Leaves the section while the generator runs; number still refers to the old view, which
        // must not change afterwards.
        Device.section<DreamFragment>(main, R.id.nav_dream)
        val left = number.text
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(left, number.text)
    }

    @Test
    fun randomNumberIsZeroPadded() {
        // Every draw comes from a new fragment. Each one must be exactly three characters with a
        // value in 0..998, so a draw of 7 must read "007" and 42 must read "042".
        val draws = (1..3000).map { LuckyLottoFragment().randomNumber }
        assertTrue(draws.all { it.length == 3 && it.toInt() in 0..998 })
        // Both padding cases must occur among 3000 draws. About 1 in 100 values starts with "00",
        // so each case is expected many times over.
        assertTrue(draws.any { it.startsWith("00") })
        assertTrue(draws.any { it.startsWith("0") && !it.startsWith("00") })
    }

    @Test
    fun dreamOpensWithItsBanner() {
        val main = Device.mainScreen()
        val dream = Device.section<DreamFragment>(main, R.id.nav_dream)
        // The banner is taken as the first child of adMobView, and the cast fails if that child is
        // not an AdView.
        val banner = dream.requireView().findViewById<RelativeLayout>(R.id.adMobView).getChildAt(0) as AdView
        assertEquals(MyApplication.bannerAdKey, banner.adUnitId)
        assertNotEquals("", banner.adUnitId)
    }
}
