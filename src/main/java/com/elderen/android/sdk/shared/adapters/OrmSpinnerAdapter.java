/*
 * An abstract Android BaseAdapter for spinners whose rows come from a fetch that subclasses
 * supply. Both reload and loadMore build a filter by passing createFilter's result through the
 * optional select statement and then the optional pagination statement, and hand it to
 * fetchObjects. The work runs on RxJava's single scheduler and completion is observed on the main
 * thread. The pagination statement's skip is state shared by both calls: reload zeroes it on
 * subscribe, and each completed call advances it by the limit, so a loadMore after a reload asks
 * for the following page. Rows are drawn by the optional SpinnerViewFactory.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.shared.adapters.pagination.OrmPaginationStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * T is the row type handed to the view factory, and V is the filter type threaded through
 * createFilter, the select and pagination statements and fetchObjects.
 */
public abstract class OrmSpinnerAdapter<T, V> extends BaseAdapter implements OrmBaseAdapter {
    private Context context;
    private Class<T> dataClass;
    private OrmSelectStatement<V> selectStatement;
    private OrmPaginationStatement<V> paginationStatement;
    private SpinnerViewFactory<T> viewFactory;

    public OrmSpinnerAdapter(Context context, Class<T> dataClass) {
        this.context = context;
        this.dataClass = dataClass;
    }

    public Context getContext() {
        return context;
    }

    public OrmSelectStatement<V> getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(OrmSelectStatement<V> selectStatement) {
        this.selectStatement = selectStatement;
    }

    public OrmPaginationStatement<V> getPaginationStatement() {
        return paginationStatement;
    }

    public void setPaginationStatement(OrmPaginationStatement<V> paginationStatement) {
        this.paginationStatement = paginationStatement;
    }

    public SpinnerViewFactory<T> getViewFactory() {
        return viewFactory;
    }

    public void setViewFactory(SpinnerViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    /**
     * Creates the base filter that the select and pagination statements refine before fetching.
     */
    protected abstract V createFilter();

    @Override
    public Completable reload() {
        return reload(true);
    }

    @Override
    public Completable reload(boolean notifyOnComplete) {
        // The emitter completes only when the inner fetch completes, and exceptions from
        // createFilter, select or paginate reach subscribers as onError instead of being thrown.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                try {
                    V filter = createFilter();
                    // Select is applied before pagination, so paginate receives the already
                    // refined filter.
                    if (selectStatement != null) filter = selectStatement.select(filter);

                    if (paginationStatement != null) {
                        filter = paginationStatement.paginate(filter);
                    }

                    fetchObjects(filter, true).subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            emitter.onComplete();
                        }

                        @Override
                        public void onError(Throwable e) {
                            emitter.onError(e);
                        }
                    });
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        })
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> {
            // The subscribe callback fires on the subscribing thread before the scheduled body
            // runs, so the filter is paginated from the first page.
            if(getPaginationStatement() != null) getPaginationStatement().setSkip(0L);
        })
        .doOnComplete(() -> {
            // Example: with limit 20, skip is 20 after a reload and 40 after one following
            // loadMore.
            if(getPaginationStatement() != null)
                getPaginationStatement().setSkip(getPaginationStatement().getSkip() + getPaginationStatement().getLimit());
            if(notifyOnComplete) {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public Completable loadMore() {
        // The count is captured when loadMore is called, not when it is subscribed, and serves
        // both for the early exit and for deciding whether to notify.
        int count = getCount();
        return Completable.create(emitter -> {
            // Example: with limit 20, skip reaches 40 after two pages, and if only 25 rows are
            // held then 40 > 25, so it completes without fetching; skip equal to the count still
            // fetches.
            if (paginationStatement == null || (paginationStatement.getSkip() > count)) {
                emitter.onComplete();
                return;
            }

            try {
                V filter = createFilter();
                if (selectStatement != null) filter = selectStatement.select(filter);
                if (paginationStatement != null) filter = paginationStatement.paginate(filter);
                fetchObjects(filter, false).subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onError(e);
                    }
                });
            }
            catch (Exception ex){
                emitter.onError(ex);
            }
        })
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete(() -> {
            if(getPaginationStatement() != null) getPaginationStatement().setSkip(getPaginationStatement().getSkip() + getPaginationStatement().getLimit());
            // Observers are notified only when the fetch changed the row count.
            if(count != getCount()){
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Fetch objects using the given parameter
     * @param filter is the constructed filter
     * @param reset true when called from reload, false when called from loadMore.
     * @exception  Exception raised exception
     */
    protected abstract Completable fetchObjects(V filter, boolean reset) throws Exception;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = getItem(position);
        // Without an item or a factory the recycled view is returned unchanged, and it may be
        // null.
        if(object == null || viewFactory == null) return convertView;
        return viewFactory.getView(getContext(), (T) object, position,
                convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        // True only when dataClass can be assigned to OrmObject, that is, when dataClass is
        // OrmObject or one of its subclasses.
        return OrmObject.class.isAssignableFrom(dataClass);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode through the overload below, so two rows whose
        // items have equal hash codes share an id.
        return getItemId((T) getItem(position));
    }

    public abstract long getItemPosition(T item);

    public long getItemId(T item) {
        // A null item maps to id 0.
        return item == null ? 0 : item.hashCode();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Object object = getItem(position);
        if(object == null || viewFactory == null) return convertView;
        // Follows the same rules as getView, but uses the factory's drop-down layout.
        return viewFactory.getDropDownView(getContext(), (T) object, position,
                convertView, parent);
    }
}
