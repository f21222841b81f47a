/*
 * Logs a tenant client in as a parcelable background command, then prepares the account the login
 * returns for a full data reload. doExecute asks the tenant client controller to log in with the
 * stored login and password. On a non-null result it reports progress and opens the returned
 * account through the application. It then clears each repository's sync timestamps in that
 * account's preferences, stores the user and access token through the account's DAOs, and reports
 * success with the result. A null result or any exception along the way becomes a failure report
 * carrying the exception.
 */
package com.elderen.android.natiwator.sdk.core.network.commands;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.elderen.android.natiwator.sdk.ElderenApp;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantClientController;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.UserDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public class TenantLoginCommand extends BaseCommand
{
    /**
     * Key under which the progress bundle carries the text of the step now running; its value is
     * the platform prefix followed by ".EXTRA_CURRENT_TASK".
     */
    public static String EXTRA_CURRENT_TASK = "com.elderen.android.platform".concat(".EXTRA_CURRENT_TASK");

    private String login;
    private String password;

    /**
     * Android uses this creator to rebuild the command from a Parcel after it has been passed
     * along, for example inside an Intent; createFromParcel delegates to the Parcel constructor
     * below.
     */
    public static final transient Parcelable.Creator<TenantLoginCommand> CREATOR = new Parcelable.Creator<TenantLoginCommand>()
    {
        @Override
        public TenantLoginCommand createFromParcel(Parcel parcel)
        {
            return new TenantLoginCommand(parcel);
        }

        @Override
        public TenantLoginCommand[] newArray(int size)
        {
            return new TenantLoginCommand[size];
        }
    };

    //region constructors and parcelable

    public TenantLoginCommand(Parcel parcel)
    {
        // Reads in the same order writeToParcel writes, login first and then password; changing
        // the order on only one side would swap the two values.
        this.login = ParcelableHelper.readString(parcel);
        this.password = ParcelableHelper.readString(parcel);
    }

    public TenantLoginCommand(String login, String password)
    {
        this.login = login;
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        ParcelableHelper.write(parcel, this.login);
        ParcelableHelper.write(parcel, this.password);
    }

    //endregion

    //region overridden methods

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver)
    {
        try
        {
            // авторизуемся на сервере
            TenantClientController controller = (TenantClientController) PlatformHelper.instance().getController(OrmTenantClient.class);
            // A null result is the only failure signal checked here; it falls to the else branch,
            // whose exception is caught below, so it ends on the same failure path as any error
            // thrown by the controller.
            TenantClientController.ResultLoginTenantClient result = controller.loginTenantClient(login, password);
            if(result != null)
            {
                // критическая функция - попытка открыть/инициализировать пользовательскую базу, передавая учетные данные,
                // полученные после авторизации
                Bundle checkBundle = new Bundle();
                checkBundle.putString(TenantLoginCommand.EXTRA_CURRENT_TASK, "Инициализация");
                // Progress goes out with value 0 before the account is opened, so a listener can
                // show the current step while the account is being initialised.
                sendProgress(0, checkBundle);

                ElderenApp application = (ElderenApp) ElderenPlatform.instance().getApplication();
                // Every later step uses the helper returned here for preferences, controllers and
                // DAOs, so all writes below go to the account named by the login result.
                ProjectHelper clientHelper = application.openAccount(result.getTenantAccount());

                // очистка даты/времени последней (глобальной) синхронизации данных (данные после авторизации необходимо
                // полностью загрузить)
                SharedPreferences preferences = clientHelper.getPreferences();
                SharedPreferences.Editor prefEditor = preferences.edit();
                // noinspection ConstantConditions
                for(ModelController controllerModel : clientHelper.getControllerList())
                {
                    RestRepository controllerRepository = controllerModel.getRepository();
                    if(controllerRepository != null)
                    {
                        // Keys are the repository class name plus a suffix; for a class name "X"
                        // these are "X.lastFullSyncAt" and "X.lastSyncAt". Controllers without a
                        // repository have no such keys and are skipped.
                        prefEditor.remove(controllerRepository.getClassName() + ".lastFullSyncAt");
                        prefEditor.remove(controllerRepository.getClassName() + ".lastSyncAt");
                    }
                }
                // apply commits all the removals together and writes them to disk asynchronously,
                // so the method does not wait for the write.
                prefEditor.apply();

                // в локальный источник данных сохраняем текущего пользователя и токен доступа
                // noinspection ConstantConditions
                UserDao userDao = (UserDao) clientHelper.getDao(OrmUser.class);
                // The user row is added through createIfNotExists, while the token below goes
                // through createOrUpdate.
                userDao.createIfNotExists(result.getUser());
                // noinspection ConstantConditions
                AccessTokenDao accessTokenDao = (AccessTokenDao) clientHelper.getDao(OrmAccessToken.class);
                accessTokenDao.createOrUpdate(result.getAccessToken());

                // устанавливаем команду в качестве успешно выполненной
                Bundle bundle = new Bundle();
                // The whole login result is returned to the caller as a Parcelable under "result",
                // so its type must stay Parcelable.
                bundle.putParcelable("result", result);
                notifySuccess(bundle);
            }
            else
            {
                throw new RuntimeException("Не удалось войти");
            }
        }
        catch(Exception e)
        {
            // Reached both by the null-result exception and by any error from login, account
            // opening or DAO writes; in the last case the sync keys may already have been cleared.
            e.printStackTrace();
            // устанавливаем команду в качестве неудачной
            Bundle bundle = new Bundle();
            bundle.putSerializable("exception", e);
            notifyFailure(bundle);
        }
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds only two strings and no file descriptors.
        return 0;
    }

    //endregion
}
