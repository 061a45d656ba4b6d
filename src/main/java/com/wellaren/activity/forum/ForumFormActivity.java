/*
 * Base of the sign-in, new-topic and new-conversation screens. onCreate inflates the subclass
 * layout, resolves the module from ARG_MODULE_ID and wires the subclass's button to a SubmitTask.
 * The task calls submit() off the main thread. Back on the main thread it either calls
 * onSubmitted() or writes the failure text into the view with id error.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ariaria.online.R;
import com.wellaren.context.ApplicationContext;

import core.common.data.forum.ForumModule;
import core.common.service.ForumRepository;
import core.common.support.BackgroundTask;

/**
 * A form that sends what was typed to the forum server (argument ARG_MODULE_ID): its button
 * submits in the background; a refusal shows the server's message in the error view.
 */
abstract class ForumFormActivity extends AppCompatActivity {

    protected ApplicationContext appContext;
    protected ForumModule module;

    protected abstract int layoutId();

    protected abstract int submitButtonId();

    /** Runs on a background thread. */
    protected abstract ForumRepository.OperationResult submit();

    protected abstract void onSubmitted();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives id 0, which resolves to null unless the configured module's id is
        // 0.
        module = appContext.forumRepository.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        final View button = findViewById(submitButtonId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onPostExecute, so repeated taps cannot send the
                // form twice.
                button.setEnabled(false);
                new SubmitTask(button).execute();
            }
        });
    }

    protected String text(int editTextId) {
        return ((EditText) findViewById(editTextId)).getText().toString();
    }

    private class SubmitTask extends BackgroundTask<Void, Void, ForumRepository.OperationResult> {
        private final View button;

        SubmitTask(View button) {
            this.button = button;
        }

        @Override
        public ForumRepository.OperationResult doInBackground(Void... params) {
            return submit();
        }

        @Override
        public void onPostExecute(ForumRepository.OperationResult result) {
            button.setEnabled(true);
            // A null result and a false success both count as failure. The server's message is
            // shown when there is one, and the standard error text otherwise.
            if (result != null && result.success) {
                onSubmitted();
            } else {
                ((TextView) findViewById(R.id.error)).setText(result != null && result.errorMessage != null
                        ? result.errorMessage : getString(R.string.standard_error_message));
            }
        }
    }
}
