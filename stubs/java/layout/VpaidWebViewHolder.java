// Stand-in for the ad SDK's VPAID layout: a FrameLayout with the VPAID web view and the skip
// button, the skip button being the view the Open Measurement session is told of.
package layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

public class VpaidWebViewHolder extends FrameLayout {

    private final WebView webView;
    private final Button skipButton;

    public VpaidWebViewHolder(Context context) {
        super(context);
        webView = new WebView(context);
        skipButton = new Button(context);
        addView(webView);
        addView(skipButton);
    }

    public WebView getWebViewVPAID() {
        return webView;
    }

    public View getPokktSkipButton() {
        return skipButton;
    }

    public List<View> getSubViews() {
        return Collections.singletonList(skipButton);
    }
}
