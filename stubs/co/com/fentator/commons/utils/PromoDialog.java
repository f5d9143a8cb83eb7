// Stand-in for the maker's promotions: there is never a promotion to show.
package co.com.fentator.commons.utils;

import android.app.Activity;

public class PromoDialog {

    public static boolean shouldShow() {
        return false;
    }

    public static void show(Activity activity) {
    }
}
