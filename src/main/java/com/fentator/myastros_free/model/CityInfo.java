/*
 * Plain holder for a named place: coordinates in degrees and a GMT offset in hours, which
 * BirthInfo.computeUIDate applies.
 */
package com.fentator.myastros_free.model;

/**
 * A place: name, latitude and longitude in degrees (east positive) and its GMT offset in hours.
 */
public class CityInfo {
    private String name;
    private double latitude;
    private double longitude;
    /**
     * Fractional hours are allowed, such as 5.5 for a half-hour offset.
     */
    private float gmt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getGmt() {
        return gmt;
    }

    public void setGmt(float gmt) {
        this.gmt = gmt;
    }

    @Override
    public String toString() {
        // A missing name prints as "null".
        return name + " (" + latitude + ", " + longitude + ", GMT " + gmt + ")";
    }
}
