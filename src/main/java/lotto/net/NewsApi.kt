/*
 * Reads news from a news API, signs each request with an MD5 hex of a fixed seed as secret_key,
 * and maps each JSON object's News_* fields onto NewsItem objects. The list methods differ only in
 * endpoint and offset. fetchNews always asks for start=0, fetchNewsPage passes the caller's
 * offset, and fetchLatestNews uses a second endpoint and fills fewer fields. fetchNewsById fills
 * one shared item. All calls block, and IO or JSON errors give an empty or partly filled result
 * instead of an exception.
 */
package lotto.net

import android.content.Context
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import model.NewsItem
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException

object NewsApi {
    /**
     * Lets Java callers reach this method and fetchNewsById as NewsApi.fetchNews(...). The other
     * methods need NewsApi.INSTANCE from Java.
     */
    @JvmStatic
    fun fetchNews(context: Context): ArrayList<NewsItem> {
        val array = ArrayList<NewsItem>()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://news-api.example/api/apilaonews_meehuay.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}&start=0")
            .build()
        var json = ""
        // An IOException leaves json empty, which JSONArray rejects, so the method logs and
        // returns an empty list.
        try {
            FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() }
        } catch (_: IOException) {}
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val jo = arr.getJSONObject(i)
                val item = NewsItem()
                // News_id arrives as a string and is parsed with toInt. A non-numeric value throws
                // NumberFormatException, which the JSONException handler below does not catch.
                item.newsId = jo.getString("News_id").toInt()
                item.newsTitle = jo.getString("News_title")
                item.newsDetail = jo.getString("News_detail")
                item.newsReference = jo.getString("News_reference")
                item.newsDate = jo.getString("News_date")
                item.newsPhoto = jo.getString("News_photo")
                item.newsUrl = jo.getString("News_url")
                array.add(item)
            }
        } catch (e: JSONException) { Log.e("log_tag", "Error parsing data $e") }
        return array
    }

    @JvmStatic
    fun fetchNewsById(newsId: String): NewsItem {
        // One item is shared across the loop, so the last array element's fields win. If nothing
        // parses, the item is returned as NewsItem() built it.
        val item = NewsItem()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://news-api.example/api/apilaonews_meehuay.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}&news_id=$newsId")
            .build()
        var json = ""
        try {
            FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() }
        } catch (_: IOException) {}
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val jo = arr.getJSONObject(i)
                item.newsId = jo.getString("News_id").toInt()
                item.newsTitle = jo.getString("News_title")
                item.newsDetail = jo.getString("News_detail")
                item.newsDate = jo.getString("News_date")
                // Only these five fields are set here, so newsReference and newsUrl keep their
                // constructed values.
                item.newsPhoto = jo.getString("News_photo")
            }
        } catch (e: JSONException) { Log.e("log_tag", "Error parsing data $e") }
        return item
    }

    // MD5 as hex, each byte without zero padding
    fun md5Hex(s: String): String {
        return try {
            val md5arr = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            val sb = StringBuffer()
            // Bytes below 0x10 give one hex digit; for example, 0x05 adds "5", so the result can
            // be under 32 characters.
            md5arr.forEach { sb.append(Integer.toHexString(it.toInt() and 0xFF)) }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace(); ""
        }
    }

    fun fetchNewsPage(start: Int): ArrayList<NewsItem> {
        val newsList = ArrayList<NewsItem>()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://news-api.example/api/apilaonews_meehuay.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}&start=$start")
            .build()
        var json = ""
        try { FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() } } catch (_: IOException) {}
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val jo = arr.getJSONObject(i)
                val item = NewsItem()
                item.newsId = jo.getString("News_id").toInt()
                item.newsTitle = jo.getString("News_title")
                item.newsDetail = jo.getString("News_detail")
                item.newsReference = jo.getString("News_reference")
                item.newsDate = jo.getString("News_date")
                item.newsPhoto = jo.getString("News_photo")
                item.newsUrl = jo.getString("News_url")
                newsList.add(item)
            }
        } catch (e: JSONException) { Log.e("log_tag", "Error parsing data $e") }
        return newsList
    }

    fun fetchLatestNews(start: Int): ArrayList<NewsItem> {
        val newsList = ArrayList<NewsItem>()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://news-api.example/api/apinew_meehuay2.php?secret_key=${md5Hex("YOUR_SECRET_KEY_SEED")}&start=$start")
            .build()
        var json = ""
        try { FirebasePerfOkHttpClient.execute(client.newCall(request)).also { json = it.body!!.string() } } catch (_: IOException) {}
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val jo = arr.getJSONObject(i)
                // Unlike fetchNewsPage, this endpoint's items are read without News_reference and
                // News_url.
                val item = NewsItem()
                item.newsId = jo.getString("News_id").toInt()
                item.newsTitle = jo.getString("News_title")
                item.newsDetail = jo.getString("News_detail")
                item.newsDate = jo.getString("News_date")
                item.newsPhoto = jo.getString("News_photo")
                newsList.add(item)
            }
        } catch (e: JSONException) { Log.e("log_tag", "Error parsing data $e") }
        return newsList
    }
}
