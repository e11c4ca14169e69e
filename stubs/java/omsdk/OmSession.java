// Stand-in for the ad SDK's Open Measurement session and video tracker: no measurement; logs what
// it is told.
package omsdk;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

import logging.AdLogger;
import model.AdCampaign;

public class OmSession {

    private static final OmSession instance = new OmSession();

    public static OmSession getInstance() {
        return instance;
    }

    public void createSession(WebView webView, List<View> friendlyViews) {
        AdLogger.info("om createSession");
    }

    public void onWrapperReady() {
        AdLogger.info("om wrapperReady");
    }

    public void setCompleted(boolean completed) {
        AdLogger.info("om completed " + completed);
    }

    public void attachEndCard(AdCampaign campaign) {
        AdLogger.info("om attachEndCard");
    }

    public void registerWebView(WebView webView, AdCampaign campaign) {
        AdLogger.info("om registerWebView");
    }

    public void startSession() {
        AdLogger.info("om startSession");
    }
}
