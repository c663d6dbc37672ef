/*
 * Shows a full-window help overlay chosen by mode: each of five layouts has a root view that
 * dismisses the dialog when tapped, and every layout must also hold a help link view that init
 * wires to the help center page at the given url. The constructor picks and inflates the layout
 * first, then sets a translucent black window background, then calls init, which needs the layout
 * already in place.
 */
package com.dralevik.foldio360.commonview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.util.GoTo;

public class HelpCenterDialog extends Dialog
{
	private final String TAG = HelpCenterDialog.class.getSimpleName();
	/**
	 * These stay compile-time constants because the switch uses them as case labels; mode 2 maps
	 * to the turntable layout.
	 */
	private final int MODE_SINGLE_SHOT = 4;
	private final int MODE_PHONE = 0;
	private final int MODE_DSLR =  1;
	private final int MODE_CONTROL = 2;
	private final int MODE_VIDEO = 3;

	public HelpCenterDialog(final Activity activity, final String url, int mode)
	{
		super(activity, R.style.MainMenuDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A mode outside 0 to 4 matches no case and sets no content view.
		switch (mode)
		{
			case MODE_PHONE:
				setContentView(R.layout.dialog_help_phone);
				findViewById(R.id.dialog_help_phone).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						HelpCenterDialog.this.dismiss();
					}
				});
				break;

			case MODE_DSLR:
				setContentView(R.layout.dialog_help_dslr);
				findViewById(R.id.dialog_help_dslr).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						HelpCenterDialog.this.dismiss();
					}
				});
				break;

			case MODE_CONTROL:
				setContentView(R.layout.dialog_help_turntable);
				findViewById(R.id.dialog_help_turntable).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						HelpCenterDialog.this.dismiss();
					}
				});
				break;

			case MODE_VIDEO:
				setContentView(R.layout.dialog_help_video);
				findViewById(R.id.dialog_help_video).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						HelpCenterDialog.this.dismiss();
					}
				});
				break;

			case MODE_SINGLE_SHOT:
				setContentView(R.layout.dialog_help_singleshot);
				findViewById(R.id.dialog_help_singleshot).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						HelpCenterDialog.this.dismiss();
					}
				});
				break;


		}


		getWindow().setBackgroundDrawable(new ColorDrawable(0xaa000000));
		init(url, activity);
	}

	private void init (final String url, final Activity activity)
	{
		setCanceledOnTouchOutside(true);
		// The listener only hands off to GoTo.WebViewActivity with the localized title and the
		// url; it does not dismiss this dialog.
		findViewById(R.id.d_tv_help).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				GoTo.WebViewActivity(activity, getContext().getString(R.string.help_center), url);
			}
		});
	}
}
