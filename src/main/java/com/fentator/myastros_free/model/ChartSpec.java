package com.fentator.myastros_free.model;

import java.util.Calendar;

/**
 * A chart request: its type, the first person and an optional second birth info, with the charts
 * computed for both.
 */
public class ChartSpec {
    /**
     * The ordinal is stored in the settings: keep the order. birthInfoMode and compareInfoMode are
     * the Calendar field the user may change in each panel, -1 for read-only.
     */
    public enum ChartType {
        CURRENT_SKY(false, false, Calendar.DATE, -1),
        NATAL(false, false, Calendar.DATE, -1),
        TRANSITS(true, true, -1, Calendar.DATE),
        HOROSCOPE(true, true, -1, Calendar.DATE),
        SATURN(true, true, -1, Calendar.DATE),
        SOLAR_RETURN(true, true, -1, Calendar.YEAR),
        NATAL_SOLAR_RETURN(true, true, -1, Calendar.YEAR),
        MOON_RETURN(false, false, -1, Calendar.MONTH),
        SECONDARY_PROGRESSIONS(true, true, -1, Calendar.YEAR),
        SYNASTRY(true, true, -1, -1),
        PHASES(false, false, -1, -1),
        NUMEROLOGY(false, false, -1, -1);

        public final boolean altLayout;
        public final boolean usesSecondaryChart;
        public final int birthInfoMode;
        public final int compareInfoMode;

        ChartType(boolean altLayout, boolean usesSecondaryChart, int birthInfoMode, int compareInfoMode) {
            this.altLayout = altLayout;
            this.usesSecondaryChart = usesSecondaryChart;
            this.birthInfoMode = birthInfoMode;
            this.compareInfoMode = compareInfoMode;
        }
    }

    private final ChartType type;
    private final BirthInfo birthInfo;
    private final BirthInfo secondBirthInfo;
    private final Chart natalMatrix;
    private final Chart currentMatrix;

    private ChartSpec(ChartType type, BirthInfo first, BirthInfo second) {
        this.type = type;
        this.birthInfo = first;
        this.secondBirthInfo = second;
        this.natalMatrix = first == null ? null : new Chart(first);
        this.currentMatrix = second == null ? null : new Chart(second);
    }

    public static ChartSpec create(ChartType type, BirthInfo first, BirthInfo second) {
        return new ChartSpec(type, first, second);
    }

    public ChartType getType() {
        return type;
    }

    public BirthInfo getBirthInfo() {
        return birthInfo;
    }

    public BirthInfo getSecondBirthInfo() {
        return secondBirthInfo;
    }

    /**
     * The chart of the first birth info.
     */
    public Chart getNatalMatrix() {
        return natalMatrix;
    }

    /**
     * The chart of the second birth info, null when there is none.
     */
    public Chart getCurrentMatrix() {
        return currentMatrix;
    }
}
