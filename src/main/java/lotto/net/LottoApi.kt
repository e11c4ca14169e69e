/*
 * Fetches lottery results from a results API and signs each request with an MD5 hex of a fixed
 * seed, sent as secret_key. MyApplication.apiPath can replace the API's base URL. fetchById turns
 * the JSON array into a LotteryRecord built from a map of ten string fields, while fetchMerged
 * hands back the raw JSONArray. Both use blocking calls, so they must run off the Android main
 * thread. Both report IO or JSON errors as null rather than throwing.
 */
package lotto.net

import android.util.Log
import com.selrarix.huaylaos.MyApplication
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import model.LotteryRecord
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException

object LottoApi {
    // MD5 as hex, each byte without zero padding
    fun md5Hex(s: String): String {
        return try {
            val md5arr = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            val sb = StringBuffer()
            // Each byte is masked to 0..255 and printed without padding, so 0x0A adds "a" and 0xFF
            // adds "ff". The digest text can therefore be shorter than 32 characters.
            md5arr.forEach { sb.append(Integer.toHexString(it.toInt() and 0xFF)) }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace(); ""
        }
    }

    fun fetchById(id: String): LotteryRecord? {
        var json = ""
        var result: LotteryRecord? = null
        val baseUrl = MyApplication.apiPath?.takeIf { it.isNotEmpty() }?.let { "https://$it" }
            ?: "https://results-api.example/api/mysql3/android/lao/"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${baseUrl}apibyid.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}&id=$id")
            .build()
        try {
            FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() }
        } catch (_: IOException) {}

        try {
            // The reader has no stream, so this always ends in the catch below
            val br = BufferedReader(InputStreamReader(null, "UTF-8"))
            val sb = StringBuilder()
            var line: String?
            while (br.readLine().also { line = it } != null) sb.append(line)
            json = sb.toString()
        } catch (e: Exception) {
            Log.e("log_tag", "Error converting result $e")
        }

        try {
            val arr = JSONArray(json)
            // Every element overwrites result, so the last object in the array wins. An empty
            // array leaves result null, and a missing key stops parsing but keeps any record
            // already built.
            for (i in 0 until arr.length()) {
                val jo = arr.getJSONObject(i)
                val data: HashMap<String, String> = HashMap()
                data["date"] = jo.getString("date")
                data["first"] = jo.getString("first")
                data["threeDigit"] = jo.getString("threeDigit")
                data["threeDigitBack"] = jo.getString("threeDigitBack")
                data["twoDigit"] = jo.getString("twoDigit")
                data["sameFirst"] = jo.getString("sameFirst")
                data["second"] = jo.getString("second")
                data["third"] = jo.getString("third")
                data["forth"] = jo.getString("forth")
                data["fifth"] = jo.getString("fifth")
                result = LotteryRecord(data)
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
        return result
    }

    fun fetchMerged(): JSONArray? {
        val baseUrl = MyApplication.apiPath?.takeIf { it.isNotEmpty() }?.let { "https://$it" }
            ?: "https://results-api.example/api/mysql3/android/lao/"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${baseUrl}merge_api.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}")
            .build()
        var json = ""
        try { FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() } } catch (_: IOException) {}
        // Null means the body was empty, unreadable or not a JSON array, which includes the case
        // where the request itself failed.
        return try { JSONArray(json) } catch (e: JSONException) { Log.e("log_tag", "Error parsing data $e"); null }
    }
}
