/*
 * Builds the application-wide state at start. It initialises Fresco and loads
 * forum_module.properties from the assets. From those settings it creates the ForumRepository and
 * the theme settings, while preferences and session wrap the default SharedPreferences. Screens
 * reach all of this through getApplicationContext() and share the selection, navigator and
 * bottomBar fields. The navigator starts on the repository's configured module, so the repository
 * must be built first.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.view.BottomBar;

import java.io.InputStream;
import java.util.Properties;

import core.common.data.forum.Conversation;
import core.common.data.forum.ForumItem;
import core.common.data.forum.ForumModule;
import core.common.service.ForumRepository;
import stubs.Analytics;

/**
 * The application: holds the forum client and the state that the screens share.
 */
public class ApplicationContext extends Application {

    public ForumRepository forumRepository;
    public Selection selection = new Selection();
    public ThemeHelper themeHelper;
    public Navigator navigator;
    public Preferences preferences;
    public Session session;
    public Analytics analytics = new Analytics();
    /** Set by MainActivity; the bar of sections at the bottom of the screen. */
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its views inflate; here it is set to use buffer
        // memory chunks.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        Properties settings = new Properties();
        // Without the properties asset the app cannot start, because any load failure becomes an
        // IllegalStateException from onCreate.
        try (InputStream in = getAssets().open("forum_module.properties")) {
            settings.load(in);
        } catch (Exception ex) {
            throw new IllegalStateException("forum_module.properties", ex);
        }
        forumRepository = new ForumRepository(settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeHelper = new ThemeHelper(prefs, settings);
        preferences = new Preferences(prefs);
        session = new Session(prefs);
        navigator = new Navigator(forumRepository.getDefaultModule().id);
    }

    /** The screens start the forum activities through the application, outside any activity's task. */
    @Override
    public void startActivity(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when a non-activity context starts an activity,
        // so it is added to every intent passed here.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** What the user picked last: a topic row and a conversation. */
    public static class Selection {
        public ForumItem item;
        public Conversation selectedConversation;
    }

    /** The action bar and action button colours, "#RRGGBB" or "#AARRGGBB". */
    public static class ThemeSettings {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public static class ThemeHelper {
        private final SharedPreferences prefs;
        private final ThemeSettings settings = new ThemeSettings();

        /**
         * The colours are read once from the properties, and a missing key leaves its colour null.
         */
        ThemeHelper(SharedPreferences prefs, Properties appSettings) {
            this.prefs = prefs;
            settings.ActionBarBgColor = appSettings.getProperty("theme.action_bar_color");
            settings.FloatActionButtonBgColor = appSettings.getProperty("theme.fab_color");
        }

        public boolean isDarkTheme() {
            // Read on each call, so a changed dark_theme preference applies to the next view that
            // is built.
            return prefs.getBoolean("dark_theme", false);
        }

        public ThemeSettings getSettings() {
            return settings;
        }
    }

    public static class Preferences {
        private final SharedPreferences prefs;

        Preferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /** 1: search in the menu; 2: also the search text in the app bar. */
        public int getLayoutMode() {
            // Defaults to 1 when layout_mode has never been stored.
            return prefs.getInt("layout_mode", 1);
        }
    }

    /** Each module's stored user name and password. */
    public static class Session {
        private final SharedPreferences prefs;

        Session(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getUserName(ForumModule forum) {
            // Keys carry the module id: module 1 uses user_name_1 and password_1. An unset value
            // comes back as null.
            return prefs.getString("user_name_" + forum.id, null);
        }

        public String getPassword(ForumModule forum) {
            return prefs.getString("password_" + forum.id, null);
        }

        public void save(ForumModule forum, String userName, String password) {
            // apply() writes to disk asynchronously, but the in-memory preferences update at once.
            prefs.edit().putString("user_name_" + forum.id, userName).putString("password_" + forum.id, password).apply();
        }
    }

    /** The module the screens show. */
    public static class Navigator {
        public long moduleId;

        Navigator(long moduleId) {
            this.moduleId = moduleId;
        }

        public void openModule(long moduleId) {
            this.moduleId = moduleId;
        }
    }
}
