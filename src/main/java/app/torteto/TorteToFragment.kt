/*
 * Shows one lottery draw's results in a fragment that also has a date spinner, a banner ad and a
 * button that opens an external link. When the view is created, it either fills the spinner from
 * results already held in MainActivity's static fields or starts LoadDataTask. LoadDataTask
 * fetches a merged JSON array, stores the latest result and the date list in those fields, then
 * rebuilds the spinner and the texts. Choosing a date starts SpinnerSelectTask, which saves the
 * spinner position, fetches that draw by id and redraws the texts. A companion flag shared by
 * every instance makes onItemSelected skip one selection event, and LoadDataTask resets it before
 * rebuilding the spinner.
 */
package app.torteto

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.torteto.adapter.DateSpinnerAdapter
import utils.AdsHelper
import app.analytics.AnalyticsLogger
import ads.AdBannerFactory
import model.LaoLottoResult
import com.selrarix.huaylaos.MainActivity
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.google.android.gms.ads.AdRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import lotto.net.TorteToApi
import org.json.JSONArray
import org.json.JSONException

/**
 * The fragment is its own spinner listener, and onCreateView registers it on dateSpinner.
 */
class TorteToFragment : Fragment(), AdapterView.OnItemSelectedListener {
    private var firstText: TextView? = null
    private var secondText: TextView? = null
    private var thirdText: TextView? = null
    private var downText: TextView? = null

    private var nam1Text: TextView? = null
    private var nam2Text: TextView? = null
    private var nam3Text: TextView? = null
    private var nam4Text: TextView? = null

    private var firstLabel: TextView? = null
    private var secondLabel: TextView? = null
    private var thirdLabel: TextView? = null
    private var downLabel: TextView? = null
    private var nam1Label: TextView? = null

    /**
     * SpinnerSelectTask reads selectedItemPosition from this spinner, so a position must match an
     * index into MainActivity.laoResults.
     */
    var dateSpinner: Spinner? = null
        private set
    /**
     * Holds the date strings in the same order as MainActivity.laoResults, so position i in the
     * spinner names laoResults[i].
     */
    private var spinnerItems: ArrayList<String>? = null
    private var adapter: DateSpinnerAdapter? = null
    private var fab: FloatingActionButton? = null

    /**
     * Expects index 0 to hold full result objects and index 1 to hold date/id entries. Every
     * object in index 0 overwrites currentLaoResult, so only the last one remains. Each section
     * has its own try, so a missing key in one section does not stop the other.
     */
    private fun parseResponse(merged: JSONArray?) {
        // Result details (index 0); the last entry becomes the current result
        try {
            val results = merged!!.getJSONArray(0)
            val resultCount = results.length()
            for (i in 0 until resultCount) {
                val resultObject = results.getJSONObject(i)
                val map = HashMap<String, String>()
                map["Torteto_id"] = resultObject.getString("Torteto_id")
                map["Torteto_date"] = resultObject.getString("Torteto_date")
                map["Torteto_first"] = resultObject.getString("Torteto_first")
                map["Torteto_second"] = resultObject.getString("Torteto_second")
                map["Torteto_third"] = resultObject.getString("Torteto_third")
                map["Torteto_nam1"] = resultObject.getString("Torteto_nam1")
                map["Torteto_nam2"] = resultObject.getString("Torteto_nam2")
                map["Torteto_nam3"] = resultObject.getString("Torteto_nam3")
                map["Torteto_nam4"] = resultObject.getString("Torteto_nam4")
                MainActivity.currentLaoResult = LaoLottoResult(map)
            }
        } catch (_: JSONException) {
        }

        // Date list (index 1)
        val dateList = ArrayList<LaoLottoResult>()
        // laoResults is assigned only after the whole loop finishes, so a bad entry leaves the
        // previous list in place instead of a partial one.
        try {
            val listData = merged!!.getJSONArray(1)
            val listLength = listData.length()
            for (i in 0 until listLength) {
                val listObject = listData.getJSONObject(i)
                val result = LaoLottoResult()
                result.setDate(listObject.getString("Torteto_date"))
                result.setId(listObject.getString("Torteto_id"))
                dateList.add(result)
            }
            MainActivity.laoResults = dateList
        } catch (_: JSONException) {
        }
    }

