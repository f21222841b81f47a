/*
 * Recycler adapter that loads models of the given class through its controller's find with an
 * LBFilter. Each fetch queries on the single-thread scheduler and hands the results to the main
 * thread, which either replaces the list or appends to it and then completes.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LBRecyclerAdapter<T extends OrmModel> extends OrmRecyclerAdapter<T, LBFilter> {
    /**
     * Null until the first fetch is applied; getItemCount reports 0 then, while getItem and
     * getItemPosition would throw.
     */
    private OrmCollection<T> results;
    private ModelController<T> controller;

    public LBRecyclerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);

        this.controller = ProjectHelper.instance().getController(dataClass);
        // A missing controller fails construction rather than the first fetch.
        if (this.controller == null) {
            throw new RuntimeException("Controller for model " + dataClass.getSimpleName() + " not found");
        }
    }

    @Override
    public int getItemCount() {
        return results != null ? results.size() : 0;
    }

    @Override
    public T getItem(int location) {
        return results.get(location);
    }

    @Override
    public long getItemPosition(T model) {
        return results.indexOf(model);
    }

    protected LBFilter createFilter() {
        return new LBFilter();
    }

    @Override
    protected Completable fetchObjects(LBFilter lbFilter, boolean replace) throws Exception {
        return Completable.create(emitter -> {

                try {
                    // A failing query reaches onError before anything is scheduled, so results
                    // stay unchanged.
                    OrmCollection<T> resultList = new OrmCollection<>(controller.find(lbFilter));

                    // The fetch runs on the single scheduler thread; the collection is updated and
                    // completion is signalled on the main thread, where the list is read.
                    AndroidSchedulers.mainThread().scheduleDirect(() -> {
                        // Appending adds to the current collection in place, e.g. 20 held plus 20
                        // fetched gives 40; a list obtained earlier from getItemList sees the
                        // added rows.
                        if (replace) {
                            results = resultList;
                        } else {
                            if (results == null) {
                                results = new OrmCollection<>();
                            }
                            results.addAll(resultList);
                        }

                        emitter.onComplete();
                    });

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        )
        .subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public List<T> getItemList() {
        return results;
    }
}
