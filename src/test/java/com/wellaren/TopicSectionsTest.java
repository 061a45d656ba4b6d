/*
 * Walks the bottom-bar topic sections of MainActivity. It checks what each section lists for a
 * signed-in user, the server's message for a signed-out request, refresh after a second client
 * changes subscriptions, opening a subscribed forum, hiding the bars while scrolling, and
 * dark-theme colours. Sections are opened by index with openSection. titles is called on each list
 * before its rows or adapter are inspected.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ariaria.online.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import java.util.Arrays;
import java.util.List;

import core.common.service.ForumRepository;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The topic-list sections of the bottom bar, refresh, scrolling and the theme. */
public class TopicSectionsTest extends AppTestBase {

    @Test
    public void eachSectionListsTheSignedInUsersData() {
        signIn("alice", "secret1");
        MainActivity main = startMain();
        List<String> subscribed = titles(openSection(main, 1));
        // The subscribed section is expected to list the subscribed forum first, then the two
        // subscribed topics.
        assertEquals(Arrays.asList("Workshop", "My zephyrine lamp build", "Posting guidelines"), subscribed);
        assertTrue(titles(openSection(main, 2)).containsAll(Arrays.asList("Welcome to General chat", "Soldering tips")));
        // Section 3 is expected to leave out Posting guidelines, which section 1 lists.
        assertFalse(titles(openSection(main, 3)).contains("Posting guidelines"));
        List<String> timeline = titles(openSection(main, 4));
        // The timeline shows exactly one page of 20 topics.
        assertEquals(20, timeline.size());
        assertTrue(titles(openSection(main, 5)).contains("Site maintenance on Sunday"));
        assertTrue(titles(openSection(main, 6)).containsAll(Arrays.asList("Posting guidelines", "My zephyrine lamp build")));
    }

    @Test
    public void startedBySignedOutShowsTheServersMessage() {
        MainActivity main = startMain();
        // Without sign-in, section 5's request fails with the server's own "Unknown user" text as
        // a toast, and the empty view must show.
        ListView list = openSection(main, 5);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void refreshReloadsAndSubscribedDropsItsCache() throws Exception {
        signIn("alice", "secret1");
        MainActivity main = startMain();
        ListView list = openSection(main, 1);
        assertEquals(3, titles(list).size());
        // A second repository signed in as alice changes the subscriptions without going through
        // the activity. Topic 204 is expected to be Soldering tips.
        ForumRepository other = client("alice", "secret1");
        other.subscribeTopic(1, "204");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> titles(list).contains("Soldering tips"));
        other.unsubscribeTopic(1, "204");
        ((ForumTopicFragment) child(main, R.id.forum_topic_root_frame)).onRefresh();
        waitFor(() -> titles(list).size() == 3);
    }

    @Test
    public void subscribedForumRowOpensItsTopicList() {
        signIn("alice", "secret1");
        MainActivity main = startMain();
        ListView list = openSection(main, 1);
        titles(list);
        // Position 1 is expected to be the Workshop forum row. Its topic list must take over
        // forum_topic_root_frame, showing Soldering tips and not Posting guidelines.
        list.performItemClick(null, 1, 0);
        waitFor(() -> child(main, R.id.forum_topic_root_frame).getView() != null
                && titles(list(child(main, R.id.forum_topic_root_frame))).contains("Soldering tips"));
        assertFalse(titles(list(child(main, R.id.forum_topic_root_frame))).contains("Posting guidelines"));
        // Back must bring the subscribed list, with Posting guidelines, back into the frame.
        main.onBackPressed();
        waitFor(() -> titles(list(child(main, R.id.forum_topic_root_frame))).contains("Posting guidelines"));
    }

    @Test
    public void scrollingUpHidesAndDownShowsTheBars() {
        MainActivity main = startMain();
        titles(openGeneralChat(main));
        ForumTopicFragment topics = (ForumTopicFragment) child(main, R.id.forum_browse_root_frame);
        com.github.clans.fab.FloatingActionButton fab = topics.getView().findViewById(R.id.float_action_button);
        assertFalse(fab.isHidden());
        // An upward scroll end hides the toolbar, the bottom bar and the action button; a downward
        // one shows all three again.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(main.isToolbarVisible());
        assertEquals(View.GONE, app.bottomBar.getVisibility());
        assertTrue(fab.isHidden());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(main.isToolbarVisible());
        assertEquals(View.VISIBLE, app.bottomBar.getVisibility());
        assertFalse(fab.isHidden());
    }

    @Test
    public void darkThemeRowsAndDarkIconsOnAWhiteBar() {
        // Both settings are made before startMain so the activity is built with the dark theme and
        // a white action bar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        app.themeHelper.getSettings().ActionBarBgColor = "#FFFFFF";
        MainActivity main = startMain();
        ListView list = openSection(main, 4);
        titles(list);
        // Passing null as the convert view builds position 1 afresh, so its colours come from the
        // current theme.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(main.getColor(R.color.card_dark), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(main.getColor(R.color.theme_dark_footer), ((TextView) row.findViewById(R.id.topicauthor)).getCurrentTextColor());
        // On a white bar the menu icons are expected to be tinted with main_text_light in SRC_IN
        // mode.
        PorterDuffColorFilter dark = new PorterDuffColorFilter(main.getColor(R.color.main_text_light), PorterDuff.Mode.SRC_IN);
        assertEquals(dark, shadowOf(main).getOptionsMenu().findItem(R.id.menu_refresh).getIcon().getColorFilter());
        // Bottom-bar child 7 opens the conversation box, whose menu must carry the same tint.
        app.bottomBar.getChildAt(7).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumConversationBoxFragment);
        assertEquals(dark, shadowOf(main).getOptionsMenu().findItem(R.id.menu_new_conversation).getIcon().getColorFilter());
    }
}
