/*
 * Collects an email and a display name, closes any open account, and sends a tenant registration
 * command through the shared SyncService while a progress dialog is shown. The service reports
 * each step back through onServiceCallback, which drives a chain of commands. A successful
 * registration opens the new tenant account, stores its user and access token, and then asks
 * whether the tenant can be deployed. A positive answer either starts the account at once, when a
 * sync revision is already applied, or first runs a full download with a horizontal progress bar.
 * A negative answer sends the same check again. A failure result from any command closes the
 * account and shows the error.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.ElderenApp;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.TenantClientController;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.UserDao;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.natiwator.sdk.core.network.commands.TenantCheckDeployAvailabilityCommand;
import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.natiwator.sdk.core.network.commands.TenantRegisterCommand;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

/**
 * In this activity we request email and display name for new tenant registration
 */
public class TenantRegisterActivity extends OrmActivity implements PlatformActivity {

    /**
     * Root layout that takes focus after the keyboard is hidden, so that neither input field keeps
     * focus.
     */
    private View vRoot;
    private AppCompatButton bnRegister;
    private EditText etEmail;
    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_register);
        vRoot = findViewById(R.id.ll_root);
        etEmail = findViewById(R.id.et_email);
        etName = findViewById(R.id.et_name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.msg_sign_in);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Pressing Done on the email keyboard acts as a tap on the register button. The button is
        // looked up further down, but this listener only runs on user input after onCreate has
        // finished.
        etEmail.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                if (bnRegister != null) {
                    bnRegister.performClick();
                    return true;
                }
            }
            return false;
        });

        bnRegister = findViewById(R.id.bn_register);
        if (bnRegister != null) {
            bnRegister.setOnClickListener(view -> {
                if (etEmail != null) {
                    String email = etEmail.getText().toString();
                    // Email is checked before name, and only for emptiness. An empty field shows
                    // its error and nothing is sent.
                    if (email.isEmpty()) {
                        etEmail.setError(getString(R.string.msg_enter_email));
                        return;
                    }
                    String name = etName.getText().toString();
                    if (name.isEmpty()) {
                        etName.setError(getString(R.string.msg_enter_name));
                        return;
                    }

                    // Hides the keyboard for both fields, since either one may be the one holding
                    // it.
                    InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                    etEmail.clearFocus();
                    etName.clearFocus();
                    vRoot.requestFocus();

                    // Any account that is currently open is closed before registering. A failure
                    // here is only printed, and registration goes ahead anyway.
                    try {
                        final ElderenApp app = (ElderenApp) getApplication();
                        final ProjectHelper projectHelper = ProjectHelper.instance();
                        if (projectHelper != null) {
                            app.closeAccount(projectHelper, (OrmTenantAccount) projectHelper.getAccount());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The dialog stays open until a callback dismisses it, or until onResume finds
                    // none of the tracked commands pending.
                    showDialog(ProgressDialogFragment.newInstance(-1, R.string.msg_sign_up));
                    TenantRegisterCommand command = new TenantRegisterCommand(email, name);
                    // The outcome arrives asynchronously in onServiceCallback as a
                    // TenantRegisterCommand request.
                    SyncService.instance().performCommand(command);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button follows the same path as the system Back press.
        switch (item.getItemId()) {
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // Tells the caller that no tenant was registered.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is kept only while a login, registration or deploy-check command is still
        // pending. Otherwise it is dismissed and the email field takes focus again.
        if (!SyncService.instance().isPendingCommandType(TenantLoginCommand.class)
                && !SyncService.instance().isPendingCommandType(TenantRegisterCommand.class)
                && !SyncService.instance().isPendingCommandType(TenantCheckDeployAvailabilityCommand.class)) {
            dismissDialog();
            if (etEmail != null) {
                etEmail.requestFocus();
            }
        }
    }

    /**
     * Every command result for this screen arrives here. The result code is tested first, so a
     * failure from any command takes the first branch, whatever its type. The other branches are
     * then chosen by the class of the command that produced the result.
     */
    @Override
    public void onServiceCallback(int command, Intent request, int resultCode, Bundle data) {
        super.onServiceCallback(command, request, resultCode, data);
        final SyncService service = SyncService.instance();
        // Failures from registration, the deploy check and the download all end here: the dialog
        // is dismissed and the account opened so far is closed.
        if (resultCode == BaseCommand.RESULT_FAILURE) {
            dismissDialog();
            try {
                // close account
                final ElderenApp app = (ElderenApp) getApplication();
                final ProjectHelper projectHelper = ProjectHelper.instance();
                app.closeAccount(projectHelper, (OrmTenantAccount) projectHelper.getAccount());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An alert is shown only when an exception is attached and the activity is neither
            // paused nor finishing. Otherwise the failure is silent apart from the closed dialog.
            if (data.containsKey(GetCommand.EXTRA_EXCEPTION)) {
                Throwable throwable = (Throwable) data.getSerializable(GetCommand.EXTRA_EXCEPTION);
                if (throwable != null && !isPaused() && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(throwable));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        } else if (service.check(request, TenantRegisterCommand.class)) {
            // A success that carries no "result" extra, or any other result code, leaves the
            // dialog as it is.
            if (resultCode == BaseCommand.RESULT_SUCCESS && data.containsKey("result")) {
                // read tenant account, user and access token
                try {
                    TenantClientController.ResultRegisterTenantClient result = data.getParcelable("result");

                    // update info
                    ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getDialogFragment();
                    if (progressDialogFragment != null) {
                        ProgressDialog progressDialog = (ProgressDialog) progressDialogFragment.getDialog();
                        if (progressDialog != null) {
                            progressDialog.setMessage(getString(R.string.msg_init));
                        }
                    }

                    // Opens the project for the new tenant account. The user is created only if it
                    // is absent, while the access token is created or replaced, so repeating these
                    // steps does not add duplicate rows.
                    final ElderenApp app = (ElderenApp) getApplication();
                    // open project and account
                    ProjectHelper projectHelper = app.openAccount(result.getTenantAccount());
                    UserDao userDao = projectHelper.getDao(OrmUser.class);
                    userDao.createIfNotExists(result.getUser());
                    AccessTokenDao tokenDao = projectHelper.getDao(OrmAccessToken.class);
                    tokenDao.createOrUpdate(result.getAccessToken());

                    // check deploy availability
                    if (progressDialogFragment != null) {
                        ProgressDialog progressDialog = (ProgressDialog) progressDialogFragment.getDialog();
                        if (progressDialog != null) {
                            progressDialog.setMessage(getString(R.string.msg_tenant_check_deploy_availability));
                        }
                    }
                    TenantCheckDeployAvailabilityCommand checkCommand = new TenantCheckDeployAvailabilityCommand(result.getTenantAccount());
                    SyncService.instance().performCommand(checkCommand);
                    // Returning here keeps the dialog open for the deploy check. Any exception in
                    // the steps above instead dismisses the dialog and shows a toast.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissDialog();
                    Toast.makeText(this, StaticHelper.localizeThrowable(e), Toast.LENGTH_LONG).show();
                }
            }
        } else if (service.check(request, TenantCheckDeployAvailabilityCommand.class)) {
            if (resultCode == BaseCommand.RESULT_SUCCESS && data.containsKey("result")) {
                try {
                    // The deploy check returns its answer as a boolean under the "result" key.
                    boolean canBeDeployed = data.getBoolean("result");

                    if (canBeDeployed) {
                        ProjectHelper projectHelper = ProjectHelper.instance();
                        // A revision above zero means this project already holds synced data, so
                        // the account starts without a download. For example, revision 0 leads to
                        // the full download below, with a horizontal progress dialog.
                        Integer applied_revision = StaticHelper.SyncRevision.get(projectHelper);
                        if (applied_revision > 0) {
                            final ElderenApp app = (ElderenApp) getApplication();
                            app.startAccount(projectHelper);
                            return;
                        }

                        showDialog(ProgressDialogFragment.newInstance(R.string.msg_sync, R.string.msg_please_wait_a_bit, false, ProgressDialog.STYLE_HORIZONTAL));
                        SyncService.instance().performGet();
                    } else {
                        // update info
                        ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getDialogFragment();
                        if (progressDialogFragment != null) {
                            ProgressDialog progressDialog = (ProgressDialog) progressDialogFragment.getDialog();
                            if (progressDialog != null) {
                                progressDialog.setMessage(getString(R.string.msg_init));
                            }
                        }
                        // check deploy availability again
                        OrmTenantAccount account = (OrmTenantAccount) ProjectHelper.instance().getAccount();
                        TenantCheckDeployAvailabilityCommand checkCommand = new TenantCheckDeployAvailabilityCommand(account);
                        SyncService.instance().performCommand(checkCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissDialog();
                    Toast.makeText(this, StaticHelper.localizeThrowable(e), Toast.LENGTH_LONG).show();
                }
            }
        } else if (service.check(request, GetCommand.class)) {
            // Progress updates go only to a ProgressDialogFragment, such as the horizontal one
            // shown before the download. EXTRA_PROGRESS moves the bar and EXTRA_CURRENT_TASK
            // replaces the message text.
            if (resultCode == BaseCommand.RESULT_PROGRESS) {
                OrmDialogFragment dialogFragment = getDialogFragment();
                if (dialogFragment instanceof ProgressDialogFragment) {
                    ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) dialogFragment;
                    ((ProgressDialog) progressDialogFragment.getDialog()).setProgress(data.getInt(GetCommand.EXTRA_PROGRESS));
                    ((ProgressDialog) progressDialogFragment.getDialog()).setMessage(data.getString(GetCommand.EXTRA_CURRENT_TASK));
                }
            }
            if (resultCode == BaseCommand.RESULT_SUCCESS) {
                dismissDialog();
                if (service.check(request, GetCommand.class)) {
                    // After the download, a revision above zero lets the account start. A revision
                    // of zero or less shows a nothing-to-sync toast and leaves the screen open.
                    if (StaticHelper.SyncRevision.get() > 0) {
                        // Runs after this callback returns. The activity finishes only when the
                        // account starts; otherwise the error is shown and the screen stays.
                        post(() -> {
                            try {
                                final ElderenApp app = (ElderenApp) getApplication();
                                app.startAccount(ProjectHelper.instance());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(this, StaticHelper.localizeThrowable(e), Toast.LENGTH_LONG).show();
                                return;
                            }
                            finish();
                        });
                    } else {
                        Toast.makeText(this, R.string.msg_nothing_to_sync, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
