/*
 * Opens when the DFU notification is tapped. If nothing else is open in its task, it starts
 * EntryActivity in a new task and passes along the notification's extras. In every case it then
 * finishes itself.
 */
package com.dralevik.foldio360.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dralevik.foldio360.main.EntryActivity;

public class DFUNotificationActivity extends Activity {
    final String TAG = DFUNotificationActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DFU:DFUNotificationActivity:onCreate:");
        // When other activities already exist in the task, it only finishes, which leaves the user
        // on the screen that is already open.
        if (isTaskRoot()) {
            Intent parentIntent = new Intent(this, EntryActivity.class);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.putExtras(getIntent().getExtras());
            startActivity(parentIntent);
        }
        finish();
    }
}
