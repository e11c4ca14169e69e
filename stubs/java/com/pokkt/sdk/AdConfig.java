// Stand-in for the ad SDK's AdConfig: the placement's configuration, of which the ad player reads
// only whether it is rewarded.
package com.pokkt.sdk;

import java.io.Serializable;

public class AdConfig implements Serializable {
    public boolean isRewarded;
}
