/*
 * Stand-in for the ad SDK's AdSize. The ad service is not rebuilt here: this holds only the banner
 * size, in dp, that SchottGunn asks for.
 */
package com.google.ads;

public final class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);

    final int mWidth;
    final int mHeight;

    private AdSize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }
}
