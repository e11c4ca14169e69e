/*
 * Shows a retry screen that, on tap, reloads data for the section MainActivity had open, then
 * sends the user back to MainActivity or to EmergencyActivity. A tap starts LoadDataTask, which
 * fetches and parses JSON on a background thread into MainActivity's shared static fields and then
 * picks the next screen on the main thread. If the load succeeds but SlashActivity.interstitialAd
 * is still null, RetryTask polls every 500 ms until an ad appears or the retry limit passes. The
 * interstitial load started in onCreate fills that same shared field through its callbacks, so the
 * polling depends on it.
 */
package com.selrarix.huaylaos.error

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.selrarix.huaylaos.EmergencyActivity
import com.selrarix.huaylaos.MainActivity
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.selrarix.huaylaos.SlashActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics

import model.LaoLottoResult
import model.LotteryRecord

import java.util.ArrayList
import java.util.HashMap

import lotto.net.TorteToApi
import lotto.net.LottoApi
import lotto.net.NewsApi

import org.json.JSONArray
import org.json.JSONException

class ErrorActivity : AppCompatActivity() , View.OnClickListener {

    private var toolbar: Toolbar? = null

    private var errorText: TextView? = null

    /**
     * Counts RetryTask rounds for this activity instance and is never reset; navigation is forced
     * once it exceeds 7.
     */
    private var retryCount = 0



