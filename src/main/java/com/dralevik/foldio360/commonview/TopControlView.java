/*
 * A compound control that inflates the top toolbar layout into itself and drives its icons and
 * three seek bars for light, color and background fill. The host supplies ranges and listeners
 * through the initSeekBar methods and one click listener for the icons, then switches between a
 * seek bar and the icon row with showSeekBar and hideSeekBar, passing the same type code to both.
 * A lock overlay slides over the controls in setDisableMode and back out in setEnableMode.
 */
package com.dralevik.foldio360.commonview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dralevik.foldio360.R;

public class TopControlView extends RelativeLayout
{
	private final String TAG = TopControlView.class.getSimpleName();
	/**
	 * Refers to the same icoGrid view as mGrid; one field swaps its image, the other toggles its
	 * visibility.
	 */
	private ImageView mGuideIco;
	private SeekBar mTopSeekBarBgFill, mTopSeekBarLight, mTopSeekBarColor;
	public final int GUIDE_SQUARE = 0;
	public final int GUIDE_CIRCLE = 1;
	public final int GUIDE_HORIZON = 2;
	public final int GUIDE_GRID = 3;
	private  ImageView mBgFillIco;
	private View mLight;
	private View  mColor;
	private View mGrid;
	private View mInfoHide;
	private View mIcoInfo;
	private View mIcoHide;
	private View mLock;

	/**
	 * Private, so callers pass the raw codes 1 light, 2 color or 3 background fill to the seek bar
	 * and icon methods.
	 */
	private final int SEEKBAR_LIGHT = 1;
	private final int SEEKBAR_COLOR = 2;
	private final int SEEKBAR_BG_FILL = 3;
	public TopControlView(Context context)
	{
		super(context);
		init(context);
	}

