/*
 * Exercises sign-up, sign-in and sign-out through EntryActivity and LoginManager against the
 * StandIn server, which the class rule starts once for both tests. submit fills the form, clicks a
 * button and waits until the form shows a message or the entry screen finishes, which a successful
 * sign-in does. The tests check the authorization header that LoginManager keeps between calls.
 * They also call FoldioService directly to see what the server reports: the profile name, and a
 * 401 once the token has ended. A gallery started while holding an ended token signs out by itself
 * and shows a toast.
 */
package com.dralevik.foldio360.main;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.GalleryActivity;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.StandIn;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: sign up, sign in and sign out against the stand-in; a 401 signs out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A single server serves both tests, so accounts one test registers remain for the other.
     */
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    /**
     * Creates a fresh service proxy on each call from the shared FoldioService.retrofit.
     */
    private static FoldioService service() {
        return FoldioService.retrofit.create(FoldioService.class);
    }

    /** Fills the form, clicks the button and returns the message the form then shows. */
    private static String submit(EntryActivity entry, String email, String password, int button)
            throws Exception {
        final TextView message = entry.findViewById(R.id.tv_entry_message);
        // Clearing the message first keeps the wait from passing on text left over from an earlier
        // submit.
        message.setText("");
        ((EditText) entry.findViewById(R.id.et_email)).setText(email);
        ((EditText) entry.findViewById(R.id.et_password)).setText(password);
        entry.findViewById(button).performClick();
        // A successful sign-in finishes the activity without a message, so either condition ends
        // the wait.
        StandIn.waitFor(() -> message.length() > 0 || entry.isFinishing());
        return message.getText().toString();
    }

    @Test
    public void signsUpInAndOut() throws Exception {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        submit(entry, "ann@example.com", "pw1", R.id.btn_sign_up);
        // The same address with the case of its letters changed is refused as a duplicate.
        assertTrue(submit(entry, "ANN@example.com", "pw2", R.id.btn_sign_up).startsWith("Sign-up failed"));
        assertTrue(submit(entry, "ann@example.com", "wrong", R.id.btn_sign_in).startsWith("Sign-in failed"));
        assertFalse(entry.isFinishing());
        // Failed attempts leave no header stored.
        assertNull(LoginManager.getAuthorizationHeader());

        submit(entry, "ann@example.com", "pw1", R.id.btn_sign_in);
        assertTrue(entry.isFinishing());
        final String auth = LoginManager.getAuthorizationHeader();
        // The profile's member_name is the address the account was signed up with.
        assertEquals("ann@example.com", service().profile(auth).execute().body().contents.member_name);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        LoginManager.logout(gallery);
        assertTrue(gallery.isFinishing());
        assertNull(LoginManager.getAuthorizationHeader());
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        // Masks the flags so that only the CLEAR_TASK bit is compared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Polls until the profile request answers 401 for the old header. The lambda cannot throw
        // checked exceptions, so any failure is rethrown as an AssertionError.
        StandIn.waitFor(() -> {
            try {
                return service().profile(auth).execute().code() == 401;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anEndedTokenSignsOutFromTheGallery() throws Exception {
        // Registers directly through the service; code 0 means success.
        assertEquals(0, service().register("bob@example.com", "pw").execute().body().code);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        submit(entry, "bob@example.com", "pw", R.id.btn_sign_in);
        String auth = LoginManager.getAuthorizationHeader();
        assertNotNull(auth);
        // Ends the token on the server while the client still holds it.
        assertEquals(0, service().logout(auth).execute().body().code);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The gallery's own requests get rejected, and it then signs out, clears the header and
        // returns to EntryActivity.
        StandIn.waitFor(gallery::isFinishing);
        assertNull(LoginManager.getAuthorizationHeader());
        assertEquals(EntryActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Your login has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
    }
}
