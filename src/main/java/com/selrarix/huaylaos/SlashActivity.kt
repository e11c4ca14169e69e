/*
 * Acts as the launch screen. It sets up crash reporting, ads, analytics and remote config, then
 * either shows a no-connection dialog or counts the launch, starts an interstitial load and
 * optionally runs a Play in-app update. Past the network check, each branch of the update logic
 * leads to DataTask, either directly or from onActivityResult, and DataTask loads data for the
 * last-selected section on a background thread. Its result chooses the next screen: the emergency
 * screen when emergency_status is "1", the error screen when fetching threw, and otherwise the
 * main screen, possibly after RetryTask polls for the interstitial. State is shared through static
 * fields on MyApplication and MainActivity and through the companion's interstitialAd, which the
 * ad callbacks write.
 */
package com.selrarix.huaylaos

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.TextView
import app.analytics.AnalyticsLogger
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.selrarix.huaylaos.error.ErrorActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import model.LaoLottoResult
import model.LotteryRecord
import lotto.net.TorteToApi
import lotto.net.LottoApi
import lotto.net.NewsApi
import org.json.JSONArray
import org.json.JSONException
import network.ConnectivityChecker
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import token.TokenSaver

class SlashActivity : Activity(), InstallStateUpdatedListener {

    private var slashText: TextView? = null
    private var loadingText: TextView? = null
    /**
     * Set true in every branch of the orientation block in onCreate; the connectivity check and
     * everything after it run only while it is true.
     */
    private var orientationLocked = false
    /**
     * Set when the user opens Wi-Fi settings from the no-connection dialog, so that onRestart
     * rebuilds the activity on return.
     */
    private var wifiSettingsOpened = false

    /**
     * Counts RetryTask rounds while waiting for the interstitial; it starts at 0 for each activity
     * instance, so the wait starts over after recreate.
     */
    private var retryCount = 0

    /**
     * Created only when in-app updates are enabled, so it stays null otherwise; onDestroy relies
     * on catching the resulting NullPointerException.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult; results
     * carrying any other code are ignored.
     */
    private val updateRequestCode = 100
    /**
     * Handles the end of the immediate update flow; both outcomes stop listening to install state
     * and continue to DataTask, so a cancelled or failed update still goes on to data loading.
     */
    override fun onActivityResult(onActivityRequestCode: Int, resultCode: Int, intent: Intent?) {
        if (onActivityRequestCode == updateRequestCode) {
            if (resultCode != Activity.RESULT_OK) {

                appUpdateManager!!.unregisterListener(this)
                Log.e("PlayCore", "Update flow failed! Result code: $resultCode")
                DataTask().execute()

            } else {
                appUpdateManager!!.completeUpdate()

                appUpdateManager!!.unregisterListener(this)
                Log.e("PlayCore", "Result OK")
                DataTask().execute()

            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("PlayCore", "-----------------------------------------------")
        Log.e("PlayCore", "onCreate")
        FirebaseCrashlytics.getInstance()
        MobileAds.initialize(this)


        val orientation = resources.configuration.orientation

        // portrait_only is a boolean resource: true requests portrait and false requests
        // landscape, and requestedOrientation changes only when the current orientation differs
        // from the requested one.
        if (resources.getBoolean(R.bool.portrait_only)) {
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                orientationLocked = true
            } else {
                orientationLocked = true
            }
        } else {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                orientationLocked = true
            } else {
                orientationLocked = true
            }
        }

        setContentView(R.layout.activity_slash)

        // The FCM token arrives asynchronously; on success it is handed to TokenTask to be saved
        // off the main thread, and on failure only a warning is logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                Log.w("TOKEN", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            val tokenTask = TokenTask()
            tokenTask.token = token
            tokenTask.execute()
        }

        MyApplication.analytics = FirebaseAnalytics.getInstance(this@SlashActivity)
        MyApplication.remoteConfig = FirebaseRemoteConfig.getInstance()

