/*
 * Plays an ad tag inside an ImaWebView by loading a bundled HTML page and talking to it in both
 * directions. Scripts go in through evaluateScript on the UI thread, and the page answers by
 * navigating to bridge URLs that the WebViewClient intercepts. The handshake runs: page loaded,
 * prepareIMA, a wrapperPrepared bridge event, then initIMAWithTag with the escaped tag. After
 * that, ad events such as loaded, start, skip, adError and allAdsCompleted drive playback,
 * dismissal, tracking and reward. closeAd reports each close to AdActivity as AD_TYPE_POKKT and
 * fires the close trackers, with hostActivity, campaign and the skipped flag shared across all
 * these steps.
 */
package ad.player.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import browser.ExternalLinkOpener;

import com.pokkt.sdk.AdConfig;

import core.AdManager;

import html.HtmlSources;

import images.AdImageProvider;

import java.net.URLDecoder;
import java.util.List;

import logging.AdLogger;

import model.AdCampaign;

import network.AdNetworkInfo;

import tracker.TrackerTask;

import tracking.TrackingEvent;

import types.AdType;
import types.VideoEvent;

import ads.activity.AdActivity;

import util.StringUtils;

import webview.AdWebChromeClient;
import webview.ImaWebView;

/**
 * A fragment that is responsible for playing video
 * and linear counterpart of an IMA ad using IMA tag
 */
public class VideoAdFragment extends Fragment {

    /**
     * Captured in onCreateView and used as the context for the close button, scripts, external
     * links and trackers.
     */
    public Activity hostActivity;
    public AdCampaign campaign;
    public AdConfig adConfig;
    public ImaWebView webView;
    /**
     * When false, addCloseButton adds nothing.
     */
    public boolean closeButtonEnabled = true;
    public AdNetworkInfo networkInfo;
    /**
     * Set by a skip event. A later allAdsCompleted then closes without reward and fires no
     * gratification tracker.
     */
    public boolean skipped = false;

    public VideoAdFragment() {
        super();
    }

    public final void readArguments() {
        // A failure here is only logged, so the field for the failing key and every field after it
        // stay null.
        try {
            campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        } catch (Throwable t) {
            AdLogger.logException(t);
        }
    }

