package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;

import io.reactivex.Completable;

/**
 * Orm spinner adapter decorator. Decorates any {@link OrmSpinnerAdapter} to force a "Nothing Selected" state.
 *
 * @param <T> Models class type
 */
public class OrmNothingSelectedSpinnerAdapter<T,V> extends OrmSpinnerAdapter<T,V> {

    //
    // Protected constants
    //

    /**
     * The extra item added to the adapter to provide "nothing" selected state to the spinner
     */
    protected static final int EXTRA = 1;

    //
    // Protected variables
    //

    /**
     * The intern adapter
     */
    protected OrmSpinnerAdapter<T,V> adapter;

    /**
     * The custom message text for "nothing" state
     */
    protected String message;

    /**
     * Indicates if nothing item is displayed on dropdown
     */
    protected boolean showNothingItem = false;

    //
    // Public constructors
    //

    /**
     * Construct a adapter with no additional views on item rows.
     *
     * @param adapter the intern adapter
     * @param context the running context
     * @param dataClass the data class
     */
    public OrmNothingSelectedSpinnerAdapter(
            OrmSpinnerAdapter<T,V> adapter,
            Context context,
            Class<T> dataClass
    ) {
        // Only context and data class reach the base class. Data, observers, statements and the
        // view factory all live in the wrapped adapter, which the overrides below delegate to.
        super(context, dataClass);
        this.adapter = adapter;
    }

    /**
     * Construct a adapter with no additional views on item rows.
     *
     * @param adapter the intern adapter
     * @param context the running context
     * @param dataClass the data class
     * @param message the nothing selected text
     */
    public OrmNothingSelectedSpinnerAdapter(
            OrmSpinnerAdapter<T,V> adapter,
            Context context,
            Class<T> dataClass,
            String message
    ) {
        // Chains to the base constructor, so the wrapped adapter is stored before the message. A
        // null message leaves the layout's own text on the "nothing" row.
        this(adapter, context, dataClass);
        this.message       = message;
    }

    /**
     * Construct a adapter with no additional views on item rows.
     *
     * @param adapter the intern adapter
     * @param context the running context
     * @param dataClass the data class
     * @param message the nothing selected text
     * @param showNothingItem indicates if nothing item is displayed on dropdown
     */
    public OrmNothingSelectedSpinnerAdapter(
            OrmSpinnerAdapter<T,V> adapter,
            Context context,
            Class<T> dataClass,
            String message,
            boolean showNothingItem
    ) {
        // When showNothingItem is false, the dropdown shows an empty placeholder at position 0 and
        // isEnabled(0) returns false.
        this(adapter, context, dataClass);
        this.message         = message;
        this.showNothingItem = showNothingItem;
    }

    /**
     * Get the select statement
     */
    @Override
    public OrmSelectStatement<V> getSelectStatement() {
        // The statement, factory and data class accessors go straight to the wrapped adapter, so
        // anything set through this decorator lands there.
        return adapter.getSelectStatement();
    }

    /**
     * Set the select statement
     */
    @Override
    public void setSelectStatement(OrmSelectStatement<V> selectStatement) {
        adapter.setSelectStatement(selectStatement);
    }

    /**
     * Get the view factory
     */
    @Override
    public SpinnerViewFactory<T> getViewFactory() {
        return adapter.getViewFactory();
    }

    /**
     * Set the view factory
     */
    @Override
    public void setViewFactory(SpinnerViewFactory<T> viewFactory) {
        adapter.setViewFactory(viewFactory);
    }

    /**
     * Get the data class
     */
    @Override
    public Class<T> getDataClass() {
        return adapter.getDataClass();
    }

    /**
     * Create spinner filter
     *
     * @return spinner filter
     */
    @Override
    protected V createFilter() {
        return adapter.createFilter();
    }

    /**
     * Fetch objects for the spinner using filter
     *
     * @param filter
     * @param refresh
     *
     * @return fetching completable
     */
    @Override
    protected Completable fetchObjects(V filter, boolean refresh) throws Exception {
        // Fetching is done entirely by the wrapped adapter. This decorator keeps no rows, only the
        // extra position 0.
        return adapter.fetchObjects(filter, refresh);
    }

