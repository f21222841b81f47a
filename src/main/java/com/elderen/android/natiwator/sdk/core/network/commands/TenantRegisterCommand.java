/*
 * Registers a new tenant client on the server as a parcelable background command. doExecute passes
 * the stored email and name to the tenant client controller and fills its four other arguments
 * with null. A non-null result is sent back under "result". A null result is thrown as an
 * exception, so it shares the catch block with every other error, which sends the exception under
 * "exception". It opens no account and writes nothing locally.
 */
package com.elderen.android.natiwator.sdk.core.network.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantClientController;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public class TenantRegisterCommand extends BaseCommand
{
    private String email;
    private String name;

    /**
     * Android rebuilds the command from a Parcel through this creator; createFromParcel delegates
     * to the Parcel constructor.
     */
    public static final transient Parcelable.Creator<TenantRegisterCommand> CREATOR = new Parcelable.Creator<TenantRegisterCommand>()
    {
        @Override
        public TenantRegisterCommand createFromParcel(Parcel parcel)
        {
            return new TenantRegisterCommand(parcel);
        }

        @Override
        public TenantRegisterCommand[] newArray(int size)
        {
            return new TenantRegisterCommand[size];
        }
    };

    //region constructors and parcelable

    public TenantRegisterCommand(Parcel parcel)
    {
        // Must read in the order writeToParcel writes, email and then name, or the two fields
        // swap.
        this.email = ParcelableHelper.readString(parcel);
        this.name = ParcelableHelper.readString(parcel);
    }

    public TenantRegisterCommand(String email, String name)
    {
        this.email = email;
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        ParcelableHelper.write(parcel, this.email);
        ParcelableHelper.write(parcel, this.name);
    }

    //endregion

    //region overridden methods

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver)
    {
        try
        {
            // регистрируемся на сервере
            TenantClientController controller = (TenantClientController) PlatformHelper.instance().getController(OrmTenantClient.class);
            // Only email and name are sent; the second, third, fifth and sixth arguments are
            // always null here.
            TenantClientController.ResultRegisterTenantClient result = controller.registerTenantClient(email, null, null, name, null, null);
            if(result != null)
            {
                // устанавливаем команду в качестве успешно выполненной
                Bundle bundle = new Bundle();
                bundle.putParcelable("result", result);
                notifySuccess(bundle);
            }
            else
            {
                // Turns a null result into an exception so the catch block below reports it like
                // any other failure.
                throw new RuntimeException("Не удалось зарегистрироваться");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // устанавливаем команду в качестве неудачной
            Bundle bundle = new Bundle();
            // The exception is put into the bundle as a Serializable under "exception", which is
            // how callers learn why registration failed.
            bundle.putSerializable("exception", e);
            notifyFailure(bundle);
        }
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because only two strings are parceled.
        return 0;
    }

    //endregion
}
