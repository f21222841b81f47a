/*
 * Sends locally queued model changes to the server from a background job. schedule records one
 * OrmSyncJob row per item that has none yet and asks for an immediate run, while
 * schedulePeriodicJob sets up a recurring run; both use TAG, which SyncJobCreator maps to this
 * class. onRunJob walks the queued rows in order of their period, picks a send path from the
 * item's controller type, and deletes each row once a synced model comes back. Along the way it
 * tells typed SyncJobObserver instances about start, finish and failure on the main thread. The
 * static syncQueueList holds the items being sent, so isSync can report them, and it is cleared at
 * the end of every run and on cancel.
 */
package com.elderen.android.sdk.core.network.services;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.controllers.core.FileController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.types.OrmObservable;
import com.elderen.android.sdk.shared.context.DatabaseHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class SyncJob extends Job {

    public static final String TAG = "sync_job_tag";

    /**
     * Static, so observers are shared by every job instance and stay registered across runs.
     */
    private static OrmObservable<SyncJobObserver> observable = new OrmObservable<>();
    /**
     * A synchronized list, so isSync can read it while a run adds and removes items; membership
     * uses the items' equals.
     */
    private static List<OrmModel> syncQueueList = Collections.synchronizedList(new ArrayList<>());

    public static void registerObserver(SyncJobObserver observer) {
        observable.registerObserver(observer);
    }

    public static void unregisterObserver(SyncJobObserver observer) {
        observable.unregisterObserver(observer);
    }

    public static void unregisterAll() {
        observable.unregisterAll();
    }

    /**
     * cancelAll cancels every job known to the JobManager, not only those with TAG.
     */
    public static void stopSyncJob() {
        JobManager.instance().cancelAll();
    }

    public static void startSyncJob() {
        schedulePeriodicJob();
    }

    /**
     * True only while a run is working on an item equal to this one; the entry is removed when the
     * item syncs or when the run ends.
     */
    public static <T extends OrmModel> boolean isSync(T item) {
        return syncQueueList.contains(item);
    }

    @SafeVarargs
    public static <T extends OrmModel> int schedule(T... items) throws Exception {
        return schedule(Arrays.asList(items));
    }

    /**
     * Returns -1 without queueing when the sync job DAO is unavailable, and otherwise the job id
     * from JobRequest.schedule. An item that already has a queued row is skipped, so scheduling it
     * twice leaves one row, but an immediate run is requested on every call.
     */
    public static <T extends OrmModel> int schedule(List<T> items) throws Exception {
        SyncJobDao syncJobDao = (SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class);
        if (syncJobDao == null) {
            return -1;
        }

        for (T item : items) {
            if (syncJobDao.countByItem(item) == 0) {
                OrmSyncJob syncJob = new OrmSyncJob();
                // period stamps the queue time, and onRunJob sorts rows by it.
                syncJob.setPeriod(new DateTime());
                syncJob.setItem(item);

                syncJobDao.create(syncJob);
            }
        }

        return new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * Repeats every 15 minutes with a 10-minute flex window, so each run can fall anywhere in the
     * last 10 minutes of its period.
     */
    public static int schedulePeriodicJob() {
        return new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(10))
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        Exception error = null;
        OrmModel errorItem = null;
        CloseableIterator<OrmSyncJob> iterator = null;

        try {
            ProjectHelper helper = ProjectHelper.instance();
            if (helper == null) {
                return Result.FAILURE;
            }

            DatabaseHelper dbHelper = helper.getDatabaseHelper();
            if (dbHelper == null || !dbHelper.isOpen()) {
                return Result.FAILURE;
            }

            // Without the DAO there is no queue to read, so the run counts as done.
            SyncJobDao syncJobDao = (SyncJobDao) helper.getDao(OrmSyncJob.class);
            if (syncJobDao == null) {
                return Result.SUCCESS;
            }

            QueryBuilder<OrmSyncJob, UUID> queryBuilder = syncJobDao.queryBuilder();
            queryBuilder.orderBy("period", true);

            iterator = queryBuilder.iterator();
            while (iterator.hasNext()) {
                OrmSyncJob item = iterator.next();
                // errorItem tracks the current item, so the catch block can say which one failed.
                errorItem = item.getItem();
                // A row whose item no longer resolves is deleted and skipped.
                if (errorItem == null) {
                    syncJobDao.delete(item);
                    continue;
                }

                ModelController controller = errorItem.getController();
                // Items without a controller keep their row and are tried again on the next run.
                if (controller != null) {
                    syncQueueList.add(errorItem);
                    OrmModel finalErrorItem = errorItem;
                    notifyObservers(observer -> {
                        if (observer.dataClass.isAssignableFrom(finalErrorItem.getClass())) {
                            observer.onStart(finalErrorItem);
                        }
                    });

                    OrmModel finishModel = null;
                    // Files of element type ELEMENT are uploaded and other file kinds go through a
                    // one-item bulkUpsert. Documents are re-sent as posted or unposted according
                    // to their posted flag. Every other model goes through a one-item bulkUpsert
                    // whose first returned item counts as the synced result.
                    if (FileController.class.isAssignableFrom(controller.getClass())) {
                        OrmFile file = (OrmFile) errorItem;
                        if (file.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                            finishModel = ((FileController) controller).upload(file);
                        } else {
                            List<OrmFile> result = ((FileController) controller).bulkUpsert(Collections.singletonList(file));
                            finishModel = result != null && !result.isEmpty() ? result.get(0) : null;
                        }
                    } else if (DocumentController.class.isAssignableFrom(controller.getClass())) {
                        DocumentDao.PostMode postMode = ((OrmDocument) errorItem).isPosted() ? DocumentDao.PostMode.POST : DocumentDao.PostMode.UNPOST;
                        finishModel = ((DocumentController) controller).makePosted((OrmDocument) errorItem, postMode);
                    } else {
                        List<? extends OrmModel> result = controller.bulkUpsert(Lists.newArrayList(errorItem));
                        finishModel = result != null && !result.isEmpty() ? result.get(0) : null;
                    }

                    // Jobs without a synced result stay queued for the next run
                    if (finishModel != null) {
                        syncJobDao.delete(item);
                        syncQueueList.remove(errorItem);

                        OrmModel finalFinishModel = finishModel;
                        notifyObservers(observer -> {
                            if (observer.dataClass.isAssignableFrom(finalFinishModel.getClass())) {
                                observer.onFinish(finalFinishModel);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // One exception ends the whole run: remaining rows wait for a later run, the queue
            // list is emptied, and only observers whose dataClass matches the failing item get
            // onError.
            error = e;

            syncQueueList.clear();

            if (errorItem != null) {
                OrmModel failedItem = errorItem;
                Exception finalError = error;
                notifyObservers(observer -> {
                    if (observer.dataClass.isAssignableFrom(failedItem.getClass())) {
                        observer.onError(failedItem, finalError);
                    }
                });
            }
        } finally {
            // Closing the iterator releases the query cursor even after an early return or an
            // exception.
            if (iterator != null) {
                iterator.closeQuietly();
            }
        }

        // The error is printed and sent to Crashlytics only after the iterator is closed.
        if (error != null) {
            error.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        // This also drops items that stayed queued because no synced model came back, so isSync
        // reports false for them between runs.
        syncQueueList.clear();

        return Result.SUCCESS;
    }

    @Override
    protected void onCancel() {
        super.onCancel();

        // A cancelled run leaves its rows in the table, but no item is reported as syncing any
        // more.
        syncQueueList.clear();
    }

    /**
     * Runs the notifier for each registered observer inside a Completable subscribed on the
     * Android main thread, so callbacks happen there and this method does not wait for them. An
     * exception from one observer stops delivery to the rest, is printed, and is then dropped by
     * the empty error consumer.
     */
    private static void notifyObservers(SyncJobObserverNotifier notifier) {
        Completable.create(emitter -> {
            try {
                for (SyncJobObserver observer : observable.getObservers()) {
                    notifier.notifyObserver(observer);
                }
                emitter.onComplete();
            } catch (Exception error) {
                error.printStackTrace();
                emitter.onError(error);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(() -> { }, throwable -> { });
    }

    /**
     * dataClass filters notifications: an observer is called only when the item's class is
     * dataClass or a subtype of it.
     */
    public static abstract class SyncJobObserver<K extends OrmModel> {

        private Class<K> dataClass;

        public SyncJobObserver(Class<K> dataClass) {
            this.dataClass = dataClass;
        }

        public abstract void onError(K item, Exception error);
        public abstract void onStart(K item);
        public abstract void onFinish(K item);

    }

    /**
     * Delivers one event to one observer on behalf of notifyObservers.
     */
    public interface SyncJobObserverNotifier {
        void notifyObserver(SyncJobObserver observer);
    }

}
