/*
 * Shows a forum module's conversations as a paged, scrolling list and hands a tapped conversation
 * to the host activity. Lifecycle order matters: onAttach takes the host as the selection
 * listener, onCreate fetches the application context, and onActivityCreated builds the list with a
 * spacer header and a loading footer, then starts or reuses a LoadConversationsTask. Each task
 * fetches page + 1 and, on success, advances page, adds the rows to ConversationAdapter and drops
 * the footer once a page comes back short. Refresh, a new-conversation result and scrolling to the
 * list's end all start further tasks, sharing the page, hasMore and loadTask fields.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ariaria.online.R;

import core.common.data.forum.Conversation;
import core.common.data.forum.ConversationList;
import core.common.data.forum.ForumModule;
import core.common.service.ForumRepository;
import core.common.support.BackgroundTask;
import core.common.support.MenuItemTinter;
import core.common.util.ColorParser;
import core.common.util.DateFormatter;
import core.common.util.DimensionUtils;
import core.common.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    public ApplicationContext appContext;
    public ListView listView;
    public ConversationAdapter adapter;
    /**
     * Read from the ARG_MODULE_ID argument and passed unchanged to the repository, the listener
     * and both launched activities.
     */
    public long moduleId;
    /**
     * Index of the last page loaded; -1 means none, so the next task requests page 0. Only a
     * successful load advances it, so a failed load retries the same page.
     */
    public int page = -1;
    /**
     * Rows requested per page; a page returning fewer than this many ends paging.
     */
    public int pageSize = 20;
    /**
     * The current or last load; the refresh and scroll paths start a new task only when this one
     * is null or FINISHED.
     */
    public LoadConversationsTask loadTask;
    public OnConversationSelectedListener listener;
    /**
     * Whether another page may exist; cleared by a short page, set again when a load starts from
     * page -1.
     */
    public boolean hasMore = true;
    public TextView emptyView;
    /**
     * The loading row shown after the last conversation while more pages may exist.
     */
    public View footerView;
    public boolean loading = false;
    public ForumModule forum;

    /**
     * Implemented by the host activity, which receives the module id and the id of the tapped
     * conversation.
     */
    public interface OnConversationSelectedListener {
        public void onConversationOpened(Long moduleId, String conversationId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the options menu visible again whenever the fragment resumes.
        this.setMenuVisibility(true);
    }

    /**
     * Reads the theme's actionBarSize as whole pixels and returns -1 when the attribute yields no
     * dimension; the TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfActionBarSize = 0;
        TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = styledAttributes.getDimensionPixelSize(indexOfActionBarSize, -1);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out, and HideProgressBarListener hides it when the fade ends. The
     * null check skips the work once the fragment's view is gone, and any other failure is logged
     * rather than thrown.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressBarListener(progress));
                progress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openConversation(int position) {
        // The loading footer after the last conversation holds none.
        if (position > adapter.getCount()) {
            return;
        }
        // The header occupies list position 0, so position p maps to adapter item p - 1: with 20
        // loaded rows, positions 1 to 20 give items 0 to 19, and position 21, the footer, returns
        // above. The conversation is stored in the shared selection before the listener is told.
        Conversation conversation = adapter.getItem(position - 1); //NOTE: subtracting 1 from the position because of using the HeaderView
        appContext.selection.selectedConversation = conversation;
        listener.onConversationOpened(moduleId, conversation.id);
    }

    public final void showProgressBar() {
        try {
            // getView() is null once the view is destroyed; the resulting exception is logged, not
            // thrown.
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();

        try {
            // Runs after onAttach and onCreate, so listener and appContext are set; any failure in
            // this setup is logged and leaves the list only partly built.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            moduleId = this.getArguments().getLong("ARG_MODULE_ID");
            // The module is looked up once here and used later to check sign-in before writing a
            // new conversation.
            forum = appContext.forumRepository.getModule(moduleId);

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeHelper.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // A clickable blank header pushes the first row below the action bar. Its height is
            // the action bar height plus 2 dp, so a 56 px bar with 2 dp converting to 6 px gives a
            // 62 px header.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads the next page when the last row, the footer, is visible and the
                    // previous task has finished. With a header, 20 rows and a footer,
                    // totalItemCount is 22, so a first visible row of 16 with 6 visible triggers
                    // it. A null loadTask never triggers here; the first load starts below.
                    if (hasMore
                            && visibleItemCount > 0
                            && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount
                            && !loading
                            && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        loadTask = new LoadConversationsTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added before any adapter is set, each time this view is built.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // When the fields outlive the view, a finished task's adapter is reattached instead of
            // reloading, and an empty or missing adapter shows the empty text. A task still
            // running fills the list itself in onPostExecute, and no task at all starts the first
            // load.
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
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // This event fires 2nd, before views are created for the fragment
    // The onCreate method is called when the Fragment instance is being created, or re-created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Stored here for onActivityCreated and the menu callbacks, which run later.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            // A failure while finding or tinting the items is logged, leaving the menu inflated
            // with whatever icons were set so far.
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newItem = menu.findItem(R.id.menu_new_conversation);

            // Only an action bar background that parses to exactly opaque white uses the dark
            // main_text_light tint. Any other colour uses grey600.
            if (ColorParser.parse(appContext.themeHelper.getSettings().ActionBarBgColor) == Color.WHITE) {
                // light theme
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshItem, R.color.main_text_light);
                newItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, newItem, R.color.main_text_light);
            } else {
                // dark theme
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshItem, R.color.grey600);
                newItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, newItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Returns the View for the fragment's UI. The onCreateView method is called when Fragment should create its View object hierarchy.
    // If you return a View from here, you will later be called in onDestroyView when the view is being released.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.forum_conversation_box, null);
        // The view is inflated without a parent, so it takes no layout parameters from the
        // container; the fragment manager adds it.
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // A refresh is ignored while a load runs. Otherwise the rows are cleared and page
                // goes back to -1, so the new task requests page 0 and onPreExecute restores the
                // footer.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            }
            case R.id.menu_new_conversation: {
                // Signed-out users are sent to sign in instead. Signed-in users open the editor,
                // started for a result with the same request code that onActivityResult checks.
                if (!forum.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // The refresh item stays enabled in every state; presses made during a load are ignored in
        // onOptionsItemSelected instead.
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // refresh after creating a new conversation
        if (requestCode == 8 && resultCode == 1) {
            // Same reset and reload as the refresh menu item, starting again from page 0.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    /**
     * Loads one page: doInBackground only calls the repository, while onPreExecute and
     * onPostExecute update the views and the paging fields.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumRepository.PagedResult<ConversationList>> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
            // A load from page 0 (a refresh or reload) pages again, so the loading footer returns.
            if (page == -1) {
                hasMore = true;
                // The footer is added only if a short page removed it earlier, so a second one is
                // never added.
                if (listView.getFooterViewsCount() == 0) {
                    footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                    listView.addFooterView(footerView);
                }
            }
        }

        @Override
        public ForumRepository.PagedResult<ConversationList> doInBackground(Void... params) {
            try {
                // Requests the page after the last loaded one: page -1 gives page 0, and page 2
                // gives page 3. Errors are logged and yield null, which onPostExecute treats as a
                // failed load.
                int currentPage = page + 1;
                return appContext.forumRepository.getConversations(moduleId, currentPage, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(ForumRepository.PagedResult<ConversationList> result) {
            // A task that finishes after the fragment is detached drops its result, because the
            // code below needs the activity and its resources.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // page advances only here, so a failed load leaves it unchanged and the next task
                // asks for the same page again.
                page = page + 1;

                // The first page creates the adapter on the returned list, choosing the card
                // layout by theme; later pages are appended. The adapter can exist while a rebuilt
                // list view has none, so it is set again in that case.
                if (adapter == null) {
                    if (appContext.themeHelper.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // A short page ends paging: with pageSize 20, a page of 12 clears hasMore and
                // removes the footer, while a full page of 20 keeps the footer even if nothing
                // follows.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // remove footer
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // scroll to top
                if (page == 0) {
                    // After page 0 loads, the list scrolls to the first row below the header.
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgress();
            } else {
                // On failure the empty text shows, and a toast gives the result's message if it is
                // non-empty, else the standard error string.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String s = getString(R.string.standard_error_message);
                if (result != null && result.errorMessage != null && result.errorMessage.length() > 0) {
                    s = result.errorMessage;
                }
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
            }

            fadeOutProgress();
        }
    }

    /**
     * Hides the progress bar when its fade finishes, since a view animation leaves the view's
     * visibility unchanged.
     */
    public class HideProgressBarListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressBarListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }
    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    public class ViewHolder {
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
    }

    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext appContext;
        /**
         * ArrayAdapter keeps the list it is given, so this is the same list that clear and addAll
         * change, and getView reads rows from it by position.
         */
        public List<Conversation> conversations;
        public int itemLayoutId;
        public LayoutInflater mInflater;

        /**
         * resource is passed to ArrayAdapter only; getView builds every row from itemLayoutId.
         */
        public ConversationAdapter(Context context, int resource, List<Conversation> conversations, int itemLayoutId) {
            super(context, resource, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.itemLayoutId = itemLayoutId;
            mInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder;
                // A new row is inflated and its children are found once; a recycled row brings its
                // ViewHolder back in the tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(itemLayoutId, null, false);
                    viewHolder = new ViewHolder();
                    viewHolder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    viewHolder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    viewHolder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                Conversation conversation = conversations.get(position);

                String uri = null;
                String username = null;
                // extras maps an author key to a map that may hold icon_url and username. The
                // username arrives as bytes and is decoded with the platform default charset, and
                // an author missing from extras leaves both values null.
                if (conversation.extras != null) {
                    if (conversation.extras.containsKey(conversation.author)) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) conversation.extras.get(conversation.author);
                        if (hashMap.containsKey("icon_url")) {
                            uri = (String) hashMap.get("icon_url");
                        }
                        if (hashMap.containsKey("username")) {
                            username = new String((byte[]) hashMap.get("username"));
                        }
                    }
                }
                // a row without an icon URL gets the default avatar, so a recycled row keeps none
                if (uri != null && uri.length() > 0) {
                    Uri imageUri = Uri.parse(uri);

                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(imageUri)
                            .setAutoPlayAnimations(true)
                            .setOldController(viewHolder.avatarView.getController())
                            .build();
                    viewHolder.avatarView.setController(controller);
                } else {
                    if (appContext.themeHelper.isDarkTheme()) {
                        viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // set author
                String author = username != null ? username : conversation.author;
                // The decoded username is preferred; without one the raw author field is shown.
                viewHolder.authorView.setText(author);

                // date
                Date date = conversation.date;
                if (date != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);

                    // A date from today shows only the time and an older one only the date, both
                    // in the device's default time zone.
                    if (DateFormatter.isSameDay(date, new Date())) {
                        viewHolder.timeView.setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        viewHolder.timeView.setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date clears the text, so a recycled row does not keep another
                    // conversation's time.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                // colors
                if (appContext.themeHelper.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // set title
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(conversation.title);
                } else {
                    viewHolder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A binding failure is logged and the row is still returned, possibly only partly
                // filled.
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }
}
