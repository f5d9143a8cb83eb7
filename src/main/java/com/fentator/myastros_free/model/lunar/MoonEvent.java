package com.fentator.myastros_free.model.lunar;

public class MoonEvent {
    /**
     * In the order of one lunation.
     */
    public enum Phase {
        NEW_MOON, FIRST_QUARTER, FULL_MOON, LAST_QUARTER
    }
}
