/*
 * Builds a short toast from a custom layout and exposes its message text; one constructor also
 * pins it to the bottom edge with a caller-supplied offset.
 */
package com.dralevik.foldio360.commonview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dralevik.foldio360.R;

public class FoldioToast extends Toast
{
    /**
     * The context must be an Activity, since its layout inflater is used. The y offset is the
     * value truncated plus 50, so 120.7 gives 170.
     */
    public FoldioToast(Context context, float value)
    {
        super(context);
        Log.d("dev.tag", "toast : " + value);
        View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_toast, null);
        mMessage = layout.findViewById(R.id.text);
        setGravity(Gravity.BOTTOM, 0, (int) value + 50);
        setDuration(Toast.LENGTH_SHORT);
        setView(layout);
    }


    public FoldioToast(Context context)
    {
        super(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_toast, null);
        mMessage = layout.findViewById(R.id.text);
        setDuration(Toast.LENGTH_SHORT);
        setView(layout);
    }

    private TextView mMessage;

    public void setMessage(String msg)
    {
        mMessage.setText(msg);
    }
}
