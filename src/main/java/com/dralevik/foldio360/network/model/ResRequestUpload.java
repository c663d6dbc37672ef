/*
 * Upload setup reply: PostActivity appends each Obj value to s3.url to build the six media URLs it
 * registers with the server.
 */
package com.dralevik.foldio360.network.model;

import java.io.Serializable;

public class ResRequestUpload {
    public int code;
    public S3 s3;
    public Obj obj;

    /**
     * S3 and Obj are non-static inner classes, so creating one directly in code needs an enclosing
     * ResRequestUpload instance.
     */
    public class S3 {
        public String url;
        public String host;
        public String bucket;
        public String path;
        public String AccessKeyId;
        public String SecretAccessKey;
        public String SessionToken;
        public String Expiration;
    }

    public class Obj implements Serializable {
        public String thumbApp;
        public String thumbWeb;
        public String thumbGif;
        public String mp4;
        public String singleShot;
        public String film;
    }
}
