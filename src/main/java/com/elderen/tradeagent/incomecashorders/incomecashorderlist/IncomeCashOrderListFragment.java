/*
 * Shows a list of income cash order documents, newest first, and narrows it by filters kept in
 * shared preferences: a created-at period and a set of sync states. The adapter's select statement
 * turns those preferences into a query, and its search statement adds a text match on partner
 * name, partner contact details or sequence number. FilterDialog writes the preferences, and
 * observers registered in onResume reload the list whenever one of them changes. Tapping a row or
 * the add action opens IncomeCashOrderActivity, and any result from it reloads the list. Selection
 * actions delete, copy, post or unpost documents, and a menu item queues the pending sync jobs to
 * run now.
 */
package com.elderen.tradeagent.incomecashorders.incomecashorderlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;
import com.elderen.tradeagent.incomecashorders.shared.IncomeCashOrderViewFactory;
import com.elderen.tradeagent.shared.adapters.DocumentActionAdapter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid fragment over OrmIncomeCashOrder rows. All list, search, selection and empty-state
 * behaviour is wired in onCreate; the remaining overrides handle the menu, activity results,
 * lifecycle registration and sync callbacks.
 */
public class IncomeCashOrderListFragment extends OrmGridFragment<OrmIncomeCashOrder> {
    /**
     * Named period choice, stored under a key built from this class name so that it persists
     * between visits. It defaults to Today, so a first visit shows only documents created today.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(
            OrmPeriod.class,
            IncomeCashOrderListFragment.class.getName() + ":filter:period",
            OrmPeriod.Today);

    /**
     * Lower created-at bound, read only when the period is Period. It starts as null, which leaves
     * that side of the range open.
     */
    public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference(IncomeCashOrderListFragment.class.getName() + ":filter:periodFrom", null);

    /**
     * Upper created-at bound, read only when the period is Period. A null value leaves that side
     * of the range open.
     */
    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference(IncomeCashOrderListFragment.class.getName() + ":filter:periodTo", null);

    /**
     * Sync states to show. The default empty set adds no sync-state condition, so every state is
     * listed.
     */
    public static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState = new OrmPreference.OrmEnumSetPreference<OrmModel.SyncState>(OrmModel.SyncState.class,
                    IncomeCashOrderListFragment.class.getName() + ":filter:syncState",
                    new HashSet<>());

