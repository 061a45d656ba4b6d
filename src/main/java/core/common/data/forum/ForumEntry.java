package core.common.data.forum;

/** A forum of a module; forumId is the parent forum's id ("-1" at the top). */
public class ForumEntry {
    public String id;
    public String forumId;
    public String title;
    public boolean hasSubForums;
    public boolean dimmed;
}
