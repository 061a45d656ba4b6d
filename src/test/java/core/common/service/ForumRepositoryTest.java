/*
 * Runs ForumRepository against a ForumServer started once for the class and stopped after it. Each
 * test builds its own repository for module 7, so sign-in is not shared: a fresh repo() is signed
 * out. Server state that one test changes, such as alice's subscriptions or new topics, stays for
 * the tests that run after it.
 */
package core.common.service;

import static org.junit.Assert.*;

import core.common.data.forum.Conversation;
import core.common.data.forum.ConversationList;
import core.common.data.forum.ForumEntry;
import core.common.data.forum.ForumModule;
import core.common.data.forum.TopicRecord;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ForumServer;

/** ForumRepository against the in-process forum server stand-in. */
public class ForumRepositoryTest {
    static ForumServer server;

    /**
     * Port 0 lets the system pick a free port; getUrl reports the one actually bound.
     */
    @BeforeClass public static void up() { server = ForumServer.start(0); }

    @AfterClass public static void down() { server.stop(); }

    /**
     * The module.id of 7 is the id every call below passes.
     */
    static ForumRepository repo() {
        Properties p = new Properties();
        p.setProperty("module.id", "7");
        p.setProperty("module.name", "Test");
        p.setProperty("module.server_url", server.getUrl());
        p.setProperty("module.site_url", "https://forum.example");
        return new ForumRepository(p);
    }

    static ForumRepository alice() {
        ForumRepository r = repo();
        // Asserting the sign-in here keeps later failures from being mistaken for sign-in
        // failures.
        assertTrue(r.signIn(7, "alice", "secret1").success);
        return r;
    }

    @Test public void pagesAndModes() throws Exception {
        ForumRepository r = repo();
        // Arguments are module, forum, page, page size and mode. An empty mode gives normal
        // topics, while TOP and ANN select stickies and announcements. Forum 11 has 25 normal
        // topics, so page 0 gives 20 and page 1 the remaining 5, with Topic 25 last in
        // newest-first order.
        List<TopicRecord> p0 = r.getTopics(7, "11", 0, 20, "");
        assertEquals(20, p0.size());
        assertEquals("Topic 1", p0.get(0).title);
        assertNotNull(p0.get(0).lastTime);
        List<TopicRecord> p1 = r.getTopics(7, "11", 1, 20, "");
        assertEquals(5, p1.size());
        assertEquals("Topic 25", p1.get(4).title);
        List<TopicRecord> top = r.getTopics(7, "11", 0, 20, "TOP");
        assertEquals(2, top.size());
        assertTrue(top.get(0).sticky);
        List<TopicRecord> ann = r.getTopics(7, "11", 0, 20, "ANN");
        assertEquals(1, ann.size());
        assertTrue(ann.get(0).announcement);
        // A forum without topics gives an empty list rather than an error.
        assertEquals(0, r.getTopics(7, "2", 0, 20, "").size());
    }

    @Test public void forumTree() throws Exception {
        ForumRepository r = repo();
        ForumModule m = r.getModule(7);
        // After loadForums, the module is expected to hold 2 top-level forums in forumsCache and 4
        // forums in entries.
        r.loadForums(7);
        assertEquals(2, m.forumsCache.size());
        assertEquals(4, m.entries.size());
        assertTrue(r.findEntry(7, "1").hasSubForums);
        assertEquals("1", r.findEntry(7, "11").forumId);
        // An entry's forumId holds its parent's id here: 11 sits under 1, and the root forum 2 has
        // -1. An unknown id gives null.
        assertEquals("-1", r.findEntry(7, "2").forumId);
        assertNull(r.findEntry(7, "99"));
    }

    @Test public void signIn() {
        ForumRepository r = repo();
        ForumRepository.OperationResult bad = r.signIn(7, "alice", "nope");
        assertFalse(bad.success);
        // The server's failure text is passed through as errorMessage, and the module stays signed
        // out.
        assertEquals("Wrong password", bad.errorMessage);
        assertFalse(r.getModule(7).isLoggedIn());
        assertTrue(r.signIn(7, "alice", "secret1").success);
        assertTrue(r.getModule(7).isLoggedIn());
    }

    @Test public void subscribe() throws Exception {
        ForumRepository r = alice();
        // Alice starts with 2 subscribed topics.
        assertEquals(2, r.getSubscribedTopics(7, 0, 20).size());
        assertTrue(r.subscribeTopic(7, "11-5").success);
        // The list is invalidated before it is read again, and the new subscription must appear in
        // it with its subscribed flag set.
        r.invalidateSubscriptions(7);
        List<TopicRecord> subs = r.getSubscribedTopics(7, 0, 20);
        assertTrue(subs.stream().anyMatch(t -> t.topicId.equals("11-5") && t.subscribed));
        r.refreshSubscribedForums(7);
        assertEquals("12", r.getSubscribedForums(7).get(0).id);
        // A fresh repository is not signed in, so the server rejects the subscribe.
        assertFalse(repo().subscribeTopic(7, "11-5").success);
    }

    @Test public void search() throws Exception {
        ForumRepository r = repo();
        // The query is in capitals, so a hit on topic 201 shows matching ignores case. A nonsense
        // word gives an empty list.
        List<TopicRecord> hits = r.searchTopics(7, 0, 20, "ZEPHYRINE");
        assertEquals(1, hits.size());
        assertEquals("201", hits.get(0).topicId);
        assertTrue(r.searchTopics(7, 0, 20, "qwxzzy").isEmpty());
    }

    @Test public void conversations() {
        ForumRepository.PagedResult<ConversationList> res = alice().getConversations(7, 0, 20);
        assertTrue(res.success);
        assertEquals(2, res.data.conversations.size());
        Conversation c = res.data.conversations.get(0);
        assertEquals("Meetup", c.title);
        HashMap<?, ?> extra = (HashMap<?, ?>) c.extras.get(c.author);
        // Participant user names arrive as byte arrays and are decoded with the default charset.
        // Icons arrive as PNG data URIs.
        assertEquals(c.author, new String((byte[]) extra.get("username")));
        assertTrue(((String) extra.get("icon_url")).startsWith("data:image/png;base64,"));
        // Without sign-in, listing conversations fails.
        assertFalse(repo().getConversations(7, 0, 20).success);
    }

    @Test public void startedByUnknownUser() {
        ForumRepository.PagedResult<Void> res = repo().getStartedByUser(7, "nobody", "");
        assertFalse(res.success);
        assertEquals("Unknown user", res.errorMessage);
        // Listing topics a user replied to works without sign-in, as long as the user exists.
        assertTrue(repo().getRepliedByUser(7, "bob", "").items.size() > 0);
    }

    @Test public void newTopic() throws Exception {
        ForumRepository r = alice();
        // A title of only spaces counts as missing.
        assertEquals("Title is required", r.newTopic(7, "12", " ", "x").errorMessage);
        assertTrue(r.newTopic(7, "12", "Fresh topic", "Hello").success);
        // A new topic has the newest last-post time, so it is first on page 0 of forum 12.
        TopicRecord t = r.getTopics(7, "12", 0, 20, "").get(0);
        assertEquals("Fresh topic", t.title);
        assertEquals("alice", t.authorName);
    }
}
