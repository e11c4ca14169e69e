// Stand-in for the ad SDK's media player layout: an empty FrameLayout.
package layout;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaPlayerView extends FrameLayout {

    public MediaPlayerView(Context context) {
        super(context);
    }

    public void reset() {
    }
}
