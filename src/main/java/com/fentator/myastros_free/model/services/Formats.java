package com.fentator.myastros_free.model.services;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Formats {
    /**
     * Date only and without '/', as it goes into file names. In GMT, so that a date already moved
     * to a city's time (BirthInfo.computeUIDate) shows that city's date.
     */
    public static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
