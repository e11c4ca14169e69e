/*
 * Plays a video ad through AdPlayerView, which owns the MediaPlayerView returned as this
 * fragment's root. onCreateView reads the campaign, config and network info, builds the controller
 * with this fragment as its listener and makes the window full screen. onViewCreated then prepares
 * and starts the player, so it depends on the controller built in the step before. Lifecycle and
 * orientation callbacks are forwarded to the controller, while the listener callbacks report a
 * close, a failure or a click to AdActivity, each as AD_TYPE_POKKT.
 */
package ad.player.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pokkt.sdk.AdConfig;

import controller.AdCardListener;
import controller.AdPlayerView;

import layout.MediaPlayerView;

import logging.AdLogger;

import model.AdCampaign;

import network.AdNetworkInfo;

import types.AdType;

import ads.activity.AdActivity;

/**
 * A fragment that plays a video ad using the media player
 */
public class MediaPlayerAdFragment extends Fragment implements AdCardListener {

    public AdPlayerView playerController;
    public AdConfig adConfig; // a collection of configuration for current play session
    public AdCampaign campaign;
    public MediaPlayerView playerView;
    public AdNetworkInfo networkInfo;
    public Animation slideOutAnimation;
    public Animation slideInAnimation;
    /**
     * Set in onAttach and then overwritten with the activity in onCreateView, so the controller is
     * always built with the activity as its context.
     */
    public Context context;

    public MediaPlayerAdFragment() {
        super();
    }

    @Override
    public void onCardEnded(boolean isSkipped, boolean shouldRewardUser) {

        // The view is reset and playback stopped even when the fragment is detached; only the
        // close report needs an attached AdActivity.
        playerView.reset();
        playerController.stopPlayback();

        if (getActivity() == null) return;

        if (getActivity() != null && getActivity() instanceof AdActivity) {
            AdType adType = AdType.AD_TYPE_POKKT;
            ((AdActivity) getActivity()).handleAdClose(adType, isSkipped, shouldRewardUser);
        }
    }

    @Override
    public void onCardDismissed() {
        // A dismissal is reported to the activity as a failed ad, not as a close.
        if (getActivity() == null || !(getActivity() instanceof AdActivity)) return;

        AdType adType = AdType.AD_TYPE_POKKT;
        ((AdActivity) getActivity()).onAdFailed(adType);
    }

    public void releaseController() {

        // The controller exists only after onCreateView, so before that this call does nothing.
        if (playerController != null) playerController.release();
    }

    /**
     * Missing keys in the argument bundle leave the matching fields null, and these values go
     * straight into the controller's constructor.
     */
    public final void readArguments() {
        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
    }


    @Override
    public void onCardClicked() {
        if (getActivity() == null) return;
        if (getActivity() != null && getActivity() instanceof AdActivity) {
            ((AdActivity) getActivity()).dismissFragment(AdType.AD_TYPE_POKKT);
        }
    }

    /*******************
     * Fragment overrides
     ********************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The controller is handed the current activity so it can adapt the player to the new
        // orientation.
        playerController.onOrientationChanged(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // Applies the device default theme to the activity with force set, so it overrides
        // matching attributes of the current theme before the player view is built.
        getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
        // read arguments from bundle
        readArguments();
        playerController = new AdPlayerView(context, campaign, networkInfo, adConfig);

        playerController.setAdListener(this);

        playerView = (MediaPlayerView) playerController.getRootView();

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // return base container
        return playerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Here super runs first, and the controller is destroyed afterwards only if it was ever
        // created.
        if (playerController != null) playerController.destroyPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause, resume and stop are forwarded with the same ordering: the superclass call first,
        // then the controller.
        playerController.onActivityPaused(getActivity());
    }


    @Override
    public void onResume() {
        super.onResume();
        playerController.onActivityResumed(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playerController != null) {
            playerController.onActivityStopped();
        }
        AdLogger.info("MediaPlayer onStop");
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // prepare animations
        slideInAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // Slide-in moves the view from one full own height below its place (Y goes from 1.0 to 0.0
        // relative to itself) over 300 ms, with X fixed.
        slideInAnimation.setDuration(300);

        // prepare animation
        slideOutAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        // Slide-out is the reverse: it starts in place and ends one own height below, also over
        // 300 ms.
        slideOutAnimation.setDuration(300);

        // Prepare must come before start, and both rely on the controller created in onCreateView.
        playerController.preparePlayer();
        playerController.startPlayer(getActivity());
    }
}
