/*
 * Reply to PostActivity's requestContents call: code 0 means success, and url is then recorded.
 */
package com.dralevik.foldio360.network.model;

public class ResContents {
    public int contentsKey;
    public String url;
    public int code;
}
