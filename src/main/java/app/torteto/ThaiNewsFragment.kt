/*
 * Shows a paged list of Thai news with a banner ad. The items are kept in the shared
 * MainActivity.thaiNewsItems list, so a recreated fragment reuses items already loaded.
 * onCreateView binds the adapter to that list and starts the first LoadNewsTask only when the list
 * is empty, and scrolling to the last row starts further tasks. Each task fetches news at offset
 * listSize in the background, then on the main thread appends it, refreshes the adapter and moves
 * listSize to the new total. The loading flag keeps fetches from overlapping: the scroll listener
 * sets it, and only a page of 8 or more items clears it.
 */
package app.torteto

import adapters.NewsAdapter
import ads.AdBannerFactory
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.selrarix.huaylaos.MainActivity
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.NewsActivity
import com.selrarix.huaylaos.R
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import lotto.net.NewsApi
import model.NewsItem
import utils.AdsHelper

/**
 * Same paging as the Lao list, but over MainActivity.thaiNewsItems with fetchLatestNews, and a failed
 * fetch is dropped without a message.
 */
class ThaiNewsFragment : Fragment(), AdapterView.OnItemClickListener {
    private var listView: ListView? = null
    /**
     * Items in the shared list after the last completed fetch, and the offset passed to
     * fetchLatestNews.
     */
    var listSize = 0
    /**
     * Set by the scroll listener. A page under 8 items or a failed fetch leaves it set, which
     * stops further paging for this instance.
     */
    private var loading = false
    private val handler = Handler()
    private var adapter: NewsAdapter? = null

    public override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_news_lotto, container, false)
        typeface = Typeface.createFromAsset(activity?.assets, "font/EDPenSook-Bold.ttf")

        // ---- AdBanner ----
        try {
            val adView = view.findViewById<RelativeLayout>(R.id.adMobView)
            requireContext().let {
                AdBannerFactory(it, true).create().apply {
                    adView.addView(this)
                    this.loadAd(AdRequest.Builder().build())
                }
            }
        } catch (e: Exception) {}

        listView = view.findViewById<ListView>(R.id.list_news)

        // Create the shared list before binding the adapter to it. Only a creation that finds it
        // null or empty triggers the first fetch.
        if (MainActivity.thaiNewsItems.isNullOrEmpty()) {
            MainActivity.thaiNewsItems = ArrayList()
            // Executes with no parameters, which doInBackground does not read.
            LoadNewsTask().execute()
        } else {
            // Items are reused, so there is no fetch, and the next page starts after them; for
            // example, 12 kept items give offset 12.
            listSize = MainActivity.thaiNewsItems!!.size
        }
        adapter =
                NewsAdapter(requireActivity(), R.layout.item_news_layout, MainActivity.thaiNewsItems!!)
        listView?.adapter = adapter
        listView?.onItemClickListener = this
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
            ) {
                val lastItem = firstVisibleItem + visibleItemCount
                // totalItemCount != 0 stops an empty list, as while the first fetch runs, from
                // counting as scrolled to the end, since 0 + 0 equals 0. Paging can then start
                // after a first page of any size.
                if (lastItem == totalItemCount && totalItemCount != 0 && !loading) {
                    loading = true
                    // The post moves the start of the task out of the scroll callback.
                    handler.postDelayed({
                        LoadNewsTask().execute("")
                    }, 0)
                }
            }
        })

        AdsHelper.setup(requireContext())

        return view
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val newsIntent = Intent(activity, NewsActivity::class.java)
        // position indexes the shared list, which is the same object the adapter shows.
        newsIntent.putExtra("news_id", "" + MainActivity.thaiNewsItems!![position].newsId)
        newsIntent.putExtra("type", "thai")
        startActivity(newsIntent)
    }

    override fun onResume() {
        super.onResume()

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ListNewsScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    inner class LoadNewsTask : AsyncTask<String, Void, String>() {
        private var progressDialog: ProgressDialog? = null
        private var newsItems: ArrayList<NewsItem>? = null

        override fun doInBackground(vararg params: String): String {
            var code = "np"
            try {
                // A failure leaves newsItems null and the code "np", and the exception is dropped.
                newsItems = NewsApi.fetchLatestNews(listSize)
                code = "p"
            } catch (e: Exception) { }
            try {
                // Keeps the dialog up for at least half a second, whatever the fetch did.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return code
        }

        override fun onPreExecute() {
            try {
                progressDialog =
                        ProgressDialog.show(activity, "", resources.getString(R.string.load), true)
            } catch (npe: NullPointerException) {
            } catch (ise: IllegalStateException) {
            } catch (iae: IllegalArgumentException) {}
        }


        override fun onPostExecute(result: String) {
            // Null means the fetch failed: nothing is appended, listSize and loading stay as they
            // were, and only the dialog is dismissed.
            if (newsItems != null) {
                MainActivity.thaiNewsItems?.addAll(newsItems!!)
                // For the first page, the list is refreshed only if something arrived, and an
                // empty first page shows nothing.
                if (listSize == 0) {
                    if (MainActivity.thaiNewsItems != null) {
                        if (MainActivity.thaiNewsItems?.size != 0) {
                            adapter?.notifyDataSetChanged()
                        }
                    }
                } else {
                    adapter?.notifyDataSetChanged()
                }
                // Relies on onCreateView having created the list. For example, 0 plus 10 fetched
                // sets the next offset to 10.
                listSize = MainActivity.thaiNewsItems!!.size
                // Only a full page of 8 or more items lets the scroll listener fetch again.
                if (newsItems!!.size >= 8) {
                    loading = false
                }
            }
            // Dismisses the dialog on every outcome, ignoring errors if its window is already
            // gone.
            try {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
            } catch (npe: NullPointerException) {
            } catch (ise: IllegalStateException) {
            } catch (iae: IllegalArgumentException) {}
        }
    }

    companion object {
        private var typeface: Typeface? = null
    }
}
