package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK's banner: a plain view that shows its layout background
 * and loads no ad.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike here, the SDK throws if ad size or unit id is unset.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