    /**
     * Runs in this order: onPreExecute shows a dialog and resets the skip flag, doInBackground
     * fetches and parses on a worker thread, and onPostExecute rebuilds the spinner on the UI
     * thread.
     */
    inner class LoadDataTask : AsyncTask<String?, Void?, String>() {
        private var results: JSONArray? = null

        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg urls: String?): String {
            try {
                // Any failure from the fetch or the parse is swallowed, so the MainActivity fields
                // keep their earlier values and onPostExecute works with whatever they hold.
                results = TorteToApi.fetchMerged()
                parseResponse(results)
            } catch (_: Exception) {
            }
            try {
                // Waits 500 ms before returning whether or not the fetch worked; an interrupt is
                // cleared instead of propagated.
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                Thread.interrupted()
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            try {
                // If laoResults is still null, the !! throws and the catch skips the adapter and
                // text update, but the second try still dismisses the dialog.
                spinnerItems?.clear()
                for (i in MainActivity.laoResults!!.indices) {
                    if (spinnerItems != null) {
                        spinnerItems!!.add(MainActivity.laoResults!![i].date()!!)
                    }
                }
                // A new adapter replaces the one built in onCreateView. The flag is reset right
                // after, so the selection event that follows is skipped instead of starting
                // SpinnerSelectTask.
                val dateAdapter = DateSpinnerAdapter(
                    activity!!,
                    R.layout.custom_spinner_item,
                    spinnerItems!!
                )
                dateSpinner?.adapter = dateAdapter
                setFirstSelectionDone(false)
                updateTexts()
            } catch (_: Exception) {
            }
            try {
                // Dismisses the dialog only if it is showing, and ignores the errors a detached
                // window can raise.
                if ((progressDialog != null) && progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                }
            } catch (_: NullPointerException) {
            } catch (_: IllegalStateException) {
            } catch (_: IllegalArgumentException) {
            }
        }

        override fun onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(
                    activity,
                    "",
                    resources.getString(R.string.load), true
                )
            } catch (_: NullPointerException) {
            } catch (_: IllegalStateException) {
            } catch (_: IllegalArgumentException) {
            }
            // Resets the flag before the fetch, so a selection event caused by the load is not
            // treated as a user choice.
            setFirstSelectionDone(false)
        }
    }

    /**
     * Fetches one draw by the id behind the spinner's current position, then redraws the texts.
     */
    private inner class SpinnerSelectTask : AsyncTask<String?, Void?, String>() {
        private var progressDialog: ProgressDialog? = null

        override fun onPostExecute(result: String) {
            try {
                updateTexts()
            } catch (_: Exception) {
            }

            try {
                // Unlike LoadDataTask, this also skips dismissing when the activity is finishing;
                // a null activity throws, and the catch handles it.
                if ((progressDialog != null) && !activity!!.isFinishing &&
                    progressDialog!!.isShowing) {
                        progressDialog?.dismiss()
                    }
            } catch (_: NullPointerException) {
            } catch (_: IllegalStateException) {
            } catch (_: IllegalArgumentException) {
            }
        }

        override fun doInBackground(vararg urls: String?): String {
            try {
                // The id comes from laoResults at the index stored in onPreExecute. On any failure
                // currentLaoResult becomes null, so updateTexts blanks the numbers and the down
                // field shows "-".
                MainActivity.currentLaoResult =
                    TorteToApi
                        .fetchById("" + MainActivity.laoResults!![MainActivity.laoSelectedIndex].id())
            } catch (_: Exception) {
                MainActivity.currentLaoResult = null
            }
            try {
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                Thread.interrupted()
            }
            return ""
        }

        override fun onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(
                    activity,
                    "",
                    resources.getString(R.string.load),
                    true
                )
            } catch (_: NullPointerException) {
            } catch (_: IllegalStateException) {
            } catch (_: IllegalArgumentException) {
            }
            // Read on the UI thread before doInBackground runs, which uses it. The saved index
            // also lets onCreateView restore the selection later.
            MainActivity.laoSelectedIndex = dateSpinner!!.selectedItemPosition
        }
    }

    private fun openLink(v: View) {
        AnalyticsLogger.logEvent("click_line", "")
        val link = if ((MyApplication.lineUrl != null)
            && (MyApplication.lineUrl != "")) "https://" + MyApplication.lineUrl else ""
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        try {
            startActivity(browserIntent)
        } catch (_: ActivityNotFoundException) {
        }
    }

    /**
     * Reads currentLaoResult null-safely, so a null result clears every number field. In the nam
     * values each space becomes a line break, e.g. "12 34" shows on two lines.
     */
    fun updateTexts() {
        firstText?.text = MainActivity.currentLaoResult?.first()
        secondText?.text = MainActivity.currentLaoResult?.second()
        thirdText?.text = MainActivity.currentLaoResult?.third()

        nam1Text?.text = MainActivity.currentLaoResult?.nam1()?.replace(" ", "\n")
        nam2Text?.text = MainActivity.currentLaoResult?.nam2()?.replace(" ", "\n")
        nam3Text?.text = MainActivity.currentLaoResult?.nam3()?.replace(" ", "\n")
        nam4Text?.text = MainActivity.currentLaoResult?.nam4()?.replace(" ", "\n")

        val first = MainActivity.currentLaoResult?.first()
        // The down value is the first two characters of the first prize when it has at least four,
        // e.g. "123456" gives "12"; a shorter or null value gives "-".
        if ((first?.length ?: 0) < 4) {
            downText?.text = "-"
        } else {
            downText?.text = first!!.substring(0, 2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_lao_lotto, container, false)

        // If ad setup fails, the error is only logged and the rest of the layout is still built.
        try {
            val view = rootView.findViewById<View>(R.id.adMobView)
            val adView = AdBannerFactory(requireContext(), false).create()
            (view as RelativeLayout).addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (_: Exception) {
            Log.e("", "Exception")
        }

        firstText = rootView.findViewById<TextView>(R.id.txt_First)
        secondText = rootView.findViewById<TextView>(R.id.txt_Second)
        thirdText = rootView.findViewById<TextView>(R.id.txt_Third)
        downText = rootView.findViewById<TextView>(R.id.txt_Down)
        nam1Text = rootView.findViewById<TextView>(R.id.txt_nam1)
        nam2Text = rootView.findViewById<TextView>(R.id.txt_nam2)
        nam3Text = rootView.findViewById<TextView>(R.id.txt_nam3)
        nam4Text = rootView.findViewById<TextView>(R.id.txt_nam4)

        firstLabel = rootView.findViewById<TextView>(R.id.label_First)
        secondLabel = rootView.findViewById<TextView>(R.id.label_Second)
        thirdLabel = rootView.findViewById<TextView>(R.id.label_Third)
        downLabel = rootView.findViewById<TextView>(R.id.label_Down)
        nam1Label = rootView.findViewById<TextView>(R.id.label_nam1)

        firstText?.typeface = MyApplication.appFont
        secondText?.typeface = MyApplication.appFont
        thirdText?.typeface = MyApplication.appFont
        downText?.typeface = MyApplication.appFont
        nam1Text?.typeface = MyApplication.appFont
        nam2Text?.typeface = MyApplication.appFont
        nam3Text?.typeface = MyApplication.appFont
        nam4Text?.typeface = MyApplication.appFont

        firstLabel?.typeface = MyApplication.appFont
        secondLabel?.typeface = MyApplication.appFont
        thirdLabel?.typeface = MyApplication.appFont
        downLabel?.typeface = MyApplication.appFont
        nam1Label?.typeface = MyApplication.appFont

        dateSpinner = rootView.findViewById<Spinner>(R.id.spin_date)
        fab = rootView.findViewById<FloatingActionButton>(R.id.fab)
        fab?.setOnClickListener { v: View -> this.openLink(v) }

        spinnerItems = ArrayList<String>()
        try {
            adapter = DateSpinnerAdapter(
                requireActivity(),
                R.layout.custom_spinner_item,
                spinnerItems!!
            )
            dateSpinner?.adapter = adapter
            dateSpinner?.onItemSelectedListener = this

            // Fetches only when either cached field is missing. Otherwise it reuses the cache
            // without a network call and restores the last selected index.
            if (MainActivity.currentLaoResult == null || MainActivity.laoResults == null) {
                LoadDataTask().execute("")
            } else {
                for (i in MainActivity.laoResults!!.indices) {
                    if (spinnerItems != null) {
                        spinnerItems!!.add(MainActivity.laoResults!![i].date()!!)
                    }
                }

                adapter?.notifyDataSetChanged()
                dateSpinner?.setSelection(MainActivity.laoSelectedIndex)
                updateTexts()
            }
        } catch (_: Exception) {
        }

        AdsHelper.setup(requireContext())

        return rootView
    }

    /**
     * The first event after the flag is reset only sets the flag, and each later event starts a
     * new fetch.
     */
    override fun onItemSelected(parentView: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The first selection event comes from setting up the spinner and is skipped
        if (firstSelectionDone) {
            SpinnerSelectTask().execute()
        } else {
            firstSelectionDone = true
        }
    }

    override fun onResume() {
        super.onResume()
        val params = Bundle()
        // Logs a screen view on every resume, not only when the view is first created.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LaoScreen")
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    override fun onNothingSelected(parentView: AdapterView<*>?) {
    }

    companion object {
        /**
         * Lives in the companion, so the value is shared by all instances of this fragment and
         * survives the view being recreated.
         */
        private var firstSelectionDone = false

        fun setFirstSelectionDone(value: Boolean) {
            firstSelectionDone = value
        }
    }
}
