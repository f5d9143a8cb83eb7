package com.fentator.myastros_free.model.services;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Formats {
    /**
     * Date only and without '/', as it goes into file names.
     */
    public static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
}
