/*
 * Holds the shared output file names, pixel sizes and quality value used by the encoding, export
 * and upload code. It also maps an output file name to the matching field of an upload response.
 * Sizes are width by height, so the 34 single-shot size is portrait 480x640 and the 43 one is
 * landscape 640x480.
 */
package com.dralevik.foldio360.mediaprocessing;

import com.dralevik.foldio360.network.model.ResRequestUpload;
import com.dralevik.foldio360.util.Size;

import java.util.ArrayList;

public class FoldioMediaFormat {

    public static final String FNAME_EXPORT_GIF = "exportGif.gif";
    public static final String FNAME_SINGLE_SHOT = "singleShot.jpg";
    public static final String FNAME_MP4 = "clip.mp4";
    public static final String FNAME_FILM = "film.jpg";

    public static final String FNAME_SIGNATURE_VIDEO = "spin.mp4";
    public static final String FNAME_SIGNATURE_IMAGE = "1.jpg";

    public static final String FNAME_THUMB_APP = "thumbApp.jpg";
    public static final String FNAME_THUMB_WEB = "thumbWeb.jpg";
    public static final String FNAME_THUMB_GIF = "thumbGif.gif";

    public static final String FNAME_IMAGE_INFO_JSON = "info.json";
    public static final String FNAME_CONFIGURATION = "configuration.json";

    public static final int IMAGE_COMPRESS_QUALITY = 85;

    public static final Size SIZE_MEDIUM = new Size(2160, 2160);
    public static final Size SIZE_LARGE = new Size(4080, 4080);
    public static final Size SIZE_ORIGINAL = new Size(1080, 1080);
    public static final Size SIZE_FILM = new Size(640, 640);

    public static final Size SIZE_MP4 = new Size(640, 640);
    public static final Size SIZE_GIF = new Size(216, 216);
    public static final Size SIZE_GIF_FOR_EXPORT = new Size(640, 640);

    public static final Size SIZE_THUMB_APP = new Size(372, 372);
    public static final Size SIZE_THUMB_WEB = new Size(216, 216);

    public static final Size SIZE_SINGLE_SHOT = new Size(640, 640);
    public static final Size SIZE_SINGLE_SHOT_FOR_VIDEO = new Size(1080, 1080);
    public static final Size SIZE_SINGLE_SHOT_34 = new Size(480, 640);
    public static final Size SIZE_SINGLE_SHOT_43 = new Size(640, 480);

    /**
     * These names are shared through a public static array, so any caller can change them for
     * everyone.
     */
    public static String[] mArrExportFileName = {FNAME_THUMB_GIF, FNAME_SINGLE_SHOT, FNAME_MP4};
    /**
     * Starts empty and is shared by every user of the class.
     */
    public static ArrayList<String> mListPostingFileName = new ArrayList<>();
    /**
     * Each of these six names has a branch in mapFileNameParam.
     */
    public static String[] mArrPostingFileName = {FNAME_MP4, FNAME_FILM, FNAME_THUMB_APP, FNAME_THUMB_WEB, FNAME_THUMB_GIF, FNAME_SINGLE_SHOT};

    /**
     * Returns the response field for a known file name, e.g. clip.mp4 gives response.obj.mp4 and
     * film.jpg gives response.obj.film. Any other name, including null, returns "none" without
     * reading response.
     */
    public static String mapFileNameParam(String fileName, ResRequestUpload response) {

        String param = "none";

        if(FNAME_MP4.equals(fileName)) {
            param = response.obj.mp4;
        } else if(FNAME_FILM.equals(fileName)) {
            param = response.obj.film;
        } else if(FNAME_THUMB_APP.equals(fileName)) {
            param = response.obj.thumbApp;
        } else if(FNAME_THUMB_WEB.equals(fileName)) {
            param = response.obj.thumbWeb;
        } else if(FNAME_THUMB_GIF.equals(fileName)) {
            param = response.obj.thumbGif;
        } else if(FNAME_SINGLE_SHOT.equals(fileName)) {
            param = response.obj.singleShot;
        }
        return param;
    }
}
