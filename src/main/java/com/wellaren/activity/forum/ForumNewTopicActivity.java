/*
 * Posts the typed title and body through ForumRepository.newTopic into the forum that the
 * ARG_FORUM_ID extra names; on success the caller gets result code 1 and the screen closes.
 */
package com.wellaren.activity.forum;

import com.ariaria.online.R;

import core.common.service.ForumRepository;

/** Posts a new topic to the forum ARG_FORUM_ID; result 1 once posted. */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected int layoutId() {
        return R.layout.forum_new_topic;
    }

    @Override
    protected int submitButtonId() {
        return R.id.post;
    }

    @Override
    protected ForumRepository.OperationResult submit() {
        return appContext.forumRepository.newTopic(module.id, getIntent().getStringExtra("ARG_FORUM_ID"),
                text(R.id.topic_title), text(R.id.topic_body));
    }

    @Override
    protected void onSubmitted() {
        setResult(1);
        finish();
    }
}
