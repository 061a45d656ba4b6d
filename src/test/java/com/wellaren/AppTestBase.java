package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import core.common.data.forum.Conversation;
import core.common.data.forum.ForumEntry;
import core.common.data.forum.ForumItem;
import core.common.data.forum.ForumModule;
import core.common.service.ForumRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ForumServer;

/** Starts a fresh forum server stand-in for each test and points the app's module at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ForumServer server;
    protected ApplicationContext app;
    protected ForumModule module;

    @Before
    public void startServer() {
        server = ForumServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.forumRepository.getDefaultModule();
        module.serverUrl = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void signIn(String user, String password) {
        assertTrue(app.forumRepository.signIn(module.id, user, password).success);
        app.session.save(module, user, password);
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a section of the bottom bar and returns the list of its fragment. */
    protected ListView openSection(MainActivity main, int section) {
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        app.bottomBar.getChildAt(section).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != before
                && child(main, R.id.forum_topic_root_frame) != null);
        return list(child(main, R.id.forum_topic_root_frame));
    }

    /** Taps a row of the list in the browse frame and waits for what it opens there. */
    protected static void open(MainActivity main, int row) {
        Fragment before = child(main, R.id.forum_browse_root_frame);
        ListView list = list(before);
        titles(list);
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        waitFor(() -> child(main, R.id.forum_browse_root_frame) != before);
    }

    /** Types into a form field of an activity. */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps a form's button and waits until the form either closes or shows an error. */
    protected static String submit(Activity form, int buttonId) {
        TextView error = form.findViewById(R.id.error);
        error.setText("");
        form.findViewById(buttonId).performClick();
        waitFor(() -> form.isFinishing() || error.length() > 0);
        return error.getText().toString();
    }

    /** Opens Forums, Community, General chat and returns the topic list it shows. */
    protected static ListView openGeneralChat(MainActivity main) {
        waitFor(() -> child(main, R.id.forum_browse_root_frame) != null);
        open(main, 0);
        open(main, 0);
        return list(child(main, R.id.forum_browse_root_frame));
    }

    /** A second client of the server stand-in, signed in as another user of the forum. */
    protected ForumRepository client(String user, String password) {
        Properties settings = new Properties();
        settings.setProperty("module.server_url", server.getUrl());
        ForumRepository client = new ForumRepository(settings);
        assertTrue(client.signIn(1, user, password).success);
        return client;
    }

    /** The fragment in a frame of the open section's root fragment. */
    protected static Fragment child(MainActivity main, int frameId) {
        Fragment root = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return root.getChildFragmentManager().findFragmentById(frameId);
    }

    protected static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    /** The titles of a list's rows (topics, forums and forum entries), once it shows any. */
    protected static List<String> titles(ListView list) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ForumItem) {
                titles.add(((ForumItem) row).type == ForumItem.ItemType.Forum ? ((ForumItem) row).name : ((ForumItem) row).title);
            } else if (row instanceof ForumEntry) {
                titles.add(((ForumEntry) row).title);
            } else if (row instanceof Conversation) {
                titles.add(((Conversation) row).title);
            }
        }
        return titles;
    }
}
