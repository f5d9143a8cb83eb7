package com.fentator.myastros_free;

import android.content.Context;

import co.com.fentator.commons.util.ResourceLookup;

import com.fentator.myastros_free.model.ChartSpec;

/**
 * Facts about this edition of the app.
 */
public class AppInfo {

    /**
     * This is the free edition.
     */
    public static boolean isPro() {
        return false;
    }

    /**
     * The localized name of a chart type, from the string Chart_TYPE.
     */
    public static String getChartName(ChartSpec.ChartType type) {
        return ResourceLookup.of().getString("Chart_" + type.name());
    }

    /**
     * The store package of the paid edition: this package without the "_free" suffix.
     */
    public static String getProPackageName(Context context) {
        return context.getPackageName().replace("_free", "");
    }
}
