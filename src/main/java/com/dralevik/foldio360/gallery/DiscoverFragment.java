package com.dralevik.foldio360.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.network.FoldioService;

/**
 * The third gallery page: a web page of shared captures. Its address is a setting, the system
 * property foldio.discover.url, by default the "discover" page of the API server.
 */
public class DiscoverFragment extends Fragment {

    static final String DISCOVER_URL = System.getProperty("foldio.discover.url", FoldioService.BASE_URL + "discover");

    private WebView mWebView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        mWebView = view.findViewById(R.id.discover_web_view);
        // Links open inside the page, so back can walk the history.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(DISCOVER_URL);
        return view;
    }

    /**
     * Goes back one page in the web history; false when there is nothing to go back to.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
