/*
 * Downloads a JSON list of app entries with a blocking OkHttp call timed through Firebase
 * Performance. Each entry becomes an AppItem whose name and detail come from the Thai fields when
 * the device country is TH. Only entries whose app_show_android text contains LAO are kept. A
 * network or parse failure gives a shorter or empty list.
 */
package lotto.net

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import model.AppItem
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

object AppRepository {
    fun fetchApps(): ArrayList<AppItem> {
        val appsList = ArrayList<AppItem>()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://results-api.example/api/mysql3/api_app.php")
            .build()

        // Stays empty when the request throws IOException. JSONArray then rejects the empty text,
        // so the method logs and returns an empty list.
        var result = ""
        try {
            val httpCall: Call = client.newCall(request)
            val httpResponse: Response = FirebasePerfOkHttpClient.execute(httpCall)
            result = httpResponse.body!!.string()
        } catch (e: IOException) {
        }

        try {
            val jsonArray = JSONArray(result)
            val size = jsonArray.length()
            // A JSONException on any entry, such as a missing app_url, ends the loop, but entries
            // already added are still returned.
            for (i in 0 until size) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Falls back to a non-Thai country when the locale can't be read
                var country = "MA"
                try {
                    country = Locale.getDefault().country
                } catch (e: Exception) {
                }
                val app: AppItem = if (country == "TH") {
                    AppItem(jsonObject.getString("app_id"), jsonObject.getString("app_name_th"), jsonObject.getString("app_detail_th"), jsonObject.getString("app_icon"), jsonObject.getString("app_url"))
                } else {
                    AppItem(jsonObject.getString("app_id"), jsonObject.getString("app_name"), jsonObject.getString("app_detail"), jsonObject.getString("app_icon"), jsonObject.getString("app_url"))
                }
                val showAndroid = jsonObject.getString("app_show_android")
                // This is a substring test, so a value like LAO,TH also passes.
                if (showAndroid.contains("LAO")) appsList.add(app)
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data " + e.toString())
        }

        return appsList
    }
}
