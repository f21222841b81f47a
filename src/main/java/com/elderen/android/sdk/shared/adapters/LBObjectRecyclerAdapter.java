/*
 * Recycler adapter that loads objects through the controller's viewList with an LBFilter and
 * resets their dirty state before listing them. Each fetch runs on the single-thread scheduler,
 * which also updates the volatile result list, and completion is observed on the main thread.
 * Related models held in OrmCollection fields marked as relations are reset too, then the list is
 * replaced or extended.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.elderen.android.sdk.core.controllers.core.ObjectController;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class LBObjectRecyclerAdapter<T extends OrmObject> extends OrmRecyclerAdapter<T, LBFilter> {
    /**
     * Volatile because it is written on the scheduler thread and read on the main thread; each
     * update assigns a fully built collection instead of changing the current one.
     */
    private volatile OrmCollection<T> results;
    private ObjectController<T> controller;

    public LBObjectRecyclerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);

        this.controller = (ObjectController<T>) ProjectHelper.instance().getController(getDataClass());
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

    protected LBFilter createFilter() {
        return new LBFilter();
    }

    @Override
    protected Completable fetchObjects(LBFilter lbFilter, boolean replace) throws Exception {
        return Completable.create(emitter -> {

                try {
                    ObjectRepository.ViewListResult result = controller.viewList(lbFilter);
                    // A null or empty output leaves results untouched, unless replace is true.
                    if (result != null && result.getOutput() != null && !result.getOutput().isEmpty()) {

                        // Dirty state is reset on every returned object before it reaches the
                        // list.
                        for (OrmObject object : (List<OrmObject>) result.getOutput()){
                            object.resetDirty();

                            Class clazz = object.getClass();
                            // Only fields declared on the object's own class are checked, not
                            // inherited ones, and only those whose type is exactly OrmCollection.
                            for (Field field : clazz.getDeclaredFields())
                            {
                                if (field.isAnnotationPresent(DatabaseRelation.class)) {
                                    if (field.getType().equals(OrmCollection.class)) {
                                        // The getter is found by ORMLite's naming rules for the
                                        // SQLite Android database type and invoked reflectively; a
                                        // reflection failure ends the fetch through onError.
                                        Method method = DatabaseFieldConfig.findGetMethod(field, new SqliteAndroidDatabaseType(), true);
                                        if (method != null) {
                                            OrmCollection collection = (OrmCollection) method.invoke(object);
                                            if (collection != null && !collection.isEmpty()) {
                                                for (OrmModel relationModel : (OrmCollection<OrmModel>) collection) {
                                                    relationModel.resetDirty();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (replace) {
                            this.results = new OrmCollection<>(result.getOutput());
                        } else {
                            // Appending copies the old and new items into a new collection and
                            // then swaps the reference, e.g. 20 held plus 10 fetched gives a new
                            // 30-item list.
                            OrmCollection<T> merged = new OrmCollection<>();
                            if (this.results != null) {
                                merged.addAll(this.results);
                            }
                            merged.addAll(result.getOutput());
                            this.results = merged;
                        }
                    } else if (replace) {
                        this.results = new OrmCollection<>();
                    }

                    // After any fetch that gets this far, results is non-null, so getItem and
                    // getItemPosition no longer hit a null list.
                    if (this.results == null) {
                        this.results = new OrmCollection<>();
                    }

                    emitter.onComplete();

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        ).subscribeOn(Schedulers.single())
        .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public List<T> getItemList() {
        return results;
    }
}
