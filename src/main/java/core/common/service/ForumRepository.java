/*
 * Talks to the one configured forum module over XML-RPC and turns replies into the app's data
 * objects. Every request except user.login goes through call(). call() prepends the stored user
 * name and password, builds a client with ten-second timeouts, and passes the reply to check(),
 * which throws unless success is true. Topic and forum listings throw on failure. Operations,
 * sign-in and some listings instead catch the error into a result object. The module object also
 * serves as the cache for the forum tree, subscribed topics and topics seen.
 */
package core.common.service;

import core.common.data.forum.Conversation;
import core.common.data.forum.ConversationList;
import core.common.data.forum.ForumEntry;
import core.common.data.forum.ForumModule;
import core.common.data.forum.TopicRecord;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/** The app's client of the forum server over XML-RPC; every call carries the saved credentials first. */
public class ForumRepository {

    /**
     * Used by calls that report failure instead of throwing: items holds topics, and data holds
     * other payloads such as a ConversationList.
     */
    public static class PagedResult<T> {
        public boolean success;
        public String errorMessage;
        public List<TopicRecord> items;
        public T data;
    }

    public static class OperationResult {
        public boolean success;
        public String errorMessage;
    }

    private static final int TIMEOUT_MS = 10000;
    /**
     * The only module. Its fields come from the properties, and the methods below fill its caches.
     */
    private final ForumModule module = new ForumModule();
    /**
     * Empty until saveCredentials runs; sent as the first two parameters of every call().
     */
    private String userName = "";
    private String password = "";
    private boolean credentialsSaved;

    public ForumRepository(Properties settings) {
        // module.id defaults to 1; a non-numeric value throws NumberFormatException and stops
        // construction.
        module.id = Long.parseLong(settings.getProperty("module.id", "1").trim());
        module.name = settings.getProperty("module.name", "");
        module.serverUrl = settings.getProperty("module.server_url");
        module.siteUrl = settings.getProperty("module.site_url", "");
        module.searchAllowed = Boolean.parseBoolean(settings.getProperty("module.can_search", "true").trim());
        module.memberOnly = Boolean.parseBoolean(settings.getProperty("module.member_only", "false").trim());
    }

    public ForumModule getDefaultModule() {
        return module;
    }

    public ForumModule getModule(long moduleId) {
        // Any id other than the configured one yields null, which module() turns into an
        // exception.
        return moduleId == module.id ? module : null;
    }

    public ForumEntry findEntry(long moduleId, String forumId) {
        ForumModule m = getModule(moduleId);
        if (m == null || forumId == null) return null;
        // Searches the flat entries list, so it only finds forums after loadForums has run.
        for (ForumEntry e : m.entries) if (forumId.equals(e.id)) return e;
        return null;
    }

    public static String buildTopicUrl(ForumModule forum, String topicId, String title, String forumId, boolean announcement) {
        // For topic 42 in forum 7 this gives siteUrl/forums/7/topics/42, or
        // siteUrl/announcements/42 for an announcement.
        if (announcement) return forum.siteUrl + "/announcements/" + topicId;
        return forum.siteUrl + "/forums/" + forumId + "/topics/" + topicId;
    }

    public static String buildConversationUrl(ForumModule forum, String conversationId) {
        return forum.siteUrl + "/conversations/" + conversationId;
    }

    /** Fills module.entries with the whole tree, flat, and forumsCache with the top level. */
    public void loadForums(long moduleId) throws Exception {
        ForumModule m = module(moduleId);
        List<ForumEntry> all = new ArrayList<ForumEntry>(), top = new ArrayList<ForumEntry>();
        for (Object o : items(call(m, "forums.list"))) top.add(addForum(all, (Map<?, ?>) o));
        // entries is assigned before forumsCache, so once forumsCache is non-null the flat list is
        // already complete.
        m.entries = all;
        m.forumsCache = top;
    }

    private ForumEntry addForum(List<ForumEntry> all, Map<?, ?> f) {
        ForumEntry e = forum(f);
        // Each parent is added before its children, so entries comes out in depth-first pre-order:
        // A, then A's subtree, then B.
        all.add(e);
        // A missing or non-array children field counts as no children.
        Object[] children = f.get("children") instanceof Object[] ? (Object[]) f.get("children") : new Object[0];
        e.hasSubForums = children.length > 0;
        for (Object c : children) addForum(all, (Map<?, ?>) c);
        return e;
    }

    public boolean isCacheFresh() {
        // True once credentials have been saved since the repository was built, whether by signIn
        // or by a direct call.
        return credentialsSaved;
    }

    public void saveCredentials(String userName, String password) {
        this.userName = userName == null ? "" : userName;
        // A null user name clears both fields, while a null password alone becomes empty.
        this.password = userName == null || password == null ? "" : password;
        credentialsSaved = true;
    }

    public void loadTopics(long moduleId) {
        ForumModule m = getModule(moduleId);
        if (m != null && m.topicsCache == null) m.topicsCache = new HashMap<String, TopicRecord>();
    }