    public final void addCloseButton(View parentLayout) {
        if (!closeButtonEnabled) return;

        // parentLayout must be a ViewGroup; onViewCreated passes the ImaWebView, which qualifies
        // because a WebView is a ViewGroup.
        ImageButton closeButton = new ImageButton(hostActivity);
        closeButton.setId(1011);
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing through the button is never rewarded.
                VideoAdFragment.this.closeAd(false);
            }
        });
        closeButton.setImageBitmap(AdImageProvider.getCloseBitmap());
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewGroup) parentLayout).addView(closeButton);
    }

    public final void onBridgeEvent(String action, String payload) {
        if ("adEvent".equalsIgnoreCase(action)) {
            handleVideoEvent(payload);
        } else if ("wrapperPrepared".equalsIgnoreCase(action)) {
            // The tag has its newlines removed, then each backslash doubled, then each single
            // quote escaped. Doubling backslashes first keeps the quote escapes from being doubled
            // too: for example, a'b\c becomes a\'b\\c. Any exception here closes the ad without
            // reward.
            try {
                // the tag is placed inside a single-quoted script literal
                evaluateScript("initIMAWithTag('" + campaign.getAdTag().replaceAll("\n", "")
                        .replace("\\", "\\\\").replace("'", "\\'") + "', false)");
            } catch (Exception e) {
                AdLogger.logException(e);
                closeAd(false);
            }
        }
    }

    public final void closeAd(boolean rewarded) {
        // Nothing is tracked or reported unless the fragment is attached to an AdActivity. The
        // skip argument of handleAdClose is always false here; rewarded carries the outcome.
        if (getActivity() != null && getActivity() instanceof AdActivity) {
            trackEvent(VideoEvent.VIDEO_EVENT_CLOSE.getValue());
            ((AdActivity) getActivity()).handleAdClose(AdType.AD_TYPE_POKKT, false, rewarded);
        }
    }

    public final boolean handleBridgeUrl(String url) {
        if (StringUtils.isNotEmpty(url) && url.startsWith("pokktbridge://")) {
            // extract action and payload
            final String action, payload;
            // Example: the bridge prefix followed by adEvent?params=start gives action adEvent and
            // payload start. Without ?params= the payload is null, and only the second split part
            // is ever used as the payload.
            String[] urlComponents = url.substring("pokktbridge://".length()).split("\\?params=");
            action = urlComponents[0];
            payload = (urlComponents.length > 1) ? urlComponents[1] : null;

            try {
                onBridgeEvent(action, (payload != null)
                        ? URLDecoder.decode(payload, "UTF-8")
                        : null);
            } catch (Throwable t) {
                AdLogger.logException(t);
            }
            // Bridge URLs count as handled even when handling throws, so the WebView never loads
            // them.
            return true;
        }
        return false;
    }

    public final void setupWebView() {
        // setup chrome client
        webView.setWebChromeClient(new AdWebChromeClient(hostActivity, campaign, null));
        // setup basic client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every navigation is overridden: bridge URLs go to the event handler, anything
                // else opens through ExternalLinkOpener, and the WebView itself never navigates.
                if (!handleBridgeUrl(url)) {
                    AdLogger.debug("opening link externally: " + url);
                    ExternalLinkOpener externalLinkOpener = new ExternalLinkOpener(hostActivity);
                    externalLinkOpener.openUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Starts the handshake once the bundled page has loaded, passing the logger's
                // debug flag as a JavaScript boolean literal.
                evaluateScript("prepareIMA(" + AdLogger.isDebugEnabled() + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                AdLogger.error("webView error: " + error);
            }
        });
    }

    public final void evaluateScript(final String script) {
        // WebView calls must run on the UI thread, so the script is posted there with
        // hostActivity, and the script's return value is ignored.
        StringUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        }, hostActivity);
    }

    public final void handleVideoEvent(final String event) {
        AdLogger.debug("handling video ad event: " + event);
        switch (event) {
            case "loaded":
                // The page reports loaded, and playback is requested in reply.
                evaluateScript("playAd();");
                break;
            case "start":
                // A start event asks the activity to dismiss this fragment, but only while it is
                // attached to an AdActivity.
                if (getActivity() != null && getActivity() instanceof AdActivity) {
                    ((AdActivity) getActivity()).dismissFragment(AdType.AD_TYPE_POKKT);
                } else {
                    return;
                }
                break;
            case "click":
                // do nothing
                break;
            // Progress, pause, resume and click events need no action here.
            case "complete":
            case "thirdquartile":
            case "firstquartile":
            case "pause":
            case "midpoint":
            case "resume":
                break;
            // An ad error first reports the failure, then closes without reward, so the activity
            // receives both calls in that order.
            case "adError":
                // close the fragment
                if (getActivity() != null && getActivity() instanceof AdActivity) {
                    ((AdActivity) getActivity()).onAdFailed(AdType.AD_TYPE_POKKT);
                    closeAd(false);
                } else {
                    return;
                }
                break;
            case "allAdsCompleted":
                // Completion closes the ad, rewarded only when no skip was seen. The gratification
                // tracker and reward dispatch follow only when, in addition, the config is
                // rewarded.
                if (getActivity() != null && getActivity() instanceof AdActivity) {
                    // close the fragment
                    closeAd(!skipped);
                    if (!skipped && adConfig.isRewarded) {
                        trackEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION.getValue());
                        AdManager.getInstance().getEventDispatcher().dispatchReward(adConfig, networkInfo, campaign.getRewardValue());
                    }
                } else {
                    return;
                }
                break;
            case "skip":
                // The flag is set even when the fragment is detached, so a later completion still
                // sees the skip.
                skipped = true;
                if (getActivity() != null && getActivity() instanceof AdActivity) {
                    trackEvent(VideoEvent.VIDEO_EVENT_SKIP.getValue());
                } else {
                    return;
                }
                break;
            default:
                AdLogger.info("unhandled event triggered: " + event);
        }
    }

    public final void trackEvent(final String event) {
        // Trackers are looked up by the event's string value, and a missing key or an empty list
        // fires nothing. Null entries and entries with empty URLs are skipped; each remaining URL
        // is trimmed and sent by its own TrackerTask along with the campaign's tracking params.
        if (campaign.getTrackers() == null || !campaign.getTrackers().containsKey(event)) {
            AdLogger.debug("no trackers found for " + event);
        } else {
            List<TrackingEvent> trackingEvents = campaign.getTrackers().get(event);
            if (trackingEvents != null && !trackingEvents.isEmpty()) {
                for (TrackingEvent trackingEvent : trackingEvents) {
                    if (trackingEvent == null || !StringUtils.isNotEmpty(trackingEvent.getUrl()))
                        continue;

                    String eventUrl = trackingEvent.getUrl().trim();
                    // Uses the application context, not the activity, for the tracker task.
                    TrackerTask trackerTask = new TrackerTask(hostActivity.getApplicationContext(), eventUrl, campaign.getTrackingParams());
                    trackerTask.execute();
                }
            }
        }
    }

    /*******************
     * Fragment overrides
     ********************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        hostActivity = getActivity();

        // read arguments from bundle
        readArguments();

        // Both window flags are set before the WebView is created: hardware acceleration first,
        // then full screen.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        webView = new ImaWebView(hostActivity);
        // The WebView is configured with the host activity and the campaign before it is returned
        // as the root.
        webView.setup(hostActivity, campaign);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.setBackgroundColor(Color.BLACK);
        return webView;
    }

    @Override
    public void onDestroy() {
        // Released and nulled before super.onDestroy.
        if (webView != null) webView.release();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView();
        // The bundled page loads with the campaign's base URL. Without it the ad closes
        // unrewarded, yet the close button is still added and the play-button tracker still fires.
        if (StringUtils.isNotEmpty(HtmlSources.IMA_HTML_SOURCE)) {
            webView.loadDataWithBaseURL(campaign.getBaseUrl(), HtmlSources.IMA_HTML_SOURCE, "text/html", "UTF-8", null);
        } else {
            AdLogger.info("IMA_HTML_SOURCE not found");
            closeAd(false);
        }
        addCloseButton(view);
        // The play-button tracker fires once per view creation, before any event comes from the
        // page.
        trackEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK.getValue());
    }
}
