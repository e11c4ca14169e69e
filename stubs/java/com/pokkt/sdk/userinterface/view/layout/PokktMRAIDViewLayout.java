// Stand-in for the ad SDK's MRAID view layout: a FrameLayout holding the clickable view o.
package com.pokkt.sdk.userinterface.view.layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class PokktMRAIDViewLayout extends FrameLayout {

    public final View o;

    public PokktMRAIDViewLayout(Context context) {
        super(context);
        o = new View(context);
        addView(o);
    }
}