    /**
     * Request code shared by row taps and the add action, so that onFragmentResult reloads the
     * list after either one.
     */
    private static final int ACTIVITY_REQUEST_OPEN_INCOME_CASH_ORDER = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.menu_item_documents_income_cash_order_list));

        super.onCreate(savedInstanceState);

        // The adapter is built first and only handed to the base class by setAdapter after its
        // view factory, select statement, search statement and action adapter are all in place.
        OrmQueryRecyclerAdapter adapter =
                new OrmQueryRecyclerAdapter<>(getActivity(), OrmIncomeCashOrder.class);
        adapter.setViewFactory(new IncomeCashOrderViewFactory());
        // A row tap passes the tapped document under the "object" key, which is the same key the
        // add action uses for a new document.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmIncomeCashOrder>() {
            @Override
            public void onClick(OrmIncomeCashOrder item, View view, int position) {
                Bundle arguments = new Bundle();
                BundleHelper.put(null, arguments, "object", item);

                Intent intent = new Intent(getContext(), IncomeCashOrderActivity.class);
                intent.putExtras(arguments);

                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_INCOME_CASH_ORDER);
            }
        });
        // Builds the base query on each reload. The conditions are joined with and() in order: not
        // deleted, then the optional date range, then the optional sync-state set.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmIncomeCashOrder, UUID>>() {
            @Override
            public QueryBuilder<OrmIncomeCashOrder, UUID> select (QueryBuilder<OrmIncomeCashOrder, UUID> queryBuilder) throws Exception {
                // Newest first, so a document just created or copied appears at the top.
                queryBuilder.orderBy("created_at", false);

                // The deleted = false condition is always present. This means each later condition
                // can be joined with and() without a check for an empty where clause.
                Where<OrmIncomeCashOrder, UUID> where = queryBuilder.where();

                where.eq("deleted", false);

                // Period to range, with now at 14:30 on day D: Today gives D 00:00:00.000 to D
                // 23:59:59.999, and Yesterday gives the same span one day earlier. A null period
                // adds no date condition.
                OrmPeriod period = FilterPeriod.get();
                if (period != null) {
                    DateTime dateTimeFrom = null;
                    DateTime dateTimeTo = null;
                    if (period.equals(OrmPeriod.Today)) {
                        dateTimeFrom = DateTime.now().withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        dateTimeFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Week)) {
                        // Joda's day-of-week minimum and maximum are Monday and Sunday, so Week
                        // spans Monday 00:00 to Sunday 23:59:59.999 of the current week.
                        dateTimeFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Month)) {
                        // Month spans from the first day of the current month at 00:00 to its last
                        // day (28 to 31) at 23:59:59.999.
                        dateTimeFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        dateTimeTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Period)) {
                        // Custom bounds come from the dialog, and either one may be null. Any
                        // other period value leaves both null, so it adds no date condition.
                        dateTimeFrom = FilterPeriodFrom.get();
                        dateTimeTo = FilterPeriodTo.get();
                    }

                    // With both bounds set, an inclusive between is used. With only one bound set,
                    // a single ge or le is added. With neither, the date filter is skipped.
                    if (dateTimeFrom != null && dateTimeTo != null) {
                        where.and();
                        where.between("created_at", dateTimeFrom, dateTimeTo);
                    } else {
                        if (dateTimeFrom != null) {
                            where.and();
                            where.ge("created_at", dateTimeFrom);
                        }
                        if (dateTimeTo != null) {
                            where.and();
                            where.le("created_at", dateTimeTo);
                        }
                    }
                }

                Set<OrmModel.SyncState> syncStateSet = FilterSyncState.get();
                // An empty or null set means no sync-state restriction. For example, {LOCAL,
                // VERIFIED} becomes sync_state IN (LOCAL, VERIFIED).
                if (syncStateSet != null && !syncStateSet.isEmpty()) {
                    where.and();
                    where.in("sync_state", syncStateSet);
                }

                return queryBuilder;
            }
        });
        // Runs only when search text is present. Spaces become wildcards, so "red box" is matched
        // as "%red%box%" against each field, which finds the words in that order with anything
        // between them.
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmIncomeCashOrder>() {
            @Override
            public QueryBuilder<OrmIncomeCashOrder, UUID> search (QueryBuilder<OrmIncomeCashOrder, UUID> queryBuilder) throws Exception {
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    // Subquery of partner ids whose contact information matches. It is limited to
                    // rows whose owner_type is "OrmPartner", so contact records of other owners
                    // are not matched.
                    ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
                    QueryBuilder<OrmContactInformation, UUID> contactInformationQueryBuilder = contactInformationDao.queryBuilder();
                    contactInformationQueryBuilder.selectRaw("owner_id").where()
                            .eq("owner_type", "OrmPartner").and()
                            .like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // Subquery of partner ids whose search_name matches the same pattern.
                    PartnerDao partnerDao = ProjectHelper.instance().getDao(OrmPartner.class);
                    QueryBuilder<OrmPartner, UUID> partnerQueryBuilder = partnerDao.queryBuilder();
                    partnerQueryBuilder.selectRaw("id").where()
                            .like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // A document matches when its partner is in either subquery, or when its
                    // sequence number contains the pattern. The three tests are joined with or().
                    queryBuilder.where()
                            .in("partner", partnerQueryBuilder).or()
                            .in("partner", contactInformationQueryBuilder).or()
                            .like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                }
                // With no search text, the builder is returned untouched.
                return queryBuilder;
            }
        });
        // The action adapter supplies the selection-mode actions. Each action ends by reloading
        // the adapter so the list shows the new database state.
        setActionModeAdapter(new DocumentActionAdapter(new DocumentActionAdapter.DocumentActionListener() {
            @Override
            public void delete() {
                // Read now: the action mode closes, clearing the selection, before the OK is pressed.
                List<OrmIncomeCashOrder> selectedItems = getSelectedItems();
                // Asks for confirmation before anything is removed. Cancel only dismisses the
                // dialog.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                alertBuilder.setTitle(R.string.msg_confirmation);
                alertBuilder.setMessage(R.string.msg_selected_item_will_be_deleted);
                alertBuilder.setPositiveButton (R.string.action_ok, (dlg, id) -> {
                    try {
                        // Only documents still in the LOCAL sync state are deleted; any other
                        // selected documents are left as they are. For example, with three
                        // selected and one of them LOCAL, only that one is removed.
                        List<OrmIncomeCashOrder> itemsForDelete = new ArrayList<>();
                        for (OrmIncomeCashOrder item : selectedItems) {
                            if (item.getSyncState().equals(OrmModel.SyncState.LOCAL)) {
                                itemsForDelete.add(item);
                            }
                        }

                        ((IncomeCashOrderDao)getDao()).delete(itemsForDelete);

                        // The list is reloaded on both success and SQLException, so it matches
                        // whatever the database holds after a partial failure.
                        getAdapter().reload().subscribe(new DisposableReloadObserver());
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        Utils.makeSnackBar(getCoordinatorLayout(), ex.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                        getAdapter().reload().subscribe(new DisposableReloadObserver());
                    }
                });
                alertBuilder.setNegativeButton(R.string.action_cancel, (dlg, id) -> {
                    dlg.dismiss();
                });
                alertBuilder.show();
            }

            // Copies each selected document and saves each copy with PostMode.WRITE. If one copy
            // fails, the loop stops, a snackbar shows the error, and no reload runs, so copies
            // already made appear only on the next reload.
            @Override
            public void copy () {
                try {
                    IncomeCashOrderDao dao = getDao();

                    for (OrmIncomeCashOrder incomeCashOrder : getSelectedItems()) {
                        // copy returns the new document, and that new document, not the source, is
                        // written next.
                        incomeCashOrder = dao.copy(incomeCashOrder);
                        dao.makePosted(incomeCashOrder, DocumentDao.PostMode.WRITE);
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), ex.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            // Posts each selected document with PostMode.POST, after checking canEdit on each one.
            // On an error, the message is shown in a dialog rather than a snackbar, and it is
            // shown only while an activity is attached.
            @Override
            public void makePosted () {
                try {
                    IncomeCashOrderDao dao = ProjectHelper.instance().getDao(OrmIncomeCashOrder.class);
                    List<OrmIncomeCashOrder> selectedItems = getSelectedItems();
                    // A null or empty selection skips the loop but still reloads.
                    if (selectedItems != null && !selectedItems.isEmpty()) {
                        for (OrmIncomeCashOrder incomeCashOrder : selectedItems) {
                            // The first document that may not be edited stops the loop with an
                            // error. Documents before it in the list have already been posted and
                            // scheduled for sync.
                            if (!dao.canEdit(incomeCashOrder)) {
                                throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                            }
                            dao.makePosted(incomeCashOrder, DocumentDao.PostMode.POST);

                            // A sync job is scheduled for each document, one single-element array
                            // at a time.
                            SyncJob.schedule(new OrmIncomeCashOrder[]{incomeCashOrder});
                        }
                    }
                    // This reload is skipped when an exception is thrown, because control moves
                    // straight to the catch block.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // getOrmActivity can be null when the fragment is detached; then the error is
                    // only printed.
                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }

            // Same flow as makePosted, but uses PostMode.UNPOST. Its error message reuses the
            // posting error format.
            @Override
            public void makeUnposted () {
                try {
                    IncomeCashOrderDao dao = ProjectHelper.instance().getDao(OrmIncomeCashOrder.class);
                    List<OrmIncomeCashOrder> selectedItems = getSelectedItems();
                    if (selectedItems != null && !selectedItems.isEmpty()) {
                        for (OrmIncomeCashOrder incomeCashOrder : selectedItems) {
                            if (!dao.canEdit(incomeCashOrder)) {
                                throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                            }
                            // Unposts after the same canEdit check, then schedules a sync for this
                            // document.
                            dao.makePosted(incomeCashOrder, DocumentDao.PostMode.UNPOST);

                            SyncJob.schedule(new OrmIncomeCashOrder[]{incomeCashOrder});
                        }
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception ex) {
                    ex.printStackTrace();

                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }
        }));
        setAdapter(adapter);

        // Shown when the query returns no rows. Its title is built from this fragment's title.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // A large 100dp ruble icon, tinted with the colour from getColor().
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(FontAwesome.Icon.faw_ruble_sign)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, IncomeCashOrderListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_income_cash_order_empty_description);
            }
        });

        // The add action creates a new, unsaved document and opens it in the editor with the same
        // request code as a row tap.
        addAction(new OrmAction() {
            @Override
            public void onActionClicked () {
                try {
                    EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
                    // The current employee from fetchEmployee becomes the new document's
                    // responsible person. A failed lookup shows a snackbar and opens nothing.
                    OrmEmployee employee = employeeDao.fetchEmployee();

                    OrmIncomeCashOrder incomeCashOrder = new OrmIncomeCashOrder();
                    incomeCashOrder.setResponsible(employee);

                    Bundle arguments = new Bundle();
                    BundleHelper.put(null, arguments, "object", incomeCashOrder);

                    Intent intent = new Intent(getContext(), IncomeCashOrderActivity.class);
                    intent.putExtras(arguments);

                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_INCOME_CASH_ORDER);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), ex.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Inflates the fragment_list layout and places the base class's view inside it.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // The base grid view is added as a child of content_container, and the outer layout is
        // what the fragment returns.
        ViewGroup parentView = (ViewGroup)rootView.findViewById(R.id.content_container);
        parentView.addView(super.onCreateView(inflater, container, savedInstanceState));
        return rootView;
    }

    /**
     * Filter editor shown from the menu. Each control writes its preference as soon as it changes,
     * so the list reacts while the dialog is still open and nothing needs to be saved on close.
     */
    public static class FilterDialog extends OrmDialogFragment {
        public static FilterDialog newInstance () {
            return new FilterDialog();
        }

        /**
         * These accessors keep values in the dialog's data holder under fixed keys. The spinner
         * and the date fields bind to the keys "period", "periodFrom" and "periodTo".
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog () { return getValue("datePickerDialog"); }

        private void setDatePickerDialog (SwitchDateTimeDialogFragment dialogFragment) { setValue("datePickerDialog", dialogFragment); }

        private OrmPeriod getPeriod () { return getValue("period"); }

        private void setPeriod (OrmPeriod period) { setValue("period", period); }

        private DateTime getPeriodFrom () { return getValue("periodFrom"); }

        private void setPeriodFrom (DateTime dateTime) { setValue("periodFrom", dateTime); }

        private DateTime getPeriodTo () { return getValue("periodTo"); }

        private void setPeriodTo (DateTime dateTime) { setValue("periodTo", dateTime); }

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_income_cash_order_list_filter, container, false);
        }

        /**
         * Copies the current preferences into the data holder, then binds each control to a holder
         * key and to a preference.
         */
        @Override
        public void onViewCreated (View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // This has to come before the bindings below, so that each control first shows the
            // stored value.
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());

            // The close icon only dismisses the dialog, because every change has already been
            // written.
            Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(view1 -> {
                getDialog().dismiss();
            });

            OrmSpinnerView spPeriod = (OrmSpinnerView) view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = (TextInputLayout)view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = (OrmEditTextView)view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = (TextInputLayout)view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = (OrmEditTextView)view.findViewById(R.id.et_period_to);
            ListView lvSyncStates = (ListView)view.findViewById(R.id.lv_sync_states);

            // Spinner over every OrmPeriod value, loaded through enumListByType instead of a
            // database query.
            OrmListSpinnerAdapter<OrmPeriod> spPeriodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            spPeriodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select (List<OrmPeriod> ormEnums) {
                    ormEnums = OrmEnumeration.enumListByType(OrmPeriod.class);
                    return ormEnums;
                }
            });
            spPeriodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner is given its adapter and binding only after the values finish loading.
            // The empty onError leaves the spinner unbound if loading fails.
            spPeriodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPeriod.setAdapter(spPeriodAdapter);
                    // Each period change is written to FilterPeriod. The custom date fields are
                    // shown only for Period; any other value, or null, hides them.
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), (oldPeriod, newPeriod) -> {
                        FilterPeriod.set((OrmPeriod) newPeriod);
                        if (newPeriod != null && newPeriod.equals(OrmPeriod.Period)) {
                            tilPeriodFrom.setVisibility(View.VISIBLE);
                            tilPeriodTo.setVisibility(View.VISIBLE);
                        } else {
                            tilPeriodFrom.setVisibility(View.GONE);
                            tilPeriodTo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // Sets the first visibility of the from field from the stored period, since the
            // spinner callback runs only after the asynchronous load finishes.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }
            // The from field shows the holder's "periodFrom" value through OrmDateFormatter. Its
            // observer copies any change into FilterPeriodFrom.
            etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"), (OrmValueObserver<DateTime>) (oldDateTime, newDateTime) -> FilterPeriodFrom.set(newDateTime), new OrmDateFormatter());
            // Tapping the from field opens a new picker each time, built with the default locale's
            // language.
            etPeriodFrom.setOnClickListener(view1 -> {
                SwitchDateTimeDialogFragment dialogFragment = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );
                dialogFragment.startAtCalendarView();
                // The picker starts on the stored bound, or on now when no bound is set.
                DateTime defaultDateTime = FilterPeriodFrom.get();
                if (defaultDateTime == null) {
                    defaultDateTime = DateTime.now();
                }
                dialogFragment.setDefaultDateTime(defaultDateTime.toDate());
                dialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The from bound is cut to the start of the picked day, and the to bound
                        // is pushed to 23:59:59.999. Picking day D for both fields
                        // therefore gives D 00:00:00.000 through D 23:59:59.999, which covers the
                        // whole day under the inclusive between.
                        DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();

                        // The preference and the holder are both updated, so the list reloads and
                        // the field shows the new date.
                        FilterPeriodFrom.set(dateTime);
                        setPeriodFrom(dateTime);
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (clear) button removes the bound. In Period mode, this
                        // leaves the range open on that side.
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }
                });
                // The picker is stored in the data holder, and the to field picks it up from
                // there.
                setDatePickerDialog(dialogFragment);
                dialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            // Sets the first visibility of the to field, for the same reason as the from field.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }
            // The to field is bound the same way, to "periodTo" and FilterPeriodTo.
            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), (OrmValueObserver<DateTime>) (oldDateTime, newDateTime) -> FilterPeriodTo.set(newDateTime), new OrmDateFormatter());
            etPeriodTo.setOnClickListener(view1 -> {
                // Reuses the picker stored in the data holder, which may be the one built for the
                // from field, or builds a new one. Its default date and listener are set again
                // below.
                SwitchDateTimeDialogFragment dialogFragment = getDatePickerDialog();
                if (dialogFragment == null) {
                    dialogFragment = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                dialogFragment.startAtCalendarView();
                // The to picker is switched out of 24-hour mode before it is shown.
                dialogFragment.set24HoursMode(false);
                DateTime defaultDateTime = FilterPeriodTo.get();
                if (defaultDateTime == null) {
                    defaultDateTime = DateTime.now();
                }
                dialogFragment.setDefaultDateTime(defaultDateTime.toDate());
                dialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The to bound is pushed to 23:59:59.999 of the picked day, so documents
                        // created at any time that day pass the inclusive between.
                        DateTime dateTime = new DateTime(date).withTime(23, 59, 59, 999);

                        FilterPeriodTo.set(dateTime);
                        setPeriodTo(dateTime);
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clearing removes only the upper bound.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }
                });
                setDatePickerDialog(dialogFragment);
                dialogFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            // The three sync states offered as checkboxes. This list order fixes each state's
            // position in the list view.
            List<OrmModel.SyncState> syncStateList = new ArrayList<>();
            syncStateList.add(OrmModel.SyncState.LOCAL);
            syncStateList.add(OrmModel.SyncState.UNVERIFIED);
            syncStateList.add(OrmModel.SyncState.VERIFIED);
            ArrayAdapter<OrmModel.SyncState> lvSyncStateAdapter = new ArrayAdapter<OrmModel.SyncState>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, syncStateList);
            lvSyncStates.setAdapter(lvSyncStateAdapter);
            lvSyncStates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Checks the rows for the stored states, looking up each state's position with
            // getPosition.
            Set<OrmModel.SyncState> syncStateSet = FilterSyncState.get();
            if (syncStateSet != null) {
                for (OrmModel.SyncState syncState : syncStateSet) {
                    lvSyncStates.setItemChecked(lvSyncStateAdapter.getPosition(syncState), true);
                }
            }
            // Each tap rebuilds the whole set from the checked positions rather than toggling the
            // one tapped item. For example, positions 0 and 2 checked give {LOCAL, VERIFIED}, and
            // nothing checked gives an empty set, which means no filter.
            lvSyncStates.setOnItemClickListener((adapterView, view1, i, l) -> {
                Set<OrmModel.SyncState> syncStates = new HashSet<>();
                SparseBooleanArray checked = lvSyncStates.getCheckedItemPositions();
                // The lambda's position parameter i is reused here as the loop counter.
                for (i = 0; i < lvSyncStateAdapter.getCount(); i++) {
                    if (checked.get(i, false)) {
                        OrmModel.SyncState syncState = lvSyncStateAdapter.getItem(i);

                        syncStates.add(syncState);
                    }
                }
                // Writing a new set fires the FilterSyncState observer registered in onResume,
                // which reloads the list.
                FilterSyncState.set(syncStates);
            });
        }
    }

    /**
     * Adds this screen's menu items after the base class has built its own.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.income_cash_order_list, menu);
    }

    /**
     * Handles the filter and sync items and passes any other item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        // The filter item opens a new FilterDialog each time.
        if (id == R.id.menu_action_filter) {
            showDialog(FilterDialog.newInstance());
            return true;
        }
        // The sync item does nothing when no OrmSyncJob rows are stored; it only shows a message.
        if (id == R.id.menu_action_start_sync) {
            try {
                SyncJobDao syncJobDao = ProjectHelper.instance().getDao(OrmSyncJob.class);
                // The number of stored sync jobs is used as the count of items waiting to be sent.
                long countToSend = syncJobDao.countOf();

                // For example, with three stored jobs, a job tagged "sync_job_tag" is scheduled to
                // start now, and the snackbar reports 3.
                if (countToSend > 0) {
                    new JobRequest.Builder("sync_job_tag")
                            .startNow()
                            .build()
                            .schedule();
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_schedule_send, countToSend), Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_send, Snackbar.LENGTH_LONG).show();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                Utils.makeSnackBar(getCoordinatorLayout(), ex.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
            }
            // The item is reported as handled even when counting fails.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any result from the editor, whether saved or cancelled, reloads the list; other request
     * codes are ignored.
     */
    @Override
    public void onFragmentResult (int requestCode, int resultCode, OrmMap<String, Object> data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_OPEN_INCOME_CASH_ORDER : {
                getAdapter().reload().subscribe(new DisposableReloadObserver());

                break;
            }
        }
    }

    /**
     * Registers with the event bus and adds observers on the four filter preferences. Any filter
     * change then reloads the list.
     */
    @Override
    public void onResume () {
        super.onResume();

        ElderenPlatform.instance().getEventBus().register(this);

        // Each observer ignores both the old and the new value and simply runs the select
        // statement again, which reads the preferences itself.
        registerObserver(FilterPeriod, (oldPeriod, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodFrom, (oldDateTime, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodTo, (oldDateTime, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterSyncState, (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    /**
     * Unregisters from the event bus, which matches the registration in onResume.
     */
    @Override
    public void onPause () {
        super.onPause();

        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * A successful service result for a GetCommand invalidates the fragment, so data fetched by
     * that command is shown. Failures and other commands are ignored.
     */
    @Override
    public void onServiceCallback (int action, Intent intent, int resultCode, Bundle bundle) {
        if (resultCode == BaseCommand.RESULT_SUCCESS) {
            if (SyncService.instance().check(intent, GetCommand.class)) {
                invalidate();
            }
        }
    }
}
