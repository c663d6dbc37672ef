/*
 * Plain holder pairing a numeric id with a path string.
 */
package com.dralevik.foldio360.gallery;

public class GalleryImage {

    public long id;
    public String path;
}
