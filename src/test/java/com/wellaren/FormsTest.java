/*
 * Drives the sign-in and new-topic forms against the forum server. Each form is built directly
 * from an intent, filled with type, and sent with submit, which returns the error text, or an
 * empty string once the form finishes.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Signing in and posting a new topic. */
public class FormsTest extends AppTestBase {

    @Test
    public void signInChecksTheCredentialsWithTheServer() {
        // The module id travels to the form as the ARG_MODULE_ID extra.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", module.id);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        type(signIn, R.id.user_name, "alice");
        type(signIn, R.id.password, "wrong");
        assertEquals("Wrong password", submit(signIn, R.id.sign_in));
        // A rejected password leaves the module signed out.
        assertFalse(module.isLoggedIn());
        type(signIn, R.id.password, "secret1");
        assertEquals("", submit(signIn, R.id.sign_in));
        assertTrue(signIn.isFinishing());
        // A successful sign-in closes the form and stores the user name and password in the
        // session.
        assertTrue(module.isLoggedIn());
        assertEquals("alice", app.session.getUserName(module));
        assertEquals("secret1", app.session.getPassword(module));
    }

    @Test
    public void newTopicNeedsSignInThenPostsAndTheListReloads() {
        MainActivity main = startMain();
        ListView list = openGeneralChat(main);
        // Waits for the topic list to load before using the floating button.
        titles(list);
        main.findViewById(R.id.float_action_button).performClick();
        // Signed out, the floating button opens the sign-in screen.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn("bob", "secret2");
        main.findViewById(R.id.float_action_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        // An empty title is rejected without closing the form.
        assertEquals("Title is required", submit(post, R.id.post));
        type(post, R.id.topic_title, "Fresh topic");
        type(post, R.id.topic_body, "Some text");
        assertEquals("", submit(post, R.id.post));
        assertEquals(1, shadowOf(post).getResultCode());
        // Result code 1 makes the topic list reload.
        shadowOf(main).receiveResult(started.intent, 1, null);
        // The new topic is expected as the fourth title, after three earlier rows.
        waitFor(() -> titles(list).indexOf("Fresh topic") == 3);
    }
}
