/*
 * Lets the user edit a single income cash order, which the activity reads from its value store
 * under the key "object". If no order is there, it shows a toast and closes at once. The screen is
 * a one-page ViewPager2 holding the detail fragment. Every write, post and unpost action goes
 * through makePosted, which validates through that fragment, saves through IncomeCashOrderDao, and
 * queues a sync for every mode except WRITE. Printing is allowed only for a posted order with no
 * unsaved changes; otherwise the user is first asked to post it. It then either opens
 * PrintTemplateSelectionDialog or runs printOnCashRegister, an RxJava chain that closes the order
 * on the cash register and lets the user retry failed prints. exit hands the order back to the
 * caller with RESULT_OK.
 */
package com.elderen.tradeagent.incomecashorders.incomecashorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.elderen.tradeagent.core.helpers.PrintHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Keeps its state in the inherited value store under the keys "object" (the order),
 * "detailFragment" and "tabIndex", not in Java fields.
 */
public class IncomeCashOrderActivity extends OrmActivity {

    /**
     * Returns null until the pager adapter first builds page 0. Every later call then gets that
     * same instance, which makePosted and handleBackPressed rely on.
     */
    private IncomeCashOrderDetailFragment getDetailFragment() {
        return getValue("detailFragment");
    }

    private void setDetailFragment(IncomeCashOrderDetailFragment detailFragment) {
        setValue("detailFragment", detailFragment);
    }

    /**
     * Falls back to page 0 when no index has been stored; with a single page, that is the only
     * valid index anyway.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int tabIndex) {
        setValue("tabIndex", tabIndex);
    }

    /**
     * The order is checked before any view setup because the toolbar title, the menu handlers and
     * makePosted all dereference it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // The return after finish() is needed: finish() only schedules the close, so without it
        // the rest of onCreate would run against a null order.
        if (getIncomeCashOrder() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Keeps the soft keyboard hidden when the form opens, even if a field would take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is the order's string form, with R.string.unavailable passed as the
            // fallback text. makePosted sets it again after saving.
            getSupportActionBar().setTitle(StringHelper.toString(getIncomeCashOrder(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // The adapter builds fragments on demand. It always hands back the stored detail fragment,
        // so the pager and the activity methods work on the same form.
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @Override
            public Fragment createFragment(int position) {
                // Any position other than 0 yields null. getItemCount returns 1, so the pager only
                // ever asks for position 0.
                Fragment retval = null;
                switch (position) {
                    case 0:
                        IncomeCashOrderDetailFragment detailFragment = getDetailFragment();
                        if (detailFragment == null) {
                            detailFragment = new IncomeCashOrderDetailFragment();
                            // The fragment is marked retained and also stored under
                            // "detailFragment", so createFragment reuses it instead of building a
                            // new form.
                            detailFragment.setRetainInstance(true);
                            setDetailFragment(detailFragment);
                        }
                        retval = detailFragment;
                        break;
                }
                return retval;
            }

            @Override
            public int getItemCount() {
                // One page only: the order details.
                return 1;
            }
        });
        viewPager.setCurrentItem(getTabIndex());
        // The offscreen limit equals the page count (1), so the pager keeps every page alive and
        // never destroys the detail form.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // The tab layout is optional in the layout, so the mediator is attached only when the
            // view exists. It labels position 0 with the document name; any other position gets
            // the unavailable fallback.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                String title = null;
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.document_income_cash_order);
                        break;
                }
                tab.setText(StringHelper.toString(title, R.string.unavailable));
            }).attach();
        }
    }

    /**
     * The order of checks matters. The detail fragment may consume the press first; only then does
     * an unsaved order trigger the save prompt, and a clean order closes with RESULT_CANCELED.
     */
    @Override
    public void handleBackPressed() {

        // When the fragment reports it handled the press, the activity neither prompts nor
        // finishes.
        if (getDetailFragment().onBackPressed()) {
            return;
        }

        OrmIncomeCashOrder incomeCashOrder = getIncomeCashOrder();
        // A dirty order gets a three-way dialog: Save writes and exits, Don't save discards and
        // closes, and Cancel keeps editing.
        if (incomeCashOrder.isDirty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(incomeCashOrder)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(incomeCashOrder)));

