// Stand-in for the ad SDK's player controller: records the calls it gets in calls.
package player;

import java.util.ArrayList;
import java.util.List;

public class AdPlayerController {

    public final List<String> calls = new ArrayList<>();

    public void onActivityCanceled() {
        calls.add("onActivityCanceled");
    }

    public void onFocusLost() {
        calls.add("onFocusLost");
    }

    public void onFocusGained() {
        calls.add("onFocusGained");
    }
}
