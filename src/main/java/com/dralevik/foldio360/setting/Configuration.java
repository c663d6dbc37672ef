package com.dralevik.foldio360.setting;

import com.dralevik.foldio360.network.model.Dslr;

import java.util.ArrayList;

/**
 * App settings kept in configuration.json by FileUtil. The camera list starts empty.
 */
public class Configuration {
    private ArrayList<Dslr> dslrs = new ArrayList<>();

    public ArrayList<Dslr> getDslrs() {
        return dslrs;
    }

    public void setDslrs(ArrayList<Dslr> dslrs) {
        this.dslrs = dslrs;
    }
}
