/*
 * Test helper that plays the phone's part for the app: it restarts the process, seeds the files
 * Firebase would have kept, launches the app as the launcher does and follows it from screen to
 * screen. The app keeps its state in static fields and singletons that outlive any one Robolectric
 * activity, so launch runs startProcess first every time. AsyncTasks run on one real background
 * thread while the main looper is stepped by hand. Tests therefore wait with runUntil, stepping
 * both until a condition holds, instead of idling once.
 */
package com.selrarix.huaylaos

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.torteto.ResultsFragment
import app.torteto.TorteToFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.internal.ConfigCacheClient
import com.google.firebase.remoteconfig.internal.ConfigStorageClient
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The host's part: what Android does for the app on a device, and no more. */
object Device {

    /** The app's AsyncTasks, one at a time as on Android. */
    private var tasks: ThreadPoolExecutor? = null

    /**
     * A new process: the last one's tasks are over and its state is gone; the manifest's permissions
     * are granted as at install, and each declared provider is created.
     */
    fun startProcess() {
        // Waits until the last process's background tasks and main looper are idle, so its late
        // work cannot write into the state cleared below.
        tasks?.let { last -> runUntil { last.activeCount == 0 && last.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle } }
        // One core, one max thread and an unbounded queue run the tasks one at a time, in order.
        tasks = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
        ShadowPausedAsyncTask.overrideExecutor(tasks)
        // Firebase keeps its instances in statics; without clearing them, the next launch would
        // reuse the last process's config and messaging.
        FirebaseApp.clearInstancesForTest()
        ConfigCacheClient.clearInstancesForTest()
        ConfigStorageClient.clearInstancesForTest()
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        // Nulls every mutable static of MyApplication, such as the ad keys and the font, as a dead
        // process would lose them; final constants are left alone.
        for (field in MyApplication::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }) {
            field.isAccessible = true
            field.set(null, null)
        }
        // The screens' own static flags and caches go back to their starting values too.
        TorteToFragment.setFirstSelectionDone(false)
        ResultsFragment.setSpinnerInitialized(false)
        SlashActivity.interstitialAd = null
        MainActivity.laoNewsItems = null
        MainActivity.thaiNewsItems = null
        MainActivity.laoResults = null
        MainActivity.currentLaoResult = null
        MainActivity.lotteryList = null
        MainActivity.currentLottery = null
        MainActivity.currentSection = 0
        MainActivity.laoSelectedIndex = 0
        MainActivity.thaiSelectedIndex = 0
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_PERMISSIONS)
        // Every permission the manifest requests is granted, as it would be at install.
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        // Each declared provider is created, as Android does before the application starts.
        for (provider in info.providers.orEmpty()) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
        }
    }

    /** Remote config values that the device fetched and activated before (the file Firebase keeps them in). */
    fun activatedRemoteConfig(vararg values: Pair<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        // A fetch time of 0 and no experiments; only the given key/value pairs are activated.
        val configs = JSONObject().put("configs_key", JSONObject(values.toMap())).put("fetch_time_key", 0).put("abt_experiments_key", JSONArray())
        // The file name is built from the app's google_app_id resource, so it matches the file
        // Firebase reads.
        File(app.filesDir, "frc_${app.getString(R.string.google_app_id)}_firebase_activate.json").writeText(configs.toString())
    }

    /** A push token that the token service gave the device before (where Firebase Messaging keeps it). */
    fun pushToken(token: String) {
        val app = RuntimeEnvironment.getApplication()
        // The marker file is created empty; the token itself goes into the preferences below.
        File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile()
        // The current version code is stored alongside the token.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        val stored = JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis())
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", stored.toString()).commit()
    }

    /** Runs the main looper, the app's background tasks running in real time, until done() holds. */
    fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        // The timeout counts real time, because the background thread runs in real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each round advances the looper's clock by 20 ms and runs what falls due, so delayed
            // posts also fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // Throws IllegalStateException with "timed out" once the deadline has passed without
            // done() holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives the background thread time to make progress between rounds.
            Thread.sleep(20)
        }
    }

    /** Runs [block] with the servers out of reach: the proxy the app reaches them through points at a closed port. */
    fun <T> serverDown(block: () -> T): T {
        val port = System.getProperty("https.proxyPort")
        // Points the proxy port at 1, so connections made through the proxy fail.
        System.setProperty("https.proxyPort", "1")
        try {
            return block()
        } finally {
            // The previous port is put back even when the block throws.
            System.setProperty("https.proxyPort", port)
        }
    }

    /** Starts the app as the launcher does and returns the first screen. */
    fun launch(): Activity {
        // Every launch is a fresh process, so tests never see state left by an earlier launch.
        startProcess()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), SlashActivity::class.java.name)
        return Robolectric.buildActivity(SlashActivity::class.java, intent).setup().get()
    }

    /** Runs until [from] starts another screen, and shows that screen. */
    fun next(from: Activity): Activity {
        // Peeking leaves the started intent in place; nextStartedActivity then takes it.
        runUntil { shadowOf(from).peekNextStartedActivity() != null }
        return open(shadowOf(from).nextStartedActivity)
    }

    /**
     * The intent must name its component; an implicit intent has none and fails here.
     */
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    /** The app started, on its main screen. */
    fun mainScreen(): MainActivity = next(launch()) as MainActivity

    /** Picks a drawer item and returns the section's fragment once its view is up. */
    inline fun <reified T : Fragment> section(main: MainActivity, item: Int): T {
        // Acts as if the drawer item were tapped.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // Waits for a fragment of type T in flContent that has its view, since the switch and the
        // view's creation happen on the looper.
        runUntil { main.supportFragmentManager.findFragmentById(R.id.flContent).let { it is T && it.view != null } }
        return main.supportFragmentManager.findFragmentById(R.id.flContent) as T
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The texts shown on a view tree. */
    fun texts(view: View): List<String> = when {
        // A view that is not visible hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped, so an empty TextView adds nothing to the list.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Children are visited in order, so the texts come out depth-first, as laid out in the
        // tree.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
