package com.elderen.android.natiwator.sdk;

import android.app.Application;

import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.shared.context.ProjectHelper;

/**
 * Application base of the platform: the account life cycle that the start-up, login, register
 * and account list screens drive. The platform application implements it.
 */
public abstract class ElderenApp extends Application {

    // Opens the account's project database and makes it the current account
    public abstract ProjectHelper openAccount(OrmTenantAccount tenantAccount) throws Exception;

    // Starts work with an opened account (sync, main screen)
    public abstract void startAccount(ProjectHelper projectHelper) throws Exception;

    // Closes the account's project database
    public abstract void closeAccount(ProjectHelper projectHelper, OrmTenantAccount tenantAccount) throws Exception;

    // Deletes the account with its database and preferences
    public abstract void dropAccount(ProjectHelper projectHelper, OrmTenantAccount tenantAccount) throws Exception;
}
