/*
 * The four elements that ZodiacSign assigns to its signs, each with a display symbol.
 */
package com.fentator.myastros_free.model;

public enum Element {
    FIRE("\u25b2"), EARTH("\u25bc"), AIR("\u25b3"), WATER("\u25bd");

    public final String symbol;

    Element(String symbol) {
        this.symbol = symbol;
    }
}
