/*
 * Holds one person's or event's name, UT moment and two cities, with helpers that shift the moment
 * into the birth city's wall time and print it in UT.
 */
package com.fentator.myastros_free.model;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One person or event: a name, the moment (the Calendar's millis are the UT instant), the birth
 * city and the residence.
 */
public class BirthInfo {
    private String name;
    private Calendar gmtDate;
    private CityInfo city;
    private CityInfo residence;

    public BirthInfo() {
    }

    public BirthInfo(BirthInfo copy) {
        // The Calendar is cloned so the copy's moment can change on its own, while both objects
        // share the same CityInfo instances.
        this(copy.name, copy.gmtDate == null ? null : (Calendar) copy.gmtDate.clone(), copy.city, copy.residence);
    }

    public BirthInfo(String name, Calendar gmtDate, CityInfo city, CityInfo residence) {
        this.name = name;
        this.gmtDate = gmtDate;
        this.city = city;
        this.residence = residence;
    }

    /**
     * The moment moved by the city's GMT offset, for display.
     */
    public static Calendar computeUIDate(BirthInfo info) {
        Calendar date = (Calendar) info.getGMTDate().clone();
        if (info.getCity() != null) {
            // Adds the city's offset in hours as millis: GMT -5 subtracts 18,000,000 ms and GMT
            // 5.5 adds 19,800,000 ms. Without a city, the UT moment is returned unchanged.
            date.setTimeInMillis(date.getTimeInMillis() + (long) (info.getCity().getGmt() * 3600000d));
        }
        return date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getGMTDate() {
        return gmtDate;
    }

    public void setGMTDate(Calendar gmtDate) {
        this.gmtDate = gmtDate;
    }

    public CityInfo getCity() {
        return city;
    }

    public void setCity(CityInfo city) {
        this.city = city;
    }

    public CityInfo getResidence() {
        return residence;
    }

    public void setResidence(CityInfo residence) {
        this.residence = residence;
    }

    @Override
    public String toString() {
        // Prints the moment through gmt(), as in "2000-01-31 14:05 UT", whatever zone gmtDate
        // itself uses.
        return name + " " + (gmtDate == null ? null : String.format(Locale.ROOT, "%1$tF %1$tR UT", gmt())) + " " + city;
    }

    private Calendar gmt() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTimeInMillis(gmtDate.getTimeInMillis());
        return date;
    }
}
