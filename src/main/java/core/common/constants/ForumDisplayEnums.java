package core.common.constants;

public class ForumDisplayEnums {

    /** Which list a topic fragment shows. */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** Views reported to analytics. */
    public enum ContentView {
        FeedArticleView
    }
}
