/*
 * Shows a list of suggested apps and opens an app's Play Store details page when it is tapped. On
 * view creation it starts a LoadAppsTask, which shows a progress dialog, fetches the list from
 * AppRepository on a background thread into the fragment's apps field, then binds it to the
 * ListView through ThaiLaosAdapter and dismisses the dialog. The task handle is kept so
 * onDestroyView can cancel it and dismiss its dialog. onResume logs a screen view to analytics.
 */
package app.torteto

import adapter.ThaiLaosAdapter
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsLogger
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.google.firebase.analytics.FirebaseAnalytics
import lotto.net.AppRepository
import model.AppItem

class AppSuggestFragment : Fragment(), AdapterView.OnItemClickListener {

    private var listView: ListView? = null
    private var apps: ArrayList<AppItem>? = null
    private var loadTask: LoadAppsTask? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_app_suggess, container, false)
        listView = rootView.findViewById<ListView>(R.id.listView_app)
        listView?.onItemClickListener = this
        loadTask = LoadAppsTask().also { it.execute() }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A load still running is cancelled, so its onPostExecute never reaches the dialog or
        // the list once their window is gone; the dialog goes with the view.
        loadTask?.cancel(false)
        loadTask?.progressDialog?.dismiss()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        try {
            // The tapped position indexes apps directly, because the adapter was built over that
            // same list.
            val uri: Uri = Uri.parse("market://details?id=" + apps!![position].packageName)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            AnalyticsLogger.logEvent("click_suggestion", "")
        } catch (e1: ActivityNotFoundException) {
            Toast.makeText(activity, "ไม่พบ Google Play", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "AppSuggestScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    inner class LoadAppsTask : AsyncTask<String, Void, String>() {
        /**
         * Created on the main thread in onPreExecute, and read by onDestroyView to dismiss it
         * early.
         */
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage(this@AppSuggestFragment.resources.getString(R.string.load))
            progressDialog?.show()
        }

        override fun doInBackground(vararg urls: String?): String? {
            // "p" marks a successful fetch and "np" a failed one; onPostExecute ignores the value
            // and binds whatever apps holds.
            var result = "np"
            try {
                apps = AppRepository.fetchApps()
                result = "p"
            } catch (ex: Exception) {
            }
            try {
                // Pauses half a second after the fetch, whether it succeeded or failed, before the
                // UI step runs.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // Thread.interrupted() reads and clears the thread's interrupt status.
                Thread.interrupted()
            }
            return result
        }

        override fun onPostExecute(result: String) {
            // After a failed fetch apps is still null, so the adapter step is dropped through the
            // caught NullPointerException while the dialog is still dismissed.
            try {
                val adapter: ThaiLaosAdapter =
                    ThaiLaosAdapter(activity!!, R.layout.item_app_layout, apps!!)
                listView!!.adapter = adapter
            } catch (ignored: NullPointerException) {
            }
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }
}