        // The settings are read once now so the MyApplication fields hold values before the fetch
        // finishes, and again in the fetch listener below.
        MyApplication.remoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
        MyApplication.bannerAdKey = MyApplication.remoteConfig?.getString("ads_banner_key")
        MyApplication.interstitialAdKey = MyApplication.remoteConfig?.getString("ads_inter_key")
        MyApplication.contentBannerAdKey = MyApplication.remoteConfig?.getString("ads_banner_content_key")
        MyApplication.contentInterstitialAdKey = MyApplication.remoteConfig?.getString("ads_inter_content_key")
        MyApplication.emergencyStatus = MyApplication.remoteConfig?.getString("emergency_status")
        MyApplication.emergencyUrl = MyApplication.remoteConfig?.getString("emergency_url")
        MyApplication.emergencyText = MyApplication.remoteConfig?.getString("emergency_text")
        MyApplication.apiPath = MyApplication.remoteConfig?.getString("api_path")
        MyApplication.lineUrl = MyApplication.remoteConfig?.getString("line_url")
        MyApplication.facebookPage = MyApplication.remoteConfig?.getString("facebook_url")
        MyApplication.mainAdsDelay = MyApplication.remoteConfig?.getString("main_ads_delay")
        MyApplication.enableInAppUpdate = MyApplication.remoteConfig?.getString("enable_inapp_update")
        // A minimum fetch interval of 0 lets each launch fetch from the server instead of reusing
        // values cached within the default interval.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
        MyApplication.remoteConfig?.setConfigSettingsAsync(configSettings)
        val task = MyApplication.remoteConfig?.fetchAndActivate()

