/*
 * Checks the two search entry points of MainActivity: the search action in the options menu and
 * the app-bar text shown when layout_mode is 2. Submitting a query must start ForumSearchActivity.
 * The started intent is then replayed in a new ForumSearchActivity, so the results list and the
 * empty view can be checked without going through the menu again.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The search action and the search screen. */
public class SearchTest extends AppTestBase {

    @Test
    public void searchActionOpensTheResultsScreen() {
        MainActivity main = startMain();
        titles(openSection(main, 4));
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Zephyrine", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("My zephyrine lamp build"), titles((ListView) results.findViewById(R.id.list)));

        // The same intent is reused with ARG_SEARCH_QUERY set to words that match nothing, so the
        // second activity must show its empty view.
        intent.putExtra("ARG_SEARCH_QUERY", "no such words");
        ForumSearchActivity none = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        waitFor(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void layoutModeTwoOpensSearchFromTheAppBarText() {
        // commit writes synchronously before startMain, so the activity sees layout_mode 2 when it
        // is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("layout_mode", 2).commit();
        MainActivity main = startMain();
        titles(openSection(main, 4));
        View searchText = main.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchText.getVisibility());
        // Tapping the app-bar text must expand the search item's action view in the options menu.
        searchText.performClick();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).isActionViewExpanded());
    }
}
