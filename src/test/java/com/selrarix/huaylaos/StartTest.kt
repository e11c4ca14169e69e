package com.selrarix.huaylaos

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.torteto.TorteToFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startOpensTheLaoResults() {
        val main = Device.next(Device.launch()) as AppCompatActivity
        Device.runUntil { main.findViewById<TextView>(R.id.txt_First)?.text == "483920" }
        assertTrue(main is MainActivity)
        assertEquals(0, MainActivity.currentSection)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.flContent) is TorteToFragment)
        assertEquals(main.getString(R.string.menu1), main.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun offlineStartAsksForWifi() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        val slash = Device.launch()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.share_button).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(slash).nextStartedActivity.action)

        val again = Device.launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cancle_button).performClick()
        assertTrue(again.isFinishing)
    }
}
