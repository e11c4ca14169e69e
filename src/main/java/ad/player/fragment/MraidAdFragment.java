/*
 * Shows an MRAID ad in one of three forms chosen from the arguments: a start card, an end card
 * (both MraidView) or a static ad (MraidStaticView), all behind AdViewController. onCreateView
 * builds the view and returns its layout, onViewCreated starts it, and only MraidView receives
 * resume and pause. The listener callbacks report a single close to AdActivity, guarded by closed,
 * or dismiss the fragment on a click, with the AdType chosen from the card flags. Permission
 * results passed in from outside are forwarded to the view's permission handler.
 */
package ad.player.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pokkt.sdk.AdConfig;
import com.pokkt.sdk.userinterface.view.layout.PokktMRAIDViewLayout;

import controller.AdCardListener;
import controller.AdViewController;
import controller.MraidStaticView;
import controller.MraidView;

import model.AdCampaign;

import network.AdNetworkInfo;

import omsdk.OmSession;

import types.AdType;

import ads.activity.AdActivity;

/**
 * A fragment that is responsible for displaying an MRAID ad,
 * either as a start or end card or as a static ad
 */
public class MraidAdFragment extends Fragment implements AdCardListener {

    public AdViewController adView;
    public PokktMRAIDViewLayout mraidLayout;
    public boolean isMraidCard;
    public boolean isStartCard;
    /**
     * Set after the first reported close. It blocks any later close reports and stops onDestroy
     * from releasing the view.
     */
    public boolean closed = false;
    public AdCampaign campaign = null;
    public AdConfig adConfig = null;
    public AdNetworkInfo networkInfo = null;

    public MraidAdFragment() {
        super();
    }

    @Override
    public void onCardEnded(boolean isSkipped, boolean shouldRewardUser) {
        if (getActivity() == null) return;
        // make sure this function is called only once
        if (closed) return;

        // Example: an MRAID end card reports AD_TYPE_END_CARD, while a static ad (isMraidCard
        // false) reports AD_TYPE_POKKT whatever isStartCard holds.
        AdType adType = AdType.AD_TYPE_POKKT;
        if (isMraidCard) {
            adType = ((isStartCard) ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_END_CARD);
            ((AdActivity) getActivity()).handleAdClose(adType, isSkipped, shouldRewardUser);
        } else {
            ((AdActivity) getActivity()).handleAdClose(adType, isSkipped, shouldRewardUser);
        }
        // make sure the next calls to onCardEnded function are blocked
        closed = true;
    }

    @Override
    public void onCardDismissed() {

    }

    public void releaseAd() {
        // Needs adView, which exists only after onCreateView.
        adView.release();
    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If either the view or its permission handler is missing, the result is dropped.
        if (adView != null && adView.getPermissionHandler() != null) {
            adView.getPermissionHandler().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCardClicked() {

        if (getActivity() == null) return;

        // Static ads dismiss as AD_TYPE_POKKT. End cards additionally get a click listener on the
        // layout after the dismiss call; that listener marks the OM session as not completed, then
        // passes the click to the view's button handler.
        if (isMraidCard) {
            if (isStartCard) {
                ((AdActivity) getActivity()).dismissFragment(AdType.AD_TYPE_START_CARD);
            } else {
                ((AdActivity) getActivity()).dismissFragment(AdType.AD_TYPE_END_CARD);
                // also attach click listener
                mraidLayout.o.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        OmSession.getInstance().setCompleted(false);
                        adView.handleButtonClick(v);
                    }
                });
            }
        } else {
            // this is a static view, close the fragment
            ((AdActivity) getActivity()).dismissFragment(AdType.AD_TYPE_POKKT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();

        // read arguments from bundle
        Bundle bundle = getArguments();
        isStartCard = bundle.getBoolean("is_card_type_start");
        isMraidCard = bundle.getBoolean("is_mraid_ad_type_card");

        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        // Start and end cards differ only in the int passed to MraidView, and the start flag is
        // ignored for static ads.
        if (isMraidCard) {
            if (isStartCard) {
                adView = new MraidView(activity, 1, this, campaign, networkInfo, adConfig);
            } else {
                adView = new MraidView(activity, 2, this, campaign, networkInfo, adConfig);
            }
        } else {
            adView = new MraidStaticView(activity, this, campaign, networkInfo, adConfig);
        }
        // attach view to container
        mraidLayout = (PokktMRAIDViewLayout) adView.getRootView();
        return mraidLayout;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The view is released here only while no close has been reported.
            if (!closed) adView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) return;

        // Only MRAID end cards reset the requested orientation; start cards and static ads keep
        // the current one.
        if (isMraidCard && !isStartCard) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // start the player
        adView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static views never receive resume or pause.
        if (adView instanceof MraidView) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView instanceof MraidView) {
            adView.pause();
        }
    }
}
