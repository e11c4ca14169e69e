// Stand-in for the ad SDK's VPAID ad view: its root is a VpaidWebViewHolder.
package controller;

import android.app.Activity;
import android.webkit.WebView;

import com.pokkt.sdk.AdConfig;

import layout.VpaidWebViewHolder;
import model.AdCampaign;
import network.AdNetworkInfo;

public class VpaidAdView extends AdViewController {

    private final AdCampaign campaign;

    public VpaidAdView(Activity activity, AdCardListener listener, AdCampaign campaign,
            AdNetworkInfo networkInfo, AdConfig adConfig) {
        this.campaign = campaign;
        rootView = new VpaidWebViewHolder(activity);
    }

    public AdCampaign getCampaign() {
        return campaign;
    }

    public void destroyWebView(WebView webView) {
        calls.add("destroyWebView");
    }

    public void openClickUrl(String url) {
        calls.add("open " + url);
    }

    public void showLoader(boolean show) {
        calls.add("showLoader " + show);
    }
}
