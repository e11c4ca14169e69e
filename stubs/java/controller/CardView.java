// Stand-in for the ad SDK's native start or end card view: an empty FrameLayout.
package controller;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pokkt.sdk.AdConfig;

import model.AdCampaign;
import network.AdNetworkInfo;

public class CardView extends AdViewController {

    public CardView(Activity activity, boolean startCard, AdCardListener listener, AdCampaign campaign,
            AdNetworkInfo networkInfo, AdConfig adConfig) {
        rootView = new FrameLayout(activity);
    }
}