    /**
     * Reload all spinner data
     *
     * @return reloading completable
     */
    @Override
    public Completable reload() {
        return adapter.reload();
    }

    /**
     * Reload all spinner data
     *
     * @param notifyChange determines if the data set change is notified
     *
     * @return reloading completable
     */
    @Override
    public Completable reload(boolean notifyChange) {
        return adapter.reload(notifyChange);
    }

    /**
     * Load more items
     *
     * @return completable result
     */
    @Override
    public Completable loadMore() {
        return adapter.loadMore();
    }

    /**
     * Get the pagination statement
     *
     * @return pagination statement
     */
    @Override
    public OrmPaginationStatement<V> getPaginationStatement() {
        return adapter.getPaginationStatement();
    }

    /**
     * Set the pagination statement
     *
     * @param paginationStatement pagination statement
     */
    @Override
    public void setPaginationStatement(OrmPaginationStatement<V> paginationStatement) {
        adapter.setPaginationStatement(paginationStatement);
    }

    /**
     * Register a DataSetObserver which will be notified when the data set changes.
     *
     * @param observer The DataSetObserver which will be registered.
     *
     * @see DataSetObserver
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered on the wrapped adapter, so its own notifyDataSetChanged reaches
        // the spinner directly.
        adapter.registerDataSetObserver(observer);
    }

    /**
     * Unregister a DataSetObserver.
     *
     * @param observer The DataSetObserver which will be unregistered.
     *
     * @see DataSetObserver
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    /**
     * Notifies the attached observers that the underlying data has been changed and any View reflecting the data set
     * should refresh itself.
     */
    @Override
    public void notifyDataSetChanged() {
        // Forwarded because the observers are held by the wrapped adapter, not by this decorator's
        // base class.
        adapter.notifyDataSetChanged();
    }

