/*
 * Hosts a full-screen ad campaign as a stack of fragments in the window's content container.
 * readIntent, run from onCreate and onNewIntent, loads the campaign, config and network info from
 * intent extras into fragmentArgs, a Bundle shared by every fragment it builds, then
 * showInitialFragment picks the first screen: video, start card, or the main ad with its end card.
 * handleAdClose, dismissFragment and onAdFailed take an AdType and move the flow on, removing
 * fragments, showing the next one, or reporting the close and finishing. closeReported makes the
 * close report happen at most once. Back, focus, activity-result and permission callbacks go to
 * whichever fragment is on top of the content container.
 */
package ads.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import fragments.AdPlayerFragment;
import ad.player.fragment.CardAdFragment;
import ad.player.fragment.MediaPlayerAdFragment;
import ad.player.fragment.MraidAdFragment;
import ad.player.fragment.VideoAdFragment;
import ad.player.fragment.VpaidAdFragment;

import player.AdPlayerController;

import com.pokkt.sdk.AdConfig;

import config.ConfigStore;

import core.AdManager;

import util.UrlUtils;
import util.CardUtils;

import network.AdNetworkInfo;

import omid.OmidManager;

import logging.AdLogger;

import types.AdType;

import model.AdCampaign;
import model.AdCard;

public class AdActivity extends Activity {

    /**
     * Set once checkAdState, handleAdClose or onDestroy reports the close, so they report it at most
     * once between them.
     */
    public boolean closeReported = false;
    /**
     * Filled by readIntent; most methods dereference campaign without a null check, so they need
     * readIntent to have run first.
     */
    public AdCampaign campaign;
    public AdConfig adConfig;
    public AdNetworkInfo networkInfo;
    /**
     * Set by showCardFragment(true); removed on AD_TYPE_POKKT dismissal or failure.
     */
    public Fragment startCardFragment;
    /**
     * Holds the end card set by showCardFragment(false).
     */
    public Fragment currentFragment;
    /**
     * Set by showAdFragment for the VPAID and AdPlayerFragment branches only; the MRAID and video
     * end card branches leave it unchanged.
     */
    public Fragment endCardFragment;
    public boolean showcaseApp = false;
    public boolean showcaseOfferPause = false;

    /**
     * A single Bundle reused for every fragment, so keys persist: after a type 2 start card,
     * pre_fetch stays false for later fragments, and is_mraid_ad_type_card stays true until
     * showAdFragment's MRAID branch sets it to false.
     */
    public Bundle fragmentArgs = new Bundle();

    /**
     * Runs from onResume and onLowMemory; finishing here also keeps onDestroy from reporting a
     * second close.
     */
    public final void checkAdState() {
        try{
            // A missing application context or AdManager session means the ad cannot go on, so the
            // close is reported with ctaClicked false.
            if(getApplicationContext() == null || AdManager.getInstance().getSession() == null) {
                AdManager.getInstance().notifyAdClosed(adConfig, networkInfo, false);
                closeReported = true;
                finish();
            }
        }catch (Throwable throwable) {
            // If the check throws, the activity finishes without reporting, which leaves the
            // report to onDestroy.
            finish();
        }
    }

    public Fragment findFragment(int container) {
        // Returns the fragment currently shown in that container, which is the most recently added
        // or replaced one.
        return getFragmentManager().findFragmentById(container);
    }

    public void addFragment(int container, Fragment fragment) {
        // Adds on top of what is already shown, so earlier fragments stay underneath;
        // commitAllowingStateLoss lets this run even after the state has been saved.
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .add(container, fragment)
                .commitAllowingStateLoss();
    }

