/*
 * Shows an OrmRecyclerAdapter's items in a staggered grid with pull-to-refresh and load-more, and
 * adds multi-select through a support action mode. onViewCreated sets up the rest of the view: the
 * adapter's fetch observer drives the spinners and the error Snackbar, and it also installs the
 * refresh and load-more listeners, the empty view, swipe-to-dismiss and image pausing during
 * flings. onResume subscribes the fragment to the view factory's event bus and reloads the data,
 * and onPause unsubscribes it. Click and long-click events from that bus drive selection, which
 * keeps three things in step: the choice mode stored under "choiceMode", the actionMode field and
 * the adapter's selection set.
 */
package com.elderen.android.sdk.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.views.SwipeableRecyclerViewTouchListener;
import com.elderen.android.sdk.shared.views.superrecyclerview.SuperRecyclerView;
import com.elderen.android.sdk.shared.views.superrecyclerview.swipe.SwipeDismissRecyclerViewTouchListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class OrmPageFragment<T> extends OrmFragment implements ActionMode.Callback {
    /**
     * These are the values stored under "choiceMode". NONE means taps are forwarded to the view
     * factory. MULTIPLE means taps toggle selection while the contextual action bar is shown.
     */
    private static final int CHOICE_MODE_NONE = 0;
    private static final int CHOICE_MODE_MULTIPLE = 1;

    /**
     * When set, this supplies the background, icon, title, subtitle and text colour of the
     * recycler's empty view. It is read only in onViewCreated, so it must be set before the view
     * is created.
     */
    protected OrmGridFragment.EmptyAdapter emptyAdapter;
    /**
     * When set, onViewCreated installs a swipe listener that asks this callback whether a position
     * may be dismissed and passes left and right swipes alike to its onDismiss.
     */
    protected SwipeDismissRecyclerViewTouchListener.DismissCallbacks onDismissListener;
    protected SuperRecyclerView pageView;
    protected OrmRecyclerAdapter<T, ?> adapter;
    /**
     * Set while the contextual action bar is shown. setChoiceMode assigns it and
     * onDestroyActionMode clears it.
     */
    protected ActionMode actionMode;

    /**
     * Supplies the action mode's menu and handles its items. Without it, long clicks and selectAll
     * never enter selection mode, and setChoiceMode only stores the value.
     */
    protected ActionModeAdapter actionModeAdapter;

    /**
     * Defaults to NONE when nothing has been stored.
     */
    private int getChoiceMode(){
        return getValue("choiceMode",CHOICE_MODE_NONE);
    }

    private void setChoiceMode(int value){
        // The value is stored first. Then, only when an action mode adapter is set and the host is
        // an AppCompatActivity, the action bar is made to match: NONE finishes the running mode
        // and MULTIPLE starts one with this fragment as callback. Any other combination, such as
        // MULTIPLE while a mode is running or NONE with no mode running, throws
        // IllegalStateException.
        setValue("choiceMode",value);
        if(actionModeAdapter != null && getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());

            if (value == CHOICE_MODE_NONE && actionMode != null) {
                actionMode.finish();
                return;
            }

            if (value != CHOICE_MODE_MULTIPLE || actionMode != null) {
                throw new IllegalStateException("illegal action mode state!");
            }

            actionMode = appCompatActivity.startSupportActionMode(this);
        }
    }

    String getFragmentTitle() {
        return getValue("title");
    }

    void setFragmentTitle(String value) {
        setValue("title", value);
    }

    public SwipeDismissRecyclerViewTouchListener.DismissCallbacks getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(SwipeDismissRecyclerViewTouchListener.DismissCallbacks onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public ActionModeAdapter getActionModeAdapter() {
        return actionModeAdapter;
    }

    public void setActionModeAdapter(ActionModeAdapter actionModeAdapter) {
        this.actionModeAdapter = actionModeAdapter;
    }

    public OrmRecyclerAdapter<T, ?> getAdapter() {
        return adapter;
    }

    public void setAdapter(OrmRecyclerAdapter<T, ?> value) {
        // The view is updated at once if it exists, and otherwise onResume attaches the adapter.
        // The fetch observer, refresh and load-more wiring are done only in onViewCreated, so an
        // adapter set after the view exists gets none of them.
        this.adapter = value;

        if (this.pageView != null) {
            this.pageView.setAdapter(value);
        }
    }

    public SuperRecyclerView getPageView() {
        return pageView;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open selection mode and consumes the press. Otherwise it returns false so
        // the caller handles it.
        if (this.actionMode != null) {
            actionMode.finish();
            return true;
        }

        return false;
    }

    @Override
    public void invalidate() {
        // Rebuilds the grid from scratch. Detaching the adapter and layout manager and emptying
        // the recycled view pool keeps old view holders from being reused. The span count is then
        // read again: a view factory returning 3 gives a three-column vertical grid, and without a
        // factory the cardColumnCount resource is used.
        super.invalidate();

        if (pageView != null && this.pageView.getRecyclerView() != null) {
            this.pageView.setAdapter(null);
            this.pageView.setLayoutManager(null);
            this.pageView.getRecyclerView().getRecycledViewPool().clear();

            int spanCount = this.adapter == null || this.adapter.getViewFactory() == null ? getResources().getInteger(R.integer.cardColumnCount) : this.adapter.getViewFactory().getSpanCount();
            this.pageView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
            this.pageView.swapAdapter(this.adapter, false);
            this.pageView.getRecyclerView().setHasFixedSize(true);

            // Reloads only while resumed, because onResume reloads in every other case.
            if (this.adapter != null && this.isResumed()) {
                this.adapter.reload()
                        .subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a SuperRecyclerView with id recyclerview, which onViewCreated
        // looks up.
        return inflater.inflate(R.layout.view_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pageView = view.findViewById(R.id.recyclerview);
        // The initial progress indicator stays hidden, because the observer below drives the
        // refresh and load-more indicators instead.
        pageView.hideProgress();

        if (this.adapter != null) {
            // A refresh fetch toggles the pull-to-refresh spinner only when a refresh statement
            // exists, since only then is pull-to-refresh wired. A non-refresh fetch, which is a
            // load-more, ends the loading-more state when it completes.
            this.adapter.registerObserver(new OrmRecyclerAdapter.AdapterObserver<T>() {
                @Override
                public void onFetchSubscribe(boolean refresh) {
                    if (getPageView() != null && refresh && adapter.getRefreshStatement() != null) {
                        getPageView().getSwipeToRefresh().setRefreshing(true);
                    }
                }

                @Override
                public void onFetchCompleted(boolean refresh) {
                    if(getPageView() != null) {
                        if (refresh && adapter.getRefreshStatement() != null) {
                            getPageView().getSwipeToRefresh().setRefreshing(false);
                        }

                        if (!refresh) {
                            getPageView().setLoadingMore(false);
                            getPageView().hideMoreProgress();
                        }
                    }
                }

                @Override
                public void onFetchError(Throwable throwable) {
                    // Any fetch error stops both indicators. It is then shown as a long Snackbar
                    // whose Details action opens a dialog with the localized throwable, or as a
                    // short Toast when there is no coordinator layout.
                    if (getPageView() != null) {
                        if (adapter.getRefreshStatement() != null) {
                            getPageView().getSwipeToRefresh().setRefreshing(false);
                        }

                        getPageView().setLoadingMore(false);
                        getPageView().hideMoreProgress();
                    }

                    CoordinatorLayout coordinatorLayout = getCoordinatorLayout();
                    if (coordinatorLayout != null) {
                        Snackbar snackbar = Snackbar.make(pageView, R.string.msg_fetch_objects_failed, Snackbar.LENGTH_LONG);
                        snackbar.setActionTextColor(getResources().getColor(R.color.icons));

                        TextView snackbar_text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                        if(snackbar_text != null) {
                            snackbar_text.setTextColor(getResources().getColor(R.color.snackbar_text_color));
                        }

                        snackbar.setAction(R.string.action_details, v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                            builder.setTitle(R.string.error);
                            builder.setMessage(getString(R.string.format_error_while_refreshing_data, StaticHelper.localizeThrowable(throwable)));
                            builder.setNeutralButton(R.string.action_ok, null);
                            builder.show();
                        });

                        snackbar.show();
                    }else{
                        Toast.makeText(getOrmActivity(), R.string.msg_fetch_objects_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // The refresh statement runs on the io scheduler and completes on the main thread. Only on
        // success is the adapter reloaded from it; a failure is reported as a failed fetch, which
        // stops the spinner and tells the user.
        if (this.adapter != null && adapter.getRefreshStatement() != null) {
            pageView.setRefreshListener(() -> adapter.getRefreshStatement()
                    .refresh()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            if (adapter != null) {
                                adapter.reload()
                                        .subscribe(new DisposableReloadObserver());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (adapter != null) {
                                adapter.notifyOnFetchError(e);
                            }
                        }
                    }));

            // The spinner cycles through these colours in order while refreshing.
            pageView.setRefreshingColorResources(R.color.primary, R.color.accent, R.color.primary, R.color.accent);
        }

        if (this.adapter != null && adapter.getPaginationStatement() != null) {
            // With a threshold of 1, this fires near the end of the list. A new page is fetched
            // only when the statement's skip does not exceed the number of items held: skip 40
            // with 40 items loads more, while skip 60 with 40 items only stops the loading-more
            // indicator.
            pageView.setupMoreListener((overallItemsCount, itemsBeforeMore, maxLastVisiblePosition) -> {
                if (adapter.getPaginationStatement().getSkip() <= adapter.getItemCount()) {
                    adapter.loadMore().subscribe(new DisposableReloadObserver());
                } else {
                    SuperRecyclerView pageView = getPageView();
                    if(pageView != null) {
                        pageView.setLoadingMore(false);
                        getPageView().hideMoreProgress();
                    }
                }

            }, 1);
        }

        if (emptyAdapter != null) {
            // The empty view must contain ll_background, iv_icon, tv_title and tv_subtitle. The
            // icon is hidden when the adapter gives none.
            View customView = pageView.getEmptyView();
            ViewGroup vg_background = customView.findViewById(R.id.ll_background);
            vg_background.setBackgroundColor(emptyAdapter.getBackground());

            ImageView iv_icon = customView.findViewById(R.id.iv_icon);
            if (emptyAdapter.getIcon() == null) {
                iv_icon.setVisibility(View.GONE);
            } else {
                iv_icon.setImageDrawable(emptyAdapter.getIcon());
            }

            TextView tv_title = customView.findViewById(R.id.tv_title);
            tv_title.setText(emptyAdapter.getTitle());
            tv_title.setTextColor(emptyAdapter.getColor());

            TextView tv_subtitle = customView.findViewById(R.id.tv_subtitle);
            tv_subtitle.setText(emptyAdapter.getSubtitle());
            tv_subtitle.setTextColor(emptyAdapter.getColor());
        }

        this.pageView.getRecyclerView().setHasFixedSize(true);
        // Uses the same span-count rule as invalidate.
        int spanCount = this.adapter == null || this.adapter.getViewFactory() == null ? getResources().getInteger(R.integer.cardColumnCount) : this.adapter.getViewFactory().getSpanCount();
        pageView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));

        if (onDismissListener != null) {
            SwipeableRecyclerViewTouchListener swipeTouchListener = new SwipeableRecyclerViewTouchListener(
                    pageView.getRecyclerView(),
                    new SwipeableRecyclerViewTouchListener.SwipeListener() {
                        @Override
                        public boolean canSwipe(int position) {
                            // Negative positions, where no item is under the touch, are never
                            // swipeable.
                            return position >= 0 && onDismissListener.canDismiss(position);
                        }

                        @Override
                        public void onDismissedBySwipeLeft(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                            onDismissListener.onDismiss(recyclerView, reverseSortedPositions);
                        }

                        @Override
                        public void onDismissedBySwipeRight(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                            onDismissListener.onDismiss(recyclerView, reverseSortedPositions);
                        }
                    });
            pageView.addOnItemTouchListener(swipeTouchListener);
        }

        pageView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    // Picasso requests tagged with the platform context are paused while a fling
                    // settles and resumed once scrolling is idle, so image loading waits until the
                    // list stops. Dragging leaves them unchanged.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Scrolling stopped

                        if (ElderenPlatform.instance().getPicasso() != null)
                            ElderenPlatform.instance().getPicasso().resumeTag(ElderenPlatform.instance().getContext());

                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Scrolling with the finger on the screen

                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // Scrolling after the finger was lifted

                        if (ElderenPlatform.instance().getPicasso() != null)
                            ElderenPlatform.instance().getPicasso().pauseTag(ElderenPlatform.instance().getContext());

                        break;
                }
            }
        });

        // The host is expected to be an AppCompatActivity here. The title stored under "title" is
        // applied only when both the action bar and the title exist.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && getFragmentTitle() != null)
            actionBar.setTitle(getFragmentTitle());

        // An action mode that outlived the previous view means a selection was in progress. The
        // field is cleared so setChoiceMode's check passes, a new mode is started on the current
        // action bar, and its title is set to the current selection count.
        if (this.actionMode != null) {
            this.actionMode = null;
            setChoiceMode(CHOICE_MODE_MULTIPLE);
            this.actionMode.setTitle(getResources().getQuantityString(
                    R.plurals.selected_items,
                    adapter.getSelectedItemCount(),
                    adapter.getSelectedItemCount()
            ));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Registering here and unregistering in onPause means the @Subscribe click handlers
            // receive events only while the fragment is resumed.
            adapter.getViewFactory().getEventBus().register(this);

            if(this.pageView.getAdapter() == null) {
                pageView.setAdapter(adapter);
            }

            // The reload runs on every resume, so the data is fetched again each time the fragment
            // returns to the foreground.
            post(() -> adapter.reload().subscribe(new DisposableReloadObserver()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null && adapter.getViewFactory() != null) {
            adapter.getViewFactory().getEventBus().unregister(this);
        }

        if (this.pageView != null) {
            // Stops any fling still running so no scroll continues while paused.
            this.pageView.getRecyclerView().stopScroll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.adapter != null) {
            // Release is tied to destruction of the fragment, not of its view, so the same adapter
            // serves views rebuilt in between.
            this.adapter.release();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The menu is cleared before the action mode adapter's menu is inflated into it.
        menu.clear();
        mode.getMenuInflater().inflate(actionModeAdapter.getMenuId(), menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The click is delegated to the action mode adapter. An item it handles closes the action
        // bar, which ends selection through onDestroyActionMode.
        boolean result = actionModeAdapter.onActionItemClicked(mode, item);
        if (result && mode != null) {
            mode.finish(); /* Finish and close the contextual action bar. */
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the mode ends, whether by back, the bar's close button or a handled action
        // item. The choice mode, the field and the adapter's selections are reset together.
        setChoiceMode(CHOICE_MODE_NONE);
        actionMode = null;
        adapter.clearSelections();
    }

    @Subscribe
    public void handleRecyclerItemOnClickEvent(RecyclerViewFactory.RecyclerItemOnClickEvent<T> e) {
        // In selection mode a tap toggles the item. Reaching zero selected ends the mode;
        // otherwise the title shows the count, so 3 selected items give the selected_items plural
        // for 3. Outside selection mode the tap is forwarded to the view factory with the item,
        // its view and its position.
        if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionMode != null) {
            adapter.toggleSelection(e.getPosition());

            if (adapter.getSelectedItemCount() == 0) {
                setChoiceMode(CHOICE_MODE_NONE);
            } else {
                actionMode.setTitle(getResources().getQuantityString(
                        R.plurals.selected_items,
                        adapter.getSelectedItemCount(),
                        adapter.getSelectedItemCount()
                ));
            }
        } else {
            T obj = adapter.getItem(e.getPosition());

            if (adapter.getViewFactory() != null) {
                adapter.getViewFactory().notifyOnClicked(obj, e.getViewHolder().itemView, e.getPosition());
            }
        }
    }

    @Subscribe
    public void handleRecyclerItemOnLongClickEvent(RecyclerViewFactory.RecyclerItemOnLongClickEvent<T> e) {
        // When an action mode adapter exists, a long click outside selection mode starts selection
        // with the pressed item selected. Inside selection mode it acts like a tap. Otherwise it
        // is forwarded to the view factory as a long click.
        if (getChoiceMode() == CHOICE_MODE_NONE && actionModeAdapter != null) {
            setChoiceMode(CHOICE_MODE_MULTIPLE);

            adapter.toggleSelection(e.getPosition());

            actionMode.setTitle(getResources().getQuantityString(
                    R.plurals.selected_items,
                    adapter.getSelectedItemCount(),
                    adapter.getSelectedItemCount()
            ));
        } else if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionMode != null) {
            adapter.toggleSelection(e.getPosition());

            if (adapter.getSelectedItemCount() == 0) {
                setChoiceMode(CHOICE_MODE_NONE);
            } else {
                actionMode.setTitle(getResources().getQuantityString(
                        R.plurals.selected_items,
                        adapter.getSelectedItemCount(),
                        adapter.getSelectedItemCount()
                ));
            }
        } else {
            T obj = adapter.getItem(e.getPosition());

            if (adapter.getViewFactory() != null) {
                adapter.getViewFactory().notifyOnLongClicked(obj, e.getViewHolder().itemView, e.getPosition());
            }
        }
    }

    public int[] getSelectedItemsPositions() {
        // Returns the positions exactly as the adapter reports them.
        return adapter.getSelectedItems();
    }

    public List<T> getSelectedItems() {
        // Maps each selected position to its item in the adapter's order. An empty selection gives
        // an empty list.
        int[] selectedItems = adapter.getSelectedItems();
        List<T> items = new ArrayList<>(selectedItems.length);
        for (int selectedItem : selectedItems) {
            items.add(adapter.getItem(selectedItem));
        }
        return items;
    }

    /**
     * Clears the adapter's selection and, when selection mode is active, finishes it.
     */
    public void clearSelections() {
        if (adapter != null) {
            adapter.clearSelections();

            if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionMode != null) {
                setChoiceMode(CHOICE_MODE_NONE);
            }
        }
    }

    /**
     * Deselects one position. In selection mode, leaving nothing selected ends the mode; otherwise
     * the title count is refreshed.
     */
    public void clearSelection(int position) {
        if (adapter != null) {
            adapter.clearSelection(position);

            if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionMode != null) {
                adapter.clearSelection(position);

                if (adapter.getSelectedItemCount() == 0) {
                    setChoiceMode(CHOICE_MODE_NONE);
                } else {
                    actionMode.setTitle(getResources().getQuantityString(
                            R.plurals.selected_items,
                            adapter.getSelectedItemCount(),
                            adapter.getSelectedItemCount()
                    ));
                }
            }
        }
    }

    /**
     * Selects every item. If selection mode is not active and an action mode adapter exists, it
     * also enters selection mode and titles the bar with the total. In selection mode, an adapter
     * that leaves nothing selected ends the mode.
     */
    public void selectAll() {
        if (adapter != null) {
            adapter.selectAll();

            if (getChoiceMode() == CHOICE_MODE_NONE && actionModeAdapter != null) {
                setChoiceMode(CHOICE_MODE_MULTIPLE);

                adapter.selectAll();

                actionMode.setTitle(getResources().getQuantityString(
                        R.plurals.selected_items,
                        adapter.getSelectedItemCount(),
                        adapter.getSelectedItemCount()
                ));
            } else if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionMode != null) {
                adapter.selectAll();

                if (adapter.getSelectedItemCount() == 0) {
                    setChoiceMode(CHOICE_MODE_NONE);
                } else {
                    actionMode.setTitle(getResources().getQuantityString(
                            R.plurals.selected_items,
                            adapter.getSelectedItemCount(),
                            adapter.getSelectedItemCount()
                    ));
                }
            }
        }
    }

    /**
     * Lets code toggle a position like a long click. It starts selection mode when needed, or
     * updates or ends the mode according to the resulting count. The adapter's selection changes
     * even when no mode can be started.
     */
    public void toggleSelection(int position) {
        if (adapter != null) {
            adapter.toggleSelection(position);

            if (getChoiceMode() == CHOICE_MODE_NONE && actionModeAdapter != null) {
                setChoiceMode(CHOICE_MODE_MULTIPLE);

                actionMode.setTitle(getResources().getQuantityString(
                        R.plurals.selected_items,
                        adapter.getSelectedItemCount(),
                        adapter.getSelectedItemCount()
                ));
            } else if (getChoiceMode() == CHOICE_MODE_MULTIPLE && actionMode != null) {
                if (adapter.getSelectedItemCount() == 0) {
                    setChoiceMode(CHOICE_MODE_NONE);
                } else {
                    actionMode.setTitle(getResources().getQuantityString(
                            R.plurals.selected_items,
                            adapter.getSelectedItemCount(),
                            adapter.getSelectedItemCount()
                    ));
                }
            }
        }
    }
}
