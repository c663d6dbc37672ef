/*
 * Opens the gallery, switches to its discover page, and checks that the web view loads
 * FoldioService.BASE_URL plus "discover" and that the title changes. Back then calls goBack on the
 * web view while it can go back, and finishes the gallery once it cannot.
 */
package com.dralevik.foldio360.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.network.FoldioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 10: the gallery's third page shows the discover page; back walks its history first. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Test
    public void discoverPageShowsAndBackGoesBackInItsHistoryFirst() throws Exception {
        GalleryActivity a = GalleryActivityTest.start();
        GalleryActivityTest.click(a, R.id.discoverLayout);
        WebView web = a.findViewById(R.id.discover_web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals(FoldioService.BASE_URL + "discover", page.getLastLoadedUrl());
        assertEquals(a.getString(R.string.discover), ((TextView) a.findViewById(R.id.ag_tv_title)).getText().toString());

        // The shadow's canGoBack flag picks the path; on the second press the goBack count stays
        // at 1, so back closes the activity instead of walking the history.
        page.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(a.isFinishing());

        page.setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(a.isFinishing());
    }
}
