package app.support.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;

/**
 * Registered by a section's root fragment: the back key first pops that fragment's child back
 * stack.
 */
public class FragmentCallback {

    private final MainActivity activity;
    private final Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Returns true when the back press was used here. */
    public boolean onBackPressed() {
        if (!fragment.isAdded() || fragment.getActivity() != activity) {
            return false;
        }
        FragmentManager fm = fragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }
}