    /**
     * Only the loading layout is handled, and each tap starts a fresh LoadDataTask.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_loading -> {
                LoadDataTask().execute()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        findViewById<TextView>(R.id.toolbar_title).typeface = MyApplication.appFont
        // The ad load starts here, before any tap, so RetryTask later has a chance to find
        // SlashActivity.interstitialAd already set.
        loadInterstitialAd()


        val layoutLoading = findViewById<LinearLayout>(R.id.layout_loading)
        layoutLoading.setOnClickListener(this)

        errorText = findViewById<TextView>(R.id.textError)
        if (null != errorText) {
            errorText!!.setTypeface(MyApplication.appFont)
        }

        val textLoading = findViewById<TextView>(R.id.txt_loading)
        textLoading.setTypeface(MyApplication.appFont)

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first, so each return to this screen logs another
        // screen view; the safe call skips logging when analytics is null.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ErrorScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ErrorActivity")

        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

    }



    fun getErrorText(): TextView? {
        return errorText
    }

    /**
     * Runs the reload for MainActivity.currentSection and signals success with an empty result
     * string.
     */
    private inner class LoadDataTask : AsyncTask<String, Void, String>() {

        private var responseArray: JSONArray? = null

        override fun onPreExecute() {
            getErrorText()?.setText("กำลังโหลดข้อมูล ... ")
        }

        /**
         * Any exception from a fetch or a parse turns the result non-empty, which onPostExecute
         * treats as failure; section values other than 0, 4 and 1 fetch nothing and still count as
         * success.
         */
        override fun doInBackground(vararg params: String?): String {
            var message = ""

            try {
                // Section currently shown in MainActivity
                when (MainActivity.currentSection) {
                    // Section 0 uses the Torteto source and section 4 the lottery source; both
                    // return a container array that the matching load method splits.
                    0 -> {
                        responseArray = TorteToApi.fetchMerged()
                        loadTortetoResults(responseArray)
                    }
                    4 -> {
                        responseArray = LottoApi.fetchMerged()
                        loadLotteryResults(responseArray)
                    }
                    1 -> {
                        // Section 1 stores the news list directly, with no separate parse step.
                        MainActivity.laoNewsItems = NewsApi.fetchNews(this@ErrorActivity)
                    }
                }
            } catch (e: Exception) {
                message = "np"
            }

            try {
                // The 500 ms pause runs after both success and failure; an interruption only
                // shortens it.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return message
        }

        override fun onPostExecute(message: String) {

            // Any emergencyStatus other than "0" goes to EmergencyActivity, whether or not the
            // load succeeded.
            if (MyApplication.emergencyStatus.equals("0")) {
                if (message == "") {
                    try {
                        // On success with an ad already loaded, the user goes straight to
                        // MainActivity; otherwise RetryTask waits for the ad.
                        if (SlashActivity.interstitialAd != null) {
                            val intent = Intent(this@ErrorActivity, MainActivity::class.java)

                            startActivity(intent)
                            finish()
                        } else {
                            RetryTask().execute("")
                        }

                    } catch (e: NullPointerException) {
                        if (getErrorText() != null) {
                            getErrorText()!!.text = ""
                        }
                        Toast.makeText(baseContext, "", Toast.LENGTH_SHORT).show()
                    }

                } else {
                    if (getErrorText() != null) {
                        getErrorText()!!.text = ""
                    }
                    Toast.makeText(baseContext, "", Toast.LENGTH_SHORT).show()
                }
            } else {
                val intent = Intent(this@ErrorActivity, EmergencyActivity::class.java)
                startActivity(intent)
                finish()
            }

        }
    }

    /**
     * Expects index 0 to hold full result objects and index 1 to hold date and id entries. Each
     * pass overwrites MainActivity.currentLaoResult, so with three elements only the third
     * remains. A JSONException in the first part is swallowed and the second part still runs. A
     * null container throws a NullPointerException instead, which reaches doInBackground's catch
     * and marks the load as failed.
     */
    private fun loadTortetoResults(containerArray: JSONArray?) {
        try {
            val resultArray = containerArray!!.getJSONArray(0)
            for (i in 0 until resultArray.length()) {
                val element = resultArray.getJSONObject(i)
                val map = HashMap<String, String>()
                map["Torteto_id"] = element.getString("Torteto_id")
                map["Torteto_date"] = element.getString("Torteto_date")
                map["Torteto_first"] = element.getString("Torteto_first")
                map["Torteto_second"] = element.getString("Torteto_second")
                map["Torteto_third"] = element.getString("Torteto_third")
                MainActivity.currentLaoResult = LaoLottoResult(map)
            }
        } catch (e: JSONException) {
        }

        // laoResults is assigned only after the loop ends, so a bad entry midway leaves the
        // previous list in place.
        val list = ArrayList<LaoLottoResult>()
        try {
            val dateArray = containerArray!!.getJSONArray(1)
            for (i in 0 until dateArray.length()) {
                val element = dateArray.getJSONObject(i)
                val result = LaoLottoResult()
                result.date = element.getString("Torteto_date")
                result.id = element.getString("Torteto_id")
                list.add(result)
            }
            MainActivity.laoResults = list
        } catch (e: JSONException) {
        }
    }

    /**
     * Same layout as the Torteto parser but with ten fields per record; currentLottery ends up
     * holding the last element of index 0.
     */
    private fun loadLotteryResults(containerArray: JSONArray?) {
        try {
            val resultArray = containerArray!!.getJSONArray(0)
            for (i in 0 until resultArray.length()) {
                val element = resultArray.getJSONObject(i)
                val map = HashMap<String, String>()
                map["date"] = element.getString("date")
                map["first"] = element.getString("first")
                map["threeDigit"] = element.getString("threeDigit")
                map["threeDigitBack"] = element.getString("threeDigitBack")
                map["twoDigit"] = element.getString("twoDigit")
                map["sameFirst"] = element.getString("sameFirst")
                map["second"] = element.getString("second")
                map["third"] = element.getString("third")
                map["forth"] = element.getString("forth")
                map["fifth"] = element.getString("fifth")
                MainActivity.currentLottery = LotteryRecord(map)
            }
        } catch (e: JSONException) {
        }

        // As above, lotteryList changes only if every entry in index 1 parses.
        val list = ArrayList<LotteryRecord>()
        try {
            val dateArray = containerArray!!.getJSONArray(1)
            for (i in 0 until dateArray.length()) {
                val element = dateArray.getJSONObject(i)
                val lottery = LotteryRecord()
                lottery.date = element.getString("date")
                lottery.id = element.getString("id")
                list.add(lottery)
            }
            MainActivity.lotteryList = list
        } catch (e: JSONException) {
        }
    }

    /**
     * Polls for the interstitial ad, one 500 ms wait per instance, chaining a new task until it
     * navigates.
     */
    private inner class RetryTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
        }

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
                // When the ad never loads, the first RetryTask sees count 0, and each round adds
                // one. The ninth task sees 8, which exceeds 7, so it navigates about 4.5 s after
                // polling began.
                if (SlashActivity.interstitialAd != null || retryCount > 7) {
                    val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()

                } else {
                    retryCount++
                    RetryTask().execute()
                }
            } catch (e: NullPointerException) {
                // A NullPointerException during this check still leads to MainActivity, so polling
                // cannot end without navigating.
                val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }

        }
    }

    /**
     * If MyApplication.interstitialAdKey is null, the !! throws, and the catch makes the fallback
     * load call with AdFallbackCallback instead.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        try {
            InterstitialAd.load(
                this, MyApplication.interstitialAdKey!!,
                adRequest, AdLoadCallback()
            )
        } catch (e: Exception) {
            InterstitialAd.load(
                this, "",
                adRequest, AdFallbackCallback()
            )
        }
    }

    /**
     * Writes the result into SlashActivity's shared field, which RetryTask and LoadDataTask read;
     * a failed load leaves it null, so polling runs until its limit.
     */
    class AdLoadCallback : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            SlashActivity.interstitialAd = ad
        }

        override fun onAdFailedToLoad(ad: LoadAdError) {
            SlashActivity.interstitialAd = null
        }
    }

    /**
     * Updates the shared ad field exactly as AdLoadCallback does and is used only by the fallback
     * load.
     */
    class AdFallbackCallback : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            SlashActivity.interstitialAd = ad
        }

        override fun onAdFailedToLoad(ad: LoadAdError) {
            SlashActivity.interstitialAd = null
        }
    }

    companion object {

        protected var interstitialAd: InterstitialAd? = null
            private set

    }

}
