package core.common.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation; extras maps an author to a map that may hold icon_url and username (bytes). */
public class Conversation {
    public String id;
    public String author;
    public HashMap<String, Object> extras;
    public Date date;
    public String title;
}
