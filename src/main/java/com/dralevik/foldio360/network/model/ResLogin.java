/*
 * Holds a status code and an access_token string.
 */
package com.dralevik.foldio360.network.model;

public class ResLogin {
    public int code;
    public String access_token;
}
