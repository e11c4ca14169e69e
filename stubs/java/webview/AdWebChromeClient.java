// Stand-in for the ad SDK's WebChromeClient for its IMA and VPAID web views: the framework's
// defaults.
package webview;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;

import controller.VpaidAdView;
import model.AdCampaign;

public class AdWebChromeClient extends WebChromeClient {

    public AdWebChromeClient(Activity activity, AdCampaign campaign, View progressView) {
    }

    public AdWebChromeClient(Activity activity, VpaidAdView adView) {
    }
}
