/*
 * Sends the named event with an empty bundle to the application's analytics, if set; a null name
 * does nothing.
 */
package app.analytics

import android.os.Bundle
import com.selrarix.huaylaos.MyApplication

object AnalyticsLogger {
    @JvmStatic
    fun logEvent(eventName: String?, content: String?) {
        try {
            val bundle = Bundle()
            MyApplication.analytics?.logEvent(eventName!!, bundle)
        } catch (e: NullPointerException) {}
    }
}
