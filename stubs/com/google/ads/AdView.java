/*
 * Stand-in for the ad SDK's AdView. The ad service is not rebuilt here: this is an empty view of the
 * banner's size that loads and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
    private final AdSize mSize;

    /**
     * This stub ignores the ad unit id, which the ad SDK's view uses to request ads.
     */
    public AdView(Activity activity, AdSize size, String adUnitId)
    {
        super(activity);
        mSize = size;
    }

    /** Loads nothing: there is no ad service behind this stand-in. */
    public void loadAd(AdRequest request)
    {
    }

    /** Keeps the banner's own size, so it covers only its strip of the screen. */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(mSize.mWidth * density), widthMeasureSpec),
                resolveSize(Math.round(mSize.mHeight * density), heightMeasureSpec));
    }
}
