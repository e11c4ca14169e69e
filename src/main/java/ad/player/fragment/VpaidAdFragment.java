/*
 * Plays a VPAID ad in the WebView of a VpaidWebViewHolder built by VpaidAdView, with Open
 * Measurement tracking. onCreateView sets hardware-accelerated and full-screen window flags,
 * builds the view and registers its WebView with the OMID video tracker. onViewCreated installs
 * the WebView clients, starts the tracker session and the view, and wires the skip button. The
 * page talks back through bridge URLs: vjsPlayerReady either opens an OM session from the vendor
 * JSON or starts playback, and the OM wrapper events then start playback. A single close goes to
 * AdActivity, guarded by closed, and pause and resume reach the page as scripts.
 */
package ad.player.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pokkt.sdk.AdConfig;

import controller.AdCardListener;
import controller.VpaidAdView;

import java.net.URLDecoder;

import layout.VpaidWebViewHolder;

import logging.AdLogger;

import model.AdCampaign;

import network.AdNetworkInfo;

import omid.OmidManager;

import omsdk.OmSession;
import omsdk.OmVendor;

import org.json.JSONArray;
import org.json.JSONObject;

import types.AdType;

import ads.activity.AdActivity;

import util.StringUtils;
import util.UrlUtils;

import webview.AdWebChromeClient;

/**
 * A fragment that is responsible for playing VPAID ad inside a web view
 */
public class VpaidAdFragment extends Fragment implements AdCardListener {

    public VpaidAdView vpaidView;
    /**
     * Set after the first close report. It blocks later reports and stops onDestroy from releasing
     * the view.
     */
    public boolean closed;
    /**
     * Root view from VpaidAdView, holding the VPAID WebView, its sub views and the skip button.
     */
    public VpaidWebViewHolder vpaidWebHolder;

    public VpaidAdFragment() {
        super();
    }

