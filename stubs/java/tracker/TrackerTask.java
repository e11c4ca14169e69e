// Stand-in for the ad SDK's tracker request: no network; execute logs the URL.
package tracker;

import android.content.Context;

import java.util.Map;

import logging.AdLogger;

public class TrackerTask {

    private final String url;

    public TrackerTask(Context context, String url, Map<String, String> params) {
        this.url = url;
    }

    public void execute() {
        AdLogger.info("track " + url);
    }
}