    /**
     * Notifies the attached observers that the underlying data is no longer valid or available. Once invoked this
     * adapter is no longer valid and should not report further data set changes.
     */
    @Override
    public void notifyDataSetInvalidated() {
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Get the running context
     *
     * @return the running context
     */
    @Override
    public Context getContext() {
        return adapter.getContext();
    }

    //
    // Overrides
    //

    /**
     * Determines whether or not the spinner should use a "nothing" item. This method wraps whatever view is created by
     * the base class view creator and possibly installs a special "nothing" view for the first item. When the first
     * item is requested, we will return a custom view.
     *
     * @param position the position of the adapter item being requested
     * @param view the current view (either recycled or null, if we need a new one)
     * @param viewGroup the view group we are creating this item view for
     *
     * @return view for the requested item
     *
     * @see Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // Position 0 is always the "nothing" row. The passed view is not reused, and a fresh
        // layout is inflated on each call.
        if (position == 0) {
            View nothing = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_nothing, viewGroup, false);

            // With a null message, text1 keeps whatever text the layout defines.
            if (message != null)
                ((TextView) nothing.findViewById(android.R.id.text1)).setText(message);

            return nothing;
        }

        // Data rows are shifted by EXTRA: spinner position 3 maps to wrapped position 2. A null
        // convert view is passed, so the wrapped adapter always builds a new view.
        return adapter.getView(position - EXTRA, null, viewGroup);
    }

    /**
     * Determines whether or not the spinner should use a "nothing" item. This method wraps whatever view is created by
     * the base class view creator and possibly installs a special "nothing" view for the first item. When the first
     * item is requested, we will return a custom view.
     *
     * @param position the position of the adapter item being requested
     * @param view the current view (either recycled or null, if we need a new one)
     * @param viewGroup the view group we are creating this item view for
     *
     * @return view for the requested item
     *
     * @see Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        if (position == 0) {
            // Clear dropdown view if spinner dropdown nothing item is disabled
            if (showNothingItem) {
                // The visible "nothing" row uses the dropdown layout and the error colour. A null
                // message sets empty text here.
                View nothingView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_dropdown, viewGroup, false);

                TextView text = nothingView.findViewById(android.R.id.text1);
                text.setText(message);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.error));

                return nothingView;
            } else {
                // A bare View keeps position 0 in the dropdown list but gives it no visible
                // content.
                return new View(getContext());
            }
        }

        // Same EXTRA offset as getView: dropdown position 1 is wrapped position 0.
        return adapter.getDropDownView(position - EXTRA, null, viewGroup);
    }

    /**
     * Returns the total number of list items in this adapter. This includes the "nothing" item, so takes the wrapped
     * implementation's count and adds one.
     *
     * @return the list item count
     *
     * @see Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Never below 1, even when the wrapped adapter has no rows. For example, 5 wrapped rows
        // give 6. Use isEmpty to detect real emptiness.
        return EXTRA + adapter.getCount();
    }

    /**
     * Gets the list item associated with the specified position in this adapter. Decreases position by one to account
     * for the "nothing" item and passes through to wrapped adapter.
     *
     * @param position index of the item whose object is desired
     *
     * @return the item at the specified position
     *
     * @see Adapter#getItem(int)
     */
    @Override
    public T getItem(int position) {
        // A selection at position 0 reads as null, which is how callers see "nothing selected".
        return (position == 0) ? null : (T) adapter.getItem(position - EXTRA);
    }

    /**
     * Determines the type of view we have for the item at given position by returning whatever the wrapped adapter
     * returns for the same position.
     *
     * @param position index of the item for which view type is desired
     *
     * @return the view type associated with the specified position
     *
     * @see Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? Adapter.IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - EXTRA);
    }

    /**
     * Determine our view type count from the wrapped adapter view type count.
     *
     * @return number of different view types
     *
     * @see Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    /**
     * Used to determine the row id for a given item. For the "nothing" item, return its position minus one (e.g. -1).
     * Otherwise, return whatever the wrapped adapter returns for the position decreased by the "nothing" item.
     *
     * @param position the position of the row being queried
     *
     * @return the row id associated with the specified position
     *
     * @see Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The "nothing" row gets id 0 - EXTRA = -1. Position 1 returns the wrapped id of position
        // 0.
        if (position >= EXTRA) {
            return adapter.getItemId(position - EXTRA);
        } else {
            return position - EXTRA;
        }
    }

    /**
     * Return item id for id object
     *
     * @param object object
     *
     * @return item id for object
     *
     * @see OrmSpinnerAdapter#getItemId(Object)
     */
    @Override
    public long getItemId(T object) {
        return adapter.getItemId(object);
    }

    /**
     * Indicates whether the item ids are stable across changes to the underlying data, as reported by the wrapped
     * adapter.
     *
     * @return true if the same id always refes to the same object, false otherwise
     *
     * @see Adapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    /**
     * Indicates that the spinner has no data to display within it. This is necessary in addition to {@link #getCount()}
     * because we will lie and say that we have a single "nothing" item when the intern adapter has no elements. The
     * intern {@link OrmSpinnerAdapter#isEmpty()} will give us what we need to perform this check.
     *
     * @return true if this adapter does not have any data; false otherwise
     */
    @Override
    public boolean isEmpty() {
        // Delegates rather than testing getCount, which is always at least 1 here.
        return adapter.isEmpty();
    }

    /**
     * Returns whatever the wrapped adapter returns for {@link #areAllItemsEnabled()}.
     *
     * @return true if the wrapped adapter reports all items as enabled, otherwise false
     *
     * @see Adapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    /**
     * Returns true if the item at the specified position is not a separator. (A separator is a non-selectable,
     * non-clickable item).
     * <p>
     * The result depends on the position of item: For "nothing" item it is true only if special item is enabled. For
     * all other items it is whatever the wrapped implementation returns for the requested item's position.
     *
     * @param position index of the item
     *
     * @return true if the item is not a separator
     *
     * @see Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // The "nothing" row can be picked only when showNothingItem is true.
        return (position == 0) ? showNothingItem : adapter.isEnabled(position - EXTRA);
    }

    /**
     * Return position on dropdown
     *
     * @param object object
     * <p>
     * The result is affected by the special item dropdown existing
     *
     * @return item position
     *
     * @see OrmSpinnerAdapter#getItemPosition(Object)
     */
    @Override
    public long getItemPosition(T object) {
        // Adds one slot for the "nothing" row: wrapped position 0 becomes spinner position 1.
        return adapter.getItemPosition(object) + 1;
    }

    /**
     * Release resources
     */
    @Override
    public void release() {
        // This decorator holds no resources of its own, so release only reaches the wrapped
        // adapter.
        adapter.release();
    }
}
