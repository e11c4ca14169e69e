/*
 * Requests Lao lottery data from the apilao.php and merge_apilao.php endpoints. The base URL comes
 * from MyApplication.apiPath or a fixed default, and secret_key is an MD5 hex of a fixed seed.
 * Each call blocks. fetchById packs the nine Torteto_* strings of each JSON object into a
 * LaoLottoResult, and fetchMerged returns the parsed JSONArray or null.
 */
package lotto.net

import android.util.Log
import com.selrarix.huaylaos.MyApplication
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import model.LaoLottoResult
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException

object TorteToApi {
    // MD5 as hex, each byte without zero padding
    fun md5Hex(s: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = s.toByteArray(Charsets.UTF_8)
            // Calling update and then digest() gives the same hash as the one-step digest(bytes)
            // used by the other md5Hex copies.
            md.update(bytes)
            val md5arr = md.digest()
            val sb = StringBuffer()
            // Without padding, bytes 0x01 and 0xAB together give "1ab".
            md5arr.forEach { sb.append(Integer.toHexString(it.toInt() and 0xFF)) }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }

    fun fetchById(id: String): LaoLottoResult? {
        var json = ""
        var res: LaoLottoResult? = null
        // A non-empty apiPath becomes the host prefix and must end with a slash, since the file
        // name is appended directly. Null or empty uses the fixed URL.
        val baseUrl = MyApplication.apiPath?.takeIf { it.isNotEmpty() }?.let { "https://$it" }
            ?: "https://results-api.example/api/mysql3/android/lao/"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${baseUrl}apilao.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}&id=$id")
            .build()
        try {
            FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() }
        } catch (_: IOException) {}
        try {
            val arr = JSONArray(json)
            // res is replaced on every element, so only the last object is returned. An empty
            // array, or a parse failure before the first object, leaves it null.
            for (i in 0 until arr.length()) {
                val jo = arr.getJSONObject(i)
                val data: HashMap<String, String> = HashMap()
                // The map keys copy the JSON names, Torteto_ prefix included.
                data["Torteto_id"] = jo.getString("Torteto_id")
                data["Torteto_date"] = jo.getString("Torteto_date")
                data["Torteto_first"] = jo.getString("Torteto_first")
                data["Torteto_second"] = jo.getString("Torteto_second")
                data["Torteto_third"] = jo.getString("Torteto_third")
                data["Torteto_nam1"] = jo.getString("Torteto_nam1")
                data["Torteto_nam2"] = jo.getString("Torteto_nam2")
                data["Torteto_nam3"] = jo.getString("Torteto_nam3")
                data["Torteto_nam4"] = jo.getString("Torteto_nam4")
                res = LaoLottoResult(data)
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
        return res
    }

    fun fetchMerged(): JSONArray? {
        val baseUrl = MyApplication.apiPath?.takeIf { it.isNotEmpty() }?.let { "https://$it" }
            ?: "https://results-api.example/api/mysql3/android/lao/"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("${baseUrl}merge_apilao.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}")
            .build()
        var json = ""
        try {
            FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() }
        } catch (_: IOException) {}
        // Null covers both a failed request, whose empty body JSONArray rejects, and a reply that
        // is not a JSON array.
        return try {
            JSONArray(json)
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
            null
        }
    }
}
