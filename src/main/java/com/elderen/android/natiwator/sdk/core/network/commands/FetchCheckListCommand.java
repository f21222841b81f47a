/*
 * Runs one pull of check documents as a background command. It confirms that an account with an
 * owner id exists, clears the checks that are not local on the first sync, and lets
 * CheckController synchronize inside a database transaction. It then stores the sync time and
 * reports the result. The preference key made from the repository class name plus ".lastSyncAt" is
 * the shared state that chooses between a first sync and a later one. Success returns right after
 * notifySuccess, and every other path falls through to notifyFailure.
 */
package com.elderen.android.natiwator.sdk.core.network.commands;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckController;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRepository;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class FetchCheckListCommand extends BaseCommand {
    public static final transient Creator<FetchCheckListCommand> CREATOR = new Creator<FetchCheckListCommand>() {
        @Override
        public FetchCheckListCommand createFromParcel(Parcel in) {
            return new FetchCheckListCommand(in);
        }

        @Override
        public FetchCheckListCommand[] newArray(int size) {
            return new FetchCheckListCommand[size];
        }
    };

    /**
     * The command has no fields, so the Parcel constructor reads nothing and writeToParcel writes
     * nothing. The two must change together if a field is ever added.
     */
    public FetchCheckListCommand(Parcel in) {
    }

    public FetchCheckListCommand() {
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callback) {
        ProjectHelper sdkHelper = ProjectHelper.instance();

        final Bundle extras = new Bundle();
        // syncStartedAt is taken before any work and passed to synchronize. nextSyncAt is taken
        // later, just before the transaction starts.
        final DateTime syncStartedAt = new DateTime();
        try {
            final OrmAccount account = sdkHelper.getAccount();
            if (account != null && account.getOwnerId() != null) {
                // The controller is looked up by the simple class-name string of OrmCheck.
                final CheckController controller = sdkHelper.getController(OrmCheck.class
                        .getSimpleName());
                final CheckRepository repository = controller.getRepository();
                final CheckDao dao = controller.getDao();
                final SharedPreferences prefs = ProjectHelper.instance().getPreferences();
                long lastSyncAt = prefs.getLong(repository.getClassName() + ".lastSyncAt", -1L);
                // The default of -1, returned when the key is absent, means no sync has been
                // stored yet, so the wipe runs. Any stored non-negative time skips it, and so does
                // a null DAO.
                boolean fullSync = dao != null && lastSyncAt < 0L;

                // First sync: drop every record that was not created locally
                if (fullSync) {
                    final DeleteBuilder<OrmCheck, UUID> deleteBuilder = dao.deleteBuilder();

                    deleteBuilder.where().not().eq("sync_state", OrmModel.SyncState.LOCAL);

                    deleteBuilder.delete();
                }

                final long nextSyncAt = DateTime.now().getMillis();

                sdkHelper.getDatabaseHelper().transaction(() -> {
                    controller.synchronize(syncStartedAt);
                    return true;
                });

                // The time is saved only after the transaction returns. If synchronize throws, the
                // key keeps its old value, or stays absent so the next run repeats the wipe.
                prefs.edit().putLong(repository.getClassName() + ".lastSyncAt", nextSyncAt).apply();

                // Increments the shared SyncRevision counter by one after each successful sync.
                StaticHelper.SyncRevision.set(StaticHelper.SyncRevision.get() + 1);

                notifySuccess(null);
                return;
            } else {
                // Without an account or an owner id, nothing is synced and the failure bundle gets
                // a RuntimeException with a fixed message.
                extras.putSerializable("exception", new RuntimeException("Неизвестная ошибка, пожалуйста, попробуйте еще раз."));
            }
        } catch (SQLException e) {
            // If the SQLException has a cause, that cause is recorded and returned. If it has
            // none, the SQLException itself is recorded, but the caller receives a new Exception
            // with a fixed message.
            Throwable cause = e.getCause();
            if (cause == null) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                cause = new Exception("Ошибка при получении данных");
            } else {
                FirebaseCrashlytics.getInstance().recordException(cause);
                cause.printStackTrace();
            }
            extras.putSerializable("exception", cause);
        } catch (Exception e) {
            // Any other exception is recorded and returned unchanged under the same "exception"
            // key.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            extras.putSerializable("exception", e);
        }
        notifyFailure(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
