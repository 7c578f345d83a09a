// Stand-in for the maker's util library: converts density-independent pixels to pixels.
package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

public class Units {

    public static int dp(float dp) {
        return Math.round(dp * AndroidUtil.getResources().getDisplayMetrics().density);
    }
}
