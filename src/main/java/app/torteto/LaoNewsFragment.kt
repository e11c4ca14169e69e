/*
 * Shows a paged list of Lao news in a fragment, with a banner ad at the top and a progress dialog
 * over each fetch. onCreateView binds a NewsAdapter to the shared MainActivity.laoNewsItems list
 * and starts the first LoadNewsTask when that list is empty. After that, the scroll listener
 * starts each further task when the last row is visible. Each task fetches a page at offset
 * listSize on a background thread, then on the main thread appends it to the shared list,
 * refreshes the adapter and moves listSize on. The loading flag keeps tasks from overlapping: the
 * scroll listener sets it, and only a page of 8 or more items clears it.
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
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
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
 * Pages news into the list shared through MainActivity.laoNewsItems, so items already loaded survive
 * recreation of this fragment and are shown again without a fetch.
 */
class LaoNewsFragment : Fragment(), AdapterView.OnItemClickListener {
    private var listView: ListView? = null
    /**
     * Number of items in the shared list after the last completed fetch. It is the offset of the
     * next page, and 0 marks that the first page has not arrived yet.
     */
    var listSize = 0
    /**
     * Stays true from the moment the scroll listener starts a fetch until a page of 8 or more
     * items arrives. A short or failed page leaves it true, so this fragment instance requests no
     * further page.
     */
    private var loading = false
    /**
     * Created on the main thread, so posted work runs there, which is where AsyncTask.execute must
     * be called.
     */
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
            // Any exception while building or loading the banner is caught below and ignored, so
            // the list still appears without an ad.
            val adView = view.findViewById<RelativeLayout>(R.id.adMobView)
            requireContext().let {
                AdBannerFactory(it, true).create().apply {
                    adView.addView(this)
                    this.loadAd(AdRequest.Builder().build())
                }
            }
        } catch (e: Exception) {}

        listView = view.findViewById<ListView>(R.id.list_news)

        // A null or empty list means nothing was fetched yet. Create it empty first so the adapter
        // below can bind to it, then fetch the first page at offset 0.
        if (MainActivity.laoNewsItems.isNullOrEmpty()) {
            MainActivity.laoNewsItems = ArrayList()
            LoadNewsTask().execute("")
        } else {
            // Items survive from an earlier instance, so there is no fetch here and the next page
            // starts after them; for example, 16 kept items give offset 16.
            listSize = MainActivity.laoNewsItems!!.size
        }

        // The adapter holds the same list object that the tasks append to, so notifyDataSetChanged
        // alone is enough to show new items.
        adapter = NewsAdapter(requireActivity(), R.layout.item_news_layout, MainActivity.laoNewsItems!!)
        listView?.adapter = adapter
        listView?.onItemClickListener = this

        // จบถึงรายการล่างสุดจะโหลดข่าวเพิ่ม
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
            ) {
                val lastItem = firstVisibleItem + visibleItemCount
                // Fires when the last row is on screen; for example, first 5 plus 5 visible equals
                // a total of 10. listSize >= 8 keeps paging off until a full first page has
                // arrived, including while the first fetch is still running, since that fetch does
                // not set loading.
                if (lastItem == totalItemCount && !loading && listSize >= 8) {
                    loading = true
                    // Posting, even with no delay, starts the task after onScroll returns instead
                    // of from inside the list's scroll callback.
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
        // position indexes the shared list directly, which matches the rows because the adapter
        // shows that same list. The id is sent as a String.
        newsIntent.putExtra("news_id", "" + MainActivity.laoNewsItems!![position].newsId)
        newsIntent.putExtra("type", "lao")
        startActivity(newsIntent)
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        // Logs a screen view on every resume, not only when the view is created.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LaoNewsScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    inner class LoadNewsTask : AsyncTask<String, Void, String>() {
        private var progressDialog: ProgressDialog? = null
        private var newsItems: ArrayList<NewsItem>? = null

        /**
         * Runs off the main thread and reads listSize as the page offset. On any exception it logs
         * the message and uses an empty page instead, so onPostExecute still runs its steps. The
         * returned code is "p" after a fetch and "np" after a failure.
         */
        override fun doInBackground(vararg params: String): String {
            var code = "np"
            try {
                newsItems = NewsApi.fetchNewsPage(listSize)
                code = "p"
            } catch (e: Exception) {
                e.message?.let { Log.e("Exception", it) }
                newsItems = ArrayList()
            }

            try {
                // Keeps the progress dialog up for at least half a second after the fetch, whether
                // or not it succeeded.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return code
        }

        override fun onPreExecute() {
            // Shows an indeterminate dialog before the fetch. If the fragment has no activity or
            // is detached, the errors are swallowed and progressDialog stays null.
            try {
                progressDialog =
                        ProgressDialog.show(activity, "", resources.getString(R.string.load), true)
            } catch (npe: NullPointerException) {
            } catch (ise: IllegalStateException) {
            } catch (iae: IllegalArgumentException) {}
        }

        override fun onPostExecute(result: String) {
            if (newsItems != null) {
                try {
                    // If the shared list is null at this point, a new one is created to hold the
                    // page.
                    if (MainActivity.laoNewsItems != null) {
                        MainActivity.laoNewsItems?.addAll(newsItems!!)
                    } else {
                        MainActivity.laoNewsItems = ArrayList()
                        MainActivity.laoNewsItems?.addAll(newsItems!!)
                    }
                } catch (e: NullPointerException) {}

                // A listSize of 0 marks the first page. An empty result there, from a failed or
                // empty fetch, shows the fixed toast instead of refreshing the list.
                if (listSize == 0) {
                    try {
                        if (MainActivity.laoNewsItems != null && MainActivity.laoNewsItems!!.size != 0) {
                            adapter?.notifyDataSetChanged()
                        } else {
                            Toast.makeText(
                                            activity,
                                            "\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e43\u0e19\u0e2b\u0e32\u0e23\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07",
                                            Toast.LENGTH_LONG
                                    )
                                    .show()
                        }
                    } catch (e: NullPointerException) {}
                } else {
                    adapter?.notifyDataSetChanged()
                }

                if (MainActivity.laoNewsItems != null) {
                    // Moves the offset to the new total; for example, 10 kept plus 10 fetched
                    // gives 20 for the next page.
                    listSize = MainActivity.laoNewsItems!!.size
                }
                try {
                    // Only a full page of 8 or more items clears loading. Fewer items leave it
                    // set, so the scroll listener starts no more fetches.
                    if (newsItems!!.size >= 8) {
                        loading = false
                    }
                } catch (e: NullPointerException) {}
            }
            // The dialog is dismissed on every outcome, and errors from a window that is already
            // gone are ignored.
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
