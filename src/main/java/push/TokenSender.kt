/*
 * Posts the push token, together with the notification preference, as a form to a fixed endpoint.
 * The call runs on the calling thread.
 */
package push

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** Sends the push token, with the notification choice of pref_notification, to the app's server. */
class TokenSender(private val context: Context, private val token: String) {
    fun send() {
        // A user who never touched the setting counts as wanting notifications (true).
        val notification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification", true)
        val body = FormBody.Builder()
            .add("token", token)
            .add("notification", notification.toString())
            .build()
        val request = Request.Builder()
            .url("https://results-api.example/api/mysql3/token.php")
            .post(body)
            .build()
        // OkHttp's execute blocks until the server answers, so this must run off the main thread;
        // a network failure surfaces as an IOException. The response is closed unread.
        FirebasePerfOkHttpClient.execute(OkHttpClient().newCall(request)).close()
    }
}
