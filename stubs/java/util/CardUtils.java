// Stand-in for the ad SDK's card helper: whether the campaign has card 1 (start) or 2 (end).
package util;

import model.AdCampaign;

public class CardUtils {

    public static boolean hasCard(AdCampaign campaign, int number) {
        return campaign.getCard(number) != null;
    }
}
