package core.common.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A forum site the app reads: its settings, sign-in state and caches. */
public class ForumModule {
    public long id;
    public String name;
    public String serverUrl;
    public String siteUrl;
    public boolean searchAllowed;
    public boolean memberOnly;
    public boolean loggedIn;
    /** Every forum of the module, subforums included. */
    public List<ForumEntry> entries = new ArrayList<ForumEntry>();
    /** The forum tree as loaded; null until loadForums. */
    public List<ForumEntry> forumsCache;
    /** Topics seen so far by id; null until loadTopics. */
    public Map<String, TopicRecord> topicsCache;
    /** Subscribed topics; null until fetched or after invalidateSubscriptions. */
    public List<TopicRecord> subscribedTopics;
    public List<ForumEntry> subscribedForums = new ArrayList<ForumEntry>();

    public boolean canSearch() {
        return searchAllowed;
    }

    public boolean isMemberOnly() {
        return memberOnly;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