        // Runs on both success and failure, re-reading every key so later code sees the values
        // current at that point.
        task!!.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                MyApplication.remoteConfig?.activate()
            }
            MyApplication.bannerAdKey = MyApplication.remoteConfig?.getString("ads_banner_key")
            MyApplication.interstitialAdKey = MyApplication.remoteConfig?.getString("ads_inter_key")
            MyApplication.contentBannerAdKey = MyApplication.remoteConfig?.getString("ads_banner_content_key")
            MyApplication.contentInterstitialAdKey = MyApplication.remoteConfig?.getString("ads_inter_content_key")
            MyApplication.emergencyStatus = MyApplication.remoteConfig?.getString("emergency_status")
            MyApplication.emergencyUrl = MyApplication.remoteConfig?.getString("emergency_url")
            MyApplication.emergencyText = MyApplication.remoteConfig?.getString("emergency_text")
            MyApplication.apiPath = MyApplication.remoteConfig?.getString("api_path")
            MyApplication.lineUrl = MyApplication.remoteConfig?.getString("line_url")
            MyApplication.facebookPage = MyApplication.remoteConfig?.getString("facebook_url")
            MyApplication.mainAdsDelay = MyApplication.remoteConfig?.getString("main_ads_delay")
            MyApplication.enableInAppUpdate = MyApplication.remoteConfig?.getString("enable_inapp_update")
            Log.e("PlayCore", "enableInappUpdate == ${MyApplication.enableInAppUpdate}")
        }

        // appFont is kept on MyApplication and applied to the splash texts here and to the dialog
        // views below.
        MyApplication.appFont = Typeface.createFromAsset(assets, "font/Anakotmai-Medium.ttf")
        slashText = findViewById(R.id.txt_slash)
        loadingText = findViewById(R.id.txt_loading)

        slashText?.setTypeface(MyApplication.appFont)
        loadingText?.setTypeface(MyApplication.appFont)

        if (orientationLocked) {
            // Check connection
            val cc = ConnectivityChecker(this)

            // Without a connection nothing else in onCreate runs; the dialog either closes the
            // activity or opens Wi-Fi settings, after which onRestart recreates the activity to
            // check again.
            if (!cc.isConnected) {
                val myDialog = Dialog(this)
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                myDialog.setContentView(R.layout.dialog_wifi)

                myDialog.findViewById<TextView>(R.id.txt_head_dilog).setTypeface(MyApplication.appFont)
                myDialog.findViewById<TextView>(R.id.text).setTypeface(MyApplication.appFont)
                myDialog.findViewById<Button>(R.id.cancle_button).setTypeface(MyApplication.appFont)

                // Cancel closes both the dialog and the splash screen.
                myDialog.findViewById<Button>(R.id.cancle_button).setOnClickListener {
                    myDialog.dismiss()
                    finish()
                }
                myDialog.findViewById<Button>(R.id.share_button).setTypeface(MyApplication.appFont)
                myDialog.findViewById<Button>(R.id.share_button).setOnClickListener {
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    wifiSettingsOpened = true
                    myDialog.dismiss()
                }
                myDialog.show()

            } else {
                MainActivity.preferences = getSharedPreferences("Olotto", Context.MODE_PRIVATE)
                val prefs = getSharedPreferences("appraterlao_octoboy", Context.MODE_PRIVATE)
                // launch_count holds how many times this branch ran before; the first launch reads
                // 0 and skips the ad, while the second reads 1 and starts loading it, as does
                // every later launch. The incremented value is written with apply, so it is saved
                // asynchronously.
                val launchCount: Long = prefs.getLong("launch_count", 0)
                prefs.edit().putLong("launch_count", launchCount + 1).apply()
                if (launchCount >= 1) {
                    loadInterstitialAd()
                }
                MainActivity.preferences = getSharedPreferences("Olotto", Context.MODE_PRIVATE)
                // lastSelect chooses which data DataTask fetches; it defaults to section 0 when
                // nothing has been saved.
                MainActivity.currentSection = MainActivity.preferences!!.getInt("lastSelect", 0)

                // The value compared here is whatever was stored by the time this runs, either the
                // early read or the refresh from the fetch listener.
                if (MyApplication.enableInAppUpdate == "1") {
                    Log.e("PlayCore", "${46}")
                    // check for appUpdates
                    try {
                        appUpdateManager = AppUpdateManagerFactory.create(this)
                        val appUpdateTask = appUpdateManager!!.appUpdateInfo
                        appUpdateTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                            Log.e("PlayCore", "$appUpdateInfo")

                            // Only an available update that allows the IMMEDIATE type starts the
                            // flow; anything else, including an update already in progress, goes
                            // straight to DataTask.
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                AnalyticsLogger.logEvent("in-app update", "")
                                appUpdateManager!!.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        AppUpdateType.IMMEDIATE,
                                        this,
                                        updateRequestCode
                                )
                                // The listener is registered after the flow starts and removed in
                                // onActivityResult, in onStateUpdate on INSTALLED, or in
                                // onDestroy.
                                appUpdateManager!!.registerListener(this)
                            } else {
                                DataTask().execute()
                            }

                        }
                                .addOnFailureListener { e ->
                                    DataTask().execute()
                                    Log.e("PlayCore", "$e")
                                }
                    } catch (e: Exception) {
                        // If creating the manager or requesting update info throws, loading
                        // continues without an update check.
                        DataTask().execute()
                    }
                } else {
                    DataTask().execute()
                }
            }
        }
    }

    /**
     * Logs a screen_view event on every resume; analytics is assigned in onCreate, which runs
     * before the first onResume.
     */
    public override fun onResume() {
        super.onResume()

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SlashScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SlashActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    override fun onStart() {
        super.onStart()
        Log.e("PlayCore", "Onstart")
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the Wi-Fi settings: start over, checking the connection again.
        if (wifiSettingsOpened) recreate()
    }

    override fun onDestroy() {
        Log.e("PlayCore", "onDestroy")
        try {
            // When updates were disabled appUpdateManager is null, and the !! throws a
            // NullPointerException that the empty catch absorbs.
            appUpdateManager!!.unregisterListener(this)
        } catch (e: NullPointerException) {
        }

        super.onDestroy()

    }

    /**
     * Only the INSTALLED state changes anything, by removing the listener; the other states are
     * only logged.
     */
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            Log.e("PlayCore", "State downloaded")
        } else if (state.installStatus() == InstallStatus.INSTALLED) {
            Log.e("PlayCore", "State installed")

            appUpdateManager?.unregisterListener(this)
        } else if (state.installStatus() == InstallStatus.FAILED) {
            Log.e("PlayCore", "State failed")
        } else if (state.installStatus() == InstallStatus.INSTALLING) {
            Log.e("PlayCore", "State installing")
        }
    }
    /**
     * Expects an array whose element 0 holds current-result objects and whose element 1 holds date
     * entries; each part sits in its own try, so a failure in one does not stop the other.
     */
    private fun parseLottoResults(jArr: JSONArray) {
        try {
            val resultArray = jArr.getJSONArray(0)
            var i = 0
            val length = resultArray.length()
            while (i < length) {
                val json = resultArray.getJSONObject(i)
                val map = HashMap<String, String?>()
                map["Torteto_id"] = json.getString("Torteto_id")
                map["Torteto_date"] = json.getString("Torteto_date")
                map["Torteto_first"] = json.getString("Torteto_first")
                map["Torteto_second"] = json.getString("Torteto_second")
                map["Torteto_third"] = json.getString("Torteto_third")
                map["Torteto_nam1"] = json.getString("Torteto_nam1")
                map["Torteto_nam2"] = json.getString("Torteto_nam2")
                map["Torteto_nam3"] = json.getString("Torteto_nam3")
                map["Torteto_nam4"] = json.getString("Torteto_nam4")
                // Each object replaces currentLaoResult, so after the loop it holds the last one;
                // with three objects, the third wins. A JSONException midway leaves the last
                // object parsed before it.
                MainActivity.currentLaoResult = LaoLottoResult(map)
                i++
            }
        } catch (e: JSONException) {
        }
        val arrayList = ArrayList<LaoLottoResult>()
        try {
            val dateArray = jArr.getJSONArray(1)
            var i2 = 0
            val length2 = dateArray.length()
            while (i2 < length2) {
                val json2 = dateArray.getJSONObject(i2)
                val torteToResult = LaoLottoResult()
                torteToResult.date = json2.getString("Torteto_date")
                torteToResult.id = json2.getString("Torteto_id")
                arrayList.add(torteToResult)
                i2++
            }
            // Assigned only after the whole date array parses; on any JSONException the previous
            // laoResults stays in place.
            MainActivity.laoResults = arrayList
        } catch (e: JSONException) {
        }
    }

    /**
     * Same two-part layout as parseLottoResults, with the lottery record keys in element 0 and
     * date and id pairs in element 1.
     */
    private fun parseLottoRecords(jArr: JSONArray) {
        try {
            val resultArray = jArr.getJSONArray(0)
            var i = 0
            val length = resultArray.length()
            while (i < length) {
                val json = resultArray.getJSONObject(i)
                val map = HashMap<String, String?>()
                map["date"] = json.getString("date")
                map["first"] = json.getString("first")
                map["threeDigit"] = json.getString("threeDigit")
                map["threeDigitBack"] = json.getString("threeDigitBack")
                map["twoDigit"] = json.getString("twoDigit")
                map["sameFirst"] = json.getString("sameFirst")
                map["second"] = json.getString("second")
                map["third"] = json.getString("third")
                map["forth"] = json.getString("forth")
                map["fifth"] = json.getString("fifth")
                // As above, the last object in element 0 ends up in currentLottery.
                MainActivity.currentLottery = LotteryRecord(map)
                i++
            }
        } catch (e: JSONException) {
        }
        val arrayList = ArrayList<LotteryRecord>()
        try {
            val dateArray = jArr.getJSONArray(1)
            var i2 = 0
            val length2 = dateArray.length()
            while (i2 < length2) {
                val json2 = dateArray.getJSONObject(i2)
                val lotteryRecord = LotteryRecord()
                lotteryRecord.date = json2.getString("date")
                lotteryRecord.id = json2.getString("id")
                arrayList.add(lotteryRecord)
                i2++
            }
            // Replaced only when every date entry parses.
            MainActivity.lotteryList = arrayList
        } catch (e: JSONException) {
        }
    }

    /**
     * Saves the FCM token set through the token field; execute is called with no arguments, so
     * params is empty.
     */
    private inner class TokenTask : AsyncTask<String, Void?, String>() {
        var token = ""

        override fun onPreExecute() {


        }

        override fun doInBackground(vararg params: String): String {
            try {
                // Any exception from saving is swallowed, so a failed save does not affect
                // startup.
                TokenSaver(this@SlashActivity.baseContext, token).save()
            } catch (e: Exception) {
            }
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return ""
        }

        override fun onPostExecute(result: String) {
        }
    }

    // Waits for the interstitial ad, up to a few retries, before opening the main screen
    private inner class RetryTask : AsyncTask<String, Void?, String>() {
        override fun onPreExecute() {
        }

        /**
         * Each round sleeps 500 ms off the main thread, and then onPostExecute decides whether to
         * poll again.
         */
        override fun doInBackground(vararg params: String): String {
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            try {
                // retryCount is checked at 0 through 7 and incremented each time, giving 8 extra
                // rounds after the first. With the 500 ms sleep, the wait is about 4.5 seconds
                // before MainActivity opens without an ad.
                if (interstitialAd == null && retryCount <= 7) {
                    retryCount++
                    RetryTask().execute()

                } else {
                    startActivity(Intent(this@SlashActivity, MainActivity::class.java))
                    finish()
                }
            } catch (e: NullPointerException) {
                startActivity(Intent(this@SlashActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Fetches data for the saved section, waits 500 ms and then picks the next screen.
     */
    private inner class DataTask : AsyncTask<String, Void?, String>() {
        /**
         * Holds the raw merged array for sections 0 and 4; it stays null for other sections.
         */
        var fetched: JSONArray? = null

        override fun onPreExecute() {
            Log.e("PlayCore", "DataTask")
        }

        override fun doInBackground(vararg params: String): String {
            var result = ""
            try {
                // Sections other than 0, 1 and 4 fetch nothing here, so result stays empty and
                // startup continues toward MainActivity.
                when (MainActivity.currentSection) {
                    0 -> {
                        fetched = TorteToApi.fetchMerged()
                        parseLottoResults(fetched!!)
                    }
                    1 -> {
                        MainActivity.laoNewsItems = NewsApi.fetchNews(this@SlashActivity)
                    }
                    4 -> {
                        fetched = LottoApi.fetchMerged()
                        parseLottoRecords(fetched!!)
                    }
                }
            } catch (e: Exception) {
                // Any exception from fetching, or from the !! on fetched, marks the result as
                // "np", which onPostExecute sends to ErrorActivity. JSONExceptions inside the
                // parse methods are caught there and do not reach this catch.
                result = "np"
            }
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return result
        }

        /**
         * Emergency mode takes precedence: when emergencyStatus is "1", EmergencyActivity opens
         * even if the fetch failed.
         */
        override fun onPostExecute(result: String) {

            if (MyApplication.emergencyStatus != "1") {
                if (result == "") {
                    try {
                        // With an ad already loaded MainActivity opens at once; otherwise
                        // RetryTask waits for it.
                        if (interstitialAd != null) {
                            startActivity(Intent(this@SlashActivity, MainActivity::class.java))
                            finish()
                        } else {
                            RetryTask().execute("")
                        }
                    } catch (e: NullPointerException) {
                        startActivity(Intent(this@SlashActivity, MainActivity::class.java))
                        finish()
                    }
                } else {
                    startActivity(Intent(this@SlashActivity, ErrorActivity::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this@SlashActivity, EmergencyActivity::class.java))
                finish()
            }
        }
    }

    companion object {
        /**
         * Written by both ad load callbacks and read by DataTask and RetryTask; it stays null
         * until a load succeeds and returns to null after a failed load.
         */
        var interstitialAd: InterstitialAd? = null
    }


    /**
     * Called only from the second launch onward; the load result arrives later through a callback
     * that fills the companion field.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        try {
            // A null interstitialAdKey makes !! throw, and the catch then issues a second load
            // with an empty key and EmptyKeyAdLoadCallback.
            InterstitialAd.load(this, MyApplication.interstitialAdKey!!, adRequest, KeyedAdLoadCallback())
        } catch (e: Exception) {
            InterstitialAd.load(this, "", adRequest, EmptyKeyAdLoadCallback())
        }
    }
}
