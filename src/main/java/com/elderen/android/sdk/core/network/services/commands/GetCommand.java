/*
 * Runs a two-phase data sync. First it pushes queued local changes: sync jobs are read oldest
 * period first and sent through each item's controller, and a job is deleted once the push returns
 * a result. Then it pulls data through every controller that allows syncing, in a fixed order,
 * each inside a database transaction, and records per-repository sync timestamps in shared
 * preferences. The background SyncJob is stopped on entry and restarted on success and in every
 * catch branch. Progress goes out through sendProgress, and the outcome through notifySuccess with
 * a record count or notifyFailure with the exception.
 */
package com.elderen.android.sdk.core.network.services.commands;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.controllers.core.FileController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.controllers.core.RegisterController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The parcel constructor and writeToParcel carry no state, so a command rebuilt from a parcel
 * starts with count at 0.
 */
public class GetCommand extends BaseCommand {
    /**
     * Required by Parcelable; it creates instances through the Parcel constructor, which reads
     * nothing.
     */
    public static transient final Parcelable.Creator<GetCommand> CREATOR = new Parcelable.Creator<GetCommand>() {
        @Override
        public GetCommand createFromParcel(Parcel in) {
            return new GetCommand(in);
        }

        @Override
        public GetCommand[] newArray(int size) {
            return new GetCommand[size];
        }
    };

    /**
     * Bundle key for the human-readable label of the current step, sent with every sendProgress
     * call.
     */
    public static String EXTRA_CURRENT_TASK = "com.elderen.android.platform".concat(".EXTRA_CURRENT_TASK");
    /**
     * Bundle key under which the failure's throwable is stored for notifyFailure.
     */
    public static String EXTRA_EXCEPTION = "com.elderen.android.platform".concat(".EXTRA_EXCEPTION");

    /**
     * Running total of the values returned by synchronize during one execution; it is reset before
     * the pull phase. It is a field rather than a local because the transaction lambda increments
     * it, and lambdas cannot assign captured locals.
     */
    private long count = 0;

    public GetCommand() {
    }

