/*
 * Asks TenantClientController whether a deploy is available for one tenant account and returns the
 * answer as a boolean under "result" in the success bundle. The account is the command's only
 * state and travels inside the Parcel, so writeToParcel and the Parcel constructor must write and
 * read it at the same position.
 */
package com.elderen.android.natiwator.sdk.core.network.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantClientController;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public class TenantCheckDeployAvailabilityCommand extends BaseCommand {
    public static final transient Creator<TenantCheckDeployAvailabilityCommand> CREATOR = new Creator<TenantCheckDeployAvailabilityCommand>() {
        @Override
        public TenantCheckDeployAvailabilityCommand createFromParcel(Parcel in) {
            return new TenantCheckDeployAvailabilityCommand(in);
        }

        @Override
        public TenantCheckDeployAvailabilityCommand[] newArray(int size) {
            return new TenantCheckDeployAvailabilityCommand[size];
        }
    };

    private OrmTenantAccount tenantAccount;

    public TenantCheckDeployAvailabilityCommand(Parcel in) {
        this.tenantAccount = ParcelableHelper.readParcelable(in, OrmTenantAccount.class.getClassLoader());
    }

    /**
     * This constructor stores the account exactly as given, and doExecute later passes it straight
     * to the controller.
     */
    public TenantCheckDeployAvailabilityCommand(OrmTenantAccount tenantAccount) {
        super();

        this.tenantAccount = tenantAccount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, this.tenantAccount, flags);
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callback) {
        try {
            // The controller comes from PlatformHelper, not ProjectHelper, and is cast to
            // TenantClientController.
            final TenantClientController controller = (TenantClientController) PlatformHelper.instance().getController(OrmTenantClient.class);
            final boolean result = controller.checkTenantClientDeployAvailability(tenantAccount);
            final Bundle extras = new Bundle();
            extras.putBoolean("result", result);
            notifySuccess(extras);
        } catch (Exception e) {
            e.printStackTrace();
            final Bundle extras = new Bundle();
            extras.putSerializable("exception", e);
            notifyFailure(extras);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