    public void removeFragment(Fragment fragment) {
        try {
            // Any throwable from the transaction is ignored.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }catch (Throwable ignore){}
    }

    /**
     * Any AdType not listed in the switch does nothing.
     */
    public void dismissFragment(AdType type) {
        switch (type) {
            case AD_TYPE_POKKT: {
                AdManager.getInstance().getEventHandler().onAdDismissed(adConfig, networkInfo);
                if (startCardFragment != null)
                    removeFragment(startCardFragment);
                break;
            }
            case AD_TYPE_END_CARD: {
                if(endCardFragment != null)
                    removeFragment(endCardFragment);
                break;
            }
            // Dismissing a start card clears both the end card fragments, not startCardFragment
            // itself.
            case AD_TYPE_START_CARD: {
                if (endCardFragment != null)
                    removeFragment(endCardFragment);
                if(currentFragment != null)
                    removeFragment(currentFragment);
                break;
            }
        }
    }

    public void handleAdClose(AdType adType, boolean isUserInitiated, boolean ctaClicked) {
        switch (adType) {
            case AD_TYPE_POKKT: {
                // Keeps the activity open for a card end screen only for a non-video campaign with
                // no MRAID URL and no VPAID end card, and only when endCardOnly is false or the
                // CTA was clicked. Example: such a campaign with card 2 and ctaClicked true shows
                // card 2 and breaks before reporting a close; with ctaClicked false it falls
                // through, reports the close and finishes.
                if (!UrlUtils.isNotEmpty(campaign.getMraidEndCard(this)) && !campaign.hasVpaidEndCard() && !campaign.isVideoCampaign() && (!campaign.endCardOnly || ctaClicked)) {
                    if (CardUtils.hasCard(campaign, 2) && ctaClicked) // Checking for end card
                    {
                        if (!campaign.isVideoCampaign())
                        {
                            showCardFragment(false);
                        }
                        break;
                    }
                }
                if (!closeReported) {
                    AdManager.getInstance().notifyAdClosed(adConfig, networkInfo, ctaClicked);
                    this.closeReported = true;
                }
                finish();
                break;
            }
            case AD_TYPE_END_CARD: {
                if (!closeReported) {
                    AdManager.getInstance().notifyAdClosed(adConfig, networkInfo, ctaClicked);
                    this.closeReported = true;
                }
                finish();
                break;
            }
            // Closing the start card leads into the main ad; the activity stays open and nothing
            // is reported.
            case AD_TYPE_START_CARD: {
                if (currentFragment != null)
                    removeFragment(currentFragment);
                showAdFragment();
                break;
            }
        }
     }

    public final void showCardFragment(boolean startCard)
    {
        // Card 1 is the start card and card 2 the end card, the same numbering hasCard uses in
        // showInitialFragment and handleAdClose.
        AdCard adCard = startCard ? campaign.getCard(1) : campaign.getCard(2);
        fragmentArgs.putBoolean("is_card_type_start", startCard);
        // Type 1 shows a CardAdFragment and type 2 an MraidAdFragment in card mode; any other type
        // adds nothing. Both are added on top, not replaced.
        switch (adCard.getType()) {
            case 1: {
                CardAdFragment cardAdFragment = new CardAdFragment();
                cardAdFragment.setArguments(fragmentArgs);
                addFragment(android.R.id.content, cardAdFragment);
                if (startCard) startCardFragment = cardAdFragment;
                else currentFragment = cardAdFragment;
                break;
            }
            case 2:
            {
                MraidAdFragment mraidAdFragment = new MraidAdFragment();
                fragmentArgs.putBoolean("pre_fetch", false);
                fragmentArgs.putBoolean("is_mraid_ad_type_card", true);
                mraidAdFragment.setArguments(fragmentArgs);
                addFragment(android.R.id.content, mraidAdFragment);
                if (startCard) startCardFragment = mraidAdFragment;
                else currentFragment = mraidAdFragment;
                break;
            }
        }
    }

    /**
     * Display the requested fragment.
     */
    public final void showInitialFragment() {

        // Video campaigns skip the cards; other campaigns begin with card 1 when there is one, and
        // otherwise go straight to showAdFragment.
        if (campaign.isVideoCampaign()) {
            showCampaignFragment();
        } else {
            if (CardUtils.hasCard(campaign, 1)) {
                showCardFragment(true);
            } else {
                showAdFragment();
            }
        }
    }

    public void replaceFragment(int container, Fragment fragment)
    {
        // Unlike addFragment, this swaps out whatever the container shows; the back stack entry
        // still records the change.
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(container, fragment)
                .commitAllowingStateLoss();
    }

    public void onAdFailed(AdType adType) {
        switch (adType) {
            case AD_TYPE_POKKT: {
                // The fragments are removed and the activity finishes, but no close is reported
                // here; onDestroy then reports it with ctaClicked false because closeReported is
                // still false.
                AdManager.getInstance().notifyAdFailed(adConfig, "Failed to Show ad", networkInfo);
                if (startCardFragment != null)
                    removeFragment(startCardFragment);

                if (currentFragment != null)
                    removeFragment(currentFragment);

                finish();
                break;
            }
            // An end card failure removes only the end card and keeps the activity open.
            case AD_TYPE_END_CARD: {
                if (endCardFragment != null)
                    removeFragment(endCardFragment);
                break;
            }
        }

    }

    /**
     * Checks if Exit must be disabled in App
     *
     * @return true if back button should be disabled, false otherwise
     */
    public final boolean isBackDisabled() {

        // A config value of -1 always disables back and 1 always enables it; any other value
        // defers to the AdManager ad settings.
        switch (ConfigStore.getInstance(this).getBackButtonMode()) {
            case -1: {
                return true;
            }
            case 1: {
                return false;
            }
            default: {
                return AdManager.getInstance().getAdSettings().isBackButtonDisabled();
            }
        }
    }

    public final void showCampaignFragment() {
        OmidManager.getInstance().setCampaign(campaign);
        VideoAdFragment fragment = new VideoAdFragment();
        fragment.setArguments(fragmentArgs);
        // Replaces the content, so nothing stays underneath the video fragment.
        replaceFragment(android.R.id.content, fragment);
    }

    public final void showAdFragment() {
        // OMID is set up only for campaigns that have it enabled and are not endCardOnly; the
        // campaign is handed to OmidManager in every case.
        if(campaign.isOmidEnabled() && !campaign.endCardOnly)
            OmidManager.getInstance().initialize(this.getApplicationContext());

        OmidManager.getInstance().setCampaign(campaign);

        Fragment fragment;
        // A non-empty MRAID end card URL takes priority over the video and VPAID end card checks
        // below.
        if (UrlUtils.isNotEmpty(campaign.getMraidEndCard(this))) {
            // check endcard is MRAID
            MraidAdFragment mraidAdFragment = new MraidAdFragment();
            fragmentArgs.putBoolean("is_mraid_ad_type_card", false);
            mraidAdFragment.setArguments(fragmentArgs);
            fragment = mraidAdFragment;
        } else {
            if (campaign.hasVideoEndCard()) { // Case of video endcard
                OmidManager.getInstance().getAdSession().attachEndCard(campaign);
                MediaPlayerAdFragment endcardAdFragment = new MediaPlayerAdFragment();
                endcardAdFragment.setArguments(fragmentArgs);
                replaceFragment(android.R.id.content, endcardAdFragment);
                // The video end card replaces the content directly and returns, so endCardFragment
                // is not set for this case.
                return;
            } else if (campaign.hasVpaidEndCard()) // Case of vpaid endcard
            {
                VpaidAdFragment vpaidAdFragment = new VpaidAdFragment();
                endCardFragment = vpaidAdFragment;
            } else {
                OmidManager.getInstance().getAdSession().attachEndCard(campaign);
                // Orientation is locked to portrait only when the campaign's orientation string
                // contains "6".
                if (campaign.getOrientation().contains("6")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                AdPlayerFragment endcardAdFragment = new AdPlayerFragment();
                endCardFragment = endcardAdFragment;
            }
            endCardFragment.setArguments(fragmentArgs);
            // When the campaign is not endCardOnly, the end card is added on top and returns; only
            // endCardOnly campaigns reach the replace below.
            if(!campaign.endCardOnly) {
                addFragment(android.R.id.content, endCardFragment);
                return;
            }
            fragment = endCardFragment;
        }
        replaceFragment(android.R.id.content, fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result is forwarded, and only to an AdPlayerFragment's controller;
        // other results and fragment types are ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            Fragment fragment = findFragment(android.R.id.content);
            if (fragment instanceof AdPlayerFragment) {
                AdPlayerController playerController = ((AdPlayerFragment) fragment).playerController;
                playerController.onActivityCanceled();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never pops or finishes on its own; the top fragment
        // decides. isBackDisabled is checked only for the two player fragments, while the MRAID,
        // VPAID and card fragments are always released.
        Fragment fragment = findFragment(android.R.id.content);
        if (fragment instanceof AdPlayerFragment) {
            if (!isBackDisabled())
                ((AdPlayerFragment) fragment).handleBack();
        } else if (fragment instanceof MediaPlayerAdFragment) {
            if (!isBackDisabled())
                ((MediaPlayerAdFragment) fragment).releaseController();
        } else if (fragment instanceof MraidAdFragment) {
            ((MraidAdFragment) fragment).releaseAd();
        } else if (fragment instanceof VpaidAdFragment) {
            ((VpaidAdFragment) fragment).releaseVpaid();
        } else if (fragment instanceof CardAdFragment){
            ((CardAdFragment) fragment).releaseCard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is added, as requestWindowFeature requires, which
        // readIntent below does through its fragment transactions.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        readIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the close, with ctaClicked false, if no earlier path did, so a close is reported
        // even when the activity ends without handleAdClose.
        if(!closeReported)
        {
            AdManager.getInstance().notifyAdClosed(adConfig, networkInfo, false);
            closeReported = true;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        checkAdState();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reloads every field and shows the initial fragment again on top of what is shown;
        // setIntent is not called, so getIntent still returns the first intent.
        readIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only MRAID fragments receive permission results, and super is not called.
        Fragment fragment = findFragment(android.R.id.content);
        if (fragment instanceof MraidAdFragment) {
            ((MraidAdFragment) fragment).onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAdState();
    }

    public final void readIntent(Intent intent) {
        ((FrameLayout) findViewById(android.R.id.content)).setBackgroundColor(UrlUtils.parseColor("#000000CC"));

        // A missing AD_CAMPAIGN extra leaves campaign null, which showInitialFragment then
        // dereferences, so the extra is required.
        campaign = (AdCampaign) intent.getSerializableExtra("AD_CAMPAIGN");
        adConfig = (AdConfig) intent.getSerializableExtra("AD_CONFIG");
        networkInfo = (AdNetworkInfo) intent.getSerializableExtra("AD_NETWORK_INFO");
        showcaseApp = intent.getBooleanExtra("IS_SHOWCASE_APP", false);
        showcaseOfferPause = intent.getBooleanExtra("SHOWCASE_OFFER_PAUSE", false);

        // Keeps the screen on for as long as the ad is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Copied under the same keys into the shared arguments, so each fragment created from here
        // on gets them.
        fragmentArgs.putSerializable("AD_CAMPAIGN", campaign);
        fragmentArgs.putSerializable("AD_CONFIG", adConfig);
        fragmentArgs.putSerializable("AD_NETWORK_INFO",networkInfo);

        // Must follow the fragmentArgs writes, since the fragments built here take their arguments
        // from that Bundle.
        showInitialFragment();

        AdLogger.log("########## CAMPAIGN LIFE CYCLE STARTED ##########");

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A player fragment gets focus changes through its controller, skipped when the controller
        // is null; a VPAID fragment has its own onPause and onResume called directly.
        Fragment fragment = findFragment(android.R.id.content);
        if (fragment instanceof AdPlayerFragment) {
            AdPlayerController playerController = ((AdPlayerFragment) fragment).playerController;
            if (!hasFocus) {
                if (playerController != null)
                    playerController.onFocusLost();
            } else {
                if (playerController != null)
                {

                    playerController.onFocusGained();
                }
            }
        } else if (fragment instanceof VpaidAdFragment) {
            if (!hasFocus)
                fragment.onPause();
            else
                fragment.onResume();
        }
        // Immersive flags are applied again on every focus change, since the system can clear them
        // when the window loses focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        super.onWindowFocusChanged(hasFocus);
    }
}
