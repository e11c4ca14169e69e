// Stand-in for the ad SDK's ad network description; the ad player only passes it on.
package network;

import java.io.Serializable;

public class AdNetworkInfo implements Serializable {
}
