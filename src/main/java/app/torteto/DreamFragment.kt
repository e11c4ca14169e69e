/*
 * Shows the dream section screen with a banner ad. onCreateView inflates the layout, adds a banner
 * from AdBannerFactory to the adMobView container and requests an ad, logging the error instead of
 * failing if any of these steps throws. It then calls AdsHelper.setup. onResume records a screen
 * view event in analytics.
 */
package app.torteto

import ads.AdBannerFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.selrarix.huaylaos.MyApplication
import com.selrarix.huaylaos.R
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import utils.AdsHelper

class DreamFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        val rootView =
            inflater.inflate(R.layout.fragment_dream_section, container, false)

        try {
            val layoutAds = rootView.findViewById<View>(R.id.adMobView)
            val adView = AdBannerFactory(requireContext(), false).create()
            (layoutAds as RelativeLayout).addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }catch (e: Exception){
            Log.e("Ads","Ads error : "+e.message)
        }

        // This call runs even when the banner setup failed, because it sits outside the try block.
        AdsHelper.setup(requireContext())

        return rootView
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "DreamScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
