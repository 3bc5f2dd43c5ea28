package com.cybeto.sdk.common;

import java.net.URL;

/** Stand-in for the offers SDK: a reward of virtual currency with an icon in two sizes. */
public class Reward {
    public enum IconUrlSize {
        SMALL, LARGE
    }

    private final int mVirtualCurrencyAmount;
    private final URL mSmallIconUrl;
    private final URL mLargeIconUrl;

    public Reward(int virtualCurrencyAmount, URL smallIconUrl, URL largeIconUrl) {
        mVirtualCurrencyAmount = virtualCurrencyAmount;
        mSmallIconUrl = smallIconUrl;
        mLargeIconUrl = largeIconUrl;
    }

    public int getVirtualCurrencyAmount() {
        return mVirtualCurrencyAmount;
    }

    public URL getIconUrl(IconUrlSize size) {
        return size == IconUrlSize.LARGE ? mLargeIconUrl : mSmallIconUrl;
    }

    @Override
    public String toString() {
        return "Reward{virtualCurrencyAmount=" + mVirtualCurrencyAmount + "}";
    }
}
