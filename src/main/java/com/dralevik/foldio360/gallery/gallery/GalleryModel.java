/*
 * One gallery entry: a capture directory, its media type and its selection flag.
 */
package com.dralevik.foldio360.gallery.gallery;

import java.io.File;
import java.io.Serializable;

public class GalleryModel implements Serializable {
    public boolean selected;
    public File dir;
    public MType type;
}
