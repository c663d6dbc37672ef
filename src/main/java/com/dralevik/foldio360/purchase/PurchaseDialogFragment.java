/*
 * Shows a full-screen upgrade dialog with a three-page image pager, dot indicator, purchase button
 * and a second button whose label and effect depend on the type, from and target arguments.
 * onCreate reads those arguments, and onCreateView builds the pager. It then calls initData, which
 * creates the billing processor and fills numberList, before initIndicator, which sizes the dots
 * from numberList. Purchases go through the billing processor, whose onProductPurchased callback
 * stores the pro flag and removes the dialog. The other button writes trial flags through
 * setTrialMode, which also broadcasts, and then dismisses.
 */
package com.dralevik.foldio360.purchase;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.util.PrefUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseDialogFragment extends AppCompatDialogFragment
        implements View.OnClickListener, BillingProcessor.IBillingHandler {
    private final String TAG = PurchaseDialogFragment.class.getSimpleName();
    /**
     * These keys are constant variables, which is what lets setTrialMode use them as switch case
     * labels. The three trial keys are also the only ones that trigger a broadcast there.
     */
    private final String IS_TRIAL_MODE_OF_BGFILL = "isTrialModeOfBgFill";
    private final String IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT = "isTrialModeOfBgFillForEdit";
    private final String IS_TRIAL_MODE_OF_RADAR_FOR_EDIT = "isTrialModeOfRadarForEdit";
    /**
     * This is the same preference key that ResolutionPurchaseActivity writes after a purchase.
     */
    private final String IS_PURCHASED_PRO = "isPurchasedPro";
    private String productId;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private View mRoot;
    private CircleAnimIndicator circleAnimIndicator;
    private List<String> numberList;
    private BillingProcessor bp;
    /**
     * onCreateView and onClick compare mType with "A" and "B", mFrom with "Edit" and "Main", and
     * mTarget with "bgfill" and "radar".
     */
    private String mType;
    private String mFrom;
    private String mTarget;
    public static ArrayList<SkuDetails> products;

    public static PurchaseDialogFragment newInstance(String type, String from, String target) {
        PurchaseDialogFragment dialogFragment = new PurchaseDialogFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("from", from);
        args.putString("target", target);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mType, mFrom and mTarget stay null.
        if (getArguments() == null) return;
        mType = getArguments().getString("type");
        mFrom = getArguments().getString("from");
        mTarget = getArguments().getString("target");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // onProductPurchased compares against this id, so only this product sets the pro flag.
        productId = getString(R.string.product_id);
        mRoot = inflater.inflate(R.layout.dialog_purchase, container, false);
        Dialog dialog = getDialog();
        // A transparent window background leaves only the inflated layout visible; onStart later
        // stretches the window to full screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Tapping outside does not close the dialog, so it leaves only through the cancel or trial
        // button or a completed purchase.
        dialog.setCanceledOnTouchOutside(false);

        // The pages are fragments nested inside this dialog fragment, so they use the child
        // fragment manager.
        FragmentManager childFragmentManager = getChildFragmentManager();
        mSectionsPagerAdapter = new SectionsPagerAdapter(childFragmentManager);
        mViewPager = mRoot.findViewById(R.id.viewpager_purchase_in_dlg);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        circleAnimIndicator = mRoot.findViewById(R.id.circleAnimIndicator);

        TextView description = mRoot.findViewById(R.id.purchase_description);
        Button purchaseJustTry = mRoot.findViewById(R.id.not_to_purchase_just_try_button);
        if (getActivity() != null) {
            // Type "A" offers a trial button; any other type gets description B and an OK label.
            if (mType.equals("A")) {
                description.setText(getActivity().getString(R.string.upgrade_to_pro_description_a));
                purchaseJustTry.setText(getActivity().getString(R.string.trial));
            } else {
                description.setText(getActivity().getString(R.string.upgrade_to_pro_description_b));
                purchaseJustTry.setText(getActivity().getString(R.string.ok));
            }
        }

        // initIndicator relies on numberList, which initData fills, so initData must run first.
        initData();
        initIndicator();
        setClickListener(this);
        return mRoot;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window sizing is done here so it applies to the dialog's window once started;
        // MATCH_PARENT in both directions makes it fill the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // This keeps the highlighted dot in step with both swipes and back/next presses.
            circleAnimIndicator.selectDot(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public void onDestroy() {
        // bp stays null when initData returned early because no activity was attached.
        if (bp != null) {
            bp.release();
        }

        super.onDestroy();
    }

    private void initData() {
        if (getActivity() == null) return;
        // Only the size of this list matters: its three entries give three dots, matching the
        // adapter's count of 3.
        numberList = new ArrayList<>(Arrays.asList("1", "2", "3"));
        bp = new BillingProcessor(getActivity(), getString(R.string.in_app_billing_license_key), this);
        bp.initialize();
        // Loading owned purchases lets isPurchased in purchaseProduct see products the user
        // already owns.
        bp.loadOwnedPurchasesFromGoogle();
    }

    private void initIndicator() {
        circleAnimIndicator.setItemMargin(15);
        circleAnimIndicator.setAnimDuration(300);
        circleAnimIndicator.createDotPanel(numberList.size(), R.drawable.oval_empty, R.drawable.oval_filled);
    }

    public void setClickListener(View.OnClickListener listener) {
        mRoot.findViewById(R.id.purchase_viewpager_back_button).setOnClickListener(listener);
        mRoot.findViewById(R.id.purchase_viewpager_next_button).setOnClickListener(listener);
        mRoot.findViewById(R.id.cancel_purchase).setOnClickListener(listener);
        mRoot.findViewById(R.id.purchase_pro_button).setOnClickListener(listener);
        mRoot.findViewById(R.id.not_to_purchase_just_try_button).setOnClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        int current;
        switch (view.getId()) {
            case R.id.purchase_pro_button: {
                purchaseProduct(productId);
                break;
            }
            case R.id.purchase_viewpager_back_button: {
                // The bounds 0 and 2 are the first and last of the three pages; going past them
                // does nothing.
                current = mViewPager.getCurrentItem();
                if (current > 0) {
                    mViewPager.setCurrentItem(current - 1);
                }
                break;
            }
            case R.id.purchase_viewpager_next_button: {
                current = mViewPager.getCurrentItem();
                // The hard-coded 2 is the last page index and must change together with getCount.
                if (current < 2) {
                    mViewPager.setCurrentItem(current + 1);
                }
                break;
            }
            case R.id.not_to_purchase_just_try_button: {
                // Outcomes by argument: Edit, A, bgfill sets the edit bgfill flag true; Edit, A,
                // radar sets the edit radar flag true; Edit, B sets both edit flags false; Main, A
                // sets the bgfill trial flag true; Main, B sets it false. Any other combination
                // writes nothing but still dismisses.
                if (mFrom.equals("Edit")) {
                    if (mType.equals("A")) {
                        if (mTarget.equals("bgfill")) {
                            setTrialMode(IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT, true);
                        } else if (mTarget.equals("radar")) {
                            setTrialMode(IS_TRIAL_MODE_OF_RADAR_FOR_EDIT, true);
                        }
                    } else if (mType.equals("B")) {
                        setTrialMode(IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT, false);
                        setTrialMode(IS_TRIAL_MODE_OF_RADAR_FOR_EDIT, false);
                    }
                } else if (mFrom.equals("Main")) {
                    if (mType.equals("A")) {
                        setTrialMode(IS_TRIAL_MODE_OF_BGFILL, true);
                    } else if (mType.equals("B")) {
                        setTrialMode(IS_TRIAL_MODE_OF_BGFILL, false);
                    }
                }
            }
            // falls through: the dialog is dismissed after the trial choice
            case R.id.cancel_purchase: {
                dismiss();
                break;
            }
        }
    }

    class SectionsPagerAdapter extends FragmentPagerAdapter {
        SparseArray<Fragment> fragments = new SparseArray<>();

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 0..2 map to MediaFragment sections 1..3.
            return MediaFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * The preference is written first for any key. Only the three trial keys then send a
     * broadcast; any other key returns after saving. The intent has no extras, so receivers must
     * read the saved value. For example, setTrialMode(IS_TRIAL_MODE_OF_RADAR_FOR_EDIT, false)
     * stores false and then sends the edit-radar action.
     */
    private void setTrialMode(String mode, boolean isTrial) {
        PrefUtil.putBoolean(getContext(), mode, isTrial);
        String broadcastString;
        switch (mode) {
            case IS_TRIAL_MODE_OF_BGFILL:
                broadcastString = "com.dralevik.foldio360.BROADCAST_TRIAL_BGFILL_ON";
                break;
            case IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT:
                broadcastString = "com.dralevik.foldio360.BROADCAST_SELECT_EDIT_BGFILL";
                break;
            case IS_TRIAL_MODE_OF_RADAR_FOR_EDIT:
                broadcastString = "com.dralevik.foldio360.BROADCAST_SELECT_EDIT_RADAR";
                break;
            default:
                return;
        }
        Intent intent = new Intent(broadcastString);
        // When detached, the flag is still saved but no broadcast goes out.
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    private void purchaseProduct(String productId) {
        if (getActivity() == null) return;
        // If the product is already owned, the click starts no purchase flow and does nothing
        // visible.
        if (!bp.isPurchased(productId)) {
            bp.purchase(getActivity(), productId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first; only results it does not handle reach the
        // superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        if (getActivity() == null) return;
        bp.getPurchaseListingDetails(productId);
        // Purchases of any other product id are ignored here.
        if (productId.equals(this.productId)) {
            PrefUtil.putBoolean(getActivity(), IS_PURCHASED_PRO, true);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The dialog removes itself from the activity's fragment manager and then pops the
            // back stack.
            fragmentManager.beginTransaction().remove(this).commit();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, @Nullable Throwable throwable) {
        // Errors arriving after the dialog is detached are dropped without a toast.
        if (getActivity() == null) return;
        // 1: the user canceled the purchase
        if (i == 1) return;
        // Every other error shows its raw numeric code.
        Toast.makeText(getActivity(), "Error code: " + i, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
        /*
        * Called when BillingProcessor was initialized and it's ready to purchase
        */
    }
}
