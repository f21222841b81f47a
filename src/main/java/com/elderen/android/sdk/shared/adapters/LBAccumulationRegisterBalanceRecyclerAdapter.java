/*
 * Recycler adapter that lists accumulation register balances as of the moment each fetch runs. The
 * controller is resolved from the data class at construction, the balance query runs on the
 * single-thread scheduler, and the result is applied to the item list on the main thread, which
 * then completes the Completable.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.joda.time.DateTime;

public class LBAccumulationRegisterBalanceRecyclerAdapter<T extends OrmAccumulationRegister> extends OrmRecyclerAdapter<T, LBFilter> {
    /**
     * Null until the first fetch is applied; getItemCount then reports 0, while getItem and
     * getItemPosition would throw.
     */
    private OrmCollection<T> results;
    private AccumulationRegisterController<T> controller;

    public LBAccumulationRegisterBalanceRecyclerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);

        this.controller = (AccumulationRegisterController<T>) ProjectHelper.instance().getController(dataClass);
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
    public long getItemPosition(T item) {
        return results.indexOf(item);
    }

    @Override
    protected Completable fetchObjects(LBFilter lbFilter, boolean replace) throws Exception {
        return Completable.create(emitter -> {

                try {
                    // Balances are taken as of the current time with the given filter; a failure
                    // here reaches onError before anything is scheduled, so results stay
                    // unchanged.
                    OrmCollection<T> resultList = new OrmCollection<>(controller.balance(new DateTime(), lbFilter));

                    AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    // Replace swaps in the new list; otherwise rows are appended to the current
                    // collection in place, e.g. 20 held plus 20 fetched gives 40, and a list
                    // obtained earlier from getItemList sees them.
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

    @Override
    protected LBFilter createFilter() {
        // No filter object is created here, unlike the LBFilter made by the other LB adapters.
        return null;
    }
}
