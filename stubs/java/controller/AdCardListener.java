// Stand-in for the ad SDK's listener through which its ad views report to their fragment.
package controller;

public interface AdCardListener {

    void onCardEnded(boolean isSkipped, boolean shouldRewardUser);

    void onCardDismissed();

    void onCardClicked();
}
