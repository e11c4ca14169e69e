// Stand-in for the ad SDK's external link opener: opens nothing; logs the URL.
package browser;

import android.content.Context;

import logging.AdLogger;

public class ExternalLinkOpener {

    public ExternalLinkOpener(Context context) {
    }

    public void openUrl(String url) {
        AdLogger.info("open " + url);
    }
}
