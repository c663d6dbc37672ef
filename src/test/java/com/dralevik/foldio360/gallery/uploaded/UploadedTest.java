package com.dralevik.foldio360.gallery.uploaded;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.GalleryActivity;
import com.dralevik.foldio360.main.LoginManager;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.StandIn;
import com.dralevik.foldio360.util.WebViewActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the Uploaded tab shows the profile and the member's posts, paged from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadedTest {
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    @Test
    public void pagesThePostsNewestFirstAndOpensOneOnTap() throws Exception {
        FoldioService service = FoldioService.retrofit.create(FoldioService.class);
        StandIn.signIn("cat@example.com");
        String[] urls = new String[12];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = service.requestContents(LoginManager.getAuthorizationHeader(), "c" + i, "", "",
                    "", "", "", "", "", "", "0", "v", "m", 0).execute().body().url;
        }

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.findViewById(R.id.uploadLayout).performClick();
        final RecyclerView list = gallery.findViewById(R.id.rv_list);
        // Every insert and remove the adapter reports must fit the rows it had, and together they
        // must give the count it ends with.
        final int[] rows = {list.getAdapter().getItemCount()};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                assertTrue(start + " of " + rows[0], start <= rows[0]);
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                assertTrue(start + " of " + rows[0], start + count <= rows[0]);
                rows[0] -= count;
            }
        });
        // The first page: profile, 10 posts and the loading row.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 12);
        StandIn.waitFor(() -> "12".contentEquals(((TextView) gallery.findViewById(R.id.tv_post_count)).getText()));
        // Showing the loading row fetches offset 10 (2 posts); showing it again, after a scroll
        // to the top, fetches an empty page, which ends the row.
        list.scrollToPosition(11);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(0);
        StandIn.waitFor(() -> true);
        list.scrollToPosition(13);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals(13, rows[0]);

        for (int position = 1; position <= 12; position++) {
            list.scrollToPosition(position);
            StandIn.waitFor(() -> true);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            Intent intent = shadowOf(gallery).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[12 - position], intent.getStringExtra(WebViewActivity.EXTRA_URL));
        }
    }
}
