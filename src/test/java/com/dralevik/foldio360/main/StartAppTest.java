/*
 * Walks the app's start path against the StandIn server and writes a PNG of each screen it
 * reaches. The test signs up and then signs in through EntryActivity's form, and follows the
 * intent that activity started into GalleryActivity. It opens the uploaded tab and waits for the
 * profile name to appear. Finally it checks that a fresh EntryActivity, with the token still kept,
 * forwards straight to the gallery. saveScreen idles the main looper before drawing, so pending
 * layout and loads show in each image.
 */
package com.dralevik.foldio360.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.GalleryActivity;
import com.dralevik.foldio360.network.StandIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 and the start command: the app starts at EntryActivity against the stand-in server, signs
 * up and in through its form and reaches the gallery; each screen is saved as target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    @Test
    public void signsUpAndInThroughTheFormThenOpensTheGallery() throws Exception {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.et_email)).setText("start@example.com");
        ((EditText) entry.findViewById(R.id.et_password)).setText("secret");
        final TextView message = entry.findViewById(R.id.tv_entry_message);
        entry.findViewById(R.id.btn_sign_up).performClick();
        // Sign-up only posts a message and keeps the form open; the sign-in that follows reuses
        // the same fields.
        StandIn.waitFor(() -> message.length() > 0);
        assertEquals("Account created. Please sign in.", message.getText().toString());
        saveScreen(entry, "1-sign-in-form");

        entry.findViewById(R.id.btn_sign_in).performClick();
        // A successful sign-in finishes the entry screen after starting the gallery.
        StandIn.waitFor(entry::isFinishing);
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        // Builds the gallery from the intent that EntryActivity started, so it receives the same
        // extras.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
        saveScreen(gallery, "2-gallery");
        gallery.findViewById(R.id.uploadLayout).performClick();
        // The profile loads asynchronously; its name field shows the address used to sign up.
        StandIn.waitFor(() -> "start@example.com".equals(
                ((TextView) gallery.findViewById(R.id.tv_name)).getText().toString()));
        saveScreen(gallery, "3-gallery-uploaded");

        // Started again with the token kept, the app goes straight to the gallery.
        EntryActivity again = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // The token kept from the sign-in makes EntryActivity finish at once and start the
        // gallery.
        assertTrue(again.isFinishing());
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static void saveScreen(Activity activity, String name) throws Exception {
        // One second of looper time lets queued layout and image work finish before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so every saved screen matches the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory, and mkdirs creates
        // target/screens when it is missing.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
