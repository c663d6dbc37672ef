package com.dralevik.foldio360.mediaprocessing;

import android.graphics.BitmapFactory;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reads media files back for the tests (GIF with ImageIO, MP4 with jcodec's demuxer) and waits for
 * background work while running the main looper.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** Runs the main looper until done holds; fails after two minutes. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** "frames width x height delay ms" of a GIF. */
    public static String gif(File file) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            IIOMetadataNode gce = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                    .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
            return reader.getNumImages(true) + " " + reader.getWidth(0) + "x" + reader.getHeight(0) + " "
                    + Integer.parseInt(gce.getAttribute("delayTime")) * 10 + " ms";
        }
    }

    /** "frames width x height" of an H.264 MP4. */
    public static String mp4(File file) throws IOException {
        try (FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta();
            assertEquals(Codec.H264, meta.getCodec());
            org.jcodec.common.model.Size size = meta.getVideoCodecMeta().getSize();
            return meta.getTotalFrames() + " " + size.getWidth() + "x" + size.getHeight();
        }
    }

    /** "width x height" of an image file. */
    public static String image(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    /** Entry names of a zip, sorted. */
    public static List<String> zip(File file) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }
}
