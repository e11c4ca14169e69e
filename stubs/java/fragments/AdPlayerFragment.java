// Stand-in for the ad SDK's player fragment: holds its player controller and counts the back
// presses handed to it.
package fragments;

import android.app.Fragment;

import player.AdPlayerController;

public class AdPlayerFragment extends Fragment {

    public AdPlayerController playerController = new AdPlayerController();
    public int backPresses;

    public void handleBack() {
        backPresses++;
    }
}
