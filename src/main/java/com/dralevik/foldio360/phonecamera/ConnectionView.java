/*
 * A compound status panel that inflates one layout into itself and switches between display modes.
 * init looks up every child view once. Each set...Mode method then toggles the top progress, the
 * not-supported image, the button and the bottom progress. Most modes also set the title and
 * description strings and rebind the button's click listener. A mode sets only the views it names,
 * so anything it leaves alone keeps the state the previous call gave it. Callers can switch modes
 * in any order, but should know which views each mode skips.
 */
package com.dralevik.foldio360.phonecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralevik.foldio360.R;

public class ConnectionView extends LinearLayout {
    private final String TAG = ConnectionView.class.getSimpleName();

    /**
     * Fetched in init and shared by every mode method; all three constructors run init, so these
     * are set before any mode call.
     */
    private TextView mTitle;
    private TextView mDescription;
    /**
     * mButton contains mBtnSelectDevice, so hiding mButton also hides the clickable label inside
     * it.
     */
    private View mButton;
    private TextView mBtnSelectDevice;

    /**
     * Shown only by setNotSupportedMode; every other mode sets it GONE.
     */
    private View mNotSupported;
    /**
     * The top progress is visible only in connecting mode; the bottom progress is visible only in
     * rendering and canceling modes, where the button is hidden.
     */
    private View mTopProgress;
    private View mBottomProgress;

    /**
     * Each constructor calls init, so the panel is built the same way whether it is created in
     * code or inflated from XML with attributes or a style.
     */
    public ConnectionView(Context context) {
        super(context);
        init(context);
    }

