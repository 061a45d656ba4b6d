package core.common.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of conversations; the list is mutable, since the adapter clears and appends it. */
public class ConversationList {
    public List<Conversation> conversations = new ArrayList<Conversation>();
}
