// Stand-in for the ad SDK's ad view controller, the base of its MRAID, VPAID, card and player
// views here: it shows nothing and records the calls it gets in calls; its permission handler
// keeps the last request code it is given.
package controller;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdViewController {

    public final List<String> calls = new ArrayList<>();
    public final PermissionHandler permissionHandler = new PermissionHandler();
    protected View rootView;

    public View getRootView() {
        return rootView;
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    public void start() {
        calls.add("start");
    }

    public void resume() {
        calls.add("resume");
    }

    public void pause() {
        calls.add("pause");
    }

    public void release() {
        calls.add("release");
    }

    public void handleButtonClick(View view) {
        calls.add("buttonClick");
    }

    public static class PermissionHandler {
        public int requestCode = -1;

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
        }
    }
}
