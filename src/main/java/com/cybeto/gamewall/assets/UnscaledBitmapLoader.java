/*
 * Maps density bucket names to the dpi values DisplayMetrics defines, used to pick the density
 * that images are decoded from.
 */
package com.cybeto.gamewall.assets;

import android.util.DisplayMetrics;

/**
 * The screen densities that images are made for.
 */
public class UnscaledBitmapLoader {

    public enum ScreenDPI {
        /**
         * Values 120, 160, 240, 320, 480 and 640 dpi, in that order.
         */
        LDPI(DisplayMetrics.DENSITY_LOW), MDPI(DisplayMetrics.DENSITY_MEDIUM), HDPI(DisplayMetrics.DENSITY_HIGH), XHDPI(DisplayMetrics.DENSITY_XHIGH), XXHDPI(DisplayMetrics.DENSITY_XXHIGH), XXXHDPI(DisplayMetrics.DENSITY_XXXHIGH);

        private final int mDensity;

        ScreenDPI(int density) {
            mDensity = density;
        }

        public int getDensity() {
            return mDensity;
        }

        /**
         * @return the density with that name ("xhdpi", in any case), or MDPI for an unknown name
         */
        public static ScreenDPI parseDensity(String name) {
            // Matches enum names ignoring case. A null name matches none, since equalsIgnoreCase
            // returns false for null, and so yields MDPI.
            for (ScreenDPI dpi : values()) {
                if (dpi.name().equalsIgnoreCase(name)) {
                    return dpi;
                }
            }
            return MDPI;
        }
    }
}
