/*
 * Robolectric tests of settings, analytics, suggested apps and the error screen.
 * RecordingAnalytics shadows FirebaseAnalytics.logEvent and appends each event name with its
 * screen-name parameter to a static list that the analytics test reads. The other tests leave
 * settings and then query the token endpoint, open suggested apps in the store, and retry from the
 * error screen after clearing cached results.
 */
package com.selrarix.huaylaos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.analytics.AnalyticsLogger
import app.torteto.AppSuggestFragment
import app.torteto.DreamFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrarix.huaylaos.error.ErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Implements(FirebaseAnalytics::class)
class RecordingAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // Keeps only the SCREEN_NAME parameter, and null when params is null.
        events += name to params?.getString(FirebaseAnalytics.Param.SCREEN_NAME)
    }

    companion object {
        /**
         * The list is static and survives between tests, so the test that reads it clears it
         * first.
         */
        val events = mutableListOf<Pair<String, String?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun leavingSettingsSendsThePushToken() {
        Device.pushToken("token-2")
        val main = Device.mainScreen()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_setting, 0)
        // Builds SettingsActivity from the intent MainActivity started, so it gets the same
        // extras.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val prefs = controller.get().supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        prefs.findPreference<SwitchPreferenceCompat>("notification")!!.isChecked = false
        // Pausing and stopping is what counts as leaving settings. The switch was turned off just
        // before this.
        controller.pause().stop()
        val query = Request.Builder().url("https://results-api.example/api/mysql3/token.php?token=token-2").build()
        // Sends a new request each time until the server reports the token as registered with
        // notifications off.
        Device.runUntil { OkHttpClient().newCall(query).execute().body!!.string() == "{\"registered\":true,\"notification\":\"false\"}" }
    }

    @Test
    @Config(shadows = [RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
    fun screenViewsAndEventsReachAnalytics() {
        // Clears events left over from earlier tests.
        RecordingAnalytics.events.clear()
        val main = Device.mainScreen()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        AnalyticsLogger.logEvent(null, "")
        val screenViews = RecordingAnalytics.events.filter { it.first == FirebaseAnalytics.Event.SCREEN_VIEW }.map { it.second }
        assertTrue(screenViews.containsAll(listOf("SlashScreen", "LaoScreen")))
        // The reload click must be the last recorded event, with no screen name.
        assertEquals("click_reload" to null, RecordingAnalytics.events.last())
    }

    @Test
    fun suggestedAppsOpenTheStore() {
        val main = Device.mainScreen()
        Device.section<AppSuggestFragment>(main, R.id.nav_app)
        assertEquals(7, MainActivity.currentSection)
        assertEquals(main.getString(R.string.menu8), main.supportActionBar!!.title)
        val list = main.findViewById<ListView>(R.id.listView_app)
        // The adapter may still be null while loading, hence the safe call.
        Device.runUntil { list.adapter?.count == 3 }
        val row = list.adapter.getView(0, null, list)
        // The first row shows the app's name and description.
        assertEquals(listOf("Lucky Numbers", "Daily lucky numbers and dream meanings"), Device.texts(row))
        list.performItemClick(row, 0, 0)
        assertEquals("market://details?id=com.example.luckyapp", shadowOf(main).nextStartedActivity.dataString)

        // Without a store app, the click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        list.performItemClick(row, 0, 0)
        assertEquals("ไม่พบ Google Play", ShadowToast.getTextOfLatestToast())

        Device.section<AppSuggestFragment>(main, R.id.nav_app)
        val loading = ShadowDialog.getLatestDialog()
        // Leaving the section while it loads must close its loading dialog.
        Device.section<DreamFragment>(main, R.id.nav_dream)
        assertFalse(loading.isShowing)
    }

    @Test
    fun errorScreenRetryReloadsAndOpensTheMainScreen() {
        Device.mainScreen()
        // Clears the cached Lao result, so the retry has to fetch it again before MainActivity
        // opens.
        MainActivity.currentLaoResult = null
        val error = Device.open(Intent(RuntimeEnvironment.getApplication(), ErrorActivity::class.java))
        error.findViewById<View>(R.id.layout_loading).performClick()
        assertTrue(Device.next(error) is MainActivity)
        assertEquals("483920", MainActivity.currentLaoResult!!.first())
    }
}
