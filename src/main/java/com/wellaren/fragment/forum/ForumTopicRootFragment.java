/*
 * Hosts a topic-list section. On view creation it puts a ForumTopicFragment in its child frame,
 * passing this fragment's own arguments. On each resume it registers a FragmentCallback with
 * MainActivity, so the back key first pops this fragment's child back stack.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ariaria.online.R;
import com.wellaren.activity.MainActivity;

import app.support.ui.FragmentCallback;
import core.common.util.ErrorLogger;

/**
 * Hosts a topic-list section: its ForumTopicFragment, and the forums and topic lists that a
 * subscribed forum row opens over it.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child manager restores the list after recreation.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            // Passes the section arguments from MainActivity through unchanged: module id, display
            // mode and user name.
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            // If the host is not a MainActivity the cast fails, the error is logged and no
            // callback is set.
            mainActivity.setFragmentCallback(new FragmentCallback(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