            builder.setPositiveButton(R.string.action_save, (dialog, whichButton) -> {
                try {

                    // Saving is refused when the DAO says the order cannot be edited. Only a
                    // snackbar is shown, nothing is written and the activity stays open.
                    if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(incomeCashOrder)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // WRITE saves without posting. If validation or the DAO throws, exit() is
                    // skipped and the catch block below shows the error.
                    makePosted(DocumentDao.PostMode.WRITE);
                    exit();
                }
                catch (Exception ex) {
                    // Any failure during the save, including a validation reason thrown from
                    // makePosted, ends up as an error dialog showing the exception message.
                    ex.printStackTrace();
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    errorBuilder.setTitle(R.string.error);
                    errorBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    errorBuilder.setNeutralButton(R.string.action_ok, null);
                    errorBuilder.show();
                }
            });

            // Discarding closes with RESULT_CANCELED and no intent, so the caller receives no
            // order.
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });

            // A null listener just dismisses the dialog and leaves the form open with its changes.
            builder.setNeutralButton(R.string.action_cancel, null);

            builder.show();
        }
        else {
            // No changes, so there is nothing to save and the caller gets a cancelled result.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.income_cash_order_detail, menu);
        // After this menu is inflated, onPrepareOptionsMenu decides which print items are visible.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {

            // Counts the print templates that are not internal and whose target_model_list matches
            // OrmIncomeCashOrder. The same filter drives the template list in
            // PrintTemplateSelectionDialog.
            PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
            QueryBuilder<OrmPrintTemplate, UUID> printTemplateQueryBuilder = printTemplateDao.queryBuilder();
            printTemplateQueryBuilder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmIncomeCashOrder"});
            // The Print item shows only when at least one such template exists. With zero
            // templates it is hidden, because the selection dialog would have nothing to list.
            menu.findItem(R.id.print).setVisible(printTemplateQueryBuilder.countOf() != 0);

            // Printing on the cash register depends only on the AllowCashRegister preference, not
            // on any template.
            menu.findItem(R.id.print_on_cash_register).setVisible(OrmPreferences.AllowCashRegister.get());
        }
        catch (SQLException ex) {
            // If the query fails, the items keep their visibility from the inflated menu and the
            // menu still opens.
            ex.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow is sent through the back-press dispatcher instead of calling
                // finish() directly.
                getOnBackPressedDispatcher().onBackPressed();
                return true;

            case R.id.print:
                // Called before the order's posted and dirty flags are read.
                clearFocus();

                // An unposted order cannot be printed directly. Continue checks canEdit, posts
                // with POST and then opens the template dialog; Cancel does nothing.
                if (!getIncomeCashOrder().isPosted()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_need_to_post_data);

                    builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {

                        try {
                            if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            makePosted(DocumentDao.PostMode.POST);
                            showDialog(PrintTemplateSelectionDialog.newInstance(getIncomeCashOrder()));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                            errorBuilder.setTitle(R.string.error);
                            errorBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                            errorBuilder.setNeutralButton(R.string.action_ok, null);
                            errorBuilder.show();
                        }

                    });

                    builder.setNegativeButton(R.string.action_cancel, null);

                    builder.show();

                    // This snackbar is shown together with the dialog and explains why printing
                    // did not start right away.
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                // A posted order with unsaved changes takes the same path. Continue still uses
                // POST, so the saved document stays posted before printing.
                if (getIncomeCashOrder().isDirty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_need_to_write_data);

                    builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {

                        try {
                            if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            makePosted(DocumentDao.PostMode.POST);
                            showDialog(PrintTemplateSelectionDialog.newInstance(getIncomeCashOrder()));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                            errorBuilder.setTitle(R.string.error);
                            errorBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                            errorBuilder.setNeutralButton(R.string.action_ok, null);
                            errorBuilder.show();
                        }

                    });

                    builder.setNegativeButton(R.string.action_cancel, null);

                    builder.show();

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                // Only a posted, clean order reaches the template dialog without a prompt.
                showDialog(PrintTemplateSelectionDialog.newInstance(getIncomeCashOrder()));
                return true;

            // Mirrors the Print branch with the same posted and dirty checks, but ends in
            // printOnCashRegister instead of the template dialog.
            case R.id.print_on_cash_register:
                clearFocus();

                if (!getIncomeCashOrder().isPosted()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_need_to_post_data);

                    builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {

                        try {
                            if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            makePosted(DocumentDao.PostMode.POST);
                            // printOnCashRegister is asynchronous: the post has already succeeded
                            // here, and any register error is reported by its own observer, not by
                            // this catch.
                            printOnCashRegister();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                            errorBuilder.setTitle(R.string.error);
                            errorBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                            errorBuilder.setNeutralButton(R.string.action_ok, null);
                            errorBuilder.show();
                        }

                    });

                    builder.setNegativeButton(R.string.action_cancel, null);

                    builder.show();

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                if (getIncomeCashOrder().isDirty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.msg_need_to_write_data);

                    builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {

                        try {
                            if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            makePosted(DocumentDao.PostMode.POST);
                            printOnCashRegister();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                            errorBuilder.setTitle(R.string.error);
                            errorBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                            errorBuilder.setNeutralButton(R.string.action_ok, null);
                            errorBuilder.show();
                        }

                    });

                    builder.setNegativeButton(R.string.action_cancel, null);

                    builder.show();

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                // A posted, clean order goes straight to the cash register chain.
                printOnCashRegister();
                return true;

            // Posts the order and keeps the form open. The success snackbar appears only when
            // makePosted returned without throwing.
            case R.id.action_make_posted:

                clearFocus();

                try {

                    if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return true;
                    }

                    makePosted(DocumentDao.PostMode.POST);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }

                return true;

            // Same as posting, but exit() runs only after a successful post, so a failed post
            // leaves the user on the form with an error dialog.
            case R.id.action_make_posted_and_exit:

                clearFocus();

                try {

                    if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return true;
                    }

                    makePosted(DocumentDao.PostMode.POST);

                    exit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }

                return true;

            // Unposts the order. UNPOST is not WRITE, so makePosted also queues a sync for it.
            case R.id.action_make_unposted:

                clearFocus();

                try {

                    if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return true;
                    }

                    makePosted(DocumentDao.PostMode.UNPOST);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_error_while_unposting, ex.getLocalizedMessage()));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }

                return true;

            // Saves without posting. makePosted skips the sync job for WRITE, so the change stays
            // local until a later post or unpost.
            case R.id.action_make_writed:

                clearFocus();

                try {

                    if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return true;
                    }

                    makePosted(DocumentDao.PostMode.WRITE);

                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }

                return true;

            // Saves and then returns the order to the caller with RESULT_OK.
            case R.id.action_make_writed_and_exit:

                clearFocus();

                try {

                    if (!((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).canEdit(getIncomeCashOrder())) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return true;
                    }

                    makePosted(DocumentDao.PostMode.WRITE);

                    exit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }

                return true;

            // Leaves without checking for unsaved changes: the caller gets RESULT_OK with the
            // order in its current in-memory state.
            case R.id.action_exit:

                try {
                    exit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;

            default:
                break;
        }
        // Items not handled here are passed on to the base activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the shift only for its completion or error, then asks to open a shift. When a shift
     * comes back, the pending print is continued; when none does, the current shift is used. The
     * chain then closes the order on the register, shows a progress dialog from subscription until
     * doFinally, continues printing again, and reports the result. Print failures never fail the
     * chain, because both print steps turn errors into success.
     */
    private void printOnCashRegister() {

        CashRegisterHelper.instance()
                .fetchCashRegisterShift()
                .ignoreElement()
                .andThen(CashRegisterHelper.instance().openCashRegisterShift())
                .flatMap(shift -> {

                    // A null shift is mapped to an empty Maybe, so it falls through to
                    // switchIfEmpty and the current shift.
                    if (shift == null) {
                        return Maybe.empty();
                    }

                    // Wraps the Completable print continuation in a Maybe that always emits the
                    // shift. Both onComplete and onError call onSuccess, so a print the user skips
                    // does not stop the order from being closed.
                    return Maybe.create(emitter -> CashRegisterHelper.instance().continuePrint()
                            .observeOn(AndroidSchedulers.mainThread())
                            .retryWhen(errors -> {
                                return errors.flatMap(error -> {

                                    // A new subject is created for each error, so each dialog
                                    // controls only the retry for the failure it shows.
                                    final PublishSubject<Boolean> continueSubject = PublishSubject.create();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(IncomeCashOrderActivity.this);

                                    // The hard-coded title embeds the error's
                                    // getLocalizedMessage(), while the message body uses
                                    // StaticHelper.localizeThrowable.
                                    builder.setTitle(String.format(
                                            "Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' " +
                                                    "(Причина: %s)", error.getLocalizedMessage()));

                                    builder.setMessage(StaticHelper.localizeThrowable(error));

                                    builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {
                                        continueSubject.onNext(true);
                                    });

                                    builder.setNeutralButton(R.string.action_skip, (dialog, which) -> {
                                        continueSubject.onError(error);
                                    });

                                    builder.show();

                                    // Only a single true is ever emitted per dialog, and LATEST
                                    // keeps just the newest signal if the retry is not ready to
                                    // receive it.
                                    return continueSubject.toFlowable(BackpressureStrategy.LATEST);
                                });
                            })
                            .subscribe(new DisposableCompletableObserver() {

                                @Override
                                public void onComplete() {
                                    emitter.onSuccess(shift);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    emitter.onSuccess(shift);
                                }
                            }));

                })
                .switchIfEmpty(new Maybe<OrmCashRegisterShift>() {

                    @Override
                    protected void subscribeActual(MaybeObserver<? super OrmCashRegisterShift> observer) {
                        // Used when opening a shift completes empty. The chain then continues with
                        // whatever getCurrentCashRegisterShift returns, and toSingle passes that
                        // value on to closeIncomeCashOrder.
                        observer.onSuccess(CashRegisterHelper.instance().getCurrentCashRegisterShift());
                    }
                })
                .toSingle()
                .flatMap(shift -> CashRegisterHelper.instance().closeIncomeCashOrder(getIncomeCashOrder()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showDialog(
                        ProgressDialogFragment.newInstance(R.string.msg_closing_document, R.string.msg_please_wait_a_bit)))
                .doFinally(this::dismissDialog)
                .flatMap(incomeCashOrder -> Single.<OrmIncomeCashOrder>create(emitter ->

                        CashRegisterHelper.instance().continuePrint()
                                .observeOn(AndroidSchedulers.mainThread())
                                .retryWhen(errors -> {
                                    // Runs after closeIncomeCashOrder has emitted the order. It
                                    // continues printing with the same Continue or Skip retry
                                    // dialog, and the Single emits the order whatever the print
                                    // outcome.
                                    return errors.flatMap(error -> {

                                        final PublishSubject<Boolean> continueSubject = PublishSubject.create();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(IncomeCashOrderActivity.this);

                                        // Unlike the first print step, this title embeds
                                        // localizeThrowable(error) and not the raw localized
                                        // message.
                                        builder.setTitle(String.format(
                                                "Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' " +
                                                        "(Причина: %s)", StaticHelper.localizeThrowable(error)));

                                        builder.setMessage(StaticHelper.localizeThrowable(error));

                                        builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {
                                            // Triggers a new subscription to continuePrint through
                                            // retryWhen.
                                            continueSubject.onNext(true);
                                        });

                                        builder.setNeutralButton(R.string.action_skip, (dialog, which) -> {
                                            // Ends the retries. The Completable then errors, and
                                            // onError below still reports success.
                                            continueSubject.onError(error);
                                        });

                                        builder.show();

                                        return continueSubject.toFlowable(BackpressureStrategy.LATEST);
                                    });
                                })
                                .subscribe(new DisposableCompletableObserver() {

                                    @Override
                                    public void onComplete() {
                                        // A completed print passes the closed order on to the
                                        // final observer.
                                        emitter.onSuccess(incomeCashOrder);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A skipped print also passes the order on, so the user
                                        // sees the closed message even though the print was
                                        // skipped.
                                        emitter.onSuccess(incomeCashOrder);
                                    }
                                })

                ))
                .subscribe(new DisposableSingleObserver<OrmIncomeCashOrder>() {

                    // Reached after the order was closed on the register, whether or not the last
                    // print succeeded.
                    @Override
                    public void onSuccess(OrmIncomeCashOrder incomeCashOrder) {
                        // Shown on the main thread, because the chain switched to
                        // AndroidSchedulers.mainThread() after closing.
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_closed, Snackbar.LENGTH_LONG).show();
                    }

                    // Receives failures from fetching or opening the shift and from
                    // closeIncomeCashOrder; print errors never arrive here. The progress dialog
                    // has already been dismissed by doFinally.
                    @Override
                    public void onError(Throwable e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IncomeCashOrderActivity.this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(StaticHelper.localizeThrowable(e));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }

                });
    }

    /**
     * Puts the current order into the result bundle under "object", the same key
     * getIncomeCashOrder reads, and finishes with RESULT_OK.
     */
    @Override
    public void exit() {

        Bundle result = new Bundle();

        BundleHelper.put(null, result, "object", getIncomeCashOrder());

        Intent intent = new Intent();
        intent.putExtras(result);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Shared by every write, post and unpost path. The detail fragment must already exist, because
     * validation runs through it. A failed validation throws a RuntimeException carrying the
     * validator's reason. Callers catch Exception and show the message in a dialog.
     */
    public void makePosted(DocumentDao.PostMode postMode) throws Exception {

        // The fragment validates the form before anything reaches the DAO, so an invalid order is
        // never written.
        OrmValueValidator.ValidationResult result = getDetailFragment().validate();

        if (!result.isSuccess()) {
            throw new RuntimeException(result.getReason());
        }

        OrmIncomeCashOrder cashOrder = getIncomeCashOrder();

        if (!result.isSuccess()) {
            throw new RuntimeException(result.getReason());
        }

        try {

            ((IncomeCashOrderDao)ProjectHelper.instance().getDao(OrmIncomeCashOrder.class)).makePosted(cashOrder, postMode);

            // обновляем заголовок
            if (getSupportActionBar() != null) {
                // The title is refreshed because posting can change the order's string form, for
                // example its number or status.
                getSupportActionBar().setTitle(StringHelper.toString(cashOrder, R.string.unavailable));
            }

            // Only POST and UNPOST queue a background sync of this single order; a plain WRITE
            // stays on the device.
            if (!postMode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmIncomeCashOrder[]{cashOrder});
            }
        }
        catch (SQLException ex) {
            // SQLException is rethrown unchanged, so callers see the database error itself.
            throw ex;
        }
        catch (Exception ex) {
            // Any other failure is wrapped in a RuntimeException that keeps the original message
            // and cause.
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Reads the order under "object", the key exit() writes back, so the caller gets the same
     * object that was edited.
     */
    private OrmIncomeCashOrder getIncomeCashOrder() {
        return getValue("object");
    }

    /**
     * Lists the print templates that apply to income cash orders. Clicking one compiles the
     * template against the order and sends the result to PrintHelper.
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * The order is stored in the fragment arguments under "incomeCashOrder", the key that
         * getIncomeCashOrder reads back.
         */
        public static PrintTemplateSelectionDialog newInstance(OrmIncomeCashOrder incomeCashOrder) {

            PrintTemplateSelectionDialog retval = new PrintTemplateSelectionDialog();

            final Bundle args = new Bundle();

            BundleHelper.put(null, args, "incomeCashOrder", incomeCashOrder);

            retval.setArguments(args);

            return retval;
        }

        private OrmIncomeCashOrder getIncomeCashOrder() {
            return getValue("incomeCashOrder");
        }

        private void setIncomeCashOrder(OrmIncomeCashOrder incomeCashOrder) {
            setValue("incomeCashOrder", incomeCashOrder);
        }

        /**
         * Holds the loaded template list under "printTemplateList". The click handler reads it
         * again, so positions in the list map straight to templates.
         */
        private List<OrmPrintTemplate> getPrintTemplateList() {
            return getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> printTemplateList) {
            setValue("printTemplateList", printTemplateList);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uses the generic list dialog layout, which provides the toolbar and list that
            // onViewCreated looks up.
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // The back icon dismisses the dialog through the activity.
            toolbar.setNavigationOnClickListener(v -> getOrmActivity().dismissDialog());

            // Queries the templates only when none are cached yet. An empty cached list is queried
            // again, so templates added later can appear.
            List<OrmPrintTemplate> printTemplatesList = getPrintTemplateList();
            if (printTemplatesList == null || printTemplatesList.isEmpty()) {
                try {
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    QueryBuilder<OrmPrintTemplate, UUID> printTemplateQueryBuilder = printTemplateDao.queryBuilder();
                    printTemplateQueryBuilder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmIncomeCashOrder"});
                    // Sorted by search_name ascending. The adapter below follows this order, which
                    // keeps click positions aligned with getPrintTemplateList().
                    printTemplateQueryBuilder.orderBy("search_name", true);
                    printTemplatesList = printTemplateQueryBuilder.query();
                    setPrintTemplateList(printTemplatesList);
                }
                catch (SQLException ex) {
                    // On a database error the list stays null or empty, and the dialog opens with
                    // no entries.
                    ex.printStackTrace();
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);

            // Each template is added as its string form, one row per template, in the same order
            // as the cached list.
            if (printTemplatesList != null && !printTemplatesList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplatesList) {
                    adapter.add(StringHelper.toString(printTemplate));
                }
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            // The clicked position indexes getPrintTemplateList(). For example, position 2 prints
            // the third template by search_name.
            listView.setOnItemClickListener((parent, view1, position, id) -> {

                try {

                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);

                    // Compiles the template against an anonymous object with two fields: object,
                    // the order, and amountInWords, the order amount written out by
                    // NumberHelper.russianRubles.
                    String script = printTemplateDao.compile(getPrintTemplateList().get(position), new Object() {
                        Object object = getIncomeCashOrder();
                        String amountInWords = NumberHelper.russianRubles(getIncomeCashOrder().getAmount());
                    });

                    // The print job is titled with the order's string form, and the compiled
                    // script is passed to PrintHelper.
                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getIncomeCashOrder()), script);
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                finally {
                    // The dialog is dismissed whether printing succeeded or not.
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }
}
