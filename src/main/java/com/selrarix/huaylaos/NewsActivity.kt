/*
 * Shows one news article. onCreate fixes the orientation, adds a banner ad and reads news_id and
 * type from the intent extras. When the screen is already in the required orientation, it also
 * shows a progress dialog and starts NewsLoadTask. The task fetches the item off the main thread
 * and passes a "p" or "np" flag to onPostExecute, which fills in the title, date, HTML body and
 * header image. The progress dialog is shared state: onPostExecute closes it when nothing was
 * found, and otherwise the WebViewClient set up in initViews closes it once the HTML finishes
 * loading.
 */
package com.selrarix.huaylaos

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import model.NewsItem
import utils.AdsHelper
import lotto.net.NewsApi
import ads.AdBannerFactory

/**
 *  รายละเอียดข่าว — โหลดข่าวตาม news_id แล้วแสดงหัวข้อ วันที่ รูป และเนื้อหาใน WebView
 */
class NewsActivity : AppCompatActivity() {

    private var titleView: TextView? = null
    private var dateView: TextView? = null
    private var webView: WebView? = null
    private var titleImage: ImageView? = null
    /**
     * Set in onCreate only when the current orientation already matches the required one; it
     * controls whether the dialog is shown and the news load is started.
     */
    private var showProgress: Boolean = false
    private var progressDialog: ProgressDialog? = null
    private var toolbar: Toolbar? = null
    private var newsItem: NewsItem? = null

    /**
     * Comes from the news_id extra: "0" when the extra is missing but other extras exist, and null
     * when the intent has no extras at all.
     */
    private var newsId: String? = null
    /**
     * The value "thai" selects the Thai news title; any other value, including the default "lao",
     * selects the Lao title.
     */
    private var newsType: String = "lao"

    companion object {
        /**
         * Put in front of newsPhoto to build the header image URL in onPostExecute.
         */
        private var imageUrlPrefix = ""

        fun getImageUrlPrefix(): String {
            return imageUrlPrefix
        }
    }

