/*
 * Sends a new private conversation through ForumRepository.newConversation, using the recipient,
 * title and body typed in the form; on success it returns result code 1 to the caller and closes.
 */
package com.wellaren.activity.forum;

import com.ariaria.online.R;

import core.common.service.ForumRepository;

/** Starts a conversation with a recipient; result 1 once sent. */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected int layoutId() {
        return R.layout.forum_new_conversation;
    }

    @Override
    protected int submitButtonId() {
        return R.id.send;
    }

    @Override
    protected ForumRepository.OperationResult submit() {
        return appContext.forumRepository.newConversation(module.id, text(R.id.recipient),
                text(R.id.conversation_title), text(R.id.conversation_body));
    }

    @Override
    protected void onSubmitted() {
        setResult(1);
        finish();
    }
}
