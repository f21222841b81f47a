/*
 * Drives a fiscal cash register through the shift lifecycle and through printing income cash
 * orders, and exposes each step as an RxJava source subscribed on the io scheduler. A single
 * process-wide helper caches the currently open shift in a field. fetchCashRegisterShift loads
 * that shift from the database, the open and close methods set and clear it, and
 * closeIncomeCashOrder reads it to stamp the order's register, so a shift must be fetched or
 * opened before an order is closed. The order and shift methods post the document, print it
 * through the configured register, and schedule it for sync together with any fiscal operation the
 * register returns. Shift opened and closed events then go to the platform event bus on the main
 * thread.
 */
package com.elderen.tradeagent.core.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.tradeagent.R;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.Single;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class CashRegisterHelper {

    /**
     * Read without a lock in instance() and written under the class lock, so volatile makes a
     * newly created helper visible to other threads.
     */
    private static volatile CashRegisterHelper instance;
    /**
     * Bound to the main looper, so event-bus posts made from io-thread callbacks are delivered on
     * the main thread.
     */
    private Handler handler;
    private Context context;

    /**
     * The shift this helper treats as open, or null when none is known. It is set by
     * fetchCashRegisterShift, openShiftOnComplete and closeShift with createIfMissing, and cleared
     * by closeShiftOnComplete.
     */
    private OrmCashRegisterShift cashRegisterShift;

    private CashRegisterHelper(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazily builds the helper from the platform context on first use. The second null check
     * inside the lock stops two racing threads from each creating one. After closeHelper, the next
     * call builds a fresh helper whose cached shift is null until fetched again.
     */
    public static CashRegisterHelper instance() {
        if (instance == null) {
            synchronized (CashRegisterHelper.class) {
                if (instance == null) {
                    instance = openHelper(ElderenPlatform.instance().getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Unconditionally replaces the current helper, so its cached shift is dropped. Callers still
     * holding the old object keep using it.
     */
    public static CashRegisterHelper openHelper(Context context) {
        synchronized (CashRegisterHelper.class) {
            closeHelper();
            instance = new CashRegisterHelper(context);
        }
        return instance;
    }

    /**
     * Only clears the static reference; the next instance() call creates a new helper.
     */
    public static void closeHelper() {
        instance = null;
    }

    /**
     * Fails with an error if the order already has a fiscal operation, or if its owner is not a
     * customer order or sale of products. It then writes the order with the current period and the
     * cached shift's register, prints it, and posts it. A returned fiscal operation is stored
     * before posting. If the print completes empty, the order is still posted and synced on its
     * own.
     */
    public Single<OrmIncomeCashOrder> closeIncomeCashOrder(OrmIncomeCashOrder incomeCashOrder) {
        return Single.<OrmIncomeCashOrder>create(emitter -> {
            FiscalOperationDao fiscalOperationDao = ((FiscalOperationDao) ProjectHelper.instance().getDao(OrmFiscalOperation.class));
            QueryBuilder<OrmFiscalOperation, UUID> builder = fiscalOperationDao.queryBuilder();
            builder.where()
                    .eq("document_base_type", "OrmIncomeCashOrder")
                    .and()
                    .eq("document_base_id", incomeCashOrder.getId());

            // The duplicate guard counts fiscal operations whose base type and id match this
            // order. Any count of one or more stops here, before anything is written.
            if (builder.countOf() > 0) {
                emitter.onError(new Error("Приходный кассовый ордер уже был пробит"));
                return;
            }

            OrmDocument owner = incomeCashOrder.getOwner();
            if (owner == null) {
                emitter.onError(new Error("Приходный кассовый ордер должен быть введен на основании документа продажи, для пробития на кассе"));
                return;
            }
            if (!(owner instanceof OrmCustomerOrder) && !(owner instanceof OrmSaleOfProducts)) {
                emitter.onError(new Error("Неподдерживаемый тип документа основания ПКО"));
                return;
            }

            IncomeCashOrderDao incomeCashOrderDao = ((IncomeCashOrderDao) ProjectHelper.instance().getDao(OrmIncomeCashOrder.class));

            try {
                // Needs a cached shift. If cashRegisterShift is null, the call on the next line
                // throws, and the catch below reports it as a posting error.
                incomeCashOrder.setPeriodAt(new DateTime());
                incomeCashOrder.setCashRegister(this.cashRegisterShift.getCashRegister());
                // WRITE saves the order before printing so the register sees stored data. Refresh
                // reloads it so the printed object matches the database.
                incomeCashOrderDao.makePosted(incomeCashOrder, DocumentDao.PostMode.WRITE);
                incomeCashOrderDao.refresh(incomeCashOrder);
            } catch (Exception e) {
                e.printStackTrace();
                String message = String.format(Locale.getDefault(),
                        "Ошибка при проведении документа (Причина: %s)", e.getLocalizedMessage());
                emitter.onError(new Exception(message));
                return;
            }

            // Checked only after the write, so when no register is configured the order stays
            // written but not posted.
            CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                emitter.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.print(incomeCashOrder)
                    .cast(OrmFiscalOperation.class)
                    .subscribe(new DisposableMaybeObserver<OrmFiscalOperation>() {
                        @Override
                        public void onSuccess(OrmFiscalOperation operation) {
                            try {
                                // The operation is stored before posting, so a repeat call on the
                                // same order is rejected by the count check above.
                                fiscalOperationDao.create(operation);
                                incomeCashOrderDao.makePosted(incomeCashOrder, DocumentDao.PostMode.POST);
                                SyncJob.schedule(incomeCashOrder, operation);
                                emitter.onSuccess(incomeCashOrder);
                            } catch (Exception e) {
                                e.printStackTrace();
                                emitter.onError(e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            emitter.onError(e);
                            // Print failures are also sent to Crashlytics, after the error has
                            // been emitted.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        @Override
                        public void onComplete() {
                            // An empty print result stores no fiscal operation. The order is
                            // posted and synced alone, and a later call would pass the duplicate
                            // check again.
                            try {
                                incomeCashOrderDao.makePosted(incomeCashOrder, DocumentDao.PostMode.POST);
                                SyncJob.schedule(incomeCashOrder);
                                emitter.onSuccess(incomeCashOrder);
                            } catch (Exception e) {
                                e.printStackTrace();
                                emitter.onError(e);
                            }
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Replaces the cached shift with whatever fetchShift returns, including null. It emits the
     * shift when there is one and completes empty when there is none.
     */
    public Maybe<OrmCashRegisterShift> fetchCashRegisterShift() {
        return Maybe.<OrmCashRegisterShift>create(emitter -> {
            try {
                CashRegisterShiftDao dao = ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
                this.cashRegisterShift = dao.fetchShift();
                if (this.cashRegisterShift != null) {
                    emitter.onSuccess(this.cashRegisterShift);
                } else {
                    emitter.onComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns the cached value without touching the database, so it is null until a fetch or open
     * has run.
     */
    public OrmCashRegisterShift getCurrentCashRegisterShift() {
        return this.cashRegisterShift;
    }

    public Maybe<OrmCashRegisterShift> openCashRegisterShift() {
        return openCashRegisterShift(false);
    }

    /**
     * If a shift is already cached, this errors when that shift is expired and otherwise completes
     * empty without printing, so an empty result means a shift was already open. Otherwise it
     * builds a new shift that must name a register. With skipFiscal the shift is posted directly;
     * without it, the register prints an open-shift command first.
     */
    public Maybe<OrmCashRegisterShift> openCashRegisterShift(boolean skipFiscal) {
        return Maybe.<OrmCashRegisterShift>create(emitter -> {
            if (this.cashRegisterShift != null) {
                if (this.cashRegisterShift.isExpired()) {
                    emitter.onError(new Exception(this.context.getString(R.string.msg_cash_register_shift_expired)));
                } else {
                    emitter.onComplete();
                }
                return;
            }
            // getNewShift only builds the shift; it is not cached or posted until
            // openShiftOnComplete runs.
            OrmCashRegisterShift resultShift = ((CashRegisterShiftDao) ProjectHelper.instance().getDao(OrmCashRegisterShift.class)).getNewShift();
            if (resultShift.getCashRegister() == null) {
                emitter.onError(new Exception("Касса ккм не указана"));
                return;
            }

            // Bypasses the register entirely, so no fiscal operation is synced with the shift.
            if (skipFiscal) {
                try {
                    openShiftOnComplete(resultShift, null, emitter);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            } else {
                CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
                if (cashRegister == null) {
                    emitter.onError(new Exception("Касса не настроена"));
                    return;
                }

                // The command name tells the register which shift operation to print.
                cashRegister.print(resultShift, "openShift")
                        .cast(OrmFiscalOperation.class)
                        .subscribe(new DisposableMaybeObserver<OrmFiscalOperation>() {
                            @Override
                            public void onSuccess(OrmFiscalOperation operation) {
                                try {
                                    openShiftOnComplete(resultShift, operation, emitter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emitter.onError(e);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                emitter.onError(e);
                            }

                            @Override
                            public void onComplete() {
                                // An empty print result still opens the shift, just without a
                                // fiscal operation.
                                try {
                                    openShiftOnComplete(resultShift, null, emitter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emitter.onError(e);
                                }
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Caches the shift before posting it, so the cache holds the shift even if makePosted throws
     * and the caller emits the error. Success is emitted before the opened event is queued on the
     * main thread.
     */
    private void openShiftOnComplete(OrmCashRegisterShift cashRegisterShift, OrmFiscalOperation operation, MaybeEmitter<OrmCashRegisterShift> emitter) throws Exception {
        CashRegisterShiftDao dao = ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
        this.cashRegisterShift = cashRegisterShift;
        dao.makePosted(this.cashRegisterShift, DocumentDao.PostMode.POST);

        // For example, with a fiscal operation the sync job gets two models, the shift then the
        // operation; without one it gets only the shift.
        OrmCollection<OrmModel> models = new OrmCollection<>();
        models.add(this.cashRegisterShift);
        if (operation != null) {
            models.add(operation);
        }

        SyncJob.schedule(models.toArray(new OrmModel[models.size()]));
        emitter.onSuccess(cashRegisterShift);

        this.handler.post(() ->
                ElderenPlatform.instance().getEventBus().post(new CashRegisterShiftOpenedEvent(cashRegisterShift)));
    }

    /**
     * Closes the cached shift through the register, without creating a missing shift.
     */
    public Maybe<OrmCashRegisterShift> closeShift() {
        return closeShift(false, false);
    }

    /**
     * Prints through the register; createIfMissing opens and closes a shift in one call when none
     * is cached.
     */
    public Maybe<OrmCashRegisterShift> closeShift(boolean createIfMissing) {
        return closeShift(createIfMissing, false);
    }

    /**
     * With createIfMissing and nothing cached, a new shift is created and posted so that it can be
     * closed at once. If there is still no shift, this completes empty. With skipFiscal the close
     * is recorded without printing; otherwise the register prints a close-shift command first.
     */
    public Maybe<OrmCashRegisterShift> closeShift(boolean createIfMissing, boolean skipFiscal) {
        return Maybe.<OrmCashRegisterShift>create(emitter -> {
            if (createIfMissing) {
                if (this.cashRegisterShift == null) {
                    CashRegisterShiftDao dao = ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
                    this.cashRegisterShift = dao.getNewShift();
                    // Not wrapped in try. An exception thrown here leaves the create lambda, and
                    // Maybe.create turns it into an error for the subscriber.
                    dao.makePosted(this.cashRegisterShift, DocumentDao.PostMode.POST);
                }
            }

            if (this.cashRegisterShift == null) {
                emitter.onComplete();
                return;
            }

            if (skipFiscal) {
                try {
                    closeShiftOnComplete(null, emitter);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            } else {
                CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
                if (cashRegister == null) {
                    emitter.onError(new Exception("Касса не настроена"));
                    return;
                }

                // Prints against the cached shift, which closeShiftOnComplete still reads
                // afterwards.
                cashRegister.print(this.cashRegisterShift, "closeShift")
                        .cast(OrmFiscalOperation.class)
                        .subscribe(new DisposableMaybeObserver<OrmFiscalOperation>() {
                            @Override
                            public void onSuccess(OrmFiscalOperation operation) {
                                try {
                                    closeShiftOnComplete(operation, emitter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emitter.onError(e);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                emitter.onError(e);
                            }

                            @Override
                            public void onComplete() {
                                try {
                                    closeShiftOnComplete(null, emitter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    emitter.onError(e);
                                }
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Builds the sales report through the DAO's closing operation. The cache is cleared only after
     * that call returns, so a failure leaves the shift cached and the close can be retried.
     */
    private void closeShiftOnComplete(OrmFiscalOperation operation, MaybeEmitter<OrmCashRegisterShift> emitter) throws Exception {
        OrmCashRegisterShift cashRegisterShift = this.cashRegisterShift;
        CashRegisterShiftDao dao = ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
        OrmSalesReport salesReport = dao.performClosingShiftOperation(cashRegisterShift, false);

        this.cashRegisterShift = null;

        // The shift, then any fiscal operation, then the sales report are synced together. That is
        // three models with an operation or two without one.
        OrmCollection<OrmModel> models = new OrmCollection<>();
        models.add(cashRegisterShift);
        if (operation != null) {
            models.add(operation);
        }
        models.add(salesReport);

        SyncJob.schedule(models.toArray(new OrmModel[models.size()]));
        emitter.onSuccess(cashRegisterShift);

        // The event carries the local copies, because the cached field is already null by the time
        // the main thread runs this.
        this.handler.post(() -> ElderenPlatform.instance().getEventBus().post(new CashRegisterShiftClosedEvent(cashRegisterShift, salesReport)));
    }

    /**
     * Passes the register's mark check through unchanged: a Boolean result, an empty completion,
     * or an error.
     */
    public Maybe<Boolean> validateMarks(OrmCustomerOrder document) {
        return Maybe.create((MaybeEmitter<Boolean> emitter) -> {
            CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                emitter.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.validateMarks(document).subscribe(new DisposableMaybeObserver<Boolean>() {
                @Override
                public void onSuccess(Boolean s) {
                    emitter.onSuccess(s);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }

                @Override
                public void onComplete() {
                    emitter.onComplete();
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same pass-through as validateMarks, forwarding the register's buffering result for the
     * order's marks.
     */
    public Maybe<Boolean> addMarksToBuffer(OrmCustomerOrder document) {
        return Maybe.create((MaybeEmitter<Boolean> emitter) -> {
            CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                emitter.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.addMarksToBuffer(document).subscribe(new DisposableMaybeObserver<Boolean>() {
                @Override
                public void onSuccess(Boolean s) {
                    emitter.onSuccess(s);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }

                @Override
                public void onComplete() {
                    emitter.onComplete();
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Resumes printing on the register and relays its completion or error. It fails at once if no
     * register is configured.
     */
    public Completable continuePrint() {
        return Completable.create((CompletableEmitter emitter) -> {
            CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                emitter.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.continuePrint().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    emitter.onComplete();
                }

                @Override
                public void onError(Throwable e) {
                    emitter.onError(e);
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Posted on the main thread after a shift is posted as opened, carrying that shift.
     */
    public static class CashRegisterShiftOpenedEvent {

        private OrmCashRegisterShift shift;

        CashRegisterShiftOpenedEvent(OrmCashRegisterShift shift) {
            this.shift = shift;
        }

        public OrmCashRegisterShift getCashRegisterShift() {
            return shift;
        }
    }

    /**
     * Posted on the main thread after a shift is closed, carrying the shift and the sales report
     * built while closing it.
     */
    public static class CashRegisterShiftClosedEvent {

        private OrmCashRegisterShift shift;
        private OrmSalesReport salesReport;

        CashRegisterShiftClosedEvent(OrmCashRegisterShift shift, OrmSalesReport salesReport) {
            this.shift = shift;
            this.salesReport = salesReport;
        }

        public OrmCashRegisterShift getCashRegisterShift() {
            return shift;
        }

        public OrmSalesReport getSalesReport() {
            return salesReport;
        }
    }

}
