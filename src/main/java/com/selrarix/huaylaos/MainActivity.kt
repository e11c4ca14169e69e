/*
 * Builds the app's main screen: a toolbar, a navigation menu and one content fragment in flContent
 * that the menu swaps out. A boolean resource picks the screen orientation and also the setup
 * path. Portrait gets a drawer and toggle; landscape has no drawer. The companion object holds
 * state shared across the process, and currentSection is what links menu selection to the toolbar
 * reload action. onCreate may also show an interstitial ad, either at once or after polling with a
 * short background task. A share action opens the Facebook share dialog, and its outcomes are sent
 * to the analytics logger.
 */
package com.selrarix.huaylaos

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.navigation.NavigationView
import app.analytics.AnalyticsLogger
import app.torteto.AppSuggestFragment
import app.torteto.DreamFragment
import app.torteto.TorteToFragment
import app.torteto.LaoNewsFragment
import app.torteto.ResultsFragment
import app.torteto.LuckyLottoFragment
import app.torteto.ThaiNewsFragment
import model.LaoLottoResult
import model.LotteryRecord
import model.NewsItem

/**
 * Hosts the content fragments and acts as the navigation menu's listener, so
 * onNavigationItemSelected receives every menu tap.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static state shared by every instance of this activity for as long as the process lives. Of
     * these fields, this class itself reads only adsSuppressed and currentSection.
     */
    companion object {
        var laoNewsItems: java.util.ArrayList<NewsItem>? = null
        var thaiNewsItems: java.util.ArrayList<NewsItem>? = null
        var laoSelectedIndex: Int = 0
        var laoResults: java.util.ArrayList<LaoLottoResult>? = null
        var currentLaoResult: LaoLottoResult? = null
        var lotteryList: java.util.ArrayList<LotteryRecord>? = null
        var currentLottery: LotteryRecord? = null
        var thaiSelectedIndex: Int = 0
        var preferences: SharedPreferences? = null
        /**
         * When true, onCreate skips the interstitial completely, both the immediate show and the
         * polling path.
         */
        var adsSuppressed: Boolean = false
        /**
         * Holds the code of the fragment on screen: 0 TorteTo, 1 Lao news, 2 dream, 3 lucky, 4
         * results, 5 Thai news, 7 app suggestions. onOptionsItemSelected uses it to pick the cast
         * and the reload task.
         */
        var currentSection: Int = 0
    }

    /**
     * Stores the CallbackManager made in shareOnFacebook so it stays referenced after the dialog
     * is registered with it.
     */
    private var callbackManager: CallbackManager? = null
    private var shareDialog: ShareDialog? = null
    private var toolbar: Toolbar? = null
    /**
     * Counts AdPollTask retries. It lives on the activity instance and is never reset, so the
     * retry limit applies once per activity.
     */
    private var adAttempts: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same portrait_only flag is read again just below to choose the setup method, so
        // orientation and layout setup always agree.
        requestedOrientation = if (resources.getBoolean(R.bool.portrait_only)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        setContentView(R.layout.activity_main)
        if (resources.getBoolean(R.bool.portrait_only)) {
            setupPortraitLayout(savedInstanceState)
        } else {
            setupLandscapeLayout()
        }
        // Any NullPointerException while showing the ad is swallowed, so the screen still comes up
        // when the ad cannot be shown.
        if (!adsSuppressed) {
            try {
                // "1" means the interstitial may still be loading, so poll for it first
                if (MyApplication.apiPath == "1") {
                    AdPollTask().execute("")
                } else {
                    val interstitial = SlashActivity.interstitialAd
                    interstitial?.show(this)
                }
            } catch (e: NullPointerException) {
            }
        }
    }

    /**
     * Portrait setup: styles the title, wires the drawer toggle, checks the first menu item and
     * shows TorteToFragment as the starting content.
     */
    fun setupPortraitLayout(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        setSupportActionBar(toolbar)
        // Toolbar does not expose its title view directly. The loop finds the child TextView whose
        // text equals the title and stops at the first match.
        val toolbarSize = toolbar.childCount
        for (i in 0 until toolbarSize) {
            val child = toolbar.getChildAt(i) as? TextView ?: continue
            if (child.text == toolbar.title) {
                child.typeface = MyApplication.appFont
                child.textSize = 22.0f
                break
            }
        }
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.setDrawerListener(drawerToggle)
        // Matches the toggle's icon to the drawer's current open or closed state. Without it, the
        // icon can show the wrong state after creation.
        drawerToggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // The first drawer item is checked because TorteToFragment is the initial fragment.
        navigationView.menu.getItem(0).isChecked = true
        var fragment: Fragment? = null
        try {
            val clazz = TorteToFragment::class.java
            // Builds the fragment by reflection with its no-argument constructor, the same way
            // onNavigationItemSelected does.
            fragment = clazz.newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Resets the section to 0 so the reload action treats the fragment on screen as a
        // TorteToFragment.
        currentSection = 0
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.flContent, fragment!!)
            .commit()
    }

    /**
     * Landscape setup: the same title styling and first fragment as portrait, but without a drawer
     * or toggle, and the title size depends on screen density.
     */
    private fun setupLandscapeLayout() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        setSupportActionBar(toolbar)
        val toolbarSize = toolbar.childCount
        for (i in 0 until toolbarSize) {
            val child = toolbar.getChildAt(i) as? TextView ?: continue
            if (child.text == toolbar.title) {
                child.typeface = MyApplication.appFont
                val density = this.resources.displayMetrics.density
                // For example, density 1.5 gives 20sp and density 2.0 gives 24sp. The float setter
                // measures in sp.
                if (density <= 1.5) {
                    child.textSize = 20.0f
                } else {
                    child.textSize = 24.0f
                }
                break
            }
        }
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.menu.getItem(0).isChecked = true
        var fragment: Fragment? = null
        try {
            val clazz = TorteToFragment::class.java
            fragment = clazz.newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        currentSection = 0
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.flContent, fragment!!)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Reload casts every attached fragment to the type that currentSection implies and starts that
     * fragment's load task. Sections 2, 3 and 7 only show a toast. If a cast fails or a null is
     * hit, the message is logged and a different toast is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            AnalyticsLogger.logEvent("click_reload", "")
            try {
                val fragments = this.supportFragmentManager.fragments
                for (fragment in fragments) {
                    // The fragment list can contain null entries, so these are skipped before any
                    // cast.
                    if (fragment == null) continue
                    val section = currentSection
                    if (section == 0) {
                        val lottoFragment = fragment as TorteToFragment
                        lottoFragment.LoadDataTask().execute("")
                    } else if (section == 1) {
                        val laoNewsFragment = fragment as LaoNewsFragment
                        laoNewsFragment.LoadNewsTask().execute("")
                    } else if (section == 4) {
                        val resultsFragment = fragment as ResultsFragment
                        resultsFragment.FetchResultsTask().execute("")
                    } else if (section == 5) {
                        val thaiNewsFragment = fragment as ThaiNewsFragment
                        thaiNewsFragment.LoadNewsTask().execute("")
                    } else {
                        Toast.makeText(
                            this,
                            "\u0e2b\u0e19\u0e49\u0e32\u0e19\u0e35\u0e49\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e43\u0e2b\u0e21\u0e48\u0e44\u0e14\u0e49",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: ClassCastException) {
                val msg = e.message
                if (msg != null) {
                    Log.e("Error", msg)
                }
                Toast.makeText(
                    this,
                    "\u0e1e\u0e1a\u0e1b\u0e31\u0e0d\u0e2b\u0e32\u0e42\u0e1b\u0e23\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e43\u0e19\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: NullPointerException) {
                val msg = e.message
                if (msg != null) {
                    Log.e("Error", msg)
                }
                Toast.makeText(
                    this,
                    "\u0e1e\u0e1a\u0e1b\u0e31\u0e0d\u0e2b\u0e32\u0e42\u0e1b\u0e23\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e43\u0e19\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if (item.itemId == R.id.action_facebook) {
            shareOnFacebook()
        }
        // Both handled items fall through to the superclass result and do not return true
        // themselves.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Makes a new CallbackManager and ShareDialog on every call and registers ShareCallback, so
     * each share's outcome gets logged. If the dialog cannot show link content, nothing is shown.
     */
    fun shareOnFacebook() {
        AnalyticsLogger.logEvent("click_share", "")
        val callbacks = CallbackManager.Factory.create()
        callbackManager = callbacks
        shareDialog = ShareDialog(this)
        shareDialog?.registerCallback(callbacks, ShareCallback())
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            var pageUrl = MyApplication.facebookPage
            pageUrl = if (pageUrl != null && pageUrl != "") {
                "https://$pageUrl"
            } else {
                "https://facebook.com/example.page/"
            }
            val title = getString(R.string.facebook_share_title)
            val description = getString(R.string.facebook_share_detail)
            val shareContent = ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setContentUrl(Uri.parse(pageUrl))
                .build()
            shareDialog?.show(shareContent)
        }
    }

    /**
     * Back does not finish this activity. It starts the home screen in a new task, so the activity
     * stays where it is in its own task.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Each content item sets currentSection, the toolbar title and the fragment class, then
     * replaces flContent. Rate and settings only start other screens and return early. An unknown
     * id shows TorteToFragment but leaves currentSection unchanged.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val clazz: Class<out Fragment>
        when (item.itemId) {
            R.id.nav_lao -> {
                currentSection = 0
                toolbar?.title = getString(R.string.menu1)
                clazz = TorteToFragment::class.java
            }
            R.id.nav_laonews -> {
                currentSection = 1
                toolbar?.title = getString(R.string.menu2)
                clazz = LaoNewsFragment::class.java
            }
            R.id.nav_thai -> {
                currentSection = 4
                toolbar?.title = getString(R.string.menu5)
                clazz = ResultsFragment::class.java
            }
            R.id.nav_thainews -> {
                currentSection = 5
                toolbar?.title = getString(R.string.menu6)
                clazz = ThaiNewsFragment::class.java
            }
            R.id.nav_dream -> {
                currentSection = 2
                toolbar?.title = getString(R.string.menu3)
                clazz = DreamFragment::class.java
            }
            R.id.nav_lucky -> {
                currentSection = 3
                toolbar?.title = getString(R.string.menu4)
                clazz = LuckyLottoFragment::class.java
            }
            R.id.nav_app -> {
                toolbar?.title = getString(R.string.menu8)
                currentSection = 7
                clazz = AppSuggestFragment::class.java
            }
            R.id.nav_rate -> {
                try {
                    AnalyticsLogger.logEvent("menu_click_rate", "")
                    // The market scheme opens the store listing for this package. If no app can
                    // handle it, ActivityNotFoundException triggers the toast below.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrarix.huaylaos"))
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "ไม่พบ Google Play", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            R.id.nav_setting -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                return true
            }
            else -> {
                clazz = TorteToFragment::class.java
            }
        }
        var fragment: Fragment? = null
        try {
            fragment = clazz.newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The fragment is replaced without being added to the back stack, so Back never returns to
        // the previous section.
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.flContent, fragment!!)
            .commit()
        // The landscape layout has no drawer, so this is skipped there
        try {
            // The safe cast leaves drawer null when no DrawerLayout is found, and the safe call
            // then does nothing.
            val layout = findViewById<View>(R.id.drawer_layout)
            val drawer = layout as? DrawerLayout
            drawer?.closeDrawer(GravityCompat.START)
        } catch (e: NullPointerException) {
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Activation and deactivation are paired with onResume and onPause so the SDK can track
        // app sessions.
        AppEventsLogger.activateApp(this)
    }

    override fun onPause() {
        super.onPause()
        AppEventsLogger.deactivateApp(this)
    }

    // Waits for the interstitial ad to load, retrying a few times before showing it
    private inner class AdPollTask() : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
        }

        /**
         * Each poll waits 500 ms off the main thread. The returned string is not used by
         * onPostExecute.
         */
        override fun doInBackground(vararg params: String?): String {
            try {
                Thread.sleep(500L)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return "np"
        }

        /**
         * Runs on the main thread. While no ad exists and adAttempts is at most 6, it starts a new
         * poll. Values 0 through 6 allow 7 retries, so there are up to 8 polls, about 4 seconds in
         * total. After that it calls show, which does nothing when the ad is still null.
         */
        override fun onPostExecute(s: String) {
            if (SlashActivity.interstitialAd == null && adAttempts <= 6) {
                adAttempts++
                AdPollTask().execute()
            } else {
                try {
                    val interstitial = SlashActivity.interstitialAd
                    interstitial?.show(this@MainActivity)
                } catch (e: NullPointerException) {
                }
            }
        }
    }

    /**
     * Logs a separate analytics event for each share outcome. The result and error details are
     * ignored.
     */
    class ShareCallback() : FacebookCallback<Sharer.Result> {
        override fun onSuccess(sharerResult: Sharer.Result?) {
            AnalyticsLogger.logEvent("click_share_success", "")
        }

        override fun onCancel() {
            AnalyticsLogger.logEvent("click_share_cancel", "")
        }

        override fun onError(error: FacebookException) {
            AnalyticsLogger.logEvent("click_share_error", "")
        }
    }
}
