package com.fentator.myastros_free.model;

/**
 * An aspect between two points; value is the orb in degrees (the event time in epoch ms for
 * Saturn conjunctions).
 */
public class Aspect {
    private final Point first;
    private final Point second;
    private final AspectType type;
    private final double value;

    public Aspect(Point first, Point second, AspectType type, double value) {
        this.first = first;
        this.second = second;
        this.type = type;
        this.value = value;
    }

    public Point getFirst() {
        return first;
    }

    public Point getSecond() {
        return second;
    }

    public AspectType getType() {
        return type;
    }

    public double getValue() {
        return value;
    }
}
