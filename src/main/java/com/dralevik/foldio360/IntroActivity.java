/*
 * Shows the intro layout and sends clicks on the view with id right to this activity's onClick
 * handler.
 */
package com.dralevik.foldio360;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class IntroActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "intro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        // findViewById returns null when the layout has no such view, so this line relies on
        // activity_intro containing the id right.
        findViewById(R.id.right).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
