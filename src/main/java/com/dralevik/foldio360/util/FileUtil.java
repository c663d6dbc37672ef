package com.dralevik.foldio360.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.dralevik.foldio360.gallery.ImageInfo;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.mediaprocessing.GifEncodingListener;
import com.dralevik.foldio360.mediaprocessing.Mp4EncodingListener;
import com.dralevik.foldio360.setting.Configuration;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.Ditherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files of a capture folder: numbered frames 1.jpg … N.jpg (unedited copies may sit in original/),
 * info.json with the edit settings, and for videos spin.mp4, spin_new.mp4 and thumb-1.jpg …
 * thumb-N.jpg. Also the app's configuration.json and the cache export folder.
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    private static final Pattern FRAME_NAME = Pattern.compile("(\\d+)\\.jpg");
    private static final Pattern THUMB_NAME = Pattern.compile("thumb-(\\d+)\\.jpg");
    private static final String EXPORT_DIR = "export";

    private static final int MP4_FPS = 10;

    private static final Gson sGson = new Gson();

    /**
     * Adds the numbered frames of dir to frames, sorted by number, and every other file to others
     * (sorted by name) when others is not null. A missing dir adds nothing.
     */
    public static void getOriginalSortedImages(File dir, ArrayList<File> frames, ArrayList<File> others) {
        File[] files = dir.listFiles();
        if (files == null) return;

        ArrayList<File> found = new ArrayList<>();
        ArrayList<File> rest = new ArrayList<>();
        for (File file : files) {
            if (!file.isFile()) continue;
            if (FRAME_NAME.matcher(file.getName()).matches()) {
                found.add(file);
            } else {
                rest.add(file);
            }
        }
        Collections.sort(found, byNumber(FRAME_NAME));
        frames.addAll(found);

        if (others != null) {
            Collections.sort(rest);
            others.addAll(rest);
        }
    }

    /**
     * Adds the video thumbnails thumb-N.jpg of dir to out, sorted by N.
     */
    public static void getThumbnailImages(File dir, ArrayList<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;

        ArrayList<File> found = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && THUMB_NAME.matcher(file.getName()).matches()) {
                found.add(file);
            }
        }
        Collections.sort(found, byNumber(THUMB_NAME));
        out.addAll(found);
    }

    private static Comparator<File> byNumber(final Pattern pattern) {
        return new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(number(pattern, f1), number(pattern, f2));
            }
        };
    }

    private static long number(Pattern pattern, File file) {
        Matcher m = pattern.matcher(file.getName());
        m.matches();
        return Long.parseLong(m.group(1));
    }

    /**
     * VIDEO when the folder holds the video signature, SINGLE_SHOT for one numbered frame, IMAGE
     * for several, otherwise null.
     */
    public static MType getType(File dir) {
        if (new File(dir, FoldioMediaFormat.FNAME_SIGNATURE_VIDEO).isFile()) {
            return MType.VIDEO;
        }
        ArrayList<File> frames = new ArrayList<>();
        getOriginalSortedImages(dir, frames, null);
        if (frames.size() == 1) {
            return MType.SINGLE_SHOT;
        } else if (frames.size() > 1) {
            return MType.IMAGE;
        }
        return null;
    }

    /**
     * Reads dir/info.json; a missing or unreadable file gives the default settings.
     */
    public static ImageInfo loadImageInfoJson(File dir) {
        ImageInfo info = readJson(new File(dir, FoldioMediaFormat.FNAME_IMAGE_INFO_JSON), ImageInfo.class);
        return info != null ? info : new ImageInfo();
    }

    public static void saveImageInfoJson(File dir, ImageInfo info) {
        writeJson(new File(dir, FoldioMediaFormat.FNAME_IMAGE_INFO_JSON), info);
    }

    /**
     * Reads filesDir/configuration.json; a missing or unreadable file gives an empty configuration.
     */
    public static Configuration loadConfiguration(File filesDir) {
        Configuration conf = readJson(new File(filesDir, FoldioMediaFormat.FNAME_CONFIGURATION), Configuration.class);
        return conf != null ? conf : new Configuration();
    }

    public static void saveConfigurationJson(File dir, Configuration conf) {
        writeJson(new File(dir, FoldioMediaFormat.FNAME_CONFIGURATION), conf);
    }

    private static <T> T readJson(File file, Class<T> type) {
        if (!file.isFile()) return null;
        try (Reader reader = new FileReader(file)) {
            return sGson.fromJson(reader, type);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static void writeJson(File file, Object value) {
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            sGson.toJson(value, writer);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file + ": " + e.getMessage());
        }
    }

    /**
     * Copies src to dest, making dest's folder when needed; a file copied onto itself is left as
     * it is (ExportAsyncTask writes its media into the folder it then copies into). False when the
     * copy failed.
     */
    public static boolean copyFile(File src, File dest) {
        if (src.getAbsoluteFile().equals(dest.getAbsoluteFile())) return src.isFile();
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy failed " + src + " -> " + dest + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes dir and everything under it.
     */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    /**
     * Empties cacheDir/export, leaving the folder itself in place.
     */
    public static void deleteFilesInCacheExportDirectory(Context context) {
        File exportDir = new File(context.getCacheDir(), EXPORT_DIR);
        deleteDir(exportDir);
        exportDir.mkdirs();
    }

    /**
     * Writes bitmap scaled to size as a JPEG at path, making the folders on the way. Null when it
     * could not be written.
     */
    public File saveImage(Bitmap bitmap, String path, Size size) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap scaled = bitmap;
        if (bitmap.getWidth() != size.getWidth() || bitmap.getHeight() != size.getHeight()) {
            scaled = JBitmapUtil.resizeBitmap(bitmap, size.getWidth(), size.getHeight());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The file called name in files, or null.
     */
    public File findByName(ArrayList<File> files, String name) {
        for (File file : files) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The frames, each scaled to size, side by side in one JPEG strip dir/name.
     */
    public File makeFilmImage(List<File> frames, File dir, String name, Size size) {
        Bitmap film = Bitmap.createBitmap(size.getWidth() * Math.max(frames.size(), 1), size.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(film);
        for (int i = 0; i < frames.size(); i++) {
            Bitmap frame = JBitmapUtil.decodeSampledBitmap(frames.get(i), size);
            if (frame == null) continue;
            Rect dst = new Rect(i * size.getWidth(), 0, (i + 1) * size.getWidth(), size.getHeight());
            canvas.drawBitmap(frame, null, dst, null);
            frame.recycle();
        }
        File file = saveImage(film, new File(dir, name).getPath(),
                new Size(film.getWidth(), film.getHeight()));
        film.recycle();
        return file;
    }

    /**
     * Animated GIF of the frames, each scaled to size, shown delayMs each and looping. Calls
     * listener.onEncode(done, total) after each frame. Null (and no file) when it could not be written.
     */
    public File encodeGif(List<File> frames, Size size, String path, int delayMs, GifEncodingListener listener) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        int width = size.getWidth();
        int height = size.getHeight();
        int[] pixels = new int[width * height];
        ImageOptions options = new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS)
                .setDitherer(new NearestColorCache());
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            for (int i = 0; i < frames.size(); i++) {
                Bitmap frame = decodeAtSize(frames.get(i), size);
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                frame.recycle();
                encoder.addImage(pixels, width, options);
                if (listener != null) listener.onEncode(i + 1, frames.size());
            }
            encoder.finishEncoding();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "cannot encode " + path + ": " + e.getMessage());
            file.delete();
            return null;
        }
    }

    /**
     * H.264 MP4 of the frames at FoldioMediaFormat.SIZE_MP4, MP4_FPS frames a second. Calls
     * listener.onEncode(done, total) after each frame. Null (and no file) when it could not be written.
     */
    public File encodeMp4(List<File> frames, String path, Mp4EncodingListener listener) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Size size = FoldioMediaFormat.SIZE_MP4;
        int width = size.getWidth();
        int height = size.getHeight();
        int[] pixels = new int[width * height];
        FileChannelWrapper channel = null;
        try {
            channel = NIOUtils.writableChannel(file);
            SequenceEncoder encoder = new SequenceEncoder(channel, Rational.R(MP4_FPS, 1), Format.MOV,
                    Codec.H264, null);
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < frames.size(); i++) {
                Bitmap frame = decodeAtSize(frames.get(i), size);
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                frame.recycle();
                // jcodec keeps samples as signed bytes centred on 0
                for (int p = 0, o = 0; p < pixels.length; p++) {
                    rgb[o++] = (byte) (((pixels[p] >> 16) & 0xff) - 128);
                    rgb[o++] = (byte) (((pixels[p] >> 8) & 0xff) - 128);
                    rgb[o++] = (byte) ((pixels[p] & 0xff) - 128);
                }
                encoder.encodeNativeFrame(picture);
                if (listener != null) listener.onEncode(i + 1, frames.size());
            }
            encoder.finish();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "cannot encode " + path + ": " + e.getMessage());
            file.delete();
            return null;
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    /**
     * Maps each pixel to its nearest palette colour, looking each distinct colour up once (the
     * library's own ditherers search the palette for every pixel, seconds per 640 px frame).
     */
    private static class NearestColorCache implements Ditherer {
        @Override
        public Image dither(Image image, Set<Color> palette) {
            Map<Color, Color> nearest = new HashMap<>();
            Color[][] out = new Color[image.getHeight()][image.getWidth()];
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    Color color = image.getColor(x, y);
                    Color match = nearest.get(color);
                    if (match == null) {
                        match = color.getNearestColor(palette);
                        nearest.put(color, match);
                    }
                    out[y][x] = match;
                }
            }
            return Image.fromColors(out);
        }
    }

    private static Bitmap decodeAtSize(File frame, Size size) throws IOException {
        Bitmap bitmap = JBitmapUtil.decodeSampledBitmap(frame, size);
        if (bitmap == null) throw new IOException("cannot decode " + frame);
        if (bitmap.getWidth() == size.getWidth() && bitmap.getHeight() == size.getHeight()) return bitmap;
        Bitmap scaled = JBitmapUtil.resizeBitmap(bitmap, size.getWidth(), size.getHeight());
        bitmap.recycle();
        return scaled;
    }

    /**
     * A new zip path in cacheDir/export.
     */
    public String getExportFilePath(Context context) {
        File exportDir = new File(context.getCacheDir(), EXPORT_DIR);
        return new File(exportDir, "export_" + System.currentTimeMillis() + ".zip").getAbsolutePath();
    }
}
