// Stand-in for the ad SDK's tracking event: a tracker URL.
package tracking;

import java.io.Serializable;

public class TrackingEvent implements Serializable {

    public String url;

    public String getUrl() {
        return url;
    }
}