    /**
     * Fragment Overrides
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        vpaidView = new VpaidAdView(activity, this, campaign, networkInfo, adConfig);

        // attach view to container
        vpaidWebHolder = ((VpaidWebViewHolder) vpaidView.getRootView());
        // The WebView is registered with the video tracker here, before onViewCreated starts the
        // tracker session.
        OmidManager.getInstance().getVideoTracker().registerWebView(vpaidWebHolder.getWebViewVPAID(), campaign);
        return vpaidWebHolder;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed on every destroy, but the view itself is released only when no
        // close was reported.
        vpaidView.destroyWebView(vpaidWebHolder.getWebViewVPAID());
        if (!closed) vpaidView.release();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup webView clients
        setupWebClients();

        // The OM session starts after the clients are installed and before the view starts.
        OmidManager.getInstance().getVideoTracker().startSession();

        vpaidView.start();

        // attach listener for pokkt skip button
        vpaidWebHolder.getPokktSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdLogger.info("vpaid skip requested!");
                // The skip button is routed to the view's button handler, not straight to a close.
                vpaidView.handleButtonClick(view);
            }
        });
    }

    @Override
    public void onCardEnded(boolean isSkipped, boolean shouldRewardUser) {
        // A detached fragment reports nothing and leaves closed false.
        if (getActivity() == null) return;
        // make sure this function is called only once
        if (closed) return;

        ((AdActivity) getActivity()).handleAdClose(AdType.AD_TYPE_POKKT, isSkipped, shouldRewardUser);

        // make sure the next calls to onCardEnded function are blocked
        closed = true;
    }

    @Override
    public void onCardDismissed() {

    }

    /**
     * Pauses the ad when the fragment is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused with the fragment, and onResume resumes it.
        runScript("pauseAd()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeAd is sent on every resume, including the first one right after creation.
        runScript("resumeAd()");
    }

    // add webView clients
    public final void setupWebClients() {

        vpaidWebHolder.getWebViewVPAID().setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                AdLogger.debug("Handle VPAID click url" + url);
                // Invalid URLs return false so the WebView loads them itself. Valid bridge URLs go
                // to handleBridgeFromWeb, and every other valid URL opens through openClickUrl.
                if (!UrlUtils.isValidUrl(url)) {
                    return false;
                }
                if (handleBridgeFromWeb(url, view)) return true;
                vpaidView.openClickUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loader is hidden once the page finishes loading.
                vpaidView.showLoader(false);
            }
        });

        // The chrome client is built with the activity and the VPAID view.
        vpaidWebHolder.getWebViewVPAID().setWebChromeClient(new AdWebChromeClient(getActivity(), vpaidView));
    }

    public final JSONObject buildOmidSessionJson() {
        AdCampaign campaign = vpaidView.getCampaign();
        // Returns null when the campaign has no OM vendors, and vjsPlayerReady then starts
        // playback directly.
        if (campaign.getOmVendors() == null || campaign.getOmVendors().size() < 1) return null;
        JSONObject sessionJson = new JSONObject();

        try {
            // Fixed SDK and partner identification strings are sent with every session.
            sessionJson.put("omid_sdk_version", "1.2.17-iab1276");
            sessionJson.put("partner_name", "Pokkt");
            sessionJson.put("partner_version", "8.0.0");

            JSONArray vendors = new JSONArray();

            for (OmVendor vendor : campaign.getOmVendors()) {

                // Null vendors and vendors without a JavaScript resource URL are skipped; if every
                // vendor is skipped, the object still goes out with an empty vendors array. putOpt
                // leaves out keys whose value is null.
                if (vendor == null) continue;
                JSONObject vendorJson = new JSONObject();
                if (!StringUtils.isNotEmpty(vendor.getJavascriptResourceUrl())) continue;
                vendorJson.putOpt("vendorKey", vendor.getVendorKey());
                vendorJson.putOpt("javascriptResourceUrl", vendor.getJavascriptResourceUrl());
                vendorJson.putOpt("verificationParameters", vendor.getVerificationParameters());
                vendors.put(vendorJson);
            }
            sessionJson.put("vendors", vendors);
            return sessionJson;
        } catch (Throwable t) {
            // A JSON failure is logged and treated like having no vendors.
            AdLogger.logException(t);
        }
        return null;
    }

    public final void onBridgeEvent(String action, String payload, WebView webView) {
        if ("vjsPlayerReady".equalsIgnoreCase(action)) {
            // Every handled action ends in playAd, either directly or after the OM wrapper reports
            // ready or failed.
            JSONObject omidJson = buildOmidSessionJson();
            if (omidJson != null) {

                // create and setup OMID Video Session Interface
                OmSession.getInstance().createSession(webView, vpaidWebHolder.getSubViews());

                // The session is created on the page's WebView with the holder's sub views before
                // the page is asked to start OM with the vendor JSON.
                runScript("initOMIDSession(" + omidJson.toString() + ")");
            } else {
                runScript("playAd()");
            }
        } else if ("omWrapperReady".equalsIgnoreCase(action)) {
            OmSession.getInstance().onWrapperReady();
            runScript("playAd()");
        } else if ("omWrapperFailed".equalsIgnoreCase(action)) {
            runScript("playAd()");
        }
    }

    public final boolean handleBridgeFromWeb(String url, WebView view) {
        if (StringUtils.isNotEmpty(url) && url.startsWith("pokktbridge://")) {
            // extract action and payload
            final String action, payload;
            // Example: the bridge prefix followed by vjsPlayerReady gives action vjsPlayerReady
            // and a null payload, since there is no ?params= part.
            String[] urlComponents = url.substring("pokktbridge://".length()).split("\\?params=");
            action = urlComponents[0];
            payload = (urlComponents.length > 1) ? urlComponents[1] : null;

            try {
                onBridgeEvent(action, (payload != null)
                        ? URLDecoder.decode(payload, "UTF-8")
                        : null, view);
            } catch (Throwable t) {
                AdLogger.logException(t);
            }
            // Bridge URLs count as handled even when handling throws, so the WebView never loads
            // them.
            return true;
        }
        return false;
    }

    public final void runScript(final String script) {
        // Scripts are posted to the UI thread through the activity current at call time, and the
        // result is ignored.
        StringUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vpaidWebHolder.getWebViewVPAID().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        }, getActivity());
    }

    @Override
    public void onCardClicked() {
        // Clicks dismiss this fragment as AD_TYPE_POKKT while it is attached.
        if (getActivity() == null) return;
        ((AdActivity) getActivity()).dismissFragment(AdType.AD_TYPE_POKKT);
    }

    public void releaseVpaid() {
        // Needs vpaidView, which exists only after onCreateView.
        vpaidView.release();
    }
}
