package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.ElderenApp;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.shared.fragments.TenantAccountListFragment;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;

/**
 * Shows the tenant account list and reacts to GetCommand results. Status 2 is progress, 1 is
 * failure and 0 is success.
 */
public class TenantAccountListActivity extends OrmActivity implements PlatformActivity {

    /* Получить фрагмент содержимого */
    private TenantAccountListFragment getContentFragment() { return getValue("contentFragment"); }
    /* Установить фрагмент содержимого */
    private void setContentFragment(TenantAccountListFragment contentFragment) { setValue("contentFragment", contentFragment); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tenant_account_list);

        // Включить заголовок в приложении
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // Очистить стандартный заголовок
        if (getSupportActionBar() != null) {
            // The standard title is blanked because the app name goes into the tv_toolbar view
            // instead.
            getSupportActionBar().setTitle("");
        }

        // Вывести название приложения в тулбаре
        OrmTextView tv = findViewById(R.id.tv_toolbar);
        if (tv != null)
            tv.setText(StringHelper.toString(getString(R.string.app_name)));

        // On recreation the content fragment is not created or added again; a new one is made only
        // on first creation.
        if (savedInstanceState == null) {
            // Создать фрагмент, если это первый запуск, не при пересоздании существующего экземпляра
            TenantAccountListFragment contentFragment = new TenantAccountListFragment();
            contentFragment.setRetainInstance(true);
            setContentFragment(contentFragment);

            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, contentFragment).commit();
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int status, Bundle resultData) {
        super.onServiceCallback(requestCode, intent, status, resultData);

        // Callbacks for other commands are ignored. A progress update is applied only when the
        // current dialog is a ProgressDialogFragment whose dialog already exists; otherwise it is
        // dropped.
        SyncService syncService = SyncService.instance();

        // Если это не команда синхронизации данных, то завершить
        if (!syncService.check(intent, GetCommand.class))
            return;

        // Если выполняется прогресс, то...
        if (status == 2) {
            // Получить текущий диалог
            OrmDialogFragment fragment = getDialogFragment();

            // Если диалог прогрессивный, то...
            if (fragment instanceof ProgressDialogFragment) {
                // Получить диалог прогресса
                ProgressDialogFragment progress = (ProgressDialogFragment) fragment;

                // Обновить прогресс
                if (progress.getDialog() != null) {
                    ((ProgressDialog) progress.getDialog()).setProgress(resultData.getInt(GetCommand.EXTRA_PROGRESS));
                    ((ProgressDialog) progress.getDialog()).setMessage(resultData.getString(GetCommand.EXTRA_CURRENT_TASK));
                }
            }
        }

        // Если выполнена неудачная команда...
        if (status == 1) {
            // Скрыть диалог, если завершено
            dismissDialog();

            // On failure, the active account is closed before any error is shown. A failure to
            // close is only printed, so the error dialog still appears.
            ProjectHelper projectHelper;
            try {
                ElderenApp app = (ElderenApp) getApplication();

                // Получить контекст
                projectHelper = ProjectHelper.instance();

                // Закрыть учетную запись
                app.closeAccount(projectHelper, (OrmTenantAccount) projectHelper.getAccount());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Если есть ошибка выполнения, то...
            if (resultData.containsKey(GetCommand.EXTRA_EXCEPTION)) {
                // Получить ошибку
                Throwable error = (Throwable) resultData.getSerializable(GetCommand.EXTRA_EXCEPTION);

                // Если активити активно, то показать сообщение об ошибке
                if (error != null && (!isPaused() && !isFinishing())) {
                    // The error dialog appears only when the result carries a non-null exception
                    // and the activity is in front. Otherwise the failure passes silently, apart
                    // from the closed account.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(error));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        }

        // Если выполнена успешная команда...
        if (status == 0) {
            // Скрыть диалог, если завершено
            dismissDialog();

            // Если это команда синхронизации данных, то...
            if (syncService.check(intent, GetCommand.class)) {
                // Если есть хоть одна ревизия, то запустить рабочий процесс
                if (StaticHelper.SyncRevision.get() > 0)
                    post(() -> {
                        // Запустить учетную запись
                        try {
                            // Runs after this callback returns. With zero revisions, a toast is
                            // shown instead and the list stays open.
                            ElderenApp app = (ElderenApp) getApplication();
                            app.startAccount(ProjectHelper.instance());

                        } catch (Exception e) {
                            e.printStackTrace();

                            // Показать сообщение об ошибке и оставить список открытым
                            if (!isPaused() && !isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                                builder.setTitle(R.string.error);
                                builder.setMessage(StaticHelper.localizeThrowable(e));
                                builder.setNeutralButton(R.string.action_ok, null);
                                builder.show();
                            }
                            return;
                        }

                        // finish runs only when startAccount succeeds; otherwise the list stays
                        // open.
                        finish();
                    });
                else
                    // Сообщить, что нечего синхронизировать
                    Toast.makeText(this, R.string.msg_nothing_to_sync, Toast.LENGTH_LONG).show();
            }
        }
    }
}
