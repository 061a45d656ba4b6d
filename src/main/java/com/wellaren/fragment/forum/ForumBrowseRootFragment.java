/*
 * Inflates a frame layout and, once the activity is created, posts a task that places a
 * ForumBrowseFragment in that frame, forwarding the module id read from this fragment's arguments.
 * Each resume registers a FragmentCallback for this fragment with the hosting MainActivity.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.activity.MainActivity;
import com.ariaria.online.R;

import app.support.ui.FragmentCallback;
import core.common.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

    /**
     * Filled from the "ModuleId" argument in onCreateView and later copied into the child's
     * arguments.
     */
    public long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needs non-null arguments or this throws; a missing key yields 0.
        moduleId = this.getArguments().getLong("ModuleId");

        View view = inflater.inflate(R.layout.forum_browse_root, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

			MainActivity mainActivity = ((MainActivity) getActivity());

            // A host that is not MainActivity throws ClassCastException here, which the catch only
            // logs.
            mainActivity.setFragmentCallback(new FragmentCallback(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // A zero delay still defers the work until the current main-thread message finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached before the posted task runs, and then child
                    // transactions must not happen.
                    if (!isAdded()) {
                        return;
                    }
                    String tag = "ForumBrowseFragment";
                    FragmentManager fm = getChildFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(tag);

                    // The tag lookup keeps a child that already exists, for example one restored
                    // by the child manager, from being added twice.
                    if (fragment == null) {
                        fragment = new ForumBrowseFragment();
                        Bundle arguments = new Bundle();
                        // onCreateView runs before onActivityCreated, so moduleId is already set.
                        arguments.putLong("ModuleId", moduleId);
                        fragment.setArguments(arguments);
			            fragment.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, fragment, tag);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
