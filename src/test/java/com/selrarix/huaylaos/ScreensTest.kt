package com.selrarix.huaylaos

import android.content.Intent
import android.view.View
import android.widget.ListView
import app.torteto.AppSuggestFragment
import com.selrarix.huaylaos.error.ErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun suggestedAppsOpenTheStore() {
        val main = Device.mainScreen()
        Device.section<AppSuggestFragment>(main, R.id.nav_app)
        assertEquals(7, MainActivity.currentSection)
        assertEquals(main.getString(R.string.menu8), main.supportActionBar!!.title)
        val list = main.findViewById<ListView>(R.id.listView_app)
        Device.runUntil { list.adapter?.count == 3 }
        val row = list.adapter.getView(0, null, list)
        assertEquals(listOf("Lucky Numbers", "Daily lucky numbers and dream meanings"), Device.texts(row))
        list.performItemClick(row, 0, 0)
        assertEquals("market://details?id=com.example.luckyapp", shadowOf(main).nextStartedActivity.dataString)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        list.performItemClick(row, 0, 0)
        assertEquals("ไม่พบ Google Play", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun errorScreenRetryReloadsAndOpensTheMainScreen() {
        Device.mainScreen()
        MainActivity.currentNews = null
        val error = Device.open(Intent(RuntimeEnvironment.getApplication(), ErrorActivity::class.java))
        error.findViewById<View>(R.id.layout_loading).performClick()
        assertTrue(Device.next(error) is MainActivity)
        assertEquals("483920", MainActivity.currentNews!!.first())
    }
}
