// Stand-in for the ad SDK's stored configuration: only the back-button mode (-1 disabled, 1
// enabled, other values defer to the ad settings), 0 until set.
package config;

import android.content.Context;

public class ConfigStore {

    private static final ConfigStore instance = new ConfigStore();
    public int backButtonMode;

    public static ConfigStore getInstance(Context context) {
        return instance;
    }

    public int getBackButtonMode() {
        return backButtonMode;
    }
}
