/*
 * Shows a three-digit number that changes every 100 ms while running, with a banner ad above it.
 * The start button builds a fresh Handler and RandomTicker and posts the ticker. The ticker writes
 * a new randomNumber into randomText and reposts itself. The stop button and onDestroyView remove
 * it from that handler. The running flag keeps a second start from launching a second ticker, and
 * keeps a stop from removing a ticker that was never posted.
 */
package app.torteto

import ads.AdBannerFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import utils.AdsHelper

class LuckyLottoFragment : Fragment(), View.OnClickListener {
    private var randomText: TextView? = null
    private var labelText: TextView? = null
    private var startButton: Button? = null
    private var stopButton: Button? = null
    /**
     * Milliseconds the current run has ticked; it is reset on start and raised by 100 on each
     * tick.
     */
    private var elapsed = 0L
    var handler = Handler()
        private set
    private var ticker: RandomTicker? = null
    private var running = false

    val randomNumber: String
        get() {
            // Math.random() is below 1, so this gives 0 to 998, and 999 never appears.
            val randomInt = (Math.random() * 999).toInt()
            // Pads to three digits: 7 gives "007", 42 gives "042", and 512 stays "512".
            return if (randomInt <= 9) "00$randomInt" else if (randomInt <= 99) "0$randomInt" else "" + randomInt
        }

    override fun onClick(v: View) {
        when (v.id) {
            // Each start gets a new handler and ticker, and the running guard keeps only one
            // ticker chain going at a time.
            R.id.btn_start -> if (!running) {
                elapsed = 0
                handler = Handler()
                ticker = RandomTicker()
                handler.post(ticker!!)
                running = true
            }
            R.id.btn_stop -> if (running) {
                // The ticker is posted again only from its own run, so removing it from the
                // handler it was posted to ends the chain.
                handler.removeCallbacks(ticker!!)
                running = false
            }
        }
    }

    public override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_lucky_lotto, container, false)

        // ---- AdBanner ----
        try {
            val adView = view.findViewById<RelativeLayout>(R.id.adMobView)
            requireContext().let {
                AdBannerFactory(it, false).create().apply {
                    adView.addView(this)
                    this.loadAd(AdRequest.Builder().build())
                }
            }
        } catch (e: Exception) {}

        randomText = view.findViewById<TextView>(R.id.txt_rand1)
        randomText?.typeface = MyApplication.appFont
        labelText = view.findViewById<TextView>(R.id.label_rand1)
        labelText?.typeface = MyApplication.appFont
        startButton = view.findViewById<Button>(R.id.btn_start)
        startButton?.setOnClickListener(this)
        startButton?.typeface = MyApplication.appFont
        stopButton = view.findViewById<Button>(R.id.btn_stop)
        stopButton?.typeface = MyApplication.appFont
        stopButton?.setOnClickListener(this)
        AdsHelper.setup(requireContext())
        return view
    }

    override fun onResume() {
        super.onResume()

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LuckyDrawScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A running ticker would go on reposting itself with its views gone.
        if (running) handler.removeCallbacks(ticker!!)
        running = false
    }

    inner class RandomTicker : Runnable {
        override fun run() {
            randomText?.text = randomNumber
            // Reposting on each run keeps the number changing until the callbacks are removed.
            // elapsed counts the scheduled delay, not measured time.
            handler.postDelayed(this, 100)
            elapsed += 100
        }
    }
}