	public TopControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public TopControlView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs from every constructor, so all fields are set before any public method; passing this as
	 * root attaches the inflated views directly to this layout.
	 */
	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.layout_top_control, this);

		mGuideIco = findViewById(R.id.icoGrid);
		mTopSeekBarBgFill = findViewById(R.id.top_seek_bar_bg_fill);
		mTopSeekBarLight = findViewById(R.id.top_seek_bar_light);
		mTopSeekBarColor = findViewById(R.id.top_seek_bar_color);
		mBgFillIco = findViewById(R.id.icoBgFill);
		mLight = findViewById(R.id.icoLight);
		mColor = findViewById(R.id.icoColor);
		mGrid = findViewById(R.id.icoGrid);
		mInfoHide = findViewById(R.id.info_hide);
		mIcoInfo = mInfoHide.findViewById(R.id.icoInfo);
		mIcoHide = mInfoHide.findViewById(R.id.icoHide);
		mLock = findViewById(R.id.top_control_lock);
	}

	/**
	 * Disabled icons stay visible at 30 percent opacity and no longer fire clicks.
	 */
	public void setBgFillEnable(boolean enable){
		mBgFillIco.setEnabled(enable);
		if(enable)
			mBgFillIco.setAlpha(1f);
		else
			mBgFillIco.setAlpha(0.3f);
	}

	public void setLightEnable(boolean enable)
	{
		mLight.setEnabled(enable);
		if(enable)
			mLight.setAlpha(1f);
		else
			mLight.setAlpha(0.3f);
	}

	public void setColorEnable(boolean enable){
		mColor.setEnabled(enable);
		if(enable)
			mColor.setAlpha(1f);
		else
			mColor.setAlpha(0.3f);
	}

	public void setProgressLight(int level){
		mTopSeekBarLight.setProgress(level);
	}
	public int getProgressLight(){
		return mTopSeekBarLight.getProgress();
	}

	public void setProgressBgFill(int level){
		mTopSeekBarBgFill.setProgress(level);
	}
	public int getProgressBgFill(){
		return mTopSeekBarBgFill.getProgress();
	}

	public void setProgressColor(int level){
		mTopSeekBarColor.setProgress(level);
	}
	public int getProgressColor(){
		return mTopSeekBarColor.getProgress();
	}

	/**
	 * Adds diff to the current height, so calls accumulate: 100 with diff 40 gives 140, and a
	 * later -40 restores 100. Needs layout params from a parent and a fixed pixel height.
	 */
	public void setBG(boolean check, int diff)
	{
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height += diff;
		setLayoutParams(params);
		if (check)
			setBackgroundColor(Color.WHITE);
		else
			setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Codes outside 0 to 3 leave the icon as it was.
	 */
	public void setGuideIcon(int whichGuide){
		switch (whichGuide){
			case GUIDE_SQUARE:
				mGuideIco.setImageResource(R.drawable.grid_copy_4);
				break;
			case GUIDE_CIRCLE:
				mGuideIco.setImageResource(R.drawable.grid_copy_2);
				break;
			case GUIDE_HORIZON:
				mGuideIco.setImageResource(R.drawable.horizon_copy);
				break;
			case GUIDE_GRID:
				mGuideIco.setImageResource(R.drawable.grid_copy);
				break;
		}

	}

	/**
	 * Swaps the image of the background fill icon, not the light or color icons; other codes
	 * change nothing.
	 */
	public void setSelectedIcon(int selectedIconType){
		switch (selectedIconType){
			case SEEKBAR_LIGHT:
				mBgFillIco.setImageResource(R.drawable.light_copy);
				break;
			case SEEKBAR_COLOR:
				mBgFillIco.setImageResource(R.drawable.color_copy);
				break;
			case SEEKBAR_BG_FILL:
				mBgFillIco.setImageResource(R.drawable.background_fill);
				break;

		}
	}

	/**
	 * Max is set before progress so the value is not clamped to the old range, and the listener is
	 * attached last so this initial setProgress does not reach it.
	 */
	public void initSeekBarBgFill(int max, int progress, SeekBar.OnSeekBarChangeListener seekBarChangeListener){
		mTopSeekBarBgFill.setMax(max);
		mTopSeekBarBgFill.setProgress(progress);
		mTopSeekBarBgFill.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	public void initSeekBarLight(int max, int progress, SeekBar.OnSeekBarChangeListener seekBarChangeListener){
		mTopSeekBarLight.setMax(max);
		mTopSeekBarLight.setProgress(progress);
		mTopSeekBarLight.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	public void initSeekBarColor(int max, int progress, SeekBar.OnSeekBarChangeListener seekBarChangeListener){
		mTopSeekBarColor.setMax(max);
		mTopSeekBarColor.setProgress(progress);
		mTopSeekBarColor.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Any type other than 3 or 1 shows the color bar. The other icons become INVISIBLE rather than
	 * GONE, and the background fill icon stays visible.
	 */
	public void showSeekBar(int seekBarType){
		mIcoHide.setVisibility(View.VISIBLE);
		if(seekBarType==SEEKBAR_BG_FILL)
			mTopSeekBarBgFill.setVisibility(View.VISIBLE);
		else if(seekBarType==SEEKBAR_LIGHT)
			mTopSeekBarLight.setVisibility(View.VISIBLE);
		else mTopSeekBarColor.setVisibility(View.VISIBLE);

		mLight.setVisibility(View.INVISIBLE);
		mColor.setVisibility(View.INVISIBLE);
		mGrid.setVisibility(View.INVISIBLE);
		mIcoInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Must get the type passed to showSeekBar: showing 1 and hiding 3 hides the background fill
	 * bar and leaves the light bar over the restored icons.
	 */
	public void hideSeekBar(int seekBarType)
	{
		if(seekBarType==SEEKBAR_BG_FILL)
			mTopSeekBarBgFill.setVisibility(View.INVISIBLE);
		else if(seekBarType==SEEKBAR_LIGHT)
			mTopSeekBarLight.setVisibility(View.INVISIBLE);
		else mTopSeekBarColor.setVisibility(View.INVISIBLE);

		mLight.setVisibility(View.VISIBLE);
		mColor.setVisibility(View.VISIBLE);
		mGrid.setVisibility(View.VISIBLE);
		mIcoInfo.setVisibility(View.VISIBLE);
		mIcoHide.setVisibility(View.INVISIBLE);
	}

	/**
	 * One listener serves all five views, so it must tell them apart by view id; the info_hide
	 * container takes the click, not the icons inside it.
	 */
	public void setTopControlsClickListener(View.OnClickListener onClickListener)
	{
		findViewById(R.id.icoBgFill).setOnClickListener(onClickListener);
		findViewById(R.id.icoLight).setOnClickListener(onClickListener);
		findViewById(R.id.icoColor).setOnClickListener(onClickListener);
		findViewById(R.id.icoGrid).setOnClickListener(onClickListener);
		findViewById(R.id.info_hide).setOnClickListener(onClickListener);
	}

	/**
	 * isShown is true only when the bar and all its ancestors are visible. Unknown codes return
	 * false here, while showSeekBar treats them as color.
	 */
	public boolean isSeekbarShown(int seekBarType){
		if(seekBarType==SEEKBAR_BG_FILL)
			return mTopSeekBarBgFill.isShown();
		if(seekBarType==SEEKBAR_LIGHT)
			return mTopSeekBarLight.isShown();
		if(seekBarType==SEEKBAR_COLOR)
			return mTopSeekBarColor.isShown();
		return false;

	}

	/**
	 * Makes the overlay visible, then slides it down from one overlay height above its rest
	 * position to 0 over 200 ms.
	 */
	public void setDisableMode()
	{
		final View dimmView = findViewById(R.id.top_control_lock);
		dimmView.setVisibility(VISIBLE);
		ObjectAnimator animator = ObjectAnimator.ofFloat(dimmView, "translationY", -dimmView.getHeight(), 0f);
		animator.setDuration(200);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}

	public void setEnableMode()
	{
		final View dimmView = findViewById(R.id.top_control_lock);
		ObjectAnimator animator = ObjectAnimator.ofFloat(dimmView, "translationY", 0f, -dimmView.getHeight());
		animator.setDuration(200);
		animator.setInterpolator(new LinearInterpolator());
		// The overlay is set GONE only once the slide ends, so it keeps covering the controls
		// during the 200 ms.
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationStart(Animator animation)
			{

			}

			@Override public void onAnimationEnd(Animator animation)
			{
				dimmView.setVisibility(GONE);
			}

			@Override public void onAnimationCancel(Animator animation)
			{

			}

			@Override public void onAnimationRepeat(Animator animation)
			{

			}
		});
		animator.start();
	}

}
