/*
 * Runs the main screen. onCreate colours the toolbar and titles it with the current module's name.
 * It then fills the bottom bar with one button per entry of R.array.sections, and each button
 * calls openSection with its index. openSection builds that section's root fragment with the
 * module arguments, puts it in the content frame and clears the back callback, which the new root
 * sets again in its onResume. The back key goes to that callback before the default handling, and
 * topic or conversation picks become ACTION_VIEW intents for URLs that ForumRepository builds.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ariaria.online.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.wellaren.fragment.forum.ForumTopicRootFragment;

import app.support.ui.FragmentCallback;
import core.common.constants.ForumDisplayEnums.DisplayMode;
import core.common.data.forum.ForumItem;
import core.common.data.forum.ForumModule;
import core.common.service.ForumRepository;
import core.common.util.ColorParser;

/**
 * The launcher: a toolbar, the open section and the bar of sections (Forums, the topic lists,
 * Inbox).
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {

    /** The topic-list sections between Forums and Inbox, in the order of R.array.sections. */
    private static final DisplayMode[] TOPIC_SECTIONS = {DisplayMode.Subscribed, DisplayMode.Participated,
            DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy};

    private ApplicationContext appContext;
    private Toolbar toolbar;
    /**
     * Set by a section root fragment when it resumes and cleared by openSection, so a back press
     * only reaches the root that is shown.
     */
    private FragmentCallback fragmentCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // ActionBarBgColor holds the theme.action_bar_color property read at application start.
        toolbar.setBackgroundColor(ColorParser.parse(appContext.themeHelper.getSettings().ActionBarBgColor));
        setSupportActionBar(toolbar);
        // getModule returns null for any id other than the configured module's, so the navigator
        // must point at that module.
        setTitle(appContext.forumRepository.getModule(appContext.navigator.moduleId).name);

        // The bar is published on the application object so fragments can reach it; openSection
        // shows it again on every section change.
        appContext.bottomBar = findViewById(R.id.bottom_bar);
        String[] sections = getResources().getStringArray(R.array.sections);
        for (int i = 0; i < sections.length; i++) {
            // Copied into a final local so each listener keeps its own index; button 0 opens
            // Forums.
            final int section = i;
            TextView button = new TextView(this);
            button.setText(sections[i]);
            button.setTextSize(10);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSection(section);
                }
            });
            appContext.bottomBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // On recreation the fragment manager restores the open section itself, so only a first
        // start opens Forums.
        if (savedInstanceState == null) {
            openSection(0);
        }
    }

    /** 0 is Forums, the last is Inbox, the others are TOPIC_SECTIONS. */
    public void openSection(int section) {
        long moduleId = appContext.navigator.moduleId;
        Bundle arguments = new Bundle();
        Fragment fragment;
        // With six TOPIC_SECTIONS, sections 1 to 6 use TOPIC_SECTIONS[section - 1], so 3 gives
        // Unread; 7 or more opens the conversation box.
        if (section == 0) {
            fragment = new ForumBrowseRootFragment();
            // The browse root reads its module under the key ModuleId, while the other sections
            // read it under ARG_MODULE_ID.
            arguments.putLong("ModuleId", moduleId);
        } else if (section > TOPIC_SECTIONS.length) {
            fragment = new ForumConversationBoxFragment();
            arguments.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new ForumTopicRootFragment();
            arguments.putLong("ARG_MODULE_ID", moduleId);
            arguments.putSerializable("ARG_DISPLAY_MODE", TOPIC_SECTIONS[section - 1]);
            ForumModule module = appContext.forumRepository.getModule(moduleId);
            // The session's stored user name for this module, or null if no sign-in has saved one.
            arguments.putString("ARG_USER_NAME", appContext.session.getUserName(module));
        }
        fragment.setArguments(arguments);
        // The old root is about to be replaced and the new root sets its own callback in onResume,
        // so a back press in between falls through to the default handling.
        fragmentCallback = null;
        // A section may have hidden the toolbar or the bottom bar, so each switch starts with both
        // visible.
        showToolbar(null);
        appContext.bottomBar.show();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public void onBackPressed() {
        // If the section's callback popped a child back stack, the press ends here; otherwise the
        // activity's default back handling runs.
        if (fragmentCallback != null && fragmentCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean isToolbarVisible() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    /** then, if given, runs once the toolbar is hidden. */
    public void hideToolbar(Runnable then) {
        toolbar.setVisibility(View.GONE);
        if (then != null) {
            then.run();
        }
    }

    public void showToolbar(Runnable then) {
        toolbar.setVisibility(View.VISIBLE);
        if (then != null) {
            then.run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The conversation box starts its new conversation through this activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only request code 8 is forwarded, and only while the content frame holds the
        // conversation box; any other result stops here.
        if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopicPage(this, moduleId, forumId, topicId);
    }

    /** Opens the page of the topic that appContext.selection.item holds. */
    public static void openTopicPage(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The caller must store the topic row in selection.item first. Its title and announcement
        // flag feed the URL, and an announcement gets the announcements path instead of the forum
        // path.
        ForumItem item = appContext.selection.item;
        ForumModule module = appContext.forumRepository.getModule(moduleId);
        String url = ForumRepository.buildTopicUrl(module, topicId, item.title, forumId, item.announcement);
        // Sent as an ACTION_VIEW intent, so whatever app handles the URL on the device shows the
        // page.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onConversationOpened(Long moduleId, String conversationId) {
        String url = ForumRepository.buildConversationUrl(appContext.forumRepository.getModule(moduleId), conversationId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