    /** mode "" lists regular topics, "TOP" stickies, "ANN" announcements. */
    public List<TopicRecord> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Pages are zero-based and become an offset: page 2 with a page size of 20 asks from item
        // 40.
        return topics(moduleId, "topics.list", forumId, mode == null ? "" : mode, page * pageSize, pageSize);
    }

    public void invalidateSubscriptions(long moduleId) {
        ForumModule m = getModule(moduleId);
        if (m != null) m.subscribedTopics = null;
    }

    public List<TopicRecord> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumModule m = module(moduleId);
        // The full subscribed list is fetched once and paged locally until invalidateSubscriptions
        // clears it.
        if (m.subscribedTopics == null) m.subscribedTopics = topics(moduleId, "topics.subscribed");
        List<TopicRecord> all = m.subscribedTopics;
        // Both bounds are clamped to the list. With 45 topics and pages of 20, page 2 yields items
        // 40 to 44, page 3 yields an empty list, and a negative page starts at 0.
        int from = Math.min(all.size(), Math.max(0, page * pageSize));
        return new ArrayList<TopicRecord>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    public void refreshSubscribedForums(long moduleId) throws Exception {
        ForumModule m = module(moduleId);
        List<ForumEntry> l = new ArrayList<ForumEntry>();
        for (Object o : items(call(m, "forums.subscribed"))) l.add(forum((Map<?, ?>) o));
        // Assigned only after the whole reply has been parsed, so a failure keeps the previous
        // list.
        m.subscribedForums = l;
    }

    public List<ForumEntry> getSubscribedForums(long moduleId) {
        ForumModule m = getModule(moduleId);
        return m == null ? new ArrayList<ForumEntry>() : m.subscribedForums;
    }

    public List<TopicRecord> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return topics(moduleId, "topics.participated", str(userName), page * pageSize, pageSize);
    }

    public List<TopicRecord> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "topics.unread", page * pageSize, pageSize);
    }

    public List<TopicRecord> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "topics.timeline", page * pageSize, pageSize);
    }

    public PagedResult<Void> getStartedByUser(long moduleId, String userName, String userId) {
        return byUser(moduleId, "topics.startedBy", userName);
    }

    public PagedResult<Void> getRepliedByUser(long moduleId, String userName, String userId) {
        return byUser(moduleId, "topics.repliedBy", userName);
    }

    /**
     * Shared by the started-by and replied-by lists. The whole list comes in one request, and an
     * error fills errorMessage instead of throwing.
     */
    private PagedResult<Void> byUser(long moduleId, String method, String userName) {
        PagedResult<Void> r = new PagedResult<Void>();
        try {
            r.items = topics(moduleId, method, str(userName));
            r.success = true;
        } catch (Exception e) {
            r.errorMessage = e.getMessage();
        }
        return r;
    }

    public List<TopicRecord> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(moduleId, "topics.search", str(query), page * pageSize, pageSize);
    }

    public OperationResult subscribeTopic(long moduleId, String topicId) {
        return operation(moduleId, "topics.subscribe", str(topicId));
    }

    public OperationResult unsubscribeTopic(long moduleId, String topicId) {
        return operation(moduleId, "topics.unsubscribe", str(topicId));
    }

    public PagedResult<ConversationList> getConversations(long moduleId, int page, int pageSize) {
        PagedResult<ConversationList> r = new PagedResult<ConversationList>();
        try {
            ConversationList list = new ConversationList();
            for (Object o : items(call(module(moduleId), "conversations.list", page * pageSize, pageSize))) {
                Map<?, ?> c = (Map<?, ?>) o;
                Conversation v = new Conversation();
                v.id = str(c.get("id"));
                v.author = str(c.get("author"));
                v.title = str(c.get("title"));
                v.date = (Date) c.get("date");
                v.extras = new HashMap<String, Object>();
                // When participants is a map, each participant key maps to a fresh map of its
                // fields, with keys turned into strings and values kept as received.
                if (c.get("participants") instanceof Map) {
                    for (Map.Entry<?, ?> p : ((Map<?, ?>) c.get("participants")).entrySet()) {
                        HashMap<String, Object> extra = new HashMap<String, Object>();
                        for (Map.Entry<?, ?> x : ((Map<?, ?>) p.getValue()).entrySet()) extra.put(str(x.getKey()), x.getValue());
                        v.extras.put(str(p.getKey()), extra);
                    }
                }
                list.conversations.add(v);
            }
            r.data = list;
            r.success = true;
        } catch (Exception e) {
            r.errorMessage = e.getMessage();
        }
        return r;
    }

    /** Credentials are passed explicitly here; only a successful sign-in saves them. */
    public OperationResult signIn(long moduleId, String userName, String password) {
        OperationResult r = new OperationResult();
        try {
            ForumModule m = module(moduleId);
            // Calls the client directly instead of call(), so the stored credentials are not
            // prepended and the server gets only the two typed values.
            check(client(m).execute("user.login", new Object[] {str(userName), str(password)}));
            // Reached only when check() accepted the reply; from then on these credentials go with
            // every later call.
            saveCredentials(userName, password);
            m.loggedIn = true;
            r.success = true;
        } catch (Exception e) {
            r.errorMessage = e.getMessage();
        }
        return r;
    }

    public OperationResult newTopic(long moduleId, String forumId, String title, String text) {
        return operation(moduleId, "topics.create", str(forumId), str(title), str(text));
    }

    public OperationResult newConversation(long moduleId, String recipient, String title, String text) {
        return operation(moduleId, "conversations.create", str(recipient), str(title), str(text));
    }

    private OperationResult operation(long moduleId, String method, Object... args) {
        OperationResult r = new OperationResult();
        try {
            call(module(moduleId), method, args);
            r.success = true;
            // Both topics.subscribe and topics.unsubscribe match, so the cached subscribed list is
            // dropped and refetched on the next getSubscribedTopics.
            if (method.startsWith("topics.") && method.endsWith("subscribe")) invalidateSubscriptions(moduleId);
        } catch (Exception e) {
            r.errorMessage = e.getMessage();
        }
        return r;
    }

    private List<TopicRecord> topics(long moduleId, String method, Object... args) throws Exception {
        ForumModule m = module(moduleId);
        List<TopicRecord> l = new ArrayList<TopicRecord>();
        for (Object o : items(call(m, method, args))) {
            TopicRecord t = topic((Map<?, ?>) o);
            l.add(t);
            // Once loadTopics has created the map, every listed topic is cached by id, and a later
            // reply with the same id replaces the earlier record.
            if (m.topicsCache != null) m.topicsCache.put(t.topicId, t);
        }
        return l;
    }

    private static TopicRecord topic(Map<?, ?> r) {
        TopicRecord t = new TopicRecord();
        // Missing text fields become empty strings, missing counts become 0 and missing flags
        // become false.
        t.topicId = str(r.get("id"));
        t.forumId = str(r.get("forum_id"));
        t.forumName = str(r.get("forum_name"));
        t.title = str(r.get("title"));
        t.authorName = str(r.get("author"));
        t.lastAuthor = str(r.get("last_author"));
        t.excerpt = str(r.get("excerpt"));
        t.avatarUrl = str(r.get("avatar"));
        t.createdTime = (Date) r.get("created");
        t.lastTime = (Date) r.get("last");
        t.replyCount = num(r.get("replies"));
        t.viewCount = num(r.get("views"));
        t.likeCount = num(r.get("likes"));
        t.sticky = Boolean.TRUE.equals(r.get("sticky"));
        t.announcement = Boolean.TRUE.equals(r.get("announcement"));
        t.closed = Boolean.TRUE.equals(r.get("closed"));
        t.deleted = Boolean.TRUE.equals(r.get("deleted"));
        t.subscribed = Boolean.TRUE.equals(r.get("subscribed"));
        t.readState = Boolean.TRUE.equals(r.get("read")) ? 1 : 0;
        return t;
    }

    private static ForumEntry forum(Map<?, ?> f) {
        ForumEntry e = new ForumEntry();
        e.id = str(f.get("id"));
        // A missing parent marks a top-level forum with "-1", the same value ForumBrowseFragment
        // uses as its default parent.
        e.forumId = f.get("parent") == null ? "-1" : str(f.get("parent"));
        e.title = str(f.get("title"));
        return e;
    }

    private ForumModule module(long moduleId) {
        ForumModule m = getModule(moduleId);
        if (m == null) throw new IllegalArgumentException("Unknown module " + moduleId);
        return m;
    }

    private static XmlRpcClient client(ForumModule m) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A new client is built for every request, so a malformed server_url fails each call here.
        config.setServerURL(new URL(m.serverUrl));
        config.setConnectionTimeout(TIMEOUT_MS);
        config.setReplyTimeout(TIMEOUT_MS);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client;
    }

    private Map<?, ?> call(ForumModule m, String method, Object... args) throws Exception {
        // Parameters are laid out as user name, password, then the method's arguments. topics.list
        // for forum 5, page 2 of 20, sends [user, password, "5", "", 40, 20].
        Object[] params = new Object[args.length + 2];
        params[0] = userName;
        params[1] = password;
        System.arraycopy(args, 0, params, 2, args.length);
        return check(client(m).execute(method, params));
    }

    /** A reply {success:false, message} becomes an Exception with the server's message. */
    private static Map<?, ?> check(Object reply) throws Exception {
        if (!(reply instanceof Map)) throw new Exception("Unexpected reply from the forum server");
        Map<?, ?> r = (Map<?, ?>) reply;
        // success must be exactly Boolean true. A missing or false flag raises the server's
        // message, or a generic one when there is none.
        if (!Boolean.TRUE.equals(r.get("success"))) {
            Object message = r.get("message");
            throw new Exception(message == null ? "The forum server refused the request" : message.toString());
        }
        return r;
    }

    private static Object[] items(Map<?, ?> r) {
        // A reply with no items array gives an empty list instead of an error.
        return r.get("items") instanceof Object[] ? (Object[]) r.get("items") : new Object[0];
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int num(Object o) {
        // Any Number is truncated to an int; anything else, null included, counts as 0.
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }
}
