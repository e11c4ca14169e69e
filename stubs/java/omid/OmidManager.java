// Stand-in for the ad SDK's OMID (Open Measurement) manager: logs what it is told; its ad session
// and video tracker are the one OmSession.
package omid;

import android.content.Context;

import logging.AdLogger;
import model.AdCampaign;
import omsdk.OmSession;

public class OmidManager {

    private static final OmidManager instance = new OmidManager();

    public static OmidManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        AdLogger.info("omid initialize");
    }

    public void setCampaign(AdCampaign campaign) {
        AdLogger.info("omid campaign");
    }

    public OmSession getAdSession() {
        return OmSession.getInstance();
    }

    public OmSession getVideoTracker() {
        return OmSession.getInstance();
    }
}
