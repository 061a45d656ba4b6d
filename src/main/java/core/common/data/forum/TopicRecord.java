/*
 * Holds one topic from a server reply. ForumRepository fills it and, once loadTopics has run,
 * caches it in the module's topicsCache by topicId.
 */
package core.common.data.forum;

import java.util.Date;

/** A topic as the server lists it. */
public class TopicRecord {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int replyCount;
    public boolean dimmed;
    public int viewCount;
    public String authorName;
    public String lastAuthor;
    public String authorFallback;
    public int likeCount;
    public Date lastTime;
    public Date createdTime;
    public String excerpt;
    public String avatarUrl;
    public boolean subscribed;
    public String extra;
    public String ownerName;
    public String subtitle;
    public int flags;
    public String forumName;
    /**
     * 1 when the reply marked the topic as read, otherwise 0.
     */
    public int readState;
    public long sortKey;
}