    /**
     * NewsLoadTask — AsyncTask โหลดข่าวตาม newsId แล้วแสดงผลบนหน้าจอ
     */
    @SuppressLint("StaticFieldLeak")
    private inner class NewsLoadTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
        }

        /**
         * The vararg params are ignored; the id comes from the newsId field, and newsItem is
         * written here for onPostExecute to read on the main thread.
         */
        override fun doInBackground(vararg params: String): String {
            var returnString: String
            try {
                newsItem = NewsApi.fetchNewsById(newsId!!)
                returnString = if (newsItem != null) {
                    "p"  /* present - ข่าว present */
                } else {
                    "np"  /* not present - ข่าว not found */
                }
            } catch (e: Exception) {
                // Any exception thrown by the fetch becomes "np" instead of propagating, so
                // onPostExecute still runs and closes the dialog.
                returnString = "np"
            }

            try {
                // Delays the result by one second whatever the outcome, so the dialog stays up at
                // least that long after the fetch.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return returnString
        }

        override fun onPostExecute(result: String) {
            // Views are looked up here, not in onCreate, so they stay null until the task
            // completes; the WebViewClient set up here has to exist before loadDataWithBaseURL
            // below so that onPageFinished can close the dialog.
            initViews()

            // "p" is returned only when fetchNewsById gave back a non-null item.
            if (result == "p") {
                try {
                    if (newsItem != null) {
                        titleView?.text = newsItem?.newsTitle
                        if (newsItem != null && newsItem?.newsDate != null) {
                            // Shows only the first 11 characters of date, or all of a shorter one.
                            dateView?.text = resources.getString(R.string.news_day) + " " + newsItem?.newsDate?.take(11)
                        }
                        // A null html loads an empty page, so the page still finishes and the
                        // image still loads.
                        webView?.loadDataWithBaseURL(null, newsItem?.newsDetail ?: "", "text/html", "utf-8", null)
                        try {
                            // An IllegalArgumentException thrown while building the request is
                            // reported with a toast; if loading fails later, the noimage drawable
                            // is shown instead.
                            Picasso.get().load(getImageUrlPrefix() + newsItem?.newsPhoto)
                                .placeholder(resources.getDrawable(R.drawable.loading))
                                .error(R.drawable.noimage)
                                .into(titleImage)
                        } catch (e: IllegalArgumentException) {
                            Toast.makeText(this@NewsActivity, "ไม่สามารถโหลดรูปได้", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: NullPointerException) {
                }
            } else {
                // Nothing is loaded into the WebView, so onPageFinished won't dismiss the dialog.
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * ดำเนินการตั้งค่าประจำ Activity — ควบคุม orientation, โฆษณา, Toolbar และเริ่มโหลดข่าว
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orientation = this.resources.configuration.orientation
        // R.bool.portrait_only sets the required orientation: portrait when true, landscape
        // otherwise.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                // When a different orientation is requested, showProgress stays false, so this
                // pass shows no dialog and starts no load.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            } else {
                showProgress = true
            }
        } else {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            } else {
                showProgress = true
            }
        }
        setContentView(R.layout.activity_news)

        // Ad failures, including a container that is not a RelativeLayout, are only logged and do
        // not stop the rest of setup.
        try {
            val adContainer = findViewById<View>(R.id.adMobView)
            val bannerView = AdBannerFactory(this, true).create()
            (adContainer as RelativeLayout).addView(bannerView)
            val adRequest = AdRequest.Builder().build()
            bannerView.loadAd(adRequest)
        } catch (e: Exception) {
            Log.e("Ads", "Ads error : ${e.message}")
        }

        var extras: Bundle? = intent.extras
        newsId = if (extras != null) {
            try {
                extras.getString("news_id", "0")
            } catch (e: NullPointerException) {
                "0"
            }
        } else {
            null
        }

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.typeface = MyApplication.appFont

        newsType = extras!!.getString("type", "lao")

        if (newsType == "thai") {
            toolbarTitle.text = resources.getString(R.string.title_thainew)
        } else {
            toolbarTitle.text = resources.getString(R.string.title_laonew)
        }

        if (showProgress) {
            try {
                // Shows an indeterminate dialog with no title. If showing it throws one of the
                // caught exceptions, progressDialog stays null, the load still starts, and the
                // later dismiss calls are null-safe.
                progressDialog = ProgressDialog.show(this, "", resources.getString(R.string.load), true)
            } catch (e: NullPointerException) {
            } catch (e: IllegalStateException) {
            } catch (e: IllegalArgumentException) {
            }

            // Started only after newsId and progressDialog are set, because the task reads newsId
            // and both of its completion paths close progressDialog.
            NewsLoadTask().execute()
        }

        AdsHelper.show(this)
    }

    /**
     * ดำเนินการตอนเปิดใหม่ — Log Analytics screen_view
     */
    override fun onResume() {
        super.onResume()

        // Logged on every resume, not only on creation, so coming back to the screen counts as
        // another view.
        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "NewsDetailScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "NewsActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * ดำเนินการเตรียมเมนู Option
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No menu items are inflated; returning true still allows the menu to be displayed.
        return true
    }

    /**
     * initViews กำหนดค่า TextView, ImageView, WebView + WebViewClient ที่ปิด progress dialog เมื่อโหลดหน้าเสร็จ
     */
    private fun initViews() {
        // Runs each time NewsLoadTask completes: it looks the views up again and installs a new
        // WebViewClient.
        titleView = findViewById<TextView>(R.id.txt_title)
        dateView = findViewById<TextView>(R.id.txt_date)
        titleView?.typeface = MyApplication.appFont
        dateView?.typeface = MyApplication.appFont
        titleImage = findViewById<ImageView>(R.id.img_title)

        webView = findViewById<WebView>(R.id.webView_detail)
        webView?.setVerticalScrollBarEnabled(false)
        webView?.webViewClient = object : WebViewClient() {
            // Dismisses the dialog once the WebView finishes loading the HTML set in
            // onPostExecute; a load that never ran is handled there.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                try {
                    // The isShowing check skips a dialog that is already closed, and the null
                    // check covers a show call that failed in onCreate.
                    if (progressDialog != null && progressDialog!!.isShowing()) {
                        progressDialog?.dismiss()
                    }
                } catch (e: NullPointerException) {
                } catch (e: IllegalStateException) {
                } catch (e: IllegalArgumentException) {
                }
            }
        }
    }
}
