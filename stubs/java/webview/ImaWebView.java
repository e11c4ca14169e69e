// Stand-in for the ad SDK's IMA web view: a WebView with JavaScript on.
package webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import model.AdCampaign;

public class ImaWebView extends WebView {

    public ImaWebView(Context context) {
        super(context);
    }

    public void setup(Activity activity, AdCampaign campaign) {
        getSettings().setJavaScriptEnabled(true);
    }

    public void release() {
        destroy();
    }
}
