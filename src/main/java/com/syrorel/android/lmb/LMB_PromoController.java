/*
 * Shows a promo screen on which a tap on the background logs the user path and returns to the home
 * screen.
 */
package com.syrorel.android.lmb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrorel.xgn.XGN;

public class LMB_PromoController extends LMB_ViewController implements android.view.View.OnClickListener {

    public LMB_PromoController(LMB_ViewMgr inContext, ViewGroup inParentLayout) {
        super(inContext, inParentLayout);
        ImageView background = (ImageView)findViewById(RDecoder.instance().decode("id", "promo_background"));
        background.setOnClickListener(this);
    }

    @Override
    protected void load() {

    }

    @Override
    protected void unload() {

    }

    /**
     * Only the background has this listener, so any tap here leaves the promo.
     */
    @Override
    public void onClick(View v) {
        XGN.getSharedInstance().logUserPath("Home Screen");
        switchView(RDecoder.instance().decode("layout", "home_screen"));
    }
}
