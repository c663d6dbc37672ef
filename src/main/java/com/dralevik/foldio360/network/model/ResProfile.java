/*
 * Holds a status code and a Contents object whose six string fields carry profile details such as
 * member_name and profile_url.
 */
package com.dralevik.foldio360.network.model;

public class ResProfile {
    public int code;
    public Contents contents;

    public class Contents {
        public String like;
        public String member_name;
        public String post;
        public String profile_url;
        public String share;
        public String spin;
    }
}
