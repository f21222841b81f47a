/*
 * Lists the stored tenant accounts in a card grid sorted by name, and decides what tapping an
 * account does. A tap opens the account and checks its stored employee and sync revision. With no
 * employee it sends the user to login; with synced data it starts the account; otherwise it shows
 * a progress dialog and requests a sync download. Selected accounts can be deleted through the
 * action mode, and the list reloads after deletion and whenever an account-dropped event is
 * delivered. Extra actions offer login, registration in a browser, and a demo login. All adapter
 * and action setup happens once in onCreate.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.ElderenApp;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.shared.activities.TenantLoginActivity;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmQuerySortStatement;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountDropped;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.UUID;

/**
 * Rows are OrmTenantAccount records read through the grid adapter that onCreate builds and
 * installs last.
 */
public class TenantAccountListFragment extends OrmGridFragment<OrmTenantAccount> {

    /**
     * The adapter built in onCreate is given this helper, so account rows are queried through the
     * platform-wide helper and not through a per-account ProjectHelper.
     */
    @Override
    public ClientHelper getClientHelper() {
        return PlatformHelper.instance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the adapter and actions
        // built below are not rebuilt on rotation.
        setRetainInstance(true);

        OrmQueryRecyclerAdapter<OrmTenantAccount> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmTenantAccount.class, getClientHelper());
        // Returns the builder untouched, so no filter is applied and every stored account row is
        // queried.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmTenantAccount, UUID>>() {
            @Override
            public QueryBuilder<OrmTenantAccount, UUID> select(QueryBuilder<OrmTenantAccount, UUID> builder) throws Exception {
                return builder;
            }
        });

        adapter.setSortingStatement(new OrmQuerySortStatement<OrmTenantAccount>() {
            @Override
            public QueryBuilder<OrmTenantAccount, UUID> sort(QueryBuilder<OrmTenantAccount, UUID> builder) throws Exception {
                // With no sort conditions set, the list defaults to column 0 ascending, which
                // orders accounts by name.
                int index = 0;
                boolean ascending = true;
                if (conditions != null) {
                    index = conditions.index();
                    ascending = conditions.ascending();
                }
                switch (index) {
                    case 0:
                        builder.orderBy("name", ascending);
                        break;

                    default:
                        // Only column 0 is sortable; any other index reaching here fails the query
                        // with this exception.
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
                return builder;
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        // Header of the single sortable column; any other index has no name.
                        return getString(R.string.msg_tenant_account_list);

                    default:
                        return null;
                }
            }
        });

        adapter.setViewFactory(new TableViewFactory<OrmTenantAccount>() {

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnValue(Context context, OrmTenantAccount ormItem, int column) {
                switch (column) {
                    case 0:
                        // Column 0 shows the account's string form from StringHelper; any other
                        // column yields null.
                        return StringHelper.toString(ormItem);

                    default:
                        return null;
                }
            }
        });

        // Tap handler for a grid card; the tapped account decides which of three paths follows.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmTenantAccount>() {
            @Override
            public void onClick(OrmTenantAccount ormItem, View view, int position) {
                try {
                    // Opening the account prepares its project helper before its employee DAO is
                    // read. Any exception in this handler is printed and, while the activity is
                    // showing, the sync progress is dismissed and the error reported in a dialog.
                    ElderenApp application = (ElderenApp) getOrmActivity().getApplication();

                    ProjectHelper projectHelper = application.openAccount(ormItem);
                    EmployeeDao employeeDao = projectHelper.getDao(OrmEmployee.class);
                    // This result, together with the sync revision below, chooses between login,
                    // start and first sync.
                    final OrmEmployee ormEmployee = employeeDao.fetchEmployee();

                    // No employee stored for this account yet: ask for login first
                    if (ormEmployee == null) {
                        // The tapped account is put in the bundle under "tenantAccount", so the
                        // login screen knows which account to sign in to.
                        Intent intent = new Intent(TenantAccountListFragment.this.getContext(), TenantLoginActivity.class);
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "tenantAccount", ormItem);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (StaticHelper.SyncRevision.get(projectHelper) > 0) {
                        application.startAccount(projectHelper);
                    } else {
                        // Horizontal progress dialog shown while SyncService performs the
                        // download.
                        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(
                                R.string.msg_sync, R.string.msg_please_wait_a_bit, false, ProgressDialog.STYLE_HORIZONTAL);
                        getOrmActivity().showDialog(progressDialogFragment);
                        SyncService.instance().performGet();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    final OrmActivity ormActivity = getOrmActivity();
                    // Skips the error dialog when there is no activity or it is paused or
                    // finishing, because a dialog cannot be shown on a window that is leaving.
                    if (ormActivity == null || ormActivity.isPaused() || ormActivity.isFinishing()) {
                        return;
                    }
                    // Closes the sync progress dialog, if one was opened before the failure,
                    // before the error is shown.
                    ormActivity.dismissDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ormActivity, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(e));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        });

        // Contextual menu shown while accounts are selected; only the delete item is handled.
        setActionModeAdapter(new ActionModeAdapter() {
            @Override
            public int getMenuId() {
                return R.menu.action_tenant_account_list;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_delete) {
                    try {
                        ElderenApp application = (ElderenApp) getOrmActivity().getApplication();
                        // Drops each selected account in turn. If one fails, the accounts handled
                        // before it stay dropped, the reload is skipped and false is returned.
                        for (OrmTenantAccount ormTenantAccount : getSelectedItems()) {
                            application.dropAccount(null, ormTenantAccount);
                        }
                        // Re-runs the adapter query so dropped rows disappear; subscribing with
                        // DisposableReloadObserver is what starts the reload.
                        getAdapter().reload().subscribe(new DisposableReloadObserver());
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                // Returning false for every other menu item leaves it unhandled here.
                return false;
            }
        });

        // Text shown when the query returns no accounts; no icon is supplied.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public String getTitle() {
                // The list name from msg_tenant_account_list is inserted into the
                // format_empty_title pattern.
                return getString(R.string.format_empty_title,
                        getString(R.string.msg_tenant_account_list));
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_tenant_account_list_subtitle);
            }

            @Override
            public Drawable getIcon() {
                return null;
            }
        });

        addAction(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.msg_login);
            }

            @Override
            public void onActionClicked() {
                // Opens login with no extras, unlike the tap handler, which passes the chosen
                // tenantAccount.
                Intent intent = new Intent(TenantAccountListFragment.this.getContext(), TenantLoginActivity.class);
                startActivity(intent);
            }
        });

        addAction(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.msg_register);
            }

            @Override
            public void onActionClicked() {
                try {
                    // Sends the registration page to any app that can view the URI;
                    // ActivityNotFoundException is thrown when none is installed, which leads to
                    // the error dialog below.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://app.example/users/registration"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    final OrmActivity ormActivity = getOrmActivity();
                    // Same guard as the tap handler: no dialog unless the activity is present and
                    // in the foreground.
                    if (ormActivity == null || ormActivity.isPaused() || ormActivity.isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ormActivity, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage("Не найден браузер для открытия ссылки");
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        });

        addAction(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.action_demo);
            }

            @Override
            public void onActionClicked() {
                // Fills the login screen with fixed demo credentials, and autoLogin true asks it
                // to sign in without user input.
                final Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "login", "demo@info");
                BundleHelper.put(null, bundle, "password", "<DEMO_PASSWORD>");
                BundleHelper.put(null, bundle, "autoLogin", true);
                Intent intent = new Intent(TenantAccountListFragment.this.getContext(), TenantLoginActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Installed only after its statements, view factory and observer are set, so the grid
        // never queries with a partly configured adapter.
        setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view's enabled state follows isEnabled() at the moment the view is inflated.
        View view = inflater.inflate(R.layout.fragment_card_grid, container, false);
        view.setEnabled(isEnabled());
        return view;
    }

    /**
     * Called by a Guava EventBus when an OnAccountDropped event is posted to a bus this fragment
     * is registered with. The null check covers events that arrive while no adapter is set.
     */
    @Subscribe
    public void OnAccountDropped(OnAccountDropped event) {
        if (getAdapter() != null) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}
