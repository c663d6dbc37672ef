/*
 * Checks that RotatableImageButton, RotatableTextView and RotatableButton paint turned by their
 * orientation, and that RotatableHelper steps an animated turn by the system clock. paintedBox
 * renders a view into a 100x100 bitmap and measures its opaque bounds, so a quarter turn shows as
 * swapped width and height. ShadowSystemClock moves the clock between draws to sample an animation
 * partway through and at its end.
 */
package com.naver.android.view.rotatableview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.naver.android.view.rotatableview.helper.RotatableHelper;
import com.naver.android.view.rotatableview.view.RotatableButton;
import com.naver.android.view.rotatableview.view.RotatableImageButton;
import com.naver.android.view.rotatableview.view.RotatableTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RotatableViewsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Draws the view at 100x100 and returns the {width, height} of what was painted. */
    private static int[] paintedBox(View view) {
        // Exact 100x100 specs and layout give every view the same canvas, so boxes drawn at
        // different orientations can be compared.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        int left = 100, top = 100, right = -1, bottom = -1;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // A pixel counts as painted when its alpha is above 128; if none is, the result is
                // -100 by -100.
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return new int[]{right - left + 1, bottom - top + 1};
    }

    @Test
    public void viewsTurnTheirDrawingAndImageButtonReportsTheEndOfAnAnimatedTurnOnce() {
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        RotatableImageButton button = new RotatableImageButton(mContext);
        // With no background and no padding, only the 20x10 red image is painted, so the box is
        // the image's own size.
        button.setBackground(null);
        button.setPadding(0, 0, 0, 0);
        button.setImageDrawable(new BitmapDrawable(mContext.getResources(), image));
        int[] ends = {0};
        button.setRotateEndListener(() -> ends[0]++);

        assertEquals(20, paintedBox(button)[0]);
        // A turn without animation swaps the box to 10x20 at once and does not call the end
        // listener.
        button.setOrientation(90, false);
        int[] turned = paintedBox(button);
        assertEquals(10, turned[0]);
        assertEquals(20, turned[1]);
        assertEquals(0, ends[0]);

        button.setOrientation(0, true);
        // No clock time has passed, so the animated turn back to 0 does not show yet.
        assertEquals(10, paintedBox(button)[0]);
        ShadowSystemClock.advanceBy(Duration.ofMillis(170));
        int[] halfway = paintedBox(button);
        // Partway through the turn, the tilted 20x10 image's bounds exceed 20 on both axes.
        assertTrue(halfway[0] > 20 && halfway[1] > 20);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertEquals(20, paintedBox(button)[0]);
        // After 470 ms in all the turn has ended and the listener has fired once; the next draw
        // leaves the count at one.
        assertEquals(1, ends[0]);
        paintedBox(button);
        assertEquals(1, ends[0]);

        for (TextView text : new TextView[]{new RotatableTextView(mContext, null), new RotatableButton(mContext)}) {
            text.setBackground(null);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20);
            text.setTextColor(Color.BLACK);
            text.setText("WWWW");
            int[] flat = paintedBox(text);
            // "WWWW" at 20 px is wider than tall, so a turn to 270 must swap the two sides, within
            // 2 px.
            assertTrue(flat[0] > flat[1]);
            ((Rotatable) text).setOrientation(270, false);
            int[] upright = paintedBox(text);
            assertEquals(flat[0], upright[1], 2);
            assertEquals(flat[1], upright[0], 2);
        }
    }

    @Test
    public void atOnceJumpsWhileAnimatedStepsTheShortWayAndInvalidatesUntilItArrives() {
        View view = new View(mContext);
        RotatableHelper helper = new RotatableHelper(view);

        helper.setOrientation(-90, false);
        // -90 is kept as 270, inside the 0..359 range.
        assertEquals(270, helper.updateCurrentDegreeAndView());

        helper.setOrientation(30, true);
        // With no time passed, the animated turn still reports its starting degree.
        assertEquals(270, helper.updateCurrentDegreeAndView());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(view).clearWasInvalidated();
        // From 270 to 30 the short way is forward 120 degrees through 360, so after 100 ms the
        // degree has risen by 27, and each moving step invalidates the view.
        assertEquals(297, helper.updateCurrentDegreeAndView());
        assertTrue(shadowOf(view).wasInvalidated());
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        shadowOf(view).clearWasInvalidated();
        assertEquals(30, helper.updateCurrentDegreeAndView());
        // After 500 ms in all it lands on 30, and that call does not invalidate; later calls stay
        // at 30.
        assertFalse(shadowOf(view).wasInvalidated());
        assertEquals(30, helper.updateCurrentDegreeAndView());
    }
}
