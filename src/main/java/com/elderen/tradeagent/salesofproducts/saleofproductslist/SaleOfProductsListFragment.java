/*
 * Shows a filterable, searchable list of sale-of-products documents and lets the user open,
 * create, delete, copy, post and unpost them. The filter lives in four static preferences (period,
 * custom from and to dates, sync states). The nested FilterDialog writes them, and onResume
 * registers observers on them so each change reloads the adapter. On every reload the adapter's
 * select statement reads the preferences again to build the query, and search text adds partner,
 * contact-information and sequence-number conditions. Opening or creating a document starts
 * SaleOfProductsActivity with one shared request code, and its result reloads the list; a
 * successful GetCommand service callback invalidates it.
 */
package com.elderen.tradeagent.salesofproducts.saleofproductslist;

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
import com.j256.ormlite.stmt.WhereClauses;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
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
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.tradeagent.salesofproducts.shared.viewfactories.SaleOfProductsViewFactory;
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

public class SaleOfProductsListFragment extends OrmGridFragment<OrmSaleOfProducts> {
    /**
     * Shared by the open-existing row click and the create-new action, so onFragmentResult reloads
     * the list after either one returns.
     */
    private static final int ACTIVITY_REQUEST_OPEN_SALE_OF_PRODUCTS = 1;

    /**
     * Each preference key is the class name plus a suffix, which keeps it apart from other
     * screens' filters. The default Today means a first launch shows only documents created
     * between today's midnight and 23:59:59.999.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod>   FilterPeriod        = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, SaleOfProductsListFragment.class.getName() + ":filter:period", OrmPeriod.Today);
    /**
     * Lower bound used only when the period is Period; null leaves the range open on that side,
     * because the select statement adds the ge condition only for a non-null value.
     */
    public static final OrmPreference.OrmDateTimePreference                 FilterPeriodFrom    = new OrmPreference.OrmDateTimePreference(SaleOfProductsListFragment.class.getName() + ":filter:periodFrom", null);
    /**
     * Upper bound used only when the period is Period; null leaves the range open above, because
     * the le condition is added only for a non-null value.
     */
    public static final OrmPreference.OrmDateTimePreference                 FilterPeriodTo      = new OrmPreference.OrmDateTimePreference(SaleOfProductsListFragment.class.getName() + ":filter:periodTo", null);
    /**
     * The default empty set means no sync_state condition at all: the select statement skips the
     * IN clause when the set is null or empty.
     */
    public static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState  = new OrmPreference.OrmEnumSetPreference(OrmModel.SyncState.class, SaleOfProductsListFragment.class.getName() + ":filter:syncState", new HashSet<OrmModel.SyncState>());


    /**
     * Writes every control change straight into the static preferences, with no confirm step, so
     * the list fragment's preference observers reload the list while the dialog is still open; the
     * close icon only dismisses.
     */
    public static class FilterDialog extends OrmDialogFragment {

        public static FilterDialog newInstance() {
            FilterDialog dialog = new FilterDialog();
            return dialog;
        }

