/*
 * Drives MainActivity through the forum tree in Browse mode: the root list, a forum's subforums, a
 * forum's topic list with its paging footer, going back, an empty forum and a stopped server. Each
 * test starts the activity with the inherited startMain and waits on conditions with waitFor,
 * because the lists are filled after the triggering call returns. The fragment in
 * forum_browse_root_frame is looked up again after each step, since opening a row or going back
 * puts a different fragment type there.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, browsing forums and the topic list of a forum in Browse mode. */
public class ForumBrowseTest extends AppTestBase {

    @Test
    public void startsOnForumsSignedOut() {
        MainActivity main = startMain();
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals("Forums", ((TextView) app.bottomBar.getChildAt(0)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumBrowseRootFragment);
        waitFor(() -> child(main, R.id.forum_browse_root_frame) != null);
        // The root is expected to list exactly the two top-level forums, in this order.
        assertEquals(Arrays.asList("Community", "Feedback"), titles(list(child(main, R.id.forum_browse_root_frame))));
        assertFalse(module.isLoggedIn());
    }

    @Test
    public void forumOpensSubforumsThenTopicsAndBackReturns() {
        MainActivity main = startMain();
        waitFor(() -> child(main, R.id.forum_browse_root_frame) != null);
        // The assertions that follow expect index 0 of the root to lead to a subforum list, and
        // index 1 of that list to lead to a topic list.
        open(main, 0);
        assertTrue(child(main, R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        assertEquals(Arrays.asList("General chat", "Workshop"), titles(list(child(main, R.id.forum_browse_root_frame))));
        open(main, 1);
        assertTrue(child(main, R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        assertTrue(titles(list(child(main, R.id.forum_browse_root_frame))).contains("Soldering tips"));
        // Back must pop the topic list and leave the subforum list with the same two rows.
        main.onBackPressed();
        waitFor(() -> child(main, R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        assertEquals(Arrays.asList("General chat", "Workshop"), titles(list(child(main, R.id.forum_browse_root_frame))));
    }

    @Test
    public void browseMergesAnnouncementsAndStickiesThenPages() {
        MainActivity main = startMain();
        ListView list = openGeneralChat(main);
        List<String> page0 = titles(list);
        // The first four rows are expected to be one announcement, then two stickies, then the
        // first normal topic. That fits the total of 23: 1 announcement plus 2 stickies plus a
        // first page of 20 topics.
        assertEquals(Arrays.asList("Site maintenance on Sunday", "Posting guidelines", "Welcome to General chat", "Topic 1"), page0.subList(0, 4));
        assertEquals(23, page0.size());
        // tapping the loading footer opens nothing
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        assertNull(app.selection.item);
        // the footer scrolling into view loads the last, short page and removes the footer
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> titles(list).size() == 28);
        assertEquals("Topic 25", titles(list).get(27));
        assertEquals(0, list.getFooterViewsCount());
        // a refresh pages again from page 0, with the footer back
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> titles(list).size() == 23);
        assertEquals(1, list.getFooterViewsCount());
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> titles(list).size() == 28);
    }

    @Test
    public void emptyForumShowsEmptyViewAndFailureToasts() {
        MainActivity main = startMain();
        waitFor(() -> child(main, R.id.forum_browse_root_frame) != null);
        // The second root row is expected to be a forum with no topics. The empty view must show
        // and the list must be GONE.
        open(main, 1);
        View empty = child(main, R.id.forum_browse_root_frame).getView().findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(child(main, R.id.forum_browse_root_frame)).getVisibility());

        main.onBackPressed();
        waitFor(() -> child(main, R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        // With the server stopped, opening General chat again must fail with the generic
        // standard_error_message toast.
        server.stop();
        openGeneralChat(main);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }
}
