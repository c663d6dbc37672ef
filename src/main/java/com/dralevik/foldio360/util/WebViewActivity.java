package com.dralevik.foldio360.util;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralevik.foldio360.R;

/**
 * A title bar and a WebView showing the page given by the extras (see GoTo.WebViewActivity).
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView title = findViewById(R.id.wv_tv_title);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));

        mWebView = findViewById(R.id.web_view);
        // Links open inside this view rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
