/*
 * Base RecyclerView adapter that fills itself from a query builder of type V. reload and loadMore
 * take a builder from createFilter, pass it through the optional select, filter, search, sort,
 * pagination and result statements in that order, and hand it to the subclass's fetchObjects.
 * Views are created and bound by a RecyclerViewFactory, and selection is tracked by adapter
 * position. The start, completion and failure of each fetch are posted to registered
 * AdapterObservers, and the pagination skip is reset on reload and advanced by its limit after
 * each completed load.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.shared.adapters.filter.OrmFilterStatement;
import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;

public abstract class OrmRecyclerAdapter<T, V> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OrmBaseAdapter
{
    /**
     * new Handler() binds to the Looper of the thread that constructs the adapter, so that thread
     * needs a Looper, and observer callbacks run on it.
     */
    private final Handler handler = new Handler();
    private Context context;
    private Class<T> dataClass;
    private OrmSelectStatement<V> selectStatement;
    private OrmFilterStatement<V> filterStatement;
    private OrmSearchStatement<V> searchingStatement;
    private OrmSortStatement<V> sortingStatement;
    private OrmResultStatement<V> resultStatement;
    private OrmRefreshStatement refreshStatement;
    private OrmPaginationStatement<V> paginationStatement;
    private RecyclerViewFactory<T> viewFactory;
    /**
     * Selected adapter positions; entries are deleted rather than set to false, so size() equals
     * the number of selected rows.
     */
    private SparseBooleanArray selectedItems;

    private final AdapterObservable<T> observable =
            new AdapterObservable<>();

    public OrmRecyclerAdapter(Context context, Class<T> dataClass)
    {
        this.context = context;
        this.dataClass = dataClass;

        this.selectedItems = new SparseBooleanArray();

        // Stable ids come from getItemId(T), which by default is the item's hashCode; this lets
        // RecyclerView keep views matched to items across notifyDataSetChanged.
        this.setHasStableIds(true);
    }

    public Context getContext() {

        return context;
    }

    public OrmSelectStatement<V> getSelectStatement()
    {
        return selectStatement;
    }

    public void setSelectStatement(OrmSelectStatement<V> selectStatement)
    {
        this.selectStatement = selectStatement;
    }

    public OrmFilterStatement<V> getFilterStatement()
    {
        return filterStatement;
    }

    public void setFilterStatement(OrmFilterStatement<V> filterStatement)
    {
        this.filterStatement = filterStatement;
    }

    public OrmSortStatement<V> getSortingStatement()
    {
        return sortingStatement;
    }

    public void setSortingStatement(OrmSortStatement<V> sortingStatement)
    {
        this.sortingStatement = sortingStatement;
    }

    public OrmSearchStatement<V> getSearchingStatement()
    {
        return searchingStatement;
    }

    public void setSearchingStatement(OrmSearchStatement<V> searchingStatement)
    {
        this.searchingStatement = searchingStatement;
    }

    public OrmResultStatement<V> getResultStatement() {

        return resultStatement;
    }

    public void setResultStatement(OrmResultStatement<V> resultStatement) {

        this.resultStatement = resultStatement;
    }

    public OrmRefreshStatement getRefreshStatement() {

        return refreshStatement;
    }

    public void setRefreshStatement(OrmRefreshStatement refreshStatement) {

        this.refreshStatement = refreshStatement;
    }

    public OrmPaginationStatement<V> getPaginationStatement()
    {
        return paginationStatement;
    }

    public void setPaginationStatement(OrmPaginationStatement<V> paginationStatement)
    {
        this.paginationStatement = paginationStatement;
    }

    public RecyclerViewFactory<T> getViewFactory()
    {
        return viewFactory;
    }

    public void setViewFactory(RecyclerViewFactory<T> viewFactory)
    {
        this.viewFactory = viewFactory;
    }

    public Class<T> getDataClass()
    {
        return dataClass;
    }

    /**
     * Action that notifyObservers applies to each registered observer.
     */
    protected interface onObserverListener<T>
    {
        void onObserver(AdapterObserver<T> observer);
    }

    public void selectAll()
    {
        // Marks positions 0 to count-1 and redraws every row; positions added later start
        // unselected.
        for (int i = 0; i < getItemCount(); i++)
        {
            this.selectedItems.put(i, true);
        }

        notifyDataSetChanged();
    }

    public void toggleSelection(int pos)
    {
        if (selectedItems.get(pos, false))
        {
            selectedItems.delete(pos);
        }
        else
        {
            selectedItems.put(pos, true);
        }

        notifyItemChanged(pos);
    }

    public void clearSelection(int pos)
    {
        // The row is redrawn even when the position was not selected.
        if (selectedItems.get(pos, false))
        {
            selectedItems.delete(pos);
        }

        notifyItemChanged(pos);
    }

    public void clearSelections()
    {
        // The copy keeps the old positions so each can be redrawn after the set is emptied; those
        // rows then bind as unselected.
        SparseBooleanArray cloneArray = selectedItems.clone();
        selectedItems.clear();
        for(int i = 0; i < cloneArray.size(); i++)
        {
            notifyItemChanged(cloneArray.keyAt(i));
        }
    }

    public int getSelectedItemCount()
    {
        return selectedItems.size();
    }

    public int[] getSelectedItems()
    {
        // Positions come out in ascending order, because SparseBooleanArray keeps its keys sorted.
        int[] items = new int[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++)
        {
            items[i] = selectedItems.keyAt(i);
        }

        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A view factory must be set before the RecyclerView creates holders.
        return this.viewFactory.createViewHolder(getContext(), this, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        T item = getItem(position);

        // A null item leaves the holder showing its previous content and selected state.
        if (item == null)
        {
            return;
        }

        this.viewFactory.bindViewHolder(getContext(), this, item, holder, position);
        // Selection is set after the factory binds, so it overrides any selected state the factory
        // applied.
        holder.itemView.setSelected(selectedItems.get(position, false));
    }

    @Override
    public int getItemViewType(int position)
    {
        T item = getItem(position);

        // The item may be null; the factory receives it as it is.
        return this.viewFactory.getItemViewType(item);
    }

    public abstract T getItem(int position);

    @Override
    public void setHasStableIds(boolean hasStableIds)
    {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public long getItemId(int position)
    {
        return getItemId(this.getItem(position));
    }

    public long getItemId(T item)
    {
        // Null items get id 0, so all null items share one id.
        return item != null ? item.hashCode() : 0;
    }

    public abstract long getItemPosition(T item);

    protected abstract V createFilter();

    protected abstract Completable fetchObjects(final V builder, final boolean isReload) throws Exception;

    public Completable reload()
    {
        return this.reload(true);
    }

    public Completable reload(final boolean notifyChanges)
    {
        // Building the query and calling fetchObjects happen inside create, which subscribeOn
        // moves to the single background thread. A null builder is still passed on to later
        // statements and to fetchObjects.
        return Completable.create(emitter -> {
            try {

                V builder = createFilter();

                if (selectStatement != null) {

                    builder = selectStatement.select(builder);
                }

                if (filterStatement != null) {

                    builder = filterStatement.filter(builder);
                }

                if (searchingStatement != null) {

                    builder = searchingStatement.search(builder);
                }

                if (sortingStatement != null) {

                    builder = sortingStatement.sort(builder);
                }

                if (paginationStatement != null) {

                    builder = paginationStatement.paginate(builder);
                }

                if (resultStatement != null) {
                    resultStatement.result(builder);
                }

                // The inner fetch's completion or error is forwarded to the outer emitter, so the
                // outer Completable finishes only when the fetch's Completable does.
                this.fetchObjects(builder,true).subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {

                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {

                        emitter.onError(e);
                    }
                });
            } catch (Exception e) {

                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // doOnSubscribe is downstream of subscribeOn, so it runs on the subscribing
                    // thread before create runs; skip is therefore 0 when paginate is applied.
                    if (getPaginationStatement() != null) {

                        getPaginationStatement().setSkip(0);
                    }

                    notifyOnFetchSubscribe(true);
                }).doOnComplete(() -> {
                    if (getPaginationStatement() != null) {

                        // This runs on the main thread because it follows observeOn; with limit
                        // 20, skip goes from 0 to 20.
                        getPaginationStatement().setSkip(getPaginationStatement().getSkip()
                                + getPaginationStatement().getLimit());
                    }

                    notifyOnFetchCompleted(true);

                    if (notifyChanges) {

                        notifyDataSetChanged();
                    }
                }).doOnError(this::notifyOnFetchError);
    }

    public Completable loadMore()
    {
        // The count is read when loadMore is called, before any fetch, and later marks where
        // inserted rows begin.
        final int count = getItemCount();

        return Completable.create(emitter -> {
            // The gate is checked on the background thread at subscription. With limit 20 and skip
            // 20, a count of 12 fails it and the load completes without a fetch.
            if (paginationStatement != null && paginationStatement.getSkip() <= count) {

                try {

                    V builder = createFilter();

                    if (selectStatement != null) {

                        builder = selectStatement.select(builder);
                    }

                    if (builder == null) {

                        // Completing here, as in the branch below, still runs doOnComplete, which
                        // advances skip by the limit and reports a completed load.
                        emitter.onComplete();
                        return;
                    }

                    if (filterStatement != null) {

                        builder = filterStatement.filter(builder);
                    }

                    if (searchingStatement != null) {

                        builder = searchingStatement.search(builder);
                    }

                    if (sortingStatement != null) {

                        builder = sortingStatement.sort(builder);
                    }

                    if (paginationStatement != null) {

                        builder = paginationStatement.paginate(builder);
                    }

                    if (resultStatement != null) {
                        resultStatement.result(builder);
                    }

                    this.fetchObjects(builder, false).subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {

                            emitter.onComplete();
                        }

                        @Override
                        public void onError(Throwable e) {

                            emitter.onError(e);
                        }
                    });
                } catch (Exception e) {

                    emitter.onError(e);
                }
            } else {

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> notifyOnFetchSubscribe(false))
                .doOnComplete(() -> {
                    if (getPaginationStatement() != null) {

                        getPaginationStatement().setSkip(getPaginationStatement().getSkip()
                                + getPaginationStatement().getLimit());
                    }

                    notifyOnFetchCompleted(false);

                    // Rows past the old count are announced as an insertion. For example, an old
                    // count of 20 and a new count of 35 gives notifyItemRangeInserted(20, 15); a
                    // count that did not grow announces nothing.
                    int current = getItemCount();

                    if (count < current) {

                        notifyItemRangeInserted(count, current - count);
                    }
                }).doOnError(this::notifyOnFetchError);
    }

    public abstract List<T> getItemList();

    @Override
    public void release() {

        // Releases the result statement and drops every observer, so notifications already posted
        // but not yet run reach no one.
        if (getResultStatement() != null) {

            getResultStatement().release();
        }

        this.observable.unregisterAll();
    }

    public void registerObserver(AdapterObserver<T> observer)
    {
        // android.database.Observable rejects a null or already registered observer with an
        // exception.
        this.observable.registerObserver(observer);
    }

    public void unregisterObserver(AdapterObserver<T> observer)
    {
        // Unregistering an observer that is not registered throws IllegalStateException.
        this.observable.unregisterObserver(observer);
    }

    public boolean hasObserver(AdapterObserver<T> observer)
    {
        for (AdapterObserver<T> adapterObserver : observable) {

            // The match calls equals on the given observer, so a null argument throws once any
            // observer is registered.
            if (observer.equals(adapterObserver)) {

                return true;
            }
        }

        return false;
    }

    public void notifyOnFetchSubscribe(final boolean isReload) {

        notifyObservers(observer -> observer.onFetchSubscribe(isReload));
    }

    public void notifyOnFetchCompleted(final boolean isReload)
    {
        notifyObservers(observer -> observer.onFetchCompleted(isReload));
    }

    public void notifyOnFetchError(Throwable error)
    {
        notifyObservers(observer -> observer.onFetchError(error));
    }

    protected void notifyObservers(onObserverListener<T> listener)
    {
        if (listener != null) {

            // The loop runs later on the handler's thread and uses the observers registered at
            // that moment, not those registered at posting time.
            handler.post(() -> {
                for (AdapterObserver<T> observer : observable) {

                    listener.onObserver(observer);
                }
            });
        }
    }

    /**
     * Each callback does nothing by default, so an observer overrides only the events it needs.
     */
    public abstract static class AdapterObserver<T> {

        public void onFetchSubscribe(boolean isReload) {

        }

        public void onFetchCompleted(boolean isReload) {

        }

        public void onFetchError(Throwable error) {

        }
    }

    static class AdapterObservable<T> extends android.database.Observable<AdapterObserver<T>>
            implements Iterable<AdapterObserver<T>> {

        public boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        @Override
        public Iterator<AdapterObserver<T>> iterator() {
            // The lock covers only creating the iterator; the loop that uses it runs outside the
            // lock.
            synchronized (mObservers) {
                return mObservers.iterator();
            }
        }
    }
}
