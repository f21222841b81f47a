/*
 * Pulls customer orders in a single background command. When an account with an owner id exists,
 * it clears every customer order that is not local if no sync time has been stored yet. It then
 * runs CustomerOrderController.synchronize inside a database transaction, saves the new sync time
 * in the project preferences, and increments the shared sync revision. Failures from any step are
 * collected under the "exception" key and sent through notifyFailure, while success returns
 * straight after notifySuccess.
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
import com.elderen.android.natiwator.sdk.core.controllers.documents.CustomerOrderController;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class FetchCustomerOrderListCommand extends BaseCommand {
    public static final transient Creator<FetchCustomerOrderListCommand> CREATOR = new Creator<FetchCustomerOrderListCommand>() {
        @Override
        public FetchCustomerOrderListCommand createFromParcel(Parcel in) {
            return new FetchCustomerOrderListCommand(in);
        }

        @Override
        public FetchCustomerOrderListCommand[] newArray(int size) {
            return new FetchCustomerOrderListCommand[size];
        }
    };

    /**
     * Nothing is read here because writeToParcel writes nothing, and both must stay in step if a
     * field is added.
     */
    public FetchCustomerOrderListCommand(Parcel in) {
    }

    public FetchCustomerOrderListCommand() {
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callback) {
        ProjectHelper sdkHelper = ProjectHelper.instance();

        final Bundle extras = new Bundle();
        // This start time is captured before the account check and is the value handed to
        // synchronize.
        final DateTime syncStartedAt = new DateTime();
        try {
            final OrmAccount account = sdkHelper.getAccount();
            if (account != null && account.getOwnerId() != null) {
                // The controller is looked up by model class and cast. If the registered
                // controller has another type, the ClassCastException reaches the generic catch
                // and becomes a failure.
                final CustomerOrderController controller = (CustomerOrderController) sdkHelper.getController(OrmCustomerOrder.class);
                final CustomerOrderRepository repository = controller.getRepository();
                final CustomerOrderDao dao = controller.getDao();
                final SharedPreferences prefs = ProjectHelper.instance().getPreferences();
                long lastSyncAt = prefs.getLong(repository.getClassName() + ".lastSyncAt", -1L);
                // The key is the repository class name plus ".lastSyncAt". A missing key returns
                // -1, so the wipe runs only before the first stored sync and only when a DAO
                // exists.
                boolean fullSync = dao != null && lastSyncAt < 0L;

                // First sync: drop every record that was not created locally
                if (fullSync) {
                    final DeleteBuilder<OrmCustomerOrder, UUID> deleteBuilder = dao.deleteBuilder();

                    // The filter keeps the rows whose sync_state equals LOCAL and deletes all the
                    // others.
                    deleteBuilder.where().not().eq("sync_state", OrmModel.SyncState.LOCAL);

                    deleteBuilder.delete();
                }

                // This is the time recorded as the last sync, and it is written to preferences
                // only after the transaction below returns.
                final long nextSyncAt = DateTime.now().getMillis();

                sdkHelper.getDatabaseHelper().transaction(() -> {
                    controller.synchronize(syncStartedAt);
                    return true;
                });

                // If synchronize throws, this line is skipped and the previous value, or its
                // absence, is left as it was.
                prefs.edit().putLong(repository.getClassName() + ".lastSyncAt", nextSyncAt).apply();

                StaticHelper.SyncRevision.set(StaticHelper.SyncRevision.get() + 1);

                notifySuccess(null);
                return;
            } else {
                // A missing account or owner id is reported with a fixed-message RuntimeException
                // rather than an exception from the database.
                extras.putSerializable("exception", new RuntimeException("Неизвестная ошибка, пожалуйста, попробуйте еще раз."));
            }
        } catch (SQLException e) {
            // When the SQLException wraps a cause, the caller sees that cause. Otherwise the
            // caller gets a generic Exception, while Crashlytics still records the original
            // SQLException.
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
            // Other exceptions are printed, recorded and passed back unchanged.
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
