package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.ElderenApp;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

/**
 * Sign-in screen. The flow is TenantLoginCommand, then on success a GetCommand sync, then
 * startAccount once at least one sync revision exists.
 */
public class TenantLoginActivity extends OrmActivity implements PlatformActivity {

    private View vRoot;
    private EditText etLogin;
    private EditText etPassword;
    private AppCompatButton bnLogin;

    /* Получить учетную запись клиента */
    private OrmTenantAccount getTenantAccount() { return (OrmTenantAccount) getValue("tenantAccount"); }
    /* Получить логин*/
    private String getLogin() { return (String) getValue("login"); }
    /* Получить пароль */
    private String getPassword() { return (String) getValue("password"); }
    /* Автовходить в учетную запись */
    private boolean isAutoLogin() { return (Boolean) getValue("autoLogin", false); }

    /**
     * The prefilled account name and then the login value are written into the login field in that
     * order, and each one locks the field. A prefilled password locks the password field. Auto
     * login fires only when both fields end up non-empty, and it is posted so it runs after
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tenant_login);

        // Получить ссылки на контролы
        vRoot = findViewById(R.id.ll_root);
        etLogin = findViewById(R.id.et_login);
        bnLogin = findViewById(R.id.bn_login);
        etPassword = findViewById(R.id.et_password);

        // Включить заголовок в приложении
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // Включить стрелку назад в приложение
        if (getSupportActionBar() != null) {
            // Вывести заголовок
            getSupportActionBar().setTitle(R.string.msg_sign_in);

            // Включить стрелку назад
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // При действии done на виртуальной клавиатуре в поле логина запустить вход в учетную запись
        etLogin.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Done on the login field goes through the button, so the same validation and cleanup
            // run.
            if (actionId == EditorInfo.IME_ACTION_DONE && bnLogin != null) {
                bnLogin.performClick();

                return true;
            }

            return false;
        });

        // Установить обработчик кнопки входа в учетную запись
        bnLogin.setOnClickListener(view -> {
            if (etLogin != null) {
                // Проверить логин
                String login = etLogin.getText().toString();
                // The login is checked before the password, so when both are empty only the login
                // error is shown.
                if (login.isEmpty()) {
                    // Выбрать поле логина и показать ошибку
                    etLogin.setError(getString(R.string.msg_enter_login));
                    return;
                }

                // Проверить пароль
                String password = etPassword.getText().toString();
                if (password.isEmpty()) {
                    // Выбрать поле пароля и показать ошибку
                    etPassword.setError(getString(R.string.msg_enter_password));
                    return;
                }

                // Получить системный менеджер ввода
                InputMethodManager imm = (InputMethodManager) ElderenPlatform.instance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Скрыть виртуальную клавиатуру
                imm.hideSoftInputFromWindow(etLogin.getWindowToken(), 0);
                // The keyboard is hidden and focus moves to the root view before the progress
                // dialog appears.
                imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

                // Снять фокус с полей ввода
                etLogin.clearFocus();
                etPassword.clearFocus();

                // Активировать root окна
                vRoot.requestFocus();

                // Закрыть активную учетную запись
                try {
                    // Any loaded account is closed before a new login starts. A failure to close
                    // is only printed, and the login still proceeds.
                    ElderenApp app = (ElderenApp) getApplication();

                    // Получить контекст
                    ProjectHelper context = ProjectHelper.instance();

                    // Закрыть прогруженную учетную запись, если она есть
                    if (context != null) {
                        OrmTenantAccount accountInfo = (OrmTenantAccount) context.getAccount();
                        app.closeAccount(context, accountInfo);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Показать диалог
                showDialog(ProgressDialogFragment.newInstance(-1, R.string.msg_auth));

                // Выполнить многопоточную команду входа
                TenantLoginCommand command = new TenantLoginCommand(login, password);
                // The result comes back through onServiceCallback. While this command is pending,
                // onResume leaves the progress dialog in place.
                SyncService.instance().performCommand(command);
            }
        });

        // Получить учетную запись клиента
        OrmTenantAccount accountInfo = getTenantAccount();

        // Если указана учетная запись клиента, то...
        if (accountInfo != null) {
            // Отключить возможность его редактирования
            etLogin.setEnabled(false);

            // Установить имя учетной записи
            etLogin.setText(accountInfo.getName());
        }

        // Если есть логин, то...
        if (getLogin() != null && !getLogin().isEmpty()) {
            // Отключить возможность его редактирования
            etLogin.setEnabled(false);

            // Установить логин
            etLogin.setText(getLogin());
        }

        // Если есть пароль, то...
        if (getPassword() != null && !getPassword().isEmpty()) {
            // Отключить возможность его редактирования
            etPassword.setEnabled(false);

            // Установить пароль
            etPassword.setText(getPassword());
        }

        // Если установлено автовхождение в учетную запись и уже установлены логин и пароль, то...
        if (isAutoLogin() && !etLogin.getText().toString().isEmpty() && !etPassword.getText().toString().isEmpty())
            // Эмулировать нажатие кнопки логина
            post(() -> bnLogin.performClick());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Если был нажат home button (стрелка слева в заголовке), то вызвать обработчик нажатия назад
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through the dispatcher, so it ends in handleBackPressed and
            // cancels like back.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never reaches super. It always sets RESULT_CANCELED and finishes.
     */
    @Override
    public void handleBackPressed() {
        // Указать, что ничего не было сохранено и вернуться назад
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no login command pending, any leftover progress dialog is dismissed and focus
        // returns to the login field. While one is pending, the dialog is kept, for example after
        // returning from the background.
        SyncService syncService = SyncService.instance();

        // Проверить активную обработку авторизации, если ее нет, то...
        if (!syncService.isPendingCommandType(TenantLoginCommand.class)) {
            // Скрыть прогресс ожидания
            dismissDialog();

            // Выбрать строку логина
            if (etLogin != null)
                etLogin.requestFocus();
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int status, Bundle resultData) {
        super.onServiceCallback(requestCode, intent, status, resultData);

        // Status 2 is progress, 1 is failure and 0 is success. Login and sync results share this
        // callback and are told apart by command type. A successful login that returns a "result"
        // entry immediately starts a sync with a horizontal progress dialog.
        SyncService syncService = SyncService.instance();

        // Если это команда входа в учетную запись, то...
        if (syncService.check(intent, TenantLoginCommand.class)) {
            // Если выполняется прогресс, то...
            if (status == 2) {
                // Получить текущий диалог
                OrmDialogFragment fragment = getDialogFragment();

                // Если диалог прогрессивный, то...
                if (fragment instanceof ProgressDialogFragment) {
                    // Login progress updates only the message. The sync branch below also sets the
                    // percentage. If the dialog does not exist yet, the update is skipped.
                    ProgressDialog progress = (ProgressDialog) ((ProgressDialogFragment) fragment).getDialog();

                    // Обновить прогресс
                    if (progress != null)
                        progress.setMessage(resultData.getString(GetCommand.EXTRA_CURRENT_TASK));
                }
            }

            // Если выполнена неудачная команда, то...
            if (status == 1)
                // Скрыть диалог
                dismissDialog();

            // Если выполнена успешная команда...
            if (status == 0)
                // В ответе есть результат, то...
                if (resultData.containsKey("result"))
                    // и сразу начать синхронизацию
                    try {
                        // Показать диалог
                        showDialog(ProgressDialogFragment.newInstance(R.string.msg_sync, R.string.msg_please_wait_a_bit, false, ProgressDialog.STYLE_HORIZONTAL));

                        // Выполнить командную синхронизацию
                        SyncService.instance().performGet();

                    } catch (Exception e) {
                        // If starting the sync throws, the error is printed, the sync
                        // progress dialog is dismissed and the error is shown.
                        e.printStackTrace();
                        dismissDialog();
                        Toast.makeText(this, StaticHelper.localizeThrowable(e), Toast.LENGTH_LONG).show();
                    }
        }

        // Если это команда синхронизации данных, то...
        else if (syncService.check(intent, GetCommand.class)) {
            // Если выполняется прогресс, то...
            if (status == 2) {
                // Получить текущий диалог
                OrmDialogFragment fragment = getDialogFragment();

                // Если диалог прогрессивный, то...
                if (fragment instanceof ProgressDialogFragment) {
                    ProgressDialog progress = (ProgressDialog) ((ProgressDialogFragment) fragment).getDialog();

                    // Обновить прогресс
                    if (progress != null) {
                        progress.setProgress(resultData.getInt(GetCommand.EXTRA_PROGRESS));
                        progress.setMessage(resultData.getString(GetCommand.EXTRA_CURRENT_TASK));
                    }
                }
            }

            // Если выполнена неудачная команда...
            if (status == 1) {
                // Скрыть диалог, если завершено
                dismissDialog();

                // On sync failure, the account opened by the login is closed before the error is
                // shown. A failure to close is only printed.
                ProjectHelper account;
                try {
                    ElderenApp app = (ElderenApp) getApplication();

                    // Получить контекст
                    account = ProjectHelper.instance();

                    // Закрыть учетную запись
                    app.closeAccount(account, (OrmTenantAccount) account.getAccount());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Если есть ошибка выполнения, то...
                if (resultData.containsKey(GetCommand.EXTRA_EXCEPTION)) {
                    // Получить ошибку
                    Throwable error = (Throwable) resultData.getSerializable(GetCommand.EXTRA_EXCEPTION);

                    // Если активити активно, то показать сообщение об ошибке
                    if (error != null && (!isPaused() && !isFinishing())) {
                        // The error dialog is shown only for a non-null exception while this
                        // activity is in front.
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
                                ElderenApp app = (ElderenApp) getApplication();
                                // Runs after this callback returns. With zero revisions, a toast
                                // is shown instead and the screen stays open for another try.
                                app.startAccount(ProjectHelper.instance());

                            } catch (Exception e) {
                                e.printStackTrace();

                                // Show the error and keep the screen open
                                if (!isPaused() && !isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                                return;
                            }

                            // finish runs only when startAccount succeeds.
                            finish();
                        });
                    else
                        // Сообщить, что нечего синхронизировать
                        Toast.makeText(this, R.string.msg_nothing_to_sync, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
