/*
 * Exercises what a row of the section 4 topic list does. A tap selects the topic and opens its web
 * page. A long press opens a context menu titled with the topic: its Share entry starts a chooser,
 * and its subscribe entry flips the row's icon at once and the server state shortly after. The
 * private helpers lay out the list, press a row, pick a menu entry by title, and read the
 * subscriptions back from the server through the app's repository.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import core.common.data.forum.ForumItem;
import core.common.data.forum.TopicRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a topic row does: open its page, share it, subscribe to it. */
public class TopicActionsTest extends AppTestBase {

    @Test
    public void tappingATopicOpensItsPage() {
        MainActivity main = startMain();
        ListView list = openSection(main, 4);
        // Adapter position 2 is expected to be the row whose title is titles(list).get(1), one
        // position ahead of the title index.
        String title = titles(list).get(1);
        list.performItemClick(null, 2, 0);
        assertEquals(title, app.selection.item.title);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(module.siteUrl + "/forums/" + app.selection.item.forumId + "/topics/" + app.selection.item.topicId,
                view.getDataString());
    }

    @Test
    public void longPressOnTheSecondTopicSharesIt() {
        MainActivity main = startMain();
        ListView list = openSection(main, 4);
        List<String> titles = titles(list);
        longPress(list, 1);
        assertEquals(titles.get(1), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        contextMenuItem(main.getString(R.string.share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(titles.get(1), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must start with the title, a blank line, then the site URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(titles.get(1) + "\n\n" + module.siteUrl));
    }

    @Test
    public void subscribeTogglesTheIconAndTheServer() throws Exception {
        // The server rejects subscribe calls without a valid user, so the test signs in before the
        // activity starts.
        signIn("alice", "secret1");
        MainActivity main = startMain();
        ListView list = openSection(main, 4);
        titles(list);
        // getItem takes adapter positions, which count header views. Adding the header count
        // addresses topic index 1, the same row longPress(list, 1) presses.
        ForumItem topic = (ForumItem) list.getAdapter().getItem(1 + list.getHeaderViewsCount());
        assertFalse(topic.subscribed);
        longPress(list, 1);
        contextMenuItem(main.getString(R.string.toggle_subscribe));
        // getChildAt counts from the first visible row, hence the getFirstVisiblePosition
        // subtraction. The view is kept so the second toggle can be checked on the same icon.
        View icon = list.getChildAt(1 + list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon);
        // The icon must change as soon as the menu entry is tapped; only the server state is then
        // polled with waitFor.
        assertEquals(View.VISIBLE, icon.getVisibility());
        waitFor(() -> subscribedIds().contains(topic.topicId));
        longPress(list, 1);
        contextMenuItem(main.getString(R.string.toggle_subscribe));
        assertEquals(View.GONE, icon.getVisibility());
        waitFor(() -> !subscribedIds().contains(topic.topicId));
        // With the server stopped, a third toggle must report its failure as a toast.
        server.stop();
        longPress(list, 1);
        contextMenuItem(main.getString(R.string.toggle_subscribe));
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /**
     * invalidateSubscriptions is called before each read, as ForumRepositoryTest.subscribe does,
     * so a change made since the last read is expected to show. Only the first 50 topics are read.
     * Any exception is rethrown as AssertionError, so the method can run inside the waitFor
     * lambdas without declaring checked exceptions.
     */
    private List<String> subscribedIds() {
        List<String> ids = new ArrayList<>();
        try {
            app.forumRepository.invalidateSubscriptions(module.id);
            for (TopicRecord t : app.forumRepository.getSubscribedTopics(module.id, 0, 50)) {
                ids.add(t.topicId);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    /** Long-presses the row of the given topic index, which opens the context menu. */
    private static void longPress(ListView list, int topic) {
        // A ListView creates row views only when it is laid out. The tall 8000-pixel layout lets
        // the pressed row exist as a child so getChildAt does not return null.
        list.layout(0, 0, 1080, 8000);
        View row = list.getChildAt(topic + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        list.showContextMenuForChild(row);
    }

    /** Taps the entry of the open context menu that has this title. */
    private static void contextMenuItem(String title) {
        // The context menu is taken to be the latest dialog, an AlertDialog whose list items are
        // the MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        // Reached only when no entry has that title.
        throw new AssertionError("no menu entry " + title);
    }
}
