/*
 * Full-screen activity version of the upgrade screen. It shows a three-page image pager with dots,
 * back and next buttons, a purchase button and a label with the largest square resolution.
 * onCreate builds the pager and indicator, wires clicks, then creates and initializes the billing
 * processor that purchaseProduct and onActivityResult use. Its onProductPurchased callback stores
 * the pro flag and finishes the activity. Unlike the dialog version, it has no trial or cancel
 * button.
 */
package com.dralevik.foldio360.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.util.PrefUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResolutionPurchaseActivity extends AppCompatActivity implements View.OnClickListener, BillingProcessor.IBillingHandler {
    private final String TAG = ResolutionPurchaseActivity.class.getSimpleName();
    /**
     * This is the same preference key PurchaseDialogFragment writes, so a purchase made through
     * either screen sets the same flag.
     */
    private final String IS_PURCHASED_PRO = "isPurchasedPro";
    private String productId;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private CircleAnimIndicator circleAnimIndicator;
    private List<String> numberList;
    private BillingProcessor bp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resolution_purchase);
        productId = getString(R.string.product_id);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.viewpager_purchase);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        circleAnimIndicator = findViewById(R.id.circleAnimIndicator);

        // Both dimensions default to 4080 when nothing has been stored.
        int maxResolutionWidth = PrefUtil.getInt(ResolutionPurchaseActivity.this, "MaxResolutionWidth", 4080);
        int maxResolutionHeight = PrefUtil.getInt(ResolutionPurchaseActivity.this, "MaxResolutionHeight", 4080);
        // The smaller side gives a square label. For example, width 4080 and height 2040 display
        // "2040 X 2040".
        int maxRes = Math.min(maxResolutionWidth, maxResolutionHeight);
        TextView maxResolutionTv = findViewById(R.id.large_resolution_text_view);
        maxResolutionTv.setText(maxRes + " X " + maxRes);

        initData();
        initIndicator();
        setClickListener(this);

        // bp is assigned only here; purchaseProduct, onActivityResult and onDestroy all use it.
        bp = new BillingProcessor(this, getString(R.string.in_app_billing_license_key), this);

        /*
         * BillingProcessor#release() is called in onDestroy() to unbind from the in-app billing service.
         */
        bp.initialize();
        // Loading owned purchases lets isPurchased skip the purchase flow for a product the user
        // already has.
        bp.loadOwnedPurchasesFromGoogle();
    }

    @Override
    public void onDestroy() {
        if (bp != null) {
            // Releasing here unbinds from the billing service when the activity is destroyed.
            bp.release();
        }

        super.onDestroy();
    }

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // This keeps the selected dot in step with both swipes and button presses.
            circleAnimIndicator.selectDot(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private void initData() {
        // Only the size of this list matters: its three entries give three dots, matching
        // getCount.
        numberList = new ArrayList<>(Arrays.asList("1", "2", "3"));
    }

    private void initIndicator() {
        circleAnimIndicator.setItemMargin(15);
        circleAnimIndicator.setAnimDuration(300);
        circleAnimIndicator.createDotPanel(numberList.size(), R.drawable.oval_empty, R.drawable.oval_filled);
    }

    public void setClickListener(View.OnClickListener listener) {
        findViewById(R.id.purchase_viewpager_back_button).setOnClickListener(listener);
        findViewById(R.id.purchase_viewpager_next_button).setOnClickListener(listener);
        findViewById(R.id.purchase_pro_button).setOnClickListener(listener);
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
                // A back press on page 0 does nothing.
                current = mViewPager.getCurrentItem();
                if (current > 0) {
                    mViewPager.setCurrentItem(current - 1);
                }
                break;
            }
            case R.id.purchase_viewpager_next_button: {
                current = mViewPager.getCurrentItem();
                // The hard-coded 2 is the last index of the three pages and must change together
                // with getCount.
                if (current < 2) {
                    mViewPager.setCurrentItem(current + 1);
                }
                break;
            }

        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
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

    private void purchaseProduct(String productId) {
        // An owned product starts no purchase flow, so the click has no visible effect.
        if (!bp.isPurchased(productId)) {
            bp.purchase(this, productId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing processor does not handle fall through to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // Only the product id read from resources in onCreate sets the pro flag and closes the
        // screen.
        if (productId.equals(this.productId)) {
            PrefUtil.putBoolean(ResolutionPurchaseActivity.this, IS_PURCHASED_PRO, true);
            finish();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int i, @Nullable Throwable throwable) {
        // 1: the user canceled the purchase
        if (i == 1) return;
        // Every other error code is shown as a raw number in a short toast.
        Toast.makeText(this, "Error code: " + i, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
    /*
     * Called when BillingProcessor was initialized and it's ready to purchase
     */
    }
}
