/*
 * The five aspect kinds an Aspect can take, each with its exact angle in degrees.
 */
package com.fentator.myastros_free.model;

public enum AspectType {
    CONJUNCTION(0), SEXTILE(60), SQUARE(90), TRINE(120), OPPOSITION(180);

    /**
     * The exact angle in degrees.
     */
    public final double angle;

    AspectType(double angle) {
        this.angle = angle;
    }
}
