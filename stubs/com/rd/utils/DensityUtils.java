// A small stand-in for PageIndicatorView's DensityUtils (com.rd.utils), which is not served here.
package com.rd.utils;

import android.content.res.Resources;

public class DensityUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
