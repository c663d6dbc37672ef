/*
 * Kinds of capture directory, each with a fixed integer code returned by getValue.
 */
package com.dralevik.foldio360.gallery.gallery;

public enum MType {
    IMAGE(0),
    VIDEO(1),
    SINGLE_SHOT(2)
    ;

    private final int value;

    MType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
