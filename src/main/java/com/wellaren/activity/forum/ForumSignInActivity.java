/*
 * Submits the user name and password fields to ForumRepository.signIn. When the server accepts
 * them, the same fields are stored in the session under this module's keys and the screen closes
 * without setting a result.
 */
package com.wellaren.activity.forum;

import com.ariaria.online.R;

import core.common.service.ForumRepository;

/** Signs in to the module; accepted credentials are kept in the session. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected int layoutId() {
        return R.layout.forum_sign_in;
    }

    @Override
    protected int submitButtonId() {
        return R.id.sign_in;
    }

    @Override
    protected ForumRepository.OperationResult submit() {
        return appContext.forumRepository.signIn(module.id, text(R.id.user_name), text(R.id.password));
    }

    @Override
    protected void onSubmitted() {
        appContext.session.save(module, text(R.id.user_name), text(R.id.password));
        finish();
    }
}
