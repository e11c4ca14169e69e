/*
 * Hosts a start or end card inside AdActivity. onCreateView reads the card kind, campaign, config
 * and network info from the arguments and builds a CardView, onViewCreated starts it, and resume
 * and pause are forwarded to it. As the card's listener, it reports the card's end to the activity
 * at most once, guarded by shown, and asks the activity to dismiss it on a click.
 */
package ad.player.fragment;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pokkt.sdk.AdConfig;

import controller.AdCardListener;
import controller.CardView;

import model.AdCampaign;

import network.AdNetworkInfo;

import types.AdType;

import ads.activity.AdActivity;

/**
 * A fragment that holds the start or end card used by {@link AdActivity}
 */
public class CardAdFragment extends Fragment implements AdCardListener {

    public boolean isStartCard;
    public CardView cardView;
    public boolean shown;

    public CardAdFragment() {
        super();
    }

    /*******************
     * Fragment overrides
     ********************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry all four keys. The start flag also picks the AdType that both
        // listener callbacks report: AD_TYPE_START_CARD when true, AD_TYPE_END_CARD when false.
        isStartCard = getArguments().getBoolean("is_card_type_start");
        AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        cardView = new CardView(getActivity(), isStartCard, this, campaign, adNetworkInfo, adConfig);
        return cardView.getRootView();
    }

    @Override
    public void onCardEnded(boolean isSkipped, boolean shouldRewardUser) {
        // A detached fragment reports nothing and leaves shown false.
        if (getActivity() == null) return;
        // make sure this function is called only once
        if (shown) return;

        AdType adType = ((isStartCard) ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_END_CARD);
        ((AdActivity) getActivity()).handleAdClose(adType, isSkipped, shouldRewardUser);
        // make sure the next calls to onCardEnded function are blocked
        shown = true;
    }

    @Override
    public void onCardDismissed() {

    }

    public void releaseCard() {
        cardView.release();
    }


    @Override
    public void onCardClicked() {
        if (getActivity() == null) return;

        AdType adType = (isStartCard) ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_END_CARD;
        ((AdActivity) getActivity()).dismissFragment(adType);
    }


    @Override
    public void onDestroy() {
        // Once a close has been reported, onDestroy no longer releases the card view, so from then
        // on the view is released only through releaseCard.
        if (cardView != null && !shown) {
            cardView.release();
        }
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (getActivity() == null) return;

        // Only end cards reset the activity's requested orientation to unspecified; a start card
        // keeps whatever orientation was already requested.
        if (!isStartCard) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // start the player
        cardView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause go straight to the card view, which exists once onCreateView has run.
        cardView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        cardView.pause();
    }
}
