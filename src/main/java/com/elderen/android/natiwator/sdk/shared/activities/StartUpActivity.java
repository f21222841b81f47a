package com.elderen.android.natiwator.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.ElderenApp;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Splash entry point. It decides between the account list and starting the stored account. A
 * progress dialog appears only if the check outlasts INIT_MESSAGE_DELAY.
 */
public class StartUpActivity extends OrmActivity implements PlatformActivity {

    // Задержка показа сообщения, что идет инициализация
    private static final long INIT_MESSAGE_DELAY = 3000;

    // Задержка необходимого экранного времени
    private static final long REQUIRED_SPLASH_DELAY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown only if the check is still running 3000 ms after subscribing and the screen is
        // active. doFinally removes the pending post and hides the dialog, whichever way the check
        // ends.
        Runnable onInit = () -> {
            // Если активити не приостановлено и не завершается, то...
            if (!isPaused() && !isFinishing())
                // Показать диалог
                showDialog(ProgressDialogFragment.newInstance(R.string.msg_init, R.string.msg_please_wait_a_bit));
        };

        // Запустить проверку учетной записи
        Maybe.zip(Maybe.<Intent>create(emitter -> {
            // Получить учетную запись
            try {
                // Runs on the io scheduler. If an account exists, the Maybe completes empty and
                // onComplete opens the account on the main thread.
                if (PlatformHelper.instance().getAccount() != null)
                    // Если есть учетная запись, то завершить без результата
                    emitter.onComplete();
                else {
                    // Иначе вернуть в ответ новое намерение открытия активити для входа
                    Intent intent = new Intent(this, TenantAccountListActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so
                    // back does not return to the splash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The zip with the timer holds this intent until at least
                    // REQUIRED_SPLASH_DELAY (1000 ms) has passed. An empty completion or an error
                    // ends the zip at once, without waiting for the timer.
                    emitter.onSuccess(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }), Maybe.timer(REQUIRED_SPLASH_DELAY, TimeUnit.MILLISECONDS), (intent, tick) -> intent)
                // Подписаться на источник потока в другом потоке
                .subscribeOn(Schedulers.io())

                // Выпускать данные на главный поток
                .observeOn(AndroidSchedulers.mainThread())

                // До использования данных
                .doOnSubscribe(disposable ->
                    // Поставить на отложенный показ диалога
                    postDelayed(onInit, INIT_MESSAGE_DELAY))

                // После того, как либо завершено, либо ошибка
                .doFinally(() -> {
                    // Убрать отложенный показ диалога
                    removeCallbacks(onInit);

                    // Скрыть диалог
                    dismissDialog();
                })

                // Реализовать обработчик данных
                .subscribe(new DisposableMaybeObserver<Intent>() {

                    @Override
                    public void onSuccess(Intent intent) {
                        // Запустить намерение
                        startActivity(intent);
                    }

                    // Any failure while reading the account falls back to the account list.
                    @Override
                    public void onError(Throwable e) {
                        // Открыть список учетных записей
                        Intent intent = new Intent(StartUpActivity.this, TenantAccountListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onComplete() {
                        // Если есть учетная запись, то...
                        try {
                            // The account is read again here, on the main thread. If it is null by
                            // now, nothing is started and the splash stays.
                            OrmTenantAccount accountInfo = (OrmTenantAccount) PlatformHelper.instance().getAccount();
                            if (accountInfo != null) {
                                // Открыть учетную запись
                                ElderenApp app = (ElderenApp) getApplication();
                                ProjectHelper context = app.openAccount(accountInfo);

                                // Получить текущего сотрудника
                                OrmEmployee employee = ((EmployeeDao) context.getDao(OrmEmployee.class)).fetchEmployee();

                                // Если сотрудник не найден, то...
                                if (employee == null) {
                                    // Открыть список учетных записей
                                    Intent intent = new Intent(StartUpActivity.this, TenantAccountListActivity.class);
                                    // An account without a current employee is treated the same as
                                    // having no account.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (StaticHelper.SyncRevision.get(context) > 0)
                                    // Если есть синхронизация, то запустить учетную запись
                                    app.startAccount(context);
                                else {
                                    // Закрыть учетную запись
                                    app.closeAccount(context, accountInfo);

                                    // Открыть список учетных записей
                                    Intent intent = new Intent(StartUpActivity.this, TenantAccountListActivity.class);
                                    // With no sync revision yet, the account is closed and the
                                    // list is opened with clear flags, so back does not return
                                    // to the splash.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }

                        } catch (Exception e) {
                            // Показать диалог ошибки
                            AlertDialog.Builder builder = new AlertDialog.Builder(StartUpActivity.this, com.elderen.android.sdk.R.style.DialogStyle);
                            // Errors from opening the account or fetching the employee end here
                            // with a dialog. The splash stays, and no other screen is opened.
                            builder.setTitle(com.elderen.android.sdk.R.string.error);
                            builder.setMessage(StaticHelper.localizeThrowable(e));
                            builder.setNeutralButton(com.elderen.android.sdk.R.string.action_ok, null);
                            builder.show();
                        }
                    }
                });
    }
}
