// Stand-in for the ad SDK's campaign: what the ad player reads. cards holds card 1 (start) and
// card 2 (end) by number; mraidEndCard is the MRAID end card's source, if any.
package model;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import omsdk.OmVendor;
import tracking.TrackingEvent;

public class AdCampaign implements Serializable {

    public boolean endCardOnly;
    public boolean videoCampaign;
    public boolean videoEndCard;
    public boolean vpaidEndCard;
    public boolean omidEnabled;
    public String mraidEndCard;
    public String orientation = "";
    public String adTag;
    public String baseUrl;
    public double rewardValue;
    public HashMap<Integer, AdCard> cards = new HashMap<>();
    public HashMap<String, List<TrackingEvent>> trackers = new HashMap<>();
    public HashMap<String, String> trackingParams = new HashMap<>();
    public List<OmVendor> omVendors;

    public boolean isVideoCampaign() {
        return videoCampaign;
    }

    public boolean hasVideoEndCard() {
        return videoEndCard;
    }

    public boolean hasVpaidEndCard() {
        return vpaidEndCard;
    }

    public boolean isOmidEnabled() {
        return omidEnabled;
    }

    public String getMraidEndCard(Context context) {
        return mraidEndCard;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getAdTag() {
        return adTag;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public double getRewardValue() {
        return rewardValue;
    }

    public AdCard getCard(int number) {
        return cards.get(number);
    }

    public Map<String, List<TrackingEvent>> getTrackers() {
        return trackers;
    }

    public Map<String, String> getTrackingParams() {
        return trackingParams;
    }

    public List<OmVendor> getOmVendors() {
        return omVendors;
    }
}
