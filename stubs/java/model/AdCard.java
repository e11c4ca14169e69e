// Stand-in for the ad SDK's start or end card: its type (1 a native card, 2 an MRAID card).
package model;

import java.io.Serializable;

public class AdCard implements Serializable {

    public int type;

    public int getType() {
        return type;
    }
}
