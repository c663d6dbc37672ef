/*
 * Plain holder pairing a camera name with its signal string.
 */
package com.dralevik.foldio360.dslr;

public class DslrCamera {
    public String name;
    public String signal;

    public DslrCamera(String name, String signal) {
        this.name = name;
        this.signal = signal;
    }
}
