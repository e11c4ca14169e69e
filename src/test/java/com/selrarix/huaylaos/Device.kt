package com.selrarix.huaylaos

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host's part: what Android does for the app on a device, and no more. */
object Device {

    /** A new process: the app's process-wide state is gone, then each declared provider is created. */
    fun startProcess() {
        FirebaseApp.clearInstancesForTest()
        SlashActivity.interstitialAd = null
        MainActivity.newsItems = null
        MainActivity.lotteryItems = null
        MainActivity.newsList = null
        MainActivity.currentNews = null
        MainActivity.lotteryList = null
        MainActivity.currentLottery = null
        MainActivity.currentSection = 0
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
        }
    }

    /** Runs the main looper, the app's background tasks running in real time, until done() holds. */
    fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Starts the app as the launcher does and returns the first screen. */
    fun launch(): Activity {
        startProcess()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), SlashActivity::class.java.name)
        return Robolectric.buildActivity(SlashActivity::class.java, intent).setup().get()
    }

    /** Runs until [from] starts another screen, and shows that screen. */
    fun next(from: Activity): Activity {
        runUntil { shadowOf(from).peekNextStartedActivity() != null }
        return open(shadowOf(from).nextStartedActivity)
    }

    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    /** The app started, on its main screen. */
    fun mainScreen(): MainActivity = next(launch()) as MainActivity

    /** Picks a drawer item and returns the section's fragment once its view is up. */
    inline fun <reified T : Fragment> section(main: MainActivity, item: Int): T {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        runUntil { main.supportFragmentManager.findFragmentById(R.id.flContent).let { it is T && it.view != null } }
        return main.supportFragmentManager.findFragmentById(R.id.flContent) as T
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The texts shown on a view tree. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
