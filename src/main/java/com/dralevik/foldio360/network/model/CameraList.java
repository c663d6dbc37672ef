/*
 * Holds a list of Dslr entries in the public field camera.
 */
package com.dralevik.foldio360.network.model;

import java.util.ArrayList;

public class CameraList {
    public ArrayList<Dslr> camera;
}