        /**
         * Dialog state sits in the data holder under string keys; "period", "periodFrom" and
         * "periodTo" are also the keys the OrmMapObservable bindings below use, so a key renamed
         * in one place and not the other breaks the binding.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() { return getValue("datePickerDialog"); }
        private void setDatePickerDialog(SwitchDateTimeDialogFragment datePickerDialog) { setValue("datePickerDialog", datePickerDialog);  }

        private OrmPeriod getPeriod() { return getValue("period"); }
        private void setPeriod(OrmPeriod period) { setValue("period", period); }

        private DateTime getPeriodFrom() { return getValue("periodFrom"); }
        private void setPeriodFrom(DateTime periodFrom) { setValue("periodFrom", periodFrom); }

        private DateTime getPeriodTo() { return getValue("periodTo"); }
        private void setPeriodTo(DateTime periodTo) { setValue("periodTo", periodTo); }

        public FilterDialog() { }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
            return layoutInflater.inflate(R.layout.dialog_sale_of_products_list_filter, parent, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Copies the stored preferences into the data holder before any control is bound, so
            // each control first shows the saved filter.
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Dismissing needs no save step, because each control has already written its value to
            // the preferences.
            toolbar.setNavigationOnClickListener((v) -> getDialog().dismiss());

            OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
            ListView lvSyncStates = view.findViewById(R.id.lv_sync_states);

            // Период.
            OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            // Ignores the items passed in and returns every OrmPeriod enumeration value as the
            // spinner contents.
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> items) {
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The adapter loads asynchronously, so the spinner gets its adapter and binding only
            // in onComplete; onError leaves the spinner without an adapter.
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPeriod.setAdapter(periodAdapter);
                    // The observer stores the chosen period and shows the custom From and To
                    // fields only for Period; any other choice, or null, hides both.
                    spPeriod.register(new OrmMapObservable(getDataHolder(), "period"), (oldValue, newValue) -> {
                        FilterPeriod.set((OrmPeriod) newValue);
                        if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                            tilPeriodFrom.setVisibility(View.VISIBLE);
                            tilPeriodTo.setVisibility(View.VISIBLE);
                        } else {
                            tilPeriodFrom.setVisibility(View.GONE);
                            tilPeriodTo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) { }
            });

            // Sets the initial visibility from the stored preference at once, since the spinner
            // observer is attached only after the asynchronous reload completes.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }

            // Binds the field to "periodFrom" in the data holder and writes every new value back
            // to FilterPeriodFrom, shown through OrmDateFormatter.
            etPeriodFrom.register(new OrmMapObservable(getDataHolder(), "periodFrom"), (oldValue, newValue) -> {
                FilterPeriodFrom.set((DateTime) newValue);
            }, new OrmDateFormatter());

            etPeriodFrom.setOnClickListener((view1) -> {
                // The From handler builds a new picker on every click and stores it with
                // setDatePickerDialog, and the To handler then reuses that stored picker.
                SwitchDateTimeDialogFragment datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                        getString(R.string.msg_pick_period),
                        getString(R.string.action_ok),
                        getString(R.string.action_cancel),
                        getString(R.string.action_clear),
                        Locale.getDefault().getLanguage()
                );
                datePickerDialog.startAtCalendarView();
                DateTime dateFrom = FilterPeriodFrom.get();
                // Opens on the stored lower bound, or on the current moment when none is set.
                datePickerDialog.setDefaultDateTime((dateFrom == null ? DateTime.now() : dateFrom).toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Snaps to the start of the day so the whole chosen day is included;
                        // picking the 5th at 14:30 stores the 5th at 00:00:00.000.
                        DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();
                        FilterPeriodFrom.set(dateTime);
                        setPeriodFrom(dateTime);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clear removes the lower bound; with only an upper bound set, the select
                        // statement then adds just the le condition.
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }
                });

                // Kept in the data holder so the To handler can pick up this instance instead of
                // building a new one.
                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }

            etPeriodTo.register(new OrmMapObservable(getDataHolder(), "periodTo"), (oldValue, newValue) -> {
                FilterPeriodTo.set((DateTime) newValue);
            }, new OrmDateFormatter());

            etPeriodTo.setOnClickListener((view1) -> {
                // Reuses the picker stored by an earlier From or To click when there is one, and
                // builds one only on a first use. It then sets the calendar view, default date and
                // listener again so nothing from the earlier use carries over.
                SwitchDateTimeDialogFragment datePickerDialog = getDatePickerDialog();
                if (datePickerDialog == null) {
                    datePickerDialog = SwitchDateTimeDialogFragment.newInstance(
                            getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage()
                    );
                }
                datePickerDialog.startAtCalendarView();
                // Only the To picker switches off 24-hour mode; the From path never calls this.
                datePickerDialog.set24HoursMode(false);
                DateTime dateTo = FilterPeriodTo.get();
                datePickerDialog.setDefaultDateTime((dateTo == null ? DateTime.now() : dateTo).toDate());
                datePickerDialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Moves to the last millisecond of the chosen day so the upper bound is
                        // inclusive; picking the 5th at 09:00 stores the 5th at 23:59:59.999, and
                        // between then matches documents created at any time that day.
                        DateTime dateTime = new DateTime(date).withTime(23, 59, 59, 999);
                        FilterPeriodTo.set(dateTime);
                        setPeriodTo(dateTime);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        FilterPeriodTo.set(null);
                        // Clear removes the upper bound; with only a lower bound set, the select
                        // statement then adds just the ge condition.
                        setPeriodTo(null);
                    }
                });
                setDatePickerDialog(datePickerDialog);
                datePickerDialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            // Three fixed states in a fixed order; list-view positions match adapter positions,
            // which both the restore loop and the click handler below rely on.
            List<OrmModel.SyncState> listSyncState = new ArrayList<>();
            listSyncState.add(OrmModel.SyncState.LOCAL);
            listSyncState.add(OrmModel.SyncState.UNVERIFIED);
            listSyncState.add(OrmModel.SyncState.VERIFIED);

            // Row text comes from each SyncState's toString, because the stock ArrayAdapter
            // renders items that way.
            ArrayAdapter<OrmModel.SyncState> syncStateAdapter = new ArrayAdapter(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, listSyncState);
            lvSyncStates.setAdapter(syncStateAdapter);
            lvSyncStates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // Restores the checks by looking up each stored state's position in the adapter.
            Set<OrmModel.SyncState> selectedSyncStates = FilterSyncState.get();
            if (selectedSyncStates != null) {
                for (OrmModel.SyncState syncState : selectedSyncStates) {
                    lvSyncStates.setItemChecked(syncStateAdapter.getPosition(syncState), true);
                }
            }

            // Rebuilds the whole set from the checked positions on every click rather than
            // toggling one state, so the preference always mirrors the list. With LOCAL and
            // VERIFIED checked it stores {LOCAL, VERIFIED}; unchecking everything stores an empty
            // set, which removes the sync-state filter.
            lvSyncStates.setOnItemClickListener((adapterView, view1, position, id) -> {
                Set<OrmModel.SyncState> selectedStates = new HashSet<>();
                SparseBooleanArray checked = lvSyncStates.getCheckedItemPositions();
                for(int i = 0; i < syncStateAdapter.getCount(); i++) {
                    if(checked.get(i, false)) {
                        selectedStates.add(syncStateAdapter.getItem(i));
                    }
                }

                FilterSyncState.set(selectedStates);
            });
        }
    }

    public SaleOfProductsListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Настраиваем меню и заголовок до вызова родительского onCreate.
        setHasOptionsMenu(true);
        setToolbarTitle(getString(R.string.menu_item_documents_sale_of_products_list));

        super.onCreate(savedInstanceState);

        // Создадим и настроим адаптер выборки.
        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter(getActivity(), OrmSaleOfProducts.class);

        // Создадим и настроим фабрику отображений.
        SaleOfProductsViewFactory saleOfProductsViewFactory = new SaleOfProductsViewFactory();
        adapter.setViewFactory(saleOfProductsViewFactory);

        // A row tap passes the tapped document under the key "object" to SaleOfProductsActivity;
        // the create action uses the same key and request code.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSaleOfProducts>() {
            @Override
            public void onClick(OrmSaleOfProducts saleOfProducts, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", saleOfProducts);

                Intent intent = new Intent(getContext(), SaleOfProductsActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_SALE_OF_PRODUCTS);
            }
        });

        // Runs on every reload and reads the preferences at that moment, so relative periods such
        // as Today or Week are recomputed against the current clock each time.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmSaleOfProducts, UUID>>() {
            @Override
            public QueryBuilder<OrmSaleOfProducts, UUID> select(QueryBuilder<OrmSaleOfProducts, UUID> queryBuilder) throws Exception {
                // Newest documents first.
                queryBuilder.orderBy("created_at", false);
                // The deleted = false condition is always pushed first, so every later condition
                // is joined with and(). The stack-level checks insert and() only when an earlier
                // clause exists, so the query never starts with a dangling AND.
                Where<OrmSaleOfProducts, UUID> where = queryBuilder.where();
                where.eq("deleted", false);

                // A null period adds no date condition at all.
                OrmPeriod period = FilterPeriod.get();
                if (period != null) {
                    DateTime from = null;
                    DateTime to = null;

                    if (period.equals(OrmPeriod.Today)) {
                        // At 15:00 on the 5th, Today spans the 5th from 00:00:00.000 to
                        // 23:59:59.999.
                        from = DateTime.now().withTimeAtStartOfDay();
                        to = DateTime.now().withTime(23, 59, 59, 999);
                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        // At 15:00 on the 5th, Yesterday spans the 4th from 00:00:00.000 to
                        // 23:59:59.999.
                        from = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        to = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Week)) {
                        from = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        // The ISO week in Joda runs Monday to Sunday, so Week spans Monday
                        // 00:00:00.000 to Sunday 23:59:59.999.
                        to = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Month)) {
                        from = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        // In March, Month spans March 1 00:00:00.000 to March 31 23:59:59.999.
                        to = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Period)) {
                        // Custom bounds come straight from the preferences, and either of them may
                        // be null.
                        from = FilterPeriodFrom.get();
                        to = FilterPeriodTo.get();
                    }

                    // Both bounds give an inclusive between; only one gives ge or le; neither
                    // gives no date condition. For example, Period with only From set to the 1st
                    // at 00:00 yields created_at >= the 1st.
                    if (from != null && to != null) {
                        if (WhereClauses.getClauseStackLevel(where) > 0) { where.and(); }
                        where.between("created_at", from, to);
                    } else {
                        if (from != null) {
                            if (WhereClauses.getClauseStackLevel(where) > 0) { where.and(); }
                            where.ge("created_at", from);
                        }

                        if (to != null) {
                            if (WhereClauses.getClauseStackLevel(where) > 0) { where.and(); }
                            where.le("created_at", to);
                        }
                    }
                }

                // Keeps only documents whose sync_state is one of the checked states; an empty
                // selection filters nothing.
                Set<OrmModel.SyncState> states = FilterSyncState.get();
                if (states != null && !states.isEmpty()) {
                    if (WhereClauses.getClauseStackLevel(where) > 0) { where.and(); }
                    where.in("sync_state", states);
                }

                return queryBuilder;
            }
        });

        // Adds conditions only when the search text is non-empty. Spaces become % wildcards, so
        // "ivan shop" turns into "%ivan%shop%" and matches both words in that order with anything
        // between them. A document matches through its partner's search_name, through a partner
        // contact record's search_view, or through its own sequence_number; the text is bound as a
        // SelectArg parameter.
        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmSaleOfProducts>() {
            @Override
            public QueryBuilder<OrmSaleOfProducts, UUID> search(QueryBuilder<OrmSaleOfProducts, UUID> queryBuilder) throws Exception {
                if (conditions != null) {
                    if (conditions.text() != null && !conditions.text().isEmpty()) {
                        // Subquery returning owner_id of the contact-information records owned by
                        // partners whose search_view matches the text.
                        QueryBuilder<OrmContactInformation, UUID> contactInformationQueryBuilder = ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).queryBuilder();
                        contactInformationQueryBuilder
                                .selectRaw("owner_id")
                                .where()
                                .eq("owner_type", "OrmPartner").and().like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                        // Subquery returning the ids of partners whose search_name matches the
                        // text.
                        QueryBuilder<OrmPartner, UUID> partnerQueryBuilder = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).queryBuilder();
                        partnerQueryBuilder
                                .selectRaw("id")
                                .where()
                                .like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                        // The three alternatives are joined with OR: partner found by name,
                        // partner found through contact information, or a matching sequence
                        // number.
                        queryBuilder.where()
                                .in("partner", partnerQueryBuilder).or()
                                .in("partner", contactInformationQueryBuilder).or()
                                .like("sequence_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
                    }
                }

                return queryBuilder;
            }
        });


        // Создадим адаптер.
        DocumentActionAdapter actionModeAdapter = new DocumentActionAdapter(new DocumentActionAdapter.DocumentActionListener() {
            @Override
            public void delete() {
                // Read now: the action mode closes, clearing the selection, before the OK is pressed.
                List<OrmSaleOfProducts> selectedItems = getSelectedItems();
                AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.msg_confirmation);
                builder.setMessage(R.string.msg_selected_item_will_be_deleted);
                builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    try {
                        List<OrmSaleOfProducts> items = new ArrayList<>();
                        for (OrmSaleOfProducts selectedItem : selectedItems) {
                            // Only LOCAL documents are deleted; selected documents in any other
                            // sync state are left out, so choosing three documents of which one is
                            // VERIFIED deletes two.
                            if (selectedItem.getSyncState().equals(OrmModel.SyncState.LOCAL)) {
                                items.add(selectedItem);
                            }
                        }

                        ((SaleOfProductsDao) getDao()).delete(items);
                        // Reloads only after a successful delete; a SQLException is just printed,
                        // and the list stays as it was.
                        getAdapter().reload().subscribe(new DisposableReloadObserver());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                });

                builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
            }

            @Override
            public void copy() {
                // Each selected document is copied and the copy is written with WRITE mode, not
                // posted. The list reloads once after the loop, and the first failure stops the
                // remaining copies and shows its message in a snackbar.
                try {
                    // Создадим объект доступа к документам.
                    SaleOfProductsDao dao = getDao();
                    for (OrmSaleOfProducts item : getSelectedItems()) {
                        // Выполним копирование и запишем копию без проведения.
                        dao.makePosted(dao.copy(item), DocumentDao.PostMode.WRITE);
                    }

                    // Перезагружаем адаптер со списком документов.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void makePosted() {
                // Every selected document is checked with canEdit, posted with POST and queued for
                // sync with SyncJob.schedule, one at a time. A document that cannot be edited
                // throws and stops the loop: documents handled before it stay posted and queued,
                // the reload is skipped, and an error dialog is shown.
                try {
                    SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                    List<OrmSaleOfProducts> items = getSelectedItems();
                    // An empty or null selection does nothing.
                    if (items == null || items.isEmpty()) { return; }

                    for (OrmSaleOfProducts item : items) {
                        if (!dao.canEdit(item)) {
                            throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                        }

                        dao.makePosted(item, DocumentDao.PostMode.POST);
                        SyncJob.schedule(item);
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception e) {
                    e.printStackTrace();

                    OrmActivity activity = getOrmActivity();
                    // Shows the error dialog only while the fragment still has its activity.
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }

            @Override
            public void makeUnposted() {
                // Follows the same steps as makePosted but with UNPOST mode. It stops at the first
                // document that cannot be edited in the same way and reports failures with the
                // same posting-error format.
                try {
                    SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                    List<OrmSaleOfProducts> items = getSelectedItems();
                    if (items == null || items.isEmpty()) { return; }

                    for (OrmSaleOfProducts item : items) {
                        if (!dao.canEdit(item)) {
                            throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
                        }

                        dao.makePosted(item, DocumentDao.PostMode.UNPOST);
                        SyncJob.schedule(item);
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                } catch (Exception e) {
                    e.printStackTrace();

                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }
        });
        // Handles the delete, copy, post and unpost actions for the current multi-selection.
        setActionModeAdapter(actionModeAdapter);

        // Устанавливаем адаптер.
        setAdapter(adapter);

        // Устанавливаем адаптер для отображения пустого списка.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // A 100 dp archive icon in the adapter's colour, shown when the query returns no
                // rows.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(FontAwesome.Icon.faw_archive)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // Puts the fragment's own title into the empty-state title format.
                return SaleOfProductsListFragment.this.getString(R.string.format_empty_title, SaleOfProductsListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return SaleOfProductsListFragment.this.getString(R.string.msg_sale_of_products_empty_description);
            }
        });

        // Добавляем действие создания нового элемента.
        addAction(new OrmAction() {
            @Override
            public void onActionClicked() {

                try {
                    // Создадим новый объект.
                    OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
                    final OrmSaleOfProducts item = new OrmSaleOfProducts();
                    item.setResponsible(employee);

                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", item);

                    Intent intent = new Intent(getContext(), SaleOfProductsActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_SALE_OF_PRODUCTS);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Places the base fragment's view inside the content_container of the fragment_list layout
        // and returns that outer layout as the root.
        View root = layoutInflater.inflate(R.layout.fragment_list, parent, false);

        ViewGroup container = root.findViewById(R.id.content_container);
        container.addView(super.onCreateView(layoutInflater, parent, savedInstanceState));

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The base class menu is inflated first, and the filter and sync items are added after it.
        inflater.inflate(R.menu.sale_of_products_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_action_filter) {
            showDialog(FilterDialog.newInstance());
        } else if (id == R.id.menu_action_start_sync) {
            try {
                // Counts pending sync jobs and schedules an immediate "sync_job_tag" job through
                // android-job only when the count is above zero; the snackbar reports how many
                // will be sent, and otherwise says there is nothing to send.
                long count = ((SyncJobDao) ProjectHelper.instance().getDao(OrmSyncJob.class)).countOf();
                if (count > 0) {
                    new JobRequest.Builder("sync_job_tag").startNow().build().schedule();
                    Utils.makeSnackBar(getCoordinatorLayout(),
                            getString(R.string.format_msg_schedule_send, count),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_send, Snackbar.LENGTH_LONG).show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Items this fragment does not handle go to the base class; the two handled items
            // return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Перезагружает список после возврата из открытого документа.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_OPEN_SALE_OF_PRODUCTS: {
                // Reloads for any result code, including a cancelled activity, so changes saved
                // inside the document always appear in the list.
                getAdapter().reload().subscribe(new DisposableReloadObserver());
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so event-bus events reach this fragment only
        // while it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);

        // Наблюдатели на предпочтениях.
        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) ->
                getAdapter().reload().subscribe(new DisposableReloadObserver()));

        // Each of the four filter preferences gets an observer that reloads the adapter; since the
        // select statement reads the preferences on each reload, any change the FilterDialog
        // writes shows up in the list at once.
        registerObserver(FilterPeriodFrom, (OrmValueObserver<DateTime>) (oldValue, newValue) ->
                getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) ->
                getAdapter().reload().subscribe(new DisposableReloadObserver()));

        registerObserver(FilterSyncState, (OrmValueObserver<Set<OrmModel.SyncState>>) (oldValue, newValue) ->
                getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the registration from onResume so events are not delivered while the fragment is
        // paused.
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    /**
     * Обновляет список после успешного выполнения команды GetCommand.
     */
    @Override
    public void onServiceCallback(int requestCode, Intent requestData, int resultCode, Bundle resultData) {
        // Both conditions must hold: failed results and results of other command types leave the
        // list untouched.
        if (resultCode == BaseCommand.RESULT_SUCCESS && SyncService.instance().check(requestData, GetCommand.class)) {
            invalidate();
        }
    }
}
