/*
 * Holds per-image settings (light, colour and background fill) plus an optional uploaded URL,
 * exposed through plain getters. The no-argument constructor gives light 20, colour 20 and fill 0.
 */
package com.dralevik.foldio360.gallery;

public class ImageInfo {

    private int light;
    private int color;
    private int bgFill;
    // uploaded image url
    private String uploadedUrl;

    public ImageInfo() {
        init();
    }
    public ImageInfo(int light, int color, int bgFill) {
        this.light = light;
        this.color = color;
        this.bgFill = bgFill;
    }

    /**
     * Public so an existing instance can be reset to those defaults; the URL keeps its value.
     */
    public void init() {
        this.light = 20;
        this.color = 20;
        this.bgFill = 0;
    }

    public int getLight() {
        return light;
    }

    public int getColor() {
        return color;
    }

    public int getBgFill() {
        return bgFill;
    }

    public String getUploadedUrl() { return uploadedUrl; }

    public void setUploadedUrl(String url) {
        uploadedUrl = url;
    }


}
