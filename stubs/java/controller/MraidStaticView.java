// Stand-in for the ad SDK's static MRAID ad view.
package controller;

import android.app.Activity;

import com.pokkt.sdk.AdConfig;
import com.pokkt.sdk.userinterface.view.layout.PokktMRAIDViewLayout;

import model.AdCampaign;
import network.AdNetworkInfo;

public class MraidStaticView extends AdViewController {

    public MraidStaticView(Activity activity, AdCardListener listener, AdCampaign campaign,
            AdNetworkInfo networkInfo, AdConfig adConfig) {
        rootView = new PokktMRAIDViewLayout(activity);
    }
}
