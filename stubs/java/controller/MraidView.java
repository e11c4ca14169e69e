// Stand-in for the ad SDK's MRAID card view (mode 1 start card, 2 end card).
package controller;

import android.app.Activity;

import com.pokkt.sdk.AdConfig;
import com.pokkt.sdk.userinterface.view.layout.PokktMRAIDViewLayout;

import model.AdCampaign;
import network.AdNetworkInfo;

public class MraidView extends AdViewController {

    public MraidView(Activity activity, int mode, AdCardListener listener, AdCampaign campaign,
            AdNetworkInfo networkInfo, AdConfig adConfig) {
        rootView = new PokktMRAIDViewLayout(activity);
    }
}
