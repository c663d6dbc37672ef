/*
 * Robolectric tests for many small app parts at once. The first test checks pure logic: command
 * strings, zip output, stored preferences, upload-key mapping and event-bus delivery. The second
 * builds IntroActivity and uses it as the Context for custom views, a toast and a dialog. The zip
 * checks write files into the app cache directory through the two helpers, and the event check
 * collects bus deliveries through onEvent into mEvents.
 */
package com.dralevik.foldio360;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dralevik.foldio360.bluetooth.BTCmd;
import com.dralevik.foldio360.commonview.ColorFilterButton;
import com.dralevik.foldio360.commonview.ColorFilterTextView;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;
import com.dralevik.foldio360.commonview.FoldioToast;
import com.dralevik.foldio360.gallery.GalleryView;
import com.dralevik.foldio360.gallery.SquareLayout;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.network.model.ResRequestUpload;
import com.dralevik.foldio360.util.PrefUtil;
import com.dralevik.foldio360.util.Propagate;
import com.dralevik.foldio360.util.ZipManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    /**
     * Creates missing parent folders first, so nested paths such as "a/1.jpg" can be written, then
     * returns the same file so a call can be used inline as an argument.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        return java.nio.file.Files.writeString(file.toPath(), text).toFile();
    }

    /**
     * Gives each entry as "name=content", decoding the content as UTF-8 and keeping the zip's own
     * order, so one list equality checks names, contents and order together.
     */
    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                names.add(entry.getName() + "=" + new String(file.getInputStream(entry).readAllBytes(),
                        StandardCharsets.UTF_8));
            }
        }
        return names;
    }

    /**
     * Receives each event posted on the app bus after register(this); the assertions expect them
     * here as maps, in posting order.
     */
    public void onEvent(Map<String, String> event) {
        mEvents.add(event);
    }

    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private final List<Map<String, String>> mEvents = new ArrayList<>();

    @Test
    public void commandsZipsPreferencesUploadNamesAndEvents() throws IOException {
        // Pins the exact command text, including the direction word each method produces and 1 or
        // 0 for the boolean.
        assertEquals("rotate(CW,90,1,10)", BTCmd.rotateLeft(90, 1, 10));
        assertEquals("rotate(CCW,0,0,5)", BTCmd.rotateRight(BTCmd.ROTATE_ANGLE_INFINITE, BTCmd.ROTATE_REPEAT, 5));
        assertEquals("cancel(1)", BTCmd.cancel(true));
        assertEquals("cancel(0)", BTCmd.cancel(false));

        MainApplication app = MainApplication.getContext();
        File dir = app.getCacheDir();
        File a = write(new File(dir, "a/1.jpg"), "one");
        File b = write(new File(dir, "b/1.jpg"), "two");
        List<String> progress = new ArrayList<>();
        // The names array supplies each file's folder inside the zip, and the callback is expected
        // to run once per file as done/total, giving "1/2" then "2/2".
        File zip = new ZipManager().zipMultipleDirs(new File[]{a, b}, new String[]{"a", "b"},
                new File(dir, "export/all.zip").getPath(), (done, total) -> progress.add(done + "/" + total));
        assertEquals(List.of("a/1.jpg=one", "b/1.jpg=two"), entries(zip));
        assertEquals(List.of("1/2", "2/2"), progress);
        // With zipFiles the entries carry bare file names, and a null progress callback must be
        // accepted.
        File single = new ZipManager().zipFiles(new File[]{a, write(new File(dir, "c/info.json"), "{}")},
                new File(dir, "export/one.zip").getPath(), null);
        assertEquals(List.of("1.jpg=one", "info.json={}"), entries(single));

        assertEquals("auto", PrefUtil.getFocusMode(app));
        PrefUtil.setFocusMode(app, "macro");
        // An empty focus mode is expected to leave the stored value unchanged, so "macro" is still
        // read back.
        PrefUtil.setFocusMode(app, "");
        assertEquals("macro", PrefUtil.getFocusMode(app));

        ResRequestUpload upload = new Gson().fromJson("{obj:{mp4:'k/m',film:'k/f',thumbApp:'k/a',"
                + "thumbWeb:'k/w',thumbGif:'k/g',singleShot:'k/s'}}", ResRequestUpload.class);
        StringBuilder keys = new StringBuilder();
        // Each posting file name, taken in array order, maps to one upload field: mp4, film,
        // thumbApp, thumbWeb, thumbGif, then singleShot.
        for (String name : FoldioMediaFormat.mArrPostingFileName) {
            keys.append(FoldioMediaFormat.mapFileNameParam(name, upload)).append(' ');
        }
        assertEquals("k/m k/f k/a k/w k/g k/s ", keys.toString());
        // A null upload response maps to "none".
        assertEquals("none", FoldioMediaFormat.mapFileNameParam("spin.mp4", null));

        app.getEventBus().register(this);
        Propagate.foldioDirDeleted("/captures/1");
        Propagate.postCompleted();
        // Events are asserted right after posting, so delivery is expected to be synchronous;
        // "dirPath" is present only for the deletion event.
        assertEquals(Map.of("event", "foldioDirDeleted", "dirPath", "/captures/1"), mEvents.get(0));
        assertEquals(Map.of("event", "postCompleted"), mEvents.get(1));
    }

    @Test
    public void introScreenAndViewParts() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // performClick returns true only when a click listener is attached.
        assertTrue(intro.findViewById(R.id.right).performClick());

        GalleryView gallery = new GalleryView(intro);
        // Selecting the upload tab is expected to show its underline, grey the library label and
        // hide the library underline.
        gallery.findViewById(R.id.uploadLayout).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.underlineUpload).getVisibility());
        assertEquals(0xff9B9B9B, ((TextView) gallery.findViewById(R.id.library)).getCurrentTextColor());
        assertEquals(View.GONE, gallery.findViewById(R.id.underlineLibrary).getVisibility());

        SquareLayout square = new SquareLayout(intro);
        square.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // A 200 by 50 exact measure gives a height of 200, so the layout takes its height from its
        // width.
        assertEquals(200, square.getMeasuredHeight());

        ColorFilterTextView selectDevice = new ColorFilterTextView(intro);
        // The tint depends on this id: this view is expected to get 0xFF888888 and the button
        // 0x4D000000.
        selectDevice.setId(R.id.selectDevice);
        ColorFilterButton button = new ColorFilterButton(intro);
        for (View view : new View[]{selectDevice, button}) {
            view.setBackground(new ColorDrawable(Color.BLUE));
            view.setPressed(true);
            int tint = view == selectDevice ? 0xFF888888 : 0x4D000000;
            assertEquals(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY), view.getBackground().getColorFilter());
            view.setPressed(false);
            // Releasing the press removes the filter altogether rather than leaving a neutral one.
            assertNull(view.getBackground().getColorFilter());
        }

        FoldioToast toast = new FoldioToast(intro, 120.7f);
        toast.setMessage("Saved");
        toast.show();
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
        // With the 120.7 argument, the toast is expected at the bottom with a y offset of 170.
        assertEquals(170, ShadowToast.getLatestToast().getYOffset());
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView()).getText());

        FoldioAlertDialog dialog = new FoldioAlertDialog(intro, "Delete?", FoldioAlertDialog.ButtonPosition.PositiveLeft);
        dialog.setNegativeButton("Cancel", v -> dialog.dismiss());
        dialog.show();
        // With PositiveLeft the left label is red, and the negative button sits on the right, so
        // clicking it runs the dismiss listener.
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.d_tv_left)).getCurrentTextColor());
        dialog.findViewById(R.id.d_tv_right).performClick();
        assertFalse(dialog.isShowing());
    }
}
