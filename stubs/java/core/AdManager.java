// Stand-in for the ad SDK's AdManager with its event handler, event dispatcher and ad settings:
// no network; the reports are logged (logging.AdLogger). session is the running ad session (null
// once it is gone); adSettings.backButtonDisabled is the settings' back-button flag.
package core;

import com.pokkt.sdk.AdConfig;

import logging.AdLogger;
import network.AdNetworkInfo;

public class AdManager {

    private static final AdManager instance = new AdManager();
    public Object session = new Object();
    public final AdSettings adSettings = new AdSettings();
    private final EventHandler eventHandler = new EventHandler();
    private final EventDispatcher eventDispatcher = new EventDispatcher();

    public static AdManager getInstance() {
        return instance;
    }

    public Object getSession() {
        return session;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public void notifyAdClosed(AdConfig adConfig, AdNetworkInfo networkInfo, boolean ctaClicked) {
        AdLogger.info("notifyAdClosed " + ctaClicked);
    }

    public void notifyAdFailed(AdConfig adConfig, String message, AdNetworkInfo networkInfo) {
        AdLogger.info("notifyAdFailed " + message);
    }

    public static class EventHandler {
        public void onAdDismissed(AdConfig adConfig, AdNetworkInfo networkInfo) {
            AdLogger.info("onAdDismissed");
        }
    }

    public static class EventDispatcher {
        public void dispatchReward(AdConfig adConfig, AdNetworkInfo networkInfo, double reward) {
            AdLogger.info("dispatchReward " + reward);
        }
    }

    public static class AdSettings {
        public boolean backButtonDisabled;

        public boolean isBackButtonDisabled() {
            return backButtonDisabled;
        }
    }
}
