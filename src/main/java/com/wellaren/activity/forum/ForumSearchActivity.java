/*
 * Shows search results by hosting a ForumTopicFragment in Search mode and titles the screen with
 * the query. Topic picks go to MainActivity.openTopicPage, so they open the same topic URL as on
 * the main screen.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.common.constants.ForumDisplayEnums;

/** Lists the topics that match ARG_SEARCH_QUERY in the module ARG_MODULE_ID. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        if (savedInstanceState == null) {
            // Copies every intent extra, so the fragment gets ARG_MODULE_ID and ARG_SEARCH_QUERY
            // unchanged, then adds the display mode; on recreation the fragment manager restores
            // the fragment instead.
            Bundle arguments = new Bundle(getIntent().getExtras());
            arguments.putSerializable("ARG_DISPLAY_MODE", ForumDisplayEnums.DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.search_frame, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopicPage(this, moduleId, forumId, topicId);
    }
}
