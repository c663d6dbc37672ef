/*
 * Launcher screen that either forwards a stored sign-in straight to the gallery or shows an email
 * and password form. Its two buttons call LoginManager and show the answer in the message text.
 */
package com.dralevik.foldio360.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.GalleryActivity;

/**
 * The launcher. With a saved sign-in it opens the gallery; without one it shows the sign-in form.
 */
public class EntryActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEmail;
    private EditText mPassword;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The signed-in path returns before setContentView, so the view fields stay null and no
        // click listener is ever set.
        if (LoginManager.isSignedIn(this)) {
            openGallery();
            return;
        }

        setContentView(R.layout.activity_entry);
        mEmail = findViewById(R.id.et_email);
        mPassword = findViewById(R.id.et_password);
        mMessage = findViewById(R.id.tv_entry_message);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed, but the password is sent exactly as typed, so spaces in a password
        // count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        switch (v.getId()) {
            case R.id.btn_sign_in:
                // The listener runs on the main thread through FoldioService's callback executor,
                // so it can touch views directly.
                LoginManager.signIn(this, email, password, new LoginManager.LoginListener() {
                    @Override
                    public void onSuccess() {
                        openGallery();
                    }

                    @Override
                    public void onFailure(String message) {
                        mMessage.setText(message);
                    }
                });
                break;
            case R.id.btn_sign_up:
                // A successful sign-up only shows a message and stores no token, so the user must
                // still press sign in.
                LoginManager.signUp(email, password, new LoginManager.LoginListener() {
                    @Override
                    public void onSuccess() {
                        mMessage.setText("Account created. Please sign in.");
                    }

                    @Override
                    public void onFailure(String message) {
                        mMessage.setText(message);
                    }
                });
                break;
        }
    }

    /**
     * finish removes this screen, so back from the gallery does not return to the form.
     */
    private void openGallery() {
        startActivity(new Intent(this, GalleryActivity.class));
        finish();
    }
}
