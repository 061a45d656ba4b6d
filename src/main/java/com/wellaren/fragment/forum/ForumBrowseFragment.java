/*
 * Shows the forums one level below a given forum and goes deeper on tap. onViewCreated reads the
 * module and the parent forum id, picks light or dark colours, binds the forums list to an adapter
 * and starts LoadForumsTask. The task loads the module's forum tree on first use, keeps the
 * entries whose parent matches, and on the main thread swaps them into the list. A tap pushes a
 * ForumBrowseFragment or a ForumTopicFragment onto the parent fragment's child back stack.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ariaria.online.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import core.common.constants.ForumDisplayEnums;
import core.common.data.forum.ForumEntry;
import core.common.data.forum.ForumModule;
import core.common.support.BackgroundTask;
import core.common.util.ErrorLogger;

/**
 * Lists one level of a module's forums (arguments ModuleId, and ForumId for a forum's subforums).
 * A forum with subforums opens them; a leaf forum opens its topic list.
 */
public class ForumBrowseFragment extends Fragment {

    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;
    private ListView listView;
    private TextView emptyView;
    /**
     * The adapter's backing list; only onPostExecute replaces its contents, and it runs on the
     * main thread.
     */
    private final List<ForumEntry> forums = new ArrayList<ForumEntry>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Top-level forums carry parent id "-1" in the repository's entries, so a missing ForumId
        // lists the top level.
        forumId = getArguments().getString("ForumId", "-1");
        final boolean dark = appContext.themeHelper.isDarkTheme();
        view.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        // The resource id 0 is never inflated, because getView inflates its own card layout. A
        // recycled convertView keeps the layout chosen when it was first inflated.
        listView.setAdapter(new ArrayAdapter<ForumEntry>(getActivity(), 0, forums) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText(getItem(position).title);
                title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum(forums.get(position));
            }
        });
        new LoadForumsTask().execute();
    }

    private void openForum(ForumEntry entry) {
        Fragment fragment;
        Bundle b = new Bundle();
        // A forum with children opens another level of this fragment. A leaf opens its topic list
        // in Browse mode, with the ARG_ keys that ForumTopicFragment reads.
        if (entry.hasSubForums) {
            fragment = new ForumBrowseFragment();
            b.putLong("ModuleId", moduleId);
            b.putString("ForumId", entry.id);
        } else {
            fragment = new ForumTopicFragment();
            b.putLong("ARG_MODULE_ID", moduleId);
            b.putString("ARG_FORUM_ID", entry.id);
            b.putSerializable("ARG_DISPLAY_MODE", ForumDisplayEnums.DisplayMode.Browse);
        }
        fragment.setArguments(b);
        // Committed to the parent fragment's child manager and back stack, so the back key, which
        // pops that stack through the registered callback, returns to this level. The class name
        // serves as both tag and back stack name.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /** Loads the module's forums once, then shows the children of forumId. */
    private class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumEntry>> {
        @Override
        public List<ForumEntry> doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumRepository.getModule(moduleId);
                // forumsCache stays null until the first loadForums, so the tree is fetched once
                // per module and later levels reuse module.entries.
                if (module.forumsCache == null) {
                    appContext.forumRepository.loadForums(moduleId);
                }
                List<ForumEntry> children = new ArrayList<ForumEntry>();
                // A linear scan of the flat tree: with ForumId 5, only entries whose parent id is
                // 5 are kept, in the server's order.
                for (ForumEntry entry : module.entries) {
                    if (forumId.equals(entry.forumId)) {
                        children.add(entry);
                    }
                }
                return children;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumEntry> result) {
            // The fragment may have been removed while the load ran, and then its views and
            // resources must not be touched.
            if (!isAdded()) {
                return;
            }
            if (result == null) {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            } else {
                forums.clear();
                forums.addAll(result);
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
            // Shown whenever there is nothing to list, which includes a failed first load.
            emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
