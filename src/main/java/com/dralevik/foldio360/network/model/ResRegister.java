/*
 * Holds a status code and the email string.
 */
package com.dralevik.foldio360.network.model;

public class ResRegister {
    public int code;
    public String email;
}
