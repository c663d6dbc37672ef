/*
 * Pairs a vendor string with a data string, both set by the constructor.
 */
package com.dralevik.foldio360.network.model;

public class Dslr {
    public String vendor;
    public String data;

    public Dslr(String vendor, String data) {
        this.vendor = vendor;
        this.data = data;
    }
}