    /**
     * Reads nothing, which matches the empty writeToParcel.
     */
    public GetCommand(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver) {
        final ProjectHelper projectHelper = ProjectHelper.instance();
        // Stops the scheduled sync so it cannot run alongside this command; each exit path shown
        // restarts it.
        SyncJob.stopSyncJob();
        CloseableIterator<OrmSyncJob> it = null;
        Bundle resultData;
        try {
            SyncJobDao syncJobDao = (SyncJobDao) projectHelper.getDao(OrmSyncJob.class);
            QueryBuilder<OrmSyncJob, UUID> queryBuilder = syncJobDao.queryBuilder();
            // Ascending period means older queued changes are sent before newer ones.
            queryBuilder.orderBy("period", true);
            it = queryBuilder.iterator();
            // Send pending local changes first; a job is removed once the server accepted it
            while (it.hasNext()) {
                OrmSyncJob next = it.next();
                OrmModel item = next.getItem();
                // A job whose item no longer resolves cannot be sent, so it is dropped rather than
                // retried.
                if (item == null) {
                    syncJobDao.delete(next);
                    continue;
                }
                ModelController controller = item.getController();
                // When the item has no controller, the job stays in the queue untouched.
                if (controller != null) {
                    Bundle bundle = new Bundle();
                    // Progress is reported as 0 throughout the push phase; only the label changes
                    // per item.
                    bundle.putString(GetCommand.EXTRA_CURRENT_TASK, String.format(Locale.getDefault(), "Отправка \"%s\"", StringHelper.toString(item)));
                    sendProgress(0, bundle);
                    OrmModel result;
                    if (FileController.class.isAssignableFrom(controller.getClass())) {
                        OrmFile file = (OrmFile) item;
                        // Only ELEMENT files go through upload; other element types are sent as a
                        // one-item bulkUpsert, and the first returned file counts as the result.
                        if (file.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                            result = ((FileController) controller).upload(file);
                        } else {
                            List<OrmFile> files = ((FileController) controller).bulkUpsert(Collections.singletonList(file));
                            if (files != null && !files.isEmpty()) {
                                result = files.get(0);
                            } else {
                                result = null;
                            }
                        }
                    } else if (DocumentController.class.isAssignableFrom(controller.getClass())) {
                        // The document's current posted flag decides whether the server is asked
                        // to post or unpost it.
                        DocumentDao.PostMode mode = ((OrmDocument) item).isPosted() ? DocumentDao.PostMode.POST : DocumentDao.PostMode.UNPOST;
                        result = ((DocumentController) controller).makePosted((OrmDocument) item, mode);
                    } else {
                        List models = controller.bulkUpsert(Lists.newArrayList(new OrmModel[]{item}));
                        if (models != null && !models.isEmpty()) {
                            result = (OrmModel) models.get(0);
                        } else {
                            result = null;
                        }
                    }
                    // A null result keeps the job for a later run. An exception from a controller
                    // instead jumps to the catch blocks and ends the whole command.
                    if (result != null) {
                        syncJobDao.delete(next);
                    }
                }
            }
            // Data classes already wiped in this run, so a class shared by two controllers is not
            // cleared twice.
            List<Class<?>> initializedModels = new ArrayList<>();
            // Sync order: numerators, catalogs, registers, documents; any other controller goes to the front
            ArrayList controllerList = new ArrayList();
            // Numerator and numerator-sequence controllers are added without the
            // isSynchronize/canPerformSync checks the other groups must pass.
            controllerList.add(projectHelper.getController(OrmNumerator.class));
            controllerList.add(projectHelper.getController(OrmNumeratorSequence.class));
            Iterator catalogIterator = projectHelper.getControllerList().iterator();
            while (catalogIterator.hasNext()) {
                ModelController catalogController = (ModelController) catalogIterator.next();
                // The contains check keeps a controller from being listed twice when it matches an
                // earlier group.
                if (CatalogController.class.isAssignableFrom(catalogController.getClass()) && !controllerList.contains(catalogController) && catalogController.isSynchronize() && catalogController.canPerformSync()) {
                    controllerList.add(catalogController);
                }
            }
            Iterator registerIterator = projectHelper.getControllerList().iterator();
            while (registerIterator.hasNext()) {
                ModelController registerController = (ModelController) registerIterator.next();
                if (RegisterController.class.isAssignableFrom(registerController.getClass()) && !controllerList.contains(registerController) && registerController.isSynchronize() && registerController.canPerformSync()) {
                    controllerList.add(registerController);
                }
            }
            Iterator documentIterator = projectHelper.getControllerList().iterator();
            while (documentIterator.hasNext()) {
                ModelController documentController = (ModelController) documentIterator.next();
                if (DocumentController.class.isAssignableFrom(documentController.getClass()) && !controllerList.contains(documentController) && documentController.isSynchronize() && documentController.canPerformSync()) {
                    controllerList.add(documentController);
                }
            }
            Iterator otherIterator = projectHelper.getControllerList().iterator();
            while (otherIterator.hasNext()) {
                ModelController otherController = (ModelController) otherIterator.next();
                if (!controllerList.contains(otherController) && otherController.isSynchronize() && otherController.canPerformSync()) {
                    // Each leftover controller is inserted at index 0. They therefore run before
                    // the numerators, in the reverse of getControllerList order.
                    controllerList.add(0, otherController);
                }
            }
            // One timestamp is passed to every synchronize call and saved as both lastSyncAt and
            // lastFullSyncAt.
            final DateTime dateTime = new DateTime();
            count = 0;
            Iterator syncIterator = controllerList.iterator();
            int progress = 0;
            while (syncIterator.hasNext()) {
                final ModelController syncController = (ModelController) syncIterator.next();
                RestRepository repository = syncController.getRepository();
                ModelDao dao = syncController.getDao();
                SharedPreferences preferences = ProjectHelper.instance().getPreferences();
                // The default of -1 marks a repository that has never completed a sync, which
                // triggers the wipe below.
                long lastSyncAt = preferences.getLong(repository.getClassName() + ".lastSyncAt", -1L);
                preferences.getLong(repository.getClassName() + ".lastFullSyncAt", -1L);
                // Never synced before: drop everything except local-only rows
                if (dao != null && lastSyncAt < 0 && !initializedModels.contains(dao.getDataClass())) {
                    DeleteBuilder<?, ?> deleteBuilder = dao.deleteBuilder();
                    // Only rows whose sync_state is LOCAL survive, so unsent local rows are kept
                    // while server-sourced rows are reloaded.
                    deleteBuilder.where().not().eq("sync_state", OrmModel.SyncState.LOCAL);
                    deleteBuilder.delete();
                    initializedModels.add(dao.getDataClass());
                }
                // Progress is the controller's list position as a share of the list. For example,
                // index 3 of 8 gives (3/8)*100 = 37. The first controller never changes progress,
                // which stays at its previous value of 0.
                double controllerIndex = controllerList.indexOf(syncController);
                if (controllerIndex > 0.0d) {
                    progress = (int) ((controllerIndex / controllerList.size()) * 100.0d);
                }
                try {
                    if (dao != null) {
                        // An instance is created only to read its plural name for the label. A
                        // failure here is printed and the sync still proceeds.
                        OrmModel ormModel = (OrmModel) dao.getDataClass().newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString(GetCommand.EXTRA_CURRENT_TASK, String.format(Locale.getDefault(), "Получение \"%s\"", ormModel.getCanonicalPluralName()));
                        sendProgress(progress, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString(GetCommand.EXTRA_CURRENT_TASK, "Получение данных...");
                        sendProgress(progress, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each controller's synchronize runs in its own transaction, so an earlier
                // controller's committed data stays if a later one fails.
                boolean committed = projectHelper.getDatabaseHelper().transaction(() -> {
                    count += syncController.synchronize(dateTime);
                    return true;
                });
                // Timestamps advance only when the transaction helper reports success, so a failed
                // controller keeps its old lastSyncAt.
                if (committed) {
                    preferences.edit().putLong(repository.getClassName() + ".lastSyncAt", dateTime.getMillis()).putLong(repository.getClassName() + ".lastFullSyncAt", dateTime.getMillis()).apply();
                }
            }
            // The shared SyncRevision counter is bumped once per run, and only if at least one
            // record was synchronized.
            if (count > 0) {
                OrmPreference.OrmIntPreference ormIntPreference = StaticHelper.SyncRevision;
                ormIntPreference.set(Integer.valueOf(ormIntPreference.get(projectHelper).intValue() + 1));
            }
            Bundle successData = new Bundle();
            // The total record count goes to the receiver under the key dataCount.
            successData.putLong("dataCount", count);
            notifySuccess(successData);
            // Closing the job iterator releases its database cursor before the scheduled sync
            // starts again.
            if (it != null) {
                it.closeQuietly();
            }
            SyncJob.startSyncJob();
        } catch (SQLException e) {
            // The underlying cause of the SQLException is preferred. Without one, the SQLException
            // itself is recorded, and the receiver gets a generic exception carrying a sync-error
            // message.
            Throwable cause = e.getCause();
            if (cause == null) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                cause = new Exception("Ошибка при синхронизации");
            } else {
                FirebaseCrashlytics.getInstance().recordException(cause);
                cause.printStackTrace();
            }
            resultData = new Bundle();
            resultData.putSerializable(EXTRA_EXCEPTION, cause);
            // The iterator is closed and the scheduled sync restarted before the failure is
            // reported, matching the success path.
            if (it != null) {
                it.closeQuietly();
            }
            SyncJob.startSyncJob();
            notifyFailure(resultData);
        } catch (Exception e) {
            // Any other exception is recorded and passed to the receiver unchanged.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            resultData = new Bundle();
            resultData.putSerializable(EXTRA_EXCEPTION, e);
            if (it != null) {
                it.closeQuietly();
            }
            SyncJob.startSyncJob();
            notifyFailure(resultData);
        } catch (Throwable th) {
            // Errors that are not Exceptions still close the iterator and restart the scheduled
            // sync, but they are rethrown without notifying the receiver.
            if (it != null) {
                it.closeQuietly();
            }
            SyncJob.startSyncJob();
            throw th;
        }
    }
}
