/*
 * Holds a status code and a list of Content items, each carrying idx, url, spin and thumbnail_app
 * strings.
 */
package com.dralevik.foldio360.network.model;

import java.util.ArrayList;

public class ResListContents {
    public int code;
    public ArrayList<Content> contents;

    /**
     * Prints code and list size, and prints the word null when the list is absent; code 0 with
     * three items gives "code : 0, contents size : 3".
     */
    @Override
    public String toString() {
        String result = "";

        if (contents != null) {
            result += "code : " + code + ", contents size : " + contents.size();
        } else {
            result += "code : " + code + ", contents size : " + null;
        }

        return result;
    }

    public class Content {
        public String idx;
        public String url;
        public String spin;
        public String thumbnail_app;
    }
}
