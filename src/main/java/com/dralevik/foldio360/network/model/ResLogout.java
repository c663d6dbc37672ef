/*
 * Holds a status code and an access_token, and toString prints both.
 */
package com.dralevik.foldio360.network.model;

public class ResLogout {
    public int code;
    public String access_token;

    public String toString() {
        return "code : " + code + ", " + "access_token : " + access_token;
    }
}
