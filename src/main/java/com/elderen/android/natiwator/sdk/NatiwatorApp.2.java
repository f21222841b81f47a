package com.elderen.android.natiwator.sdk;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.evernote.android.job.JobManager;
import com.google.common.eventbus.Subscribe;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.TenantAccountDao;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.shared.activities.PlatformActivity;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncJobCreator;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountDropped;
import com.elderen.android.sdk.shared.events.OnAccountOpened;
import com.elderen.android.sdk.shared.events.OnAccountStarted;
import java.sql.SQLException;

// Application class that opens, starts, closes and drops tenant accounts and reacts to
// account events by returning to the account list.
public class NatiwatorApp extends ElderenApp {

    private SyncJobCreator syncJobCreator;

    @Override
    public ProjectHelper openAccount(OrmTenantAccount tenantAccount) throws Exception {

        // Any helper left open by an earlier account is closed before the platform account is
        // switched, so only one account's helper is open at a time.
        ProjectHelper.closeHelper();
        PlatformHelper.instance().setAccount(tenantAccount);

        ProjectHelper projectHelper = ProjectHelper.openHelper(getApplicationContext(), tenantAccount);
        ElderenPlatform.instance().getEventBus().register(projectHelper);
        ElderenPlatform.instance().getEventBus().post(new OnAccountOpened(projectHelper, tenantAccount));

        // Sync is stopped after opening and starts again only in startAccount, so an account that
        // is opened but not started does not sync.
        if (syncJobCreator!=null)
            JobManager.instance().removeJobCreator( syncJobCreator );
        SyncJob.stopSyncJob();

        return projectHelper;

    }

    @Override
    public void startAccount(ProjectHelper projectHelper) throws Exception {
        ElderenPlatform.instance().getEventBus().post(new OnAccountStarted(projectHelper, projectHelper.getAccount()));

        // Keeps the reference so that open, close or drop can later remove this creator.
        syncJobCreator = new SyncJobCreator();
        JobManager.instance().addJobCreator( syncJobCreator );
        SyncJob.startSyncJob();

    }

    @Override
    public void closeAccount(ProjectHelper projectHelper, OrmTenantAccount tenantAccount) throws Exception {

        if (syncJobCreator!=null)
            JobManager.instance().removeJobCreator( syncJobCreator );
        SyncJob.stopSyncJob();

        if (projectHelper!=null)
        {
            final AccessTokenDao dao = projectHelper.getDao(OrmAccessToken.class);
            // A failure to clear tokens is only printed, so closing still goes on.
            try { dao.clearUserAccessTokens( null ); } catch (SQLException e) { e.printStackTrace(); }
        }

        ProjectHelper.closeHelper();

        // The platform account is cleared only when the closed helper belongs to this account; a
        // null helper leaves it set.
        if (projectHelper!=null && projectHelper.getAccount()!=null && projectHelper.getAccount().equals( tenantAccount ))
            PlatformHelper.instance().setAccount(null);

        ElderenPlatform.instance().getEventBus().post(new OnAccountClosed(tenantAccount));

    }


    @Override
    public void dropAccount(ProjectHelper projectHelper, OrmTenantAccount tenantAccount) throws Exception {

        // Another account's open helper is left running when a different account is dropped.
        if (projectHelper!=null && projectHelper.getAccount()!=null && projectHelper.getAccount().equals( tenantAccount ))
        {
            ProjectHelper.closeHelper();
            PlatformHelper.instance().setAccount(null);
        }

        // With a null account, sync keeps running, nothing is deleted and no event is posted.
        if (tenantAccount==null) return;

        if (syncJobCreator!=null)
            JobManager.instance().removeJobCreator( syncJobCreator );
        SyncJob.stopSyncJob();

        // Remove the account's database and its preferences
        deleteDatabase(tenantAccount.getDatabaseFilename());
        // The preferences file shares the database filename; mode 0 is MODE_PRIVATE.
        getSharedPreferences(tenantAccount.getDatabaseFilename(), 0 ).edit().clear().apply();

        TenantAccountDao tm = PlatformHelper.instance().getDao(OrmTenantAccount.class);
        tm.delete(tenantAccount);

        ElderenPlatform.instance().getEventBus().post(new OnAccountDropped(tenantAccount));

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        ProjectHelper.unregisterObservers();
        PlatformHelper.unregisterObservers();
    }

    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {

        AppCompatActivity appCompatActivity = ElderenPlatform.instance().getCurrentActivity();
        // No navigation from a PlatformActivity; otherwise the list opens in a new task.
        if (appCompatActivity instanceof PlatformActivity) return;
        if (appCompatActivity != null) appCompatActivity.finish();
        Intent intent = new Intent(getApplicationContext(), TenantAccountListActivity.class);
        // CLEAR_TASK only works together with NEW_TASK, and starting an activity from the
        // application context needs NEW_TASK.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    @Subscribe
    public void OnAccountDropped(OnAccountDropped event) {

        AppCompatActivity appCompatActivity = ElderenPlatform.instance().getCurrentActivity();
        if (appCompatActivity instanceof PlatformActivity) return;
        if (appCompatActivity != null) appCompatActivity.finish();
        Intent intent = new Intent(getApplicationContext(), TenantAccountListActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }


}
