/*
 * Exercises the Inbox screen against the forum server started by the base class. Each test signs
 * in, or stays signed out, before starting MainActivity, opens the box, then drives menus, rows
 * and forms while waitFor pumps the main looper. A second ForumRepository client, signed in as
 * bob, adds conversations on the server so that refreshes and paging can be observed.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import java.util.Arrays;

import core.common.service.ForumRepository;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Inbox section: conversations, refresh, new conversations and opening one. */
public class ConversationBoxTest extends AppTestBase {

    /**
     * Bottom-bar child 7 is the Inbox; unlike openSection, the list sits directly in the
     * content-frame fragment.
     */
    private ListView openInbox(MainActivity main) {
        app.bottomBar.getChildAt(7).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumConversationBoxFragment);
        return list(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void listsTheConversationsAndRefreshes() {
        signIn("alice", "secret1");
        MainActivity main = startMain();
        ListView list = openInbox(main);
        // The server starts alice with two conversations.
        assertEquals(Arrays.asList("Meetup", "Lamp parts"), titles(list));
        // Adapter position 2 holds "Lamp parts", as the tap test also relies on; its shown author
        // is bob.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());

        ForumRepository bob = client("bob", "secret2");
        // A conversation bob sends after load appears only after a refresh, at the top.
        bob.newConversation(1, "alice", "Spare parts", "Have a look");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> titles(list).equals(Arrays.asList("Spare parts", "Meetup", "Lamp parts")));

        // past the last page, a refresh pages again: its footer opens nothing and loads the rest
        for (int i = 0; i < 18; i++) {
            // Together with the three existing conversations, this makes 21.
            bob.newConversation(1, "alice", "Note " + i, "Hi");
        }
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // A refresh shows 20 of the 21 conversations, leaving a footer as the last adapter row.
        waitFor(() -> titles(list).size() == 20);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        assertNull(app.selection.selectedConversation);
        // Scrolling the footer into view loads the 21st conversation.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> titles(list).size() == 21);
    }

    @Test
    public void signedOutInboxShowsTheServersMessage() {
        MainActivity main = startMain();
        ListView list = openInbox(main);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        // The empty view is looked up in the list's parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void newConversationNeedsSignInThenSendsAndTheBoxReloads() {
        MainActivity main = startMain();
        ListView list = openInbox(main);
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        // Signed out, the menu item opens the sign-in screen instead of the new-conversation form.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn("carol", "secret3");
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Once signed in, the form is started for a result with request code 8.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        type(send, R.id.recipient, "nobody");
        type(send, R.id.conversation_title, "Trip");
        // An unknown recipient returns the server's error and keeps the form open.
        assertEquals("Unknown user", submit(send, R.id.send));
        type(send, R.id.recipient, "alice");
        assertEquals("", submit(send, R.id.send));
        assertEquals(1, shadowOf(send).getResultCode());
        // Passing result code 1 back to MainActivity triggers a reload that puts "Trip" first.
        shadowOf(main).receiveResult(started.intent, 1, null);
        waitFor(() -> titles(list).get(0).equals("Trip"));
    }

    @Test
    public void tappingAConversationOpensIt() {
        signIn("alice", "secret1");
        MainActivity main = startMain();
        ListView list = openInbox(main);
        titles(list);
        list.performItemClick(null, 2, 0);
        assertEquals("Lamp parts", app.selection.selectedConversation.title);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tap records the conversation in app.selection and opens its page on the site through
        // an ACTION_VIEW intent.
        assertEquals(module.siteUrl + "/conversations/" + app.selection.selectedConversation.id, view.getDataString());
    }
}
