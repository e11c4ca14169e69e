/*
 * Hosts the notification preferences screen and, each time the activity stops, fetches the current
 * FCM registration token and sends it with TokenSender on a background AsyncTask. onStop starts
 * the token fetch. onTokenFetched gives the result to a new TokenSendTask through setToken before
 * calling execute, and the task's doInBackground does the send. onResume logs a screen_view event
 * to Firebase Analytics.
 */
package com.selrarix.huaylaos

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import push.TokenSender

/**
 *  หน้าตั้งค่า: Preference Fragment, Firebase Analytics,
 *  Token Firebase Push Notification
 */
class SettingsActivity : AppCompatActivity() {

    private var toolbar: Toolbar? = null

    /**
     *  ส่ง FCM token ผ่าน push.TokenSender
     */
    private inner class TokenSendTask : AsyncTask<String, Void, String>() {

        /**
         * Has to be set through setToken before execute; otherwise the initial value is what gets
         * sent.
         */
        private var token: String = ""

        override fun onPreExecute() {}

        /**
         * A send failure is only logged, and the returned value is not used by onPostExecute.
         */
        override fun doInBackground(vararg params: String): String {
            try {
                TokenSender(baseContext, token).send()
            } catch (e: Exception) {
                Log.e("LoadError", "Slash")
            }
            try {
                // Keeps the background work going for half a second after the send, whatever its
                // outcome.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return ""
        }

        override fun onPostExecute(result: String) {}
        fun setToken(token: String) { this.token = token }
    }

    /**
     * เมื่อดึง FCM token เสร็จ ส่ง token ให้ push.TokenSender
     */
    private fun onTokenFetched(task: Task<String>) {
        // When the fetch fails, its exception is logged and nothing is sent.
        if (!task.isSuccessful) {
            Log.w("TOKEN", "Fetching FCM registration token failed", task.exception)
            return
        }

        val token = task.result
        val sendTask = TokenSendTask()
        sendTask.setToken(token)
        // A new task is created for every fetch because an AsyncTask instance can be executed only
        // once.
        sendTask.execute()
    }

    /**
     * ตั้งค่า Preference Fragment + Toolbar
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Uses replace rather than add, so whatever fragment is in R.id.settings is swapped for
        // the preferences fragment.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, NotificationPrefsFragment())
            .commit()

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.typeface = MyApplication.appFont
    }

    /**
     * Firebase Analytics screen_view
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SettingsScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SettingsActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * ดึง FCM token และส่งให้ push.TokenSender
     */
    override fun onStop() {
        super.onStop()
        val instance = FirebaseMessaging.getInstance()
        // Runs on every stop, so the token is fetched and sent again each time the screen is left;
        // the listener is called back later, after onStop has returned.
        instance.token.addOnCompleteListener { task -> onTokenFetched(task) }
    }

    /**
     * Preference Fragment ตั้งค่า Push Notification
     */
    class NotificationPrefsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Builds the preference list from R.xml.pref_notification, starting at rootKey when
            // one is given.
            setPreferencesFromResource(R.xml.pref_notification, rootKey)
        }
    }
}
