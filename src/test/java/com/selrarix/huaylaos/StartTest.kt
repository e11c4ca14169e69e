/*
 * Robolectric tests of the launch flow through SlashActivity. They cover reaching the Lao results,
 * storing the push token, an emergency status from remote config, the in-app update flag, retrying
 * from the error screen while the server is down, and the offline dialog. Each test prepares state
 * before Device.launch: a token, activated remote config values, the server state or the active
 * network.
 */
package com.selrarix.huaylaos

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.torteto.TorteToFragment
import com.selrarix.huaylaos.error.ErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startOpensTheLaoResults() {
        // The launched activity must hand over to MainActivity on section 0 with TorteToFragment
        // in flContent.
        val main = Device.next(Device.launch()) as AppCompatActivity
        Device.runUntil { main.findViewById<TextView>(R.id.txt_First)?.text == "483920" }
        assertTrue(main is MainActivity)
        assertEquals(0, MainActivity.currentSection)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.flContent) is TorteToFragment)
        assertEquals(main.getString(R.string.menu1), main.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun startKeepsThePushToken() {
        Device.pushToken("token-1")
        Device.next(Device.launch())
        // The token is expected under the "token" key of the "Olotto" preferences.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Olotto", Context.MODE_PRIVATE)
        Device.runUntil { prefs.getString("token", null) == "token-1" }
    }

    @Test
    fun emergencyStatusOpensTheEmergencyScreen() {
        // An emergency_status of "1" sends the launch to EmergencyActivity. Tapping its text opens
        // emergency_url.
        Device.activatedRemoteConfig("emergency_status" to "1", "emergency_text" to "ปิดปรับปรุงชั่วคราว", "emergency_url" to "https://results-api.example/notice")
        val emergency = Device.next(Device.launch())
        assertTrue(emergency is EmergencyActivity)
        assertEquals("ปิดปรับปรุงชั่วคราว", Device.text(emergency, R.id.text))
        emergency.findViewById<View>(R.id.text).performClick()
        assertEquals("https://results-api.example/notice", shadowOf(emergency).nextStartedActivity.dataString)

        val error = Device.open(Intent(emergency, ErrorActivity::class.java))
        error.findViewById<View>(R.id.layout_loading).performClick()
        // While the emergency status is active, a retry from the error screen goes back to
        // EmergencyActivity.
        assertTrue(Device.next(error) is EmergencyActivity)
    }

    @Test
    fun inAppUpdateCheckGoesOnToTheData() {
        Device.activatedRemoteConfig("enable_inapp_update" to "1")
        val main = Device.next(Device.launch())
        // The remote value is kept as the string "1" and does not stop the launch from reaching
        // the data.
        assertEquals("1", MyApplication.enableInAppUpdate)
        assertTrue(main is MainActivity)
        Device.runUntil { Device.text(main, R.id.txt_First) == "483920" }
    }

    @Test
    fun unreachableServerShowsTheErrorScreenUntilARetryLoads() {
        // serverDown returns its block's result, here the error activity, for use after the server
        // is back.
        val error = Device.serverDown {
            Device.next(Device.launch()).also {
                assertTrue(it is ErrorActivity)
                it.findViewById<View>(R.id.layout_loading).performClick()
                Device.runUntil { Device.text(it, R.id.textError) == "" }
                // A retry while the server is still down must start no other activity.
                assertNull(shadowOf(it).peekNextStartedActivity())
            }
        }
        // Once the server is reachable, the same retry opens MainActivity.
        error.findViewById<View>(R.id.layout_loading).performClick()
        assertTrue(Device.next(error) is MainActivity)
    }

    @Test
    fun offlineStartAsksForWifi() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saves the current network so it can be restored after the offline launch.
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        Device.startProcess()
        val launcher = Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), SlashActivity::class.java.name)
        val controller = Robolectric.buildActivity(SlashActivity::class.java, launcher).setup()
        val slash = controller.get()
        val dialog = ShadowDialog.getLatestDialog()
        // share_button is the dialog's button that opens Wi-Fi settings.
        dialog.findViewById<Button>(R.id.share_button).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(slash).nextStartedActivity.action)
        shadowOf(manager).setActiveNetworkInfo(network)
        // Restarting the activity after the network is back lets the launch go on to MainActivity.
        controller.pause().stop().restart().resume()
        assertTrue(Device.next(slash) is MainActivity)
        shadowOf(manager).setActiveNetworkInfo(null)

        val again = Device.launch()
        // Offline again, the dialog's cancel button must finish the launching activity.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cancle_button).performClick()
        assertTrue(again.isFinishing)
    }
}
