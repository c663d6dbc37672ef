/*
 * Checks the upgrade screens: PurchaseDialogFragment in its "A" and "B" types, and
 * ResolutionPurchaseActivity. Each pager is clicked through with the next and back buttons while
 * the three-dot indicator is read back. In the shown cases, buying leaves isPurchasedPro false and
 * the screen open. The try button changes the edit trial flags and sends one broadcast per changed
 * feature, and cancel only closes the dialog. Preferences are read through PrefUtil, and
 * broadcasts from the application's shadow.
 */
package com.dralevik.foldio360.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs everything queued on the main looper, so fragment commits and page changes are done
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Which of the three dots are filled, e.g. "-x-". */
    private String dots(View root) {
        CircleAnimIndicator indicator = root.findViewById(R.id.circleAnimIndicator);
        // Dots are compared by identity with the ConstantState of oval_filled, so a dot counts as
        // filled only when its drawable shares that state.
        Object filled = mApp.getDrawable(R.drawable.oval_filled).getConstantState();
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            dots.append(((ImageView) indicator.getChildAt(i)).getDrawable().getConstantState() == filled ? 'x' : '-');
        }
        return dots.toString();
    }

    /** Next twice (the last page stays), back once: page and dot move together. */
    private void pageThrough(View root, int pagerId) {
        ViewPager pager = root.findViewById(pagerId);
        assertEquals("x--", dots(root));
        // Three clicks from page 0 give two moves, and the third lands on the last page, which
        // must stay put.
        for (int i = 0; i < 3; i++) {
            root.findViewById(R.id.purchase_viewpager_next_button).performClick();
            idle();
        }
        assertEquals(2, pager.getCurrentItem());
        assertEquals("--x", dots(root));
        root.findViewById(R.id.purchase_viewpager_back_button).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("-x-", dots(root));
    }

    private PurchaseDialogFragment show(Activity activity, String type, String from, String target) {
        PurchaseDialogFragment dialog = PurchaseDialogFragment.newInstance(type, from, target);
        // The activity must be an AppCompatActivity for its support fragment manager; idling
        // commits the show.
        dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "tag");
        idle();
        return dialog;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Collects every broadcast sent through the application during this test, in the order
        // sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void dialogPagesBuyingStaysUnpaidAndTryTurnsTrialOn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PurchaseDialogFragment dialog = show(activity, "A", "Edit", "bgfill");
        View root = dialog.getView();
        assertEquals(activity.getString(R.string.upgrade_to_pro_description_a),
                ((TextView) root.findViewById(R.id.purchase_description)).getText().toString());
        assertEquals(activity.getString(R.string.trial),
                ((TextView) root.findViewById(R.id.not_to_purchase_just_try_button)).getText().toString());
        pageThrough(root, R.id.viewpager_purchase_in_dlg);

        // Pressing the pro button leaves the dialog showing and isPurchasedPro false.
        root.findViewById(R.id.purchase_pro_button).performClick();
        idle();
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(PrefUtil.getBoolean(activity, "isPurchasedPro", false));

        // Trying sets the bgfill edit trial flag, sends the bgfill broadcast and dismisses the
        // dialog, so getDialog returns null.
        root.findViewById(R.id.not_to_purchase_just_try_button).performClick();
        idle();
        assertTrue(PrefUtil.getBoolean(activity, "isTrialModeOfBgFillForEdit", false));
        assertEquals(List.of("com.dralevik.foldio360.BROADCAST_SELECT_EDIT_BGFILL"), broadcasts());
        assertNull(dialog.getDialog());
        assertFalse(PrefUtil.getBoolean(activity, "isPurchasedPro", false));
    }

    @Test
    public void typeBEndsEditTrialsAndCancelOnlyCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Both edit trials are switched on first, so that the type "B" try can be seen turning
        // them off.
        PrefUtil.putBoolean(activity, "isTrialModeOfBgFillForEdit", true);
        PrefUtil.putBoolean(activity, "isTrialModeOfRadarForEdit", true);

        View root = show(activity, "B", "Edit", "saving").getView();
        assertEquals(activity.getString(R.string.upgrade_to_pro_description_b),
                ((TextView) root.findViewById(R.id.purchase_description)).getText().toString());
        root.findViewById(R.id.not_to_purchase_just_try_button).performClick();
        idle();
        // These reads default to true, so the checks pass only if false was actually stored.
        assertFalse(PrefUtil.getBoolean(activity, "isTrialModeOfBgFillForEdit", true));
        assertFalse(PrefUtil.getBoolean(activity, "isTrialModeOfRadarForEdit", true));
        assertEquals(List.of("com.dralevik.foldio360.BROADCAST_SELECT_EDIT_BGFILL",
                "com.dralevik.foldio360.BROADCAST_SELECT_EDIT_RADAR"), broadcasts());

        PurchaseDialogFragment radar = show(activity, "A", "Edit", "radar");
        // Cancel closes the radar dialog without turning that trial on and without adding a
        // broadcast, so the count stays at 2.
        radar.getView().findViewById(R.id.cancel_purchase).performClick();
        idle();
        assertNull(radar.getDialog());
        assertFalse(PrefUtil.getBoolean(activity, "isTrialModeOfRadarForEdit", false));
        assertEquals(2, broadcasts().size());
    }

    @Test
    public void resolutionPurchaseShowsMaxResolutionPagesAndBuyingStaysUnpaid() {
        // From a stored maximum of 3000 by 2000, the text reads 2000 X 2000.
        PrefUtil.putInt(mApp, "MaxResolutionWidth", 3000);
        PrefUtil.putInt(mApp, "MaxResolutionHeight", 2000);
        ResolutionPurchaseActivity activity = Robolectric.buildActivity(ResolutionPurchaseActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("2000 X 2000",
                ((TextView) activity.findViewById(R.id.large_resolution_text_view)).getText().toString());
        pageThrough(root, R.id.viewpager_purchase);

        // Buying here neither finishes the activity, nor sets isPurchasedPro, nor starts another
        // activity.
        activity.findViewById(R.id.purchase_pro_button).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertFalse(PrefUtil.getBoolean(activity, "isPurchasedPro", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
