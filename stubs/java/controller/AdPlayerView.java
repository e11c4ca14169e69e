// Stand-in for the ad SDK's media-player view controller: its root is a MediaPlayerView; it plays
// nothing.
package controller;

import android.app.Activity;
import android.content.Context;

import com.pokkt.sdk.AdConfig;

import layout.MediaPlayerView;
import model.AdCampaign;
import network.AdNetworkInfo;

public class AdPlayerView extends AdViewController {

    public AdPlayerView(Context context, AdCampaign campaign, AdNetworkInfo networkInfo, AdConfig adConfig) {
        rootView = new MediaPlayerView(context);
    }

    public void setAdListener(AdCardListener listener) {
    }

    public void preparePlayer() {
        calls.add("prepare");
    }

    public void startPlayer(Activity activity) {
        calls.add("startPlayer");
    }

    public void stopPlayback() {
        calls.add("stop");
    }

    public void destroyPlayer() {
        calls.add("destroy");
    }

    public void onOrientationChanged(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityStopped() {
    }
}
