/*
 * Builds a title-less alert dialog from a fixed layout holding a title and two text buttons, and
 * maps the positive and negative roles onto the left and right buttons according to
 * ButtonPosition. The constructor stores the position before calling init, which reads it to pick
 * the views and color the positive one red and the negative one dark gray. Callers then attach
 * text and click listeners through the role setters.
 */
package com.dralevik.foldio360.commonview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dralevik.foldio360.R;

public class FoldioAlertDialog extends Dialog
{
    public enum ButtonPosition{
        PositiveLeft,
        PositiveRight,
    }
    private ButtonPosition mBtnPos;
    public FoldioAlertDialog(Context context, String title, ButtonPosition btnPos)
    {
        super(context);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_alert);
        mBtnPos=btnPos;
        init(title);

    }

    public void setAllCaps(boolean allCaps)
    {
        TextView tvTitle = findViewById(R.id.d_tv_title);
        tvTitle.setAllCaps(allCaps);
    }

    /**
     * Hides the left view whatever its role, so with PositiveLeft it removes the positive button.
     */
    public void removeLeftButton()
    {
        findViewById(R.id.d_tv_left).setVisibility(View.GONE);
    }

    private void init(String title){
        setCanceledOnTouchOutside(true);
        TextView tvTitle = findViewById(R.id.d_tv_title);
        tvTitle.setText(title);
        if(mBtnPos==ButtonPosition.PositiveRight) {
            mPositive = findViewById(R.id.d_tv_right);
            mNegative = findViewById(R.id.d_tv_left);
        }else{
            mPositive = findViewById(R.id.d_tv_left);
            mNegative = findViewById(R.id.d_tv_right);
        }
        mPositive.setTextColor(Color.RED);
        mNegative.setTextColor(0xff4a4a4a);

    }

    private TextView mPositive;
    private TextView mNegative;

    /**
     * The listener alone handles the click; nothing here dismisses the dialog.
     */
    public void setPositiveButton(String text, View.OnClickListener listener)
    {
        mPositive.setText(text);
        mPositive.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener)
    {
        mNegative.setText(text);
        mNegative.setOnClickListener(listener);
    }
}