    public ConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConnectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflating with this as root attaches the layout's children to this LinearLayout; the lookups
     * must come after it, or findViewById finds nothing.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_connection_view, this);

        mTitle = findViewById(R.id.tv_title);
        mDescription = findViewById(R.id.desc);
        mButton = findViewById(R.id.button);
        mBtnSelectDevice = mButton.findViewById(R.id.selectDevice);
        mTopProgress = findViewById(R.id.topProgress);
        mNotSupported = findViewById(R.id.img_device);
        mBottomProgress = findViewById(R.id.bottomProgress);
    }

    /**
     * Shows only the top progress and the device-selection button; title and description are
     * hidden, but their text is not changed.
     */
    public void setConnectingMode(OnClickListener listener) {
        mTopProgress.setVisibility(VISIBLE);
        mTitle.setVisibility(GONE);
        mDescription.setVisibility(GONE);
        mNotSupported.setVisibility(GONE);

        // Connecting and select-device modes use the button_text background; every other mode that
        // shows the button uses info_text.
        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_button_text);
        mBtnSelectDevice.setText(R.string.select_devie);

        mButton.setVisibility(VISIBLE);
        // setOnClickListener replaces the handler bound by the previous mode, so only the latest
        // caller's listener reacts to taps.
        mBtnSelectDevice.setOnClickListener(listener);
        mBottomProgress.setVisibility(GONE);
        Log.d(TAG, "setConnectingMode");
    }

    public void setBTOffMode(OnClickListener listener) {
        mTitle.setText(R.string.bt_off);
        mDescription.setText(R.string.bt_off_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_info_text);
        mBtnSelectDevice.setText(R.string.setting);
        mBtnSelectDevice.setOnClickListener(listener);

        mButton.setVisibility(VISIBLE);
        mBottomProgress.setVisibility(GONE);
        Log.d(TAG, "setBTOffMode");
    }

    /**
     * Matches setBTOffMode in visibility; only the strings, the background and the listener
     * differ.
     */
    public void setSelectDeviceMode(OnClickListener listener) {
        mTitle.setText(R.string.bt_not_connected);
        mDescription.setText(R.string.bt_not_connected_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_button_text);
        mBtnSelectDevice.setText(R.string.select_devie);
        mBtnSelectDevice.setOnClickListener(listener);

        mButton.setVisibility(VISIBLE);
        mBottomProgress.setVisibility(GONE);

        Log.d(TAG, "setSelectDeviceMode");
    }

    /**
     * Differs from setRotating90DegreeMode only in its title and description strings; both show a
     * stop label.
     */
    public void setRotatingMode(OnClickListener listener) {
        mTitle.setText(R.string.control_moving);
        mDescription.setText(R.string.control_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_info_text);
        mBtnSelectDevice.setText(R.string.stop);

        mButton.setVisibility(VISIBLE);
        mBtnSelectDevice.setOnClickListener(listener);
        mBottomProgress.setVisibility(GONE);

        Log.d(TAG, "setRotatingMode");
    }

    /**
     * Shows the not-supported image with its title and description, but never touches mButton or
     * its listener. The button stays as the previous mode left it.
     */
    public void setNotSupportedMode() {
        mTitle.setText(R.string.bt_not_supported);
        mDescription.setText(R.string.bt_lt_not_supported_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(VISIBLE);
        mTopProgress.setVisibility(GONE);
        mBottomProgress.setVisibility(GONE);

        Log.d(TAG, "setSelectDeviceMode");
    }

    /**
     * Processing state with a cancel label; setShootingMode reuses the same description under a
     * recording title.
     */
    public void setTakingPictureMode(OnClickListener listener) {
        mTitle.setText(R.string.processing);
        mDescription.setText(R.string.processing_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_info_text);
        mBtnSelectDevice.setText(R.string.cancel);
        mBtnSelectDevice.setOnClickListener(listener);

        mButton.setVisibility(VISIBLE);
        mBottomProgress.setVisibility(GONE);

        Log.d(TAG, "setSelectDeviceMode");
    }
    public void setShootingMode(boolean isStop, OnClickListener listener) {
        mTitle.setText(R.string.recording);
        mDescription.setText(R.string.processing_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_info_text);
        // isStop picks the label: true shows stop, false shows cancel. The listener is bound in
        // both cases.
        mBtnSelectDevice.setText(isStop ? R.string.stop : R.string.cancel);
        mBtnSelectDevice.setOnClickListener(listener);

        mButton.setVisibility(VISIBLE);
        mBottomProgress.setVisibility(GONE);

        Log.d(TAG, "setSelectDeviceMode");
    }

    /**
     * Hides the button and shows the bottom progress, leaving no tap target; the listener bound
     * earlier stays attached to the hidden label.
     */
    public void setRenderingMode() {
        mTitle.setText(R.string.rendering);
        mDescription.setText(R.string.processing_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mButton.setVisibility(GONE);
        mBottomProgress.setVisibility(VISIBLE);

        Log.d(TAG, "setSelectDeviceMode");
    }

    public void setRotating90DegreeMode(OnClickListener listener) {

        mTitle.setText(R.string.rotating);
        mDescription.setText(R.string.processing_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mBtnSelectDevice.setBackgroundResource(R.drawable.shape_rectangle_connection_info_text);
        mBtnSelectDevice.setText(R.string.stop);
        mBtnSelectDevice.setOnClickListener(listener);

        mButton.setVisibility(VISIBLE);
        mBottomProgress.setVisibility(GONE);

        Log.d(TAG, "setRotating90DegreeMode");
    }

    /**
     * Changes only the title text, not visibility. Any later mode call overwrites it, except
     * setConnectingMode, which hides the title without setting text.
     */
    public void updateTitle(String s) {
        mTitle.setText(s);
    }

    /**
     * Returns the title as currently shown, including text set through updateTitle.
     */
    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * Same visibility as setRenderingMode; only the title string differs.
     */
    public void setCancelingMode() {
        mTitle.setText(R.string.canceling);
        mDescription.setText(R.string.processing_desc);

        mTitle.setVisibility(VISIBLE);
        mDescription.setVisibility(VISIBLE);
        mNotSupported.setVisibility(GONE);
        mTopProgress.setVisibility(GONE);

        mButton.setVisibility(GONE);
        mBottomProgress.setVisibility(VISIBLE);

        Log.d(TAG, "CancelingMode");
    }
}
