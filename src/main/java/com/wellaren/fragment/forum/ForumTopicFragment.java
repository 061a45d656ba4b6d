/*
 * Shows a paged list of forum topics for one forum module, with forum rows in some modes, and lets
 * the user open, share, subscribe to, search for and post topics. onActivityCreated reads the
 * arguments, builds the list with an optional spacer header and a loading footer, and starts a
 * TopicLoadTask. Each task fetches the page after `page` from ForumRepository according to
 * displayMode, turns the TopicRecords into ForumItems and appends them to TopicListAdapter.
 * Scrolling to the end, pull-to-refresh, the refresh menu item and a successful new-topic result
 * each start another task. The fields page, hasMore, loading, loadTask, adapter and headerCount
 * are shared by the scroll listener, the tasks and the menu handlers, and they decide when a new
 * load may start and how list positions map to adapter indices.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.ariaria.online.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import core.common.constants.ForumDisplayEnums;
import core.common.data.forum.ForumEntry;
import core.common.data.forum.ForumItem;
import core.common.data.forum.ForumModule;
import core.common.data.forum.TopicRecord;
import core.common.util.ColorParser;
import core.common.util.DateFormatter;
import core.common.util.DimensionUtils;
import core.common.util.ErrorLogger;
import core.common.service.ForumRepository;
import core.common.support.BackgroundTask;
import core.common.support.ColorBlender;
import core.common.support.MenuItemTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * The listener interfaces are wired up in different places: the search callbacks in
 * setupSearchView, the refresh callback in onViewCreated, and the scroll callbacks in
 * onActivityCreated through listView.setScrollViewCallbacks(this).
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Posts only the delayed stop of the swipe spinner in onRefresh; a Handler built with no
     * arguments binds to the Looper of the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * The module resolved from moduleId in onActivityCreated. It is read for login state, search
     * permission, member-only colouring, the forum and topic caches, and building share links.
     */
    private ForumModule forum;
    private ApplicationContext appContext;
    private ObservableListView listView;
    private TextView emptyView;
    private FloatingActionButton fab;
    private long moduleId;
    /**
     * Chooses which repository query TopicLoadTask runs. Browse is the only mode that offers a new
     * topic, and Subscribed also invalidates the cached subscriptions on refresh.
     */
    private ForumDisplayEnums.DisplayMode displayMode;
    private OnTopicSelectedListener listener;
    /**
     * The most recent load. The refresh paths replace it only when it is null or FINISHED, the
     * scroll listener only when it is FINISHED, and onActivityResult replaces it without checking.
     */
    private TopicLoadTask loadTask;
    /**
     * Created by the first load that returns data, then kept for the life of this instance, so
     * onActivityCreated can attach it to a recreated list instead of loading again.
     */
    private TopicListAdapter adapter;
    private String forumId;
    private MultiSwipeRefreshLayout swipeRefresh;
    private View headerView;
    private String userName;
    private String userId;
    private String searchQuery;
    private SearchView searchView;
    /**
     * Set in onCreateOptionsMenu. onQueryTextSubmit collapses it and the app_bar_search click in
     * onResume expands it.
     */
    private MenuItem searchMenuItem = null;
    /**
     * Non-null only when the host is MainActivity, so the toolbar and bottom-bar toggling in
     * onUpOrCancelMotionEvent is skipped under any other host.
     */
    private MainActivity mainActivity;
    /**
     * Stays true until a page comes back shorter than pageSize, or until a StartedBy or RepliedBy
     * load, which has no paging. A load starting from page -1 sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Set in TopicLoadTask.onPreExecute and checked by onScroll, so reaching the end of the list
     * during a load does not start a second one.
     */
    private boolean loading = false;
    private View footerView;
    /**
     * Index of the last page shown; -1 means nothing is loaded. Loads ask for page + 1, so the
     * first request is page 0 and the next one, after page becomes 0, is page 1.
     */
    private int page = -1;
    /**
     * Number of topics requested per page. A page with fewer than 20 topics ends paging.
     */
    private int pageSize = 20;
    /**
     * Set only in onCreateOptionsMenu, from displayMode == Browse. Until then it is false, so
     * onActivityCreated hides the button if the menu has not been built yet.
     */
    private boolean newTopicAllowed = false;
    /**
     * Either 0 or 1. ListView positions count the spacer header, so handlers subtract this to get
     * adapter indices: position 3 with a header is index 2.
     */
    private int headerCount;

    /**
     * Resolves the theme's actionBarSize attribute to pixels, giving -1 when it does not resolve.
     * The TypedArray is recycled because these arrays are pooled and shared. The value feeds the
     * header height and the swipe spinner offset.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Maps a ListView position (header included) to its on-screen child view, since ListView only
     * keeps views for visible rows. With first visible position 10, position 12 is child 2;
     * position 9 or anything past the last visible gives null.
     */
    private View getChildAtPosition(final int itemPosition) {
        try {
            if (itemPosition < listView.getFirstVisiblePosition() || itemPosition > listView.getLastVisiblePosition()) {
                return null;
            }
            final int position = itemPosition - listView.getFirstVisiblePosition();
            return listView.getChildAt(position);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Plays fade_out_fast on the spinner and relies on ProgressHideListener to set it GONE when
     * the fade ends. It returns quietly once the fragment has no view.
     */
    private void fadeOutProgress() {
        try {
            if (getView() == null)
                return;
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);

            Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animFadeOut.setAnimationListener(new ProgressHideListener(progress));
            progress.startAnimation(animFadeOut);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Opens a forum either as a ForumBrowseFragment, when it has subforums, or as a new
     * ForumTopicFragment in Browse mode. The new fragment goes into the parent fragment's child
     * FragmentManager, so this fragment must sit inside a parent fragment; otherwise
     * getParentFragment() is null and the exception is logged. The two branches use different
     * argument keys ("ForumId"/"ModuleId" versus "ARG_FORUM_ID"/"ARG_MODULE_ID"), which each
     * target fragment reads.
     */
    public void navigateToForum(Long moduleId, String forumId, String parentForumId) {
        try {
            ForumModule forumModule = appContext.forumRepository.getModule(moduleId);
            ForumEntry forumEntry = appContext.forumRepository.findEntry(moduleId, forumId);
            // An id that the repository cannot find leads to no navigation at all.
            if (forumEntry == null) {
                return;
            }
            // 检测是否有子版块
            boolean hasSubforum = forumEntry.hasSubForums;
            // When the entry's own flag is false, the module's entry list is scanned, and any
            // entry whose forumId equals forumId sets hasSubforum to true.
            if (!hasSubforum) {
                Iterator<ForumEntry> iterator = forumModule.entries.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().forumId.equals(forumId)) {
                        hasSubforum = true;
                        break;
                    }
                }
            }

            // The browse branch replaces forum_browse_root_frame and adds it to the back stack so
            // Back returns here. commitAllowingStateLoss lets the commit go through even after
            // state has been saved, at the cost that it may be lost on restore.
            if (hasSubforum && parentForumId != forumId) {
                Fragment fragment = new ForumBrowseFragment();
                Bundle b = new Bundle();
                b.putString("ForumId", forumId);
                b.putLong("ModuleId", moduleId);
                fragment.setArguments(b);
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            } else {
                // The topic branch passes DisplayMode.Browse, so the new fragment offers the
                // new-topic button and fetches sticky and announcement topics along with its first
                // page.
                Fragment fragment = new ForumTopicFragment();
                Bundle b = new Bundle();
                b.putString("ARG_FORUM_ID", forumId);
                b.putLong("ARG_MODULE_ID", moduleId);
                b.putSerializable("ARG_DISPLAY_MODE", ForumDisplayEnums.DisplayMode.Browse);
                fragment.setArguments(b);
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * itemPosition is an adapter index, with the header already subtracted. The item's forumId is
     * passed as the forum to open, with "-1" as the parent id.
     */
    private void openForum(int itemPosition) {
        try {
            ForumItem item = adapter.getItem(itemPosition);
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Only Topic items go on. The item is stored in appContext.selection before the listener runs,
     * so the host can read it while handling onTopicSelected.
     */
    private void openTopic(int itemPosition) {
        try {
            final ForumItem item = adapter.getItem(itemPosition);
            if (item == null)
                return;
            if (item.type != ForumItem.ItemType.Topic)
                return;
            appContext.selection.item = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returning false lets SearchView carry out its default close.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false leaves typing to SearchView's default handling; no search runs until submit.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Opens ForumSearchActivity with the module id and the query, then collapses the expanded
     * search item. Returning true tells SearchView the submit was handled here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Needs searchView to be set, which onCreateOptionsMenu does just before calling this.
     * Searchable info comes from the host activity's component, and registering this fragment
     * routes submit and close to onQueryTextSubmit and onClose.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shares a topic row as plain text: the title as subject, and the title, a blank line and the
     * topic URL from ForumRepository.buildTopicUrl as body, through a chooser. Non-topic and null
     * items are ignored; Errors as well as Exceptions are caught and logged.
     */
    private void shareTopic(int itemPosition) {
        try {
            final ForumItem item = adapter.getItem(itemPosition);
            if (item == null)
                return;
            if (item.type != ForumItem.ItemType.Topic)
                return;

            String link = ForumRepository.buildTopicUrl(forum, item.topicId, item.title, item.forumId, item.announcement);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, item.title);
            share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            share.setType("text/plain");

            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Makes the spinner visible; fadeOutProgress hides it again. Without a view, getView() is null
     * and the exception is caught and logged.
     */
    @SuppressWarnings("deprecation")
    private void showProgress() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Flips the subscribe icon of the on-screen row at once, then starts SubscribeToggleTask,
     * which flips the item's flag and calls the server. The row must be visible: otherwise
     * getChildAtPosition returns null, the chained findViewById throws, the catch logs it and no
     * task starts. itemPosition is an adapter index, so headerCount is added back to reach the
     * ListView position.
     */
    private void toggleSubscribe(int itemPosition) {
        try {
            ForumItem item = adapter.getItem(itemPosition);
            if (item.subscribed) {
                ImageView subscribedIcon = ((ImageView) getChildAtPosition(itemPosition + headerCount).findViewById(R.id.subscribe_icon));
                subscribedIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribedIcon = ((ImageView) getChildAtPosition(itemPosition + headerCount).findViewById(R.id.subscribe_icon));
                subscribedIcon.setVisibility(View.VISIBLE);
            }
            // The task re-reads the item by the same adapter index and holds the flag flip until
            // its background step.
            SubscribeToggleTask subscribeTask = new SubscribeToggleTask(itemPosition);
            subscribeTask.execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Finishes setup that needs the inflated view: reads the arguments, adds the header, footer
     * and listeners, then either reuses an earlier load or starts the first TopicLoadTask. Any
     * exception is logged, which can leave the list only partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle bundle = getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // The navigator is told about the module before the module is fetched from the
            // repository, and this order is kept.
            appContext.navigator.openModule(moduleId);
            forum = appContext.forumRepository.getModule(moduleId);
            displayMode = (ForumDisplayEnums.DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            // Without ARG_FORUM_ID, forumId stays null and is passed as null to the repository
            // queries and the new-topic screen.
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }
            View view = getView();

            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);
            headerCount = 0;
            // The spacer header is only added under ForumSearchActivity or MainActivity. Its
            // height is actionBarSize plus dpToPx(54) under MainActivity (50 + 4) and
            // actionBarSize plus dpToPx(4) under ForumSearchActivity, and it is never shorter than
            // the action bar.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                // Because ListView ignores an assigned height,
                // we need to add a transparent header dynamically.
                int topOffset = 0;
                // 为滑动出的吐司和搜索栏留出位置
                if (getActivity() instanceof MainActivity)
                    topOffset = 50;
                topOffset += 4;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(appContext, topOffset)));
                headerView.setMinimumHeight(getActionBarSize());
                headerView.setClickable(true);
                listView.addHeaderView(headerView); // this has to be called
                // before
                // setAdapter
            }


            // Sends scroll gestures to onUpOrCancelMotionEvent, which shows and hides the button
            // and, under MainActivity, the toolbar.
            listView.setScrollViewCallbacks(this);

            {
                // The pressed colour is the theme's button colour passed through
                // ColorBlender.adjust with 0.2. A colour that cannot be parsed is logged, and the
                // button is still shown or hidden and wired up.
                fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
                try {
                    fab.setColorNormal(Color.parseColor(appContext.themeHelper.getSettings().FloatActionButtonBgColor));
                    fab.setColorPressed(ColorBlender.adjust(
                            Color.parseColor(appContext.themeHelper.getSettings().FloatActionButtonBgColor), 0.2));
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                // newTopicAllowed is still false if the options menu has not been created yet.
                // onCreateOptionsMenu then shows the button once displayMode is known to be
                // Browse.
                if (newTopicAllowed) {
                    fab.setVisibility(View.VISIBLE);
                    fab.show(false);
                } else {
                    fab.setVisibility(View.GONE);
                    fab.hide(false);
                }
                // Logged-out users are sent to sign in. Otherwise the new-topic screen opens for a
                // result, so a posted topic reloads the list in onActivityResult; the
                // menu_new_thread item does the same.
                fab.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!forum.isLoggedIn()) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.putExtra("ARG_FORUM_ID", forumId);
                            startActivityForResult(intent, ForumTopicFragment.REQUEST_NEW_TOPIC);
                        }
                    }
                });
            }

            // init list
            listView.setVisibility(View.GONE);
            // Both views stay hidden until a load decides between list and empty text, so neither
            // flashes during the first fetch.
            emptyView.setVisibility(View.GONE);
            // Long presses on rows now build their menu in onCreateContextMenu and dispatch
            // through onContextItemSelected.
            registerForContextMenu(listView);

            // set empty view color
            if (appContext.themeHelper.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // List item click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    // The header and the loading footer hold no item.
                    if (item == null) {
                        return;
                    }
                    // position counts the header, so subtracting headerCount gives the adapter
                    // index both open methods expect; with one header, tapping position 1 opens
                    // item 0.
                    if (item.type == ForumItem.ItemType.Forum) {
                        // Open forum
                        openForum(position - headerCount);
                    } else {
                        // Open topic
                        openTopic(position - headerCount);
                    }
                }
            });

            // list scroll listener
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // detect boundary
                    if (hasMore) {
                        // totalItemCount includes the header and the footer. With 1 header, 20
                        // items and 1 footer (22 rows), firstVisibleItem 15 and visibleItemCount 7
                        // sum to 22, so the next page is requested. No load starts while loadTask
                        // is null.
                        if ((visibleItemCount > 0) && (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) == totalItemCount) && !loading) {
                            // Fetch more only when previous thread has
                            // finished
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadTask = new TopicLoadTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // Set the footer loading view
            if (hasMore) {
                // The footer is added only while more pages are expected.
                // TopicLoadTask.onPreExecute adds it back for a reload from page -1 if it was
                // removed.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // fetch topics
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished load that produced no adapter leaves the list without an
                        // adapter and shows the empty text.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Request code shared by the button and the menu_new_thread item when starting
     * ForumNewTopicActivity, and matched in onActivityResult.
     */
    private static final int REQUEST_NEW_TOPIC = 4;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 for this request reloads; any other code leaves the list as it is.
        if (requestCode == REQUEST_NEW_TOPIC) {
            if (resultCode == 1) {
                // 已发帖, 刷新
                if (adapter != null) {
                    // Clearing the adapter first makes onPreExecute see an empty list and show the
                    // full-screen spinner instead of the footer.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Resetting to -1 makes the new task request page 0 and set hasMore back to true,
                // and put back the footer if it was removed.
                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Casts the host activity to OnTopicSelectedListener for openTopic. A host that does not
     * implement it fails here with a message naming that activity, not later on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment until one returns true, so a
        // fragment the user cannot see returns false and lets the visible one handle the item.
        if (!this.getUserVisibleHint()) {
            return false;
        }
        // menuInfo.position counts the header row, so each branch subtracts headerCount before
        // using it as an adapter index.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(menuInfo.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(menuInfo.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                // The jump items return true, which marks them handled and stops further dispatch,
                // but nothing else happens.
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (final Exception e) {
            ErrorLogger.log(e);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * setHasOptionsMenu makes the system call onCreateOptionsMenu for this fragment. appContext is
     * needed by nearly every later callback, so it is set here, before onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tell the system that this fragment wants to add something
        // to the action bar
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Uses the pressed row's title as the menu header and hides the subscribe item for logged-out
     * users. A long press on the header gives index -1; getItem then throws, the exception is
     * logged, and no items are inflated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null)
                menu.setHeaderTitle(item.title);

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forum.isLoggedIn()) {
                subscribe.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets up the search item, the new-topic item, the button and the icon tints. The search
     * item's final visibility comes from the login and search check: it is hidden when the user is
     * neither logged in nor allowed to search, and otherwise visible only under MainActivity, the
     * one host where searchView is configured.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {

            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.preferences.getLayoutMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            if (!forum.isLoggedIn() && !forum.canSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newTopicMenuItem = menu.findItem(R.id.menu_new_thread);
            // The new-topic item, newTopicAllowed and the button all follow the same condition
            // (displayMode == Browse), so the menu item and the button always agree.
            newTopicMenuItem.setVisible(displayMode == ForumDisplayEnums.DisplayMode.Browse);
            newTopicAllowed = displayMode == ForumDisplayEnums.DisplayMode.Browse;
            if (newTopicAllowed) {
                fab.show(false);
            } else {
                fab.hide(false);
            }
            // The tint is chosen by comparing the action bar color with exactly Color.WHITE, which
            // gets the dark main_text_light; any other color uses grey600.
            int barColor = ColorParser.parse(appContext.themeHelper.getSettings().ActionBarBgColor);
            if (barColor == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshMenuItem, R.color.main_text_light);
                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, newTopicMenuItem, R.color.main_text_light);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.main_text_light);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, newTopicMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is offered per row through the context menu, so the options-menu copy of
            // this item is always hidden.
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeMenuItem.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The layout is inflated with no parent, so no parent applies the root's layout_ attributes;
     * the fragment manager adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_topic_card, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:

                // A refresh is ignored while a load is running, so two tasks never append the same
                // page. The swipe handler in onRefresh makes the same check.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

                    // Subscribed lists are served from a cached subscription set, which is
                    // invalidated so the reload reflects changes made elsewhere.
                    if (displayMode == ForumDisplayEnums.DisplayMode.Subscribed) {
                        appContext.forumRepository.invalidateSubscriptions(moduleId);
                    }
                    // Clearing and hiding both views before resetting page sends the next load
                    // through the full-screen spinner path, not the footer path.
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new TopicLoadTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_thread: {
                if (!forum.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, ForumTopicFragment.REQUEST_NEW_TOPIC);
                }
                break;
            }
            default:
                break;
        }
        // The result of super is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled each time the menu is prepared, whatever state an earlier
        // preparation left it in.
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        refreshMenuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The spinner is stopped after a fixed 1000 ms, whether or not the load has finished, and also
     * when a running load makes this swipe start nothing. Otherwise this reloads from page 0 in
     * the same way as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

            if (displayMode == ForumDisplayEnums.DisplayMode.Subscribed) {
                appContext.forumRepository.invalidateSubscriptions(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Each resume records a FeedArticleView in analytics. An app_bar_search view in the host
     * activity, when present, expands the search item when clicked; it is shown only when the
     * layout mode preference is 2. setMenuVisibility(true) keeps this fragment's items in the
     * options menu.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set analytics view
        appContext.analytics.trackView(ForumDisplayEnums.ContentView.FeedArticleView);

        TextView searchText = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (searchText != null) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView(); // Show the edit text in
                    // the action bar
                }
            });
            if (appContext.preferences.getLayoutMode() == 2) {
                searchText.setVisibility(View.VISIBLE);
            } else {
                searchText.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Toggles one topic's subscription on the server. It flips item.subscribed before the call and
     * flips it back if the call fails, while toggleSubscribe has already flipped the row's icon.
     * position is an adapter index, with the header excluded.
     */
    private class SubscribeToggleTask extends BackgroundTask<Void, Void, ForumRepository.OperationResult> {
        private ForumItem item;
        private int position;

        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        /**
         * Shows the spinner, then asks to cancel for a missing or non-topic item. An exception
         * from getItem is only logged, leaving item null.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // get item
            try {
                item = adapter.getItem(position);
                if (item == null) {
                    cancel(false);
                    return;
                }
                if (item.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                    return;
                }

            } catch (final Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public ForumRepository.OperationResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the request, so a redraw during the call already
                // shows the new state. An exception returns null, which onPostExecute treats as a
                // failure.
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumRepository.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumRepository.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        /**
         * Hides the spinner in every case. On success the optimistically flipped flag and icon
         * stay as they are.
         */
        @Override
        public void onPostExecute(ForumRepository.OperationResult result) {
            fadeOutProgress();
            if (result == null || !result.success) {
                // The server kept its state, so the flag and the icon flipped for the request go back.
                if (item != null) {
                    item.subscribed = !item.subscribed;
                    adapter.notifyDataSetChanged();
                }
                // A non-empty server message is shown when there is one; otherwise the generic
                // error string is shown.
                if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads one page of list content. A new instance is built for each page, so its fields start
     * empty each time and only the first page of a load carries sticky, announcement or forum
     * rows. success and errorMessage are set only by the StartedBy and RepliedBy modes; the
     * Boolean result is false only when an exception is thrown.
     */
    private class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        private List<TopicRecord> topics;
        private List<TopicRecord> stickyTopics;
        private List<TopicRecord> announcementTopics;
        private List<ForumEntry> forums;
        private boolean success = true;
        private String errorMessage;

        @Override
        public void onPreExecute() {
            loading = true;
            // A load from page 0 (a refresh or reload) pages again, so the loading footer returns.
            if (page == -1) {
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) {
                    footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                    listView.addFooterView(footerView);
                }
            }
            // The full-screen spinner is shown only when the list is empty. Later pages rely on
            // the footer row to show progress.
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... args) {
            try {
                // page itself changes only in onPostExecute, once data has arrived. With page -1
                // this requests 0, and with page 2 it requests 3.
                int nextPage = page + 1;
                // The module's forum and topic caches are filled on first use; after that the
                // per-mode queries below run against the repository's existing state.
                if (forum.forumsCache == null) {
                    appContext.forumRepository.loadForums(moduleId);
                }
                if (forum.topicsCache == null) {
                    // When the repository cache is not fresh, the session's stored user name and
                    // password for this forum are handed to the repository before loadTopics runs.
                    if (!appContext.forumRepository.isCacheFresh()) {
                        String userName = appContext.session.getUserName(forum);
                        String userPass = appContext.session.getPassword(forum);
                        appContext.forumRepository.saveCredentials(userName, userPass);
                    }
                    appContext.forumRepository.loadTopics(moduleId);
                }
                // Browse mode fetches its sticky ("TOP") and announcement ("ANN") lists only on
                // page 0, using the same page index and size; the regular topics use an empty
                // filter on every page.
                if (displayMode == ForumDisplayEnums.DisplayMode.Browse) {
                    if (nextPage == 0) {
                        stickyTopics = appContext.forumRepository.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcementTopics = appContext.forumRepository.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumRepository.getTopics(moduleId, forumId, nextPage, pageSize, "");
                } else if (displayMode == ForumDisplayEnums.DisplayMode.Subscribed) {
                    topics = appContext.forumRepository.getSubscribedTopics(moduleId, nextPage, pageSize);
                    if (nextPage == 0) {
                        appContext.forumRepository.refreshSubscribedForums(moduleId);
                        forums = appContext.forumRepository.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == ForumDisplayEnums.DisplayMode.Participated) {
                    topics = appContext.forumRepository.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayEnums.DisplayMode.Unread) {
                    topics = appContext.forumRepository.getUnreadTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == ForumDisplayEnums.DisplayMode.Timeline) {
                    topics = appContext.forumRepository.getTimelineTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == ForumDisplayEnums.DisplayMode.StartedBy) {
                    // StartedBy returns everything in one call, so hasMore is cleared and no
                    // further page is requested. A null result leaves topics null, which shows the
                    // empty view.
                    ForumRepository.PagedResult<Void> result = appContext.forumRepository.getStartedByUser(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.items;
                        success = result.success;
                        errorMessage = result.errorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayEnums.DisplayMode.RepliedBy) {
                    ForumRepository.PagedResult<Void> result = appContext.forumRepository.getRepliedByUser(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.items;
                        success = result.success;
                        errorMessage = result.errorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayEnums.DisplayMode.Search) {
                    // Search uses the ARG_SEARCH_QUERY argument read in onActivityCreated.
                    topics = appContext.forumRepository.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // do nothing if the fragment is no longer attached
                if (!isAdded())
                    return;

                // A failure reported by the repository keeps whatever list is already shown and
                // only shows the empty text when nothing has loaded; page is not advanced.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    loading = false;
                    fadeOutProgress();
                    return;
                }

                if (result != null && result) {

                    // With no data at all, page is not advanced, so the next load asks for the
                    // same page again.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        loading = false;
                        fadeOutProgress();
                        return;
                    }

                    // page moves forward only once data has arrived, so the first successful load
                    // makes it 0, and that triggers the sticky and announcement insertion below.
                    page++;
                    if (page == 0) {
                        // insert sticky topics
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicRecord item : stickyTopics) {
                                if (item.deleted) {
                                    continue;
                                }

                                item.sticky = true;
                                topics.add(0, item);
                            }
                        }
                        // insert announcement topics
                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for (TopicRecord item : announcementTopics) {
                                if (item.deleted) {
                                    continue;
                                }

                                item.announcement = true;
                                topics.add(0, item);
                            }
                        }
                    }


                    // append items
                    List<ForumItem> items = new ArrayList<ForumItem>();
                    // Forum rows come first. Only a Subscribed page 0 fills forums, so later pages
                    // hold topic rows only.
                    if (forums != null && forums.size() > 0) {
                        for (ForumEntry entry : forums) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Forum;
                            item.forumId = entry.id;
                            item.name = entry.title;
                            item.dimmed = entry.dimmed;
                            items.add(item);
                        }
                    }
                    // Each TopicRecord is copied field by field into a ForumItem. A new topic
                    // field has to be added both here and in getView before it can be shown.
                    for (TopicRecord topic : topics) {
                        ForumItem item = new ForumItem();
                        item.type = ForumItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.dimmed = topic.dimmed;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.lastAuthor = topic.lastAuthor;
                        item.authorFallback = topic.authorFallback;
                        item.likeCount = topic.likeCount;
                        item.lastTime = topic.lastTime;
                        item.createdTime = topic.createdTime;
                        item.excerpt = topic.excerpt;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.extra = topic.extra;
                        item.ownerName = topic.ownerName;
                        item.subtitle = topic.subtitle;
                        item.flags = topic.flags;
                        item.forumName = topic.forumName;
                        item.readState = topic.readState;
                        item.sortKey = topic.sortKey;
                        items.add(item);
                    }
                    // The first page creates the adapter with the dark or light topic card layout;
                    // later pages append to it with addAll. The adapter is set again if the
                    // recreated list does not have it yet.
                    if (adapter == null) {
                        if (appContext.themeHelper.isDarkTheme()) {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // detect end of list
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // Removing the footer also stops onScroll, since it checks hasMore before
                    // requesting more.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // scroll to top
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }
                    // loading is cleared on every path, so after a failed or empty load
                    // scrolling asks for the same page again.
                    loading = false;
                    fadeOutProgress();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    loading = false;
                    fadeOutProgress();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * A view animation does not change the view's real visibility, so without setting GONE when
     * the fade ends the spinner would show up again once the animation finished.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Caches a row's child views as the row's tag so recycled rows skip findViewById. Forum rows
     * fill only icon and title; topic rows fill the others.
     */
    public class ViewHolder {
        private TextView title;
        private TextView topicAuthor;
        private TextView shortContent;
        private TextView topicTitle;
        private TextView topicTime;
        private TextView replyNum;
        private TextView likeNum;
        private TextView viewNum;
        private ImageView replyIcon;
        private ImageView likeIcon;
        private ImageView viewIcon;
        private ImageView annIcon;
        private ImageView breaker;
        private ImageView breaker2;
        private ImageView breaker3;
        private SimpleDraweeView userIcon;
        private ImageView subscribeIcon;
        private ImageView stickyIcon;
        private ImageView closeIcon;
        private ImageView icon;
        private RelativeLayout forumTitleLayout;
        private TextView forumTitle;
    }

    /**
     * Each ForumItem becomes either a forum card or a topic card. A separate view type for each
     * keeps ListView from handing a forum card to a topic row, or the other way round, when
     * recycling.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumItem> {
        LayoutInflater inflater;
        int layoutResId;
        private ApplicationContext appContext;

        /**
         * ArrayAdapter would only use textViewResourceId in its own getView, which is overridden
         * here, so topic rows are inflated from layoutResId.
         */
        public TopicListAdapter(final Context context, int textViewResourceId,
                                List<ForumItem> items, int layoutResId) {
            super(context, textViewResourceId, items);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the ordinal of the item's ItemType.
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        /**
         * ListView requires every value from getItemViewType to be less than this count, so
         * ItemType's ordinals must stay below 2.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Every visual property is set on both branches of each condition because a recycled row
         * still carries the state of the item it last showed. Exceptions are logged and the view
         * is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            if (type == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        if (appContext.themeHelper.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.title = (TextView) convertView
                                .findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    holder.title.setText(item.name);
                    if (appContext.themeHelper.isDarkTheme()) {
                        // In a member-only forum with a logged-in user, rows that are not dimmed
                        // use the footer colour; everything else uses the title colour, in both
                        // themes.
                        if (forum.isMemberOnly() && forum.isLoggedIn() && !item.dimmed) {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isMemberOnly() && forum.isLoggedIn() && !item.dimmed) {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) convertView
                                .findViewById(R.id.topictitle);
                        holder.replyNum = (TextView) convertView
                                .findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView
                                .findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView
                                .findViewById(R.id.breaker);
                        holder.likeNum = (TextView) convertView
                                .findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView
                                .findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView
                                .findViewById(R.id.breaker3);
                        holder.viewNum = (TextView) convertView
                                .findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView
                                .findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView
                                .findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView
                                .findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) convertView
                                .findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) convertView
                                .findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) convertView
                                .findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView
                                .findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView
                                .findViewById(R.id.topic_sticky);
                        holder.annIcon = (ImageView) convertView
                                .findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView
                                .findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView
                                .findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) convertView
                                .findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    if (appContext.themeHelper.isDarkTheme()) {
                        if (forum.isMemberOnly() && forum.isLoggedIn() && !item.dimmed) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isMemberOnly() && forum.isLoggedIn() && !item.dimmed) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }

                    // deleted paint
                    if (item.deleted) {
                        // The strike-through bit is set or cleared with bitwise OR and AND-NOT so
                        // the other paint flags stay as they are, and so a recycled row loses a
                        // strike-through it no longer needs.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);
                    if (appContext.themeHelper.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to lastAuthor to authorFallback, and an
                    // empty string is shown when all three are null.
                    String authorName = item.authorName;
                    if (authorName == null)
                        authorName = item.lastAuthor;
                    if (authorName == null)
                        authorName = item.authorFallback;
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // Zero or negative counts hide both the number and its icon, so a topic with 0
                    // views shows no view count at all.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like count also controls breaker3, the separator that goes with it; the
                    // other two separators are decided below.
                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // lastTime is preferred, with createdTime as the fallback. A time from today
                    // is shown as a clock time, any other day as a date, both in the device's
                    // default time zone.
                    Date timestamp = item.lastTime;
                    if (timestamp == null) {
                        timestamp = item.createdTime;
                    }
                    if (timestamp != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateFormatter.isSameDay(timestamp, new Date())) {
                            holder.topicTime.setText(DateFormatter.formatTime(
                                    appContext, timestamp, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateFormatter.formatDate(
                                    appContext, timestamp, TimeZone.getDefault()));
                        }
                    } else {
                        // Without any timestamp the time view stays VISIBLE with empty text; this
                        // keeps it counted in the separator logic below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.excerpt != null && item.excerpt.length() > 0) {
                        holder.shortContent.setText(item.excerpt);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatarUrl is loaded as a URI; otherwise the theme's default
                    // avatar drawable is shown.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeHelper.isDarkTheme()) {
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.annIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.annIcon.setVisibility(View.GONE);
                    }

                    // Separators depend on how many of replies, views and time are visible. The
                    // time view is set VISIBLE on both branches above, so it always counts: 5
                    // replies and 12 views give 3 (both separators), 5 replies and 0 views give 2
                    // (only breaker2), and no replies or views give 1 (none).
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int count = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE)
                        count += 1;
                    if (holder.viewNum.getVisibility() == View.VISIBLE)
                        count += 1;
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                        count += 1;
                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE
                                && holder.viewNum.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // This is the icon that toggleSubscribe flips directly; notifyDataSetChanged
                    // in SubscribeToggleTask redraws it from item.subscribed here.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return convertView;
        }
    }

    /**
     * Left empty: only the end of a gesture is acted on, in onUpOrCancelMotionEvent.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * The button is hidden on UP and shown on DOWN only when a new topic is allowed, and the
     * isHidden checks stop the animation from replaying on every gesture. Under MainActivity the
     * toolbar and bottom bar follow the same rule, checked against isToolbarVisible.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (newTopicAllowed) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (newTopicAllowed) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }

    /**
     * The host activity implements this, as checked in onAttach. openTopic calls it after storing
     * the chosen item in appContext.selection.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Runs before onActivityCreated, so swipeRefresh is set by the time onRefresh can fire. The
     * spinner offset adds actionBarSize plus dpToPx(50) to both margins: with an action bar of 168
     * px at density 3, that adds 168 + 150 = 318 px so the spinner clears the header. Only the
     * list and the empty view count as swipeable children, so a pull on either starts a refresh.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        int progressStartMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressEndMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        int extraTopOffset = getActionBarSize() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, progressStartMargin + extraTopOffset,
                progressEndMargin + extraTopOffset);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeHelper.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }
}
