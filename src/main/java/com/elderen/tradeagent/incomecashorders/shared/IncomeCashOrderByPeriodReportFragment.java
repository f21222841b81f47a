/*
 * Shows a two-column report of income cash order totals per partner, filtered by organization,
 * period and posting state, and lets the user open one partner's detail or print the report. The
 * filters live in five static preferences. FilterDialog writes them as its controls change, and
 * onResume registers observers on the same preferences so each change reloads the grid's adapter.
 * The adapter is given four statements: the select groups cash orders by partner and applies the
 * filters, the search adds a text condition, the sort orders by one of two aliased columns, and
 * the result wraps the whole query to compute the footer total. PrintTemplateSelectionDialog reads
 * the rows already loaded in the parent grid and passes them to a print template.
 */
package com.elderen.tradeagent.incomecashorders.shared;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRawQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;
import com.elderen.tradeagent.core.helpers.PrintHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.elderen.tradeagent.partners.shared.fragments.PartnerIncomeCashOrderByPeriodReportFragment;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid fragment whose rows are raw query results read by the SQL aliases partner, partner_name,
 * partner_search_name and income_cash_order_amount. The table view, row clicks, sorting, the
 * footer total and printing all read rows by these names, so renaming an alias in the select
 * statement must be matched in each of those places.
 */
public class IncomeCashOrderByPeriodReportFragment extends OrmGridFragment<OrmRawResult> {

    /**
     * Each filter preference is keyed by this class's full name plus a suffix, so it is stored
     * apart from other reports. A null organization adds no organization condition, so orders of
     * every organization are summed.
     */
    public static final OrmPreference.OrmModelPreference<OrmOrganization> FilterOrganization = new OrmPreference.OrmModelPreference<>(IncomeCashOrderByPeriodReportFragment.class.getName() + ":filter:organization", null);
    /**
     * Defaults to Today. Only OrmPeriod.Period makes the query read FilterPeriodFrom and
     * FilterPeriodTo; the other values compute their bounds from the current time.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, IncomeCashOrderByPeriodReportFragment.class.getName() + ":filter:period", OrmPeriod.Today);
    /**
     * Lower bound used only with the Period choice. The dialog stores it at the start of the
     * picked day, and null removes the lower bound from the query.
     */
    public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom = new OrmPreference.OrmDateTimePreference(IncomeCashOrderByPeriodReportFragment.class.getName() + ":filter:periodFrom", null);
    /**
     * Upper bound used only with the Period choice. The dialog stores it at 23:59:59.999 of the
     * picked day, and null removes the upper bound.
     */
    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference(IncomeCashOrderByPeriodReportFragment.class.getName() + ":filter:periodTo", null);
    /**
     * Defaults to true, which adds posted = true to the query. The same value is also passed to
     * the partner detail screen.
     */
    public static final OrmPreference.OrmBooleanPreference FilterShowOnlyPosted = new OrmPreference.OrmBooleanPreference(IncomeCashOrderByPeriodReportFragment.class.getName() + ":filter:show_only_posted", true);

    /**
     * Edits the filter preferences directly: each control writes its preference as soon as it
     * changes, so the grid reloads through its observers while the dialog is still open, and there
     * is no separate apply step.
     */
    public static class FilterDialog extends OrmDialogFragment {
        public static FilterDialog newInstance() {
            FilterDialog dialogFragment = new FilterDialog();
            return dialogFragment;
        }

        /**
         * Picker kept in the dialog's value store so the period-to field can pick up the one
         * created for period-from; it is null until a date field has been clicked.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }

        /**
         * These getters and setters use the same string keys as the OrmMapObservable bindings in
         * onViewCreated. If a key changes on one side only, the control loses its link to its
         * value.
         */
        private OrmOrganization getOrganization() {
            return getValue("organization");
        }

        private void setOrganization(OrmOrganization value) {
            setValue("organization", value);
        }

        private OrmPeriod getPeriod() {
            return getValue("period");
        }

        private void setPeriod(OrmPeriod value) {
            setValue("period", value);
        }

        private DateTime getPeriodFrom() {
            return getValue("periodFrom");
        }

        private void setPeriodFrom(DateTime value) {
            setValue("periodFrom", value);
        }

        private DateTime getPeriodTo() {
            return getValue("periodTo");
        }

        private void setPeriodTo(DateTime value) {
            setValue("periodTo", value);
        }

        /**
         * Falls back to true when nothing is stored under the key, which matches the preference
         * default.
         */
        private boolean isShowOnlyPosted() {
            return getValue("showOnlyPosted", true);
        }

        private void setShowOnlyPosted(boolean value) {
            setValue("showOnlyPosted", value);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_income_cash_order_list_by_period_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Copies the current filters into the value store that the controls bind to through
            // getDataHolder(), so each control opens showing the saved filter.
            setOrganization(FilterOrganization.get());
            setPeriod(FilterPeriod.get());
            setPeriodFrom(FilterPeriodFrom.get());
            setPeriodTo(FilterPeriodTo.get());
            setShowOnlyPosted(FilterShowOnlyPosted.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(v -> {
                getDialog().dismiss();
            });

            OrmSpinnerView spOrganization = view.findViewById(R.id.sp_organization);
            OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
            OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
            OrmCheckBoxView cbShowOnlyPosted = view.findViewById(R.id.cb_show_only_posted);

            // The organization list holds only catalog elements (element_type ELEMENT), ordered by
            // search_name.
            OrmListSpinnerAdapter<OrmOrganization> spinnerAdapterWarehouse = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            spinnerAdapterWarehouse.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {

                @Override
                public List<OrmOrganization> select(List<OrmOrganization> list) throws Exception {
                    OrganizationDao organizationDao = ProjectHelper.instance().getDao(OrmOrganization.class);
                    QueryBuilder<OrmOrganization, UUID> queryBuilder = organizationDao.queryBuilder();
                    queryBuilder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    queryBuilder.orderBy("search_name", true);
                    return queryBuilder.query();
                }
            });
            spinnerAdapterWarehouse.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The spinner gets its adapter and its binding only after the list has loaded
            // asynchronously.
            spinnerAdapterWarehouse.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    // The nothing-selected wrapper adds a "not selected" entry. That entry maps to
                    // a null organization and so to no organization filter.
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(spinnerAdapterWarehouse, getActivity(), OrmOrganization.class, getString(R.string.msg_not_selected), true));
                    spOrganization.register(new OrmMapObservable<>(getDataHolder(), "organization"), (oldValue, newValue) -> FilterOrganization.set((OrmOrganization) newValue), null);
                }

                @Override
                public void onError(Throwable e) {
                }
            });

            OrmListSpinnerAdapter<OrmPeriod> pAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            pAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {

                @Override
                public List<OrmPeriod> select(List<OrmPeriod> list) {
                    // Period choices come straight from the enumeration, without a database query.
                    return OrmEnumeration.enumListByType(OrmPeriod.class);
                }
            });
            pAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            pAdapter.reload().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    spPeriod.setAdapter(pAdapter);
                    // Besides saving the preference, the listener shows the from/to fields only
                    // for OrmPeriod.Period and hides them for any other value or for null.
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), (oldValue, newValue) -> {
                        FilterPeriod.set((OrmPeriod) newValue);

                        if (((OrmPeriod) newValue) != null && ((OrmPeriod) newValue).equals(OrmPeriod.Period)) {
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

            // Sets the initial visibility from the saved preference, because the period listener
            // that toggles visibility is bound only after the period adapter finishes loading.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodFrom.setVisibility(View.VISIBLE);
            } else {
                tilPeriodFrom.setVisibility(View.GONE);
            }
            // The field shows the date through OrmDateFormatter and writes changes back to
            // FilterPeriodFrom. Clicking it opens a picker instead of allowing text entry.
            etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"), (oldValue, newValue) -> FilterPeriodFrom.set((DateTime) newValue), new OrmDateFormatter());
            etPeriodFrom.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dateTimePicker = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period),
                                getString(R.string.action_ok),
                                getString(R.string.action_cancel),
                                getString(R.string.action_clear),
                                Locale.getDefault().getLanguage());

                dateTimePicker.startAtCalendarView();

                // The picker opens on the saved lower bound, or on the current time when none is
                // set.
                DateTime calendar = FilterPeriodFrom.get();

                dateTimePicker.setDefaultDateTime((calendar != null ? calendar : DateTime.now()).toDate());

                dateTimePicker.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {

                    // The clear button removes the lower bound: the preference and the bound value
                    // both become null, so the query drops its >= condition.
                    @Override
                    public void onNeutralButtonClick(Date date) {
                        FilterPeriodFrom.set(null);
                        setPeriodFrom(null);
                    }

                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Snaps to 00:00:00.000 of the picked day so the whole day is included;
                        // picking 15:30 still stores the start of that day.
                        DateTime calendar = new DateTime(date).withTimeAtStartOfDay();

                        FilterPeriodFrom.set(calendar);
                        setPeriodFrom(calendar);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }
                });

                // Stored so that a later click on the period-to field can take it from the value
                // store.
                setDatePickerDialog(dateTimePicker);

                dateTimePicker.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
            });

            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }
            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), (oldValue, newValue) -> FilterPeriodTo.set((DateTime) newValue), new OrmDateFormatter());
            etPeriodTo.setOnClickListener(v -> {
                // Uses the stored picker when one exists and builds a new one only otherwise. The
                // listener and the default date are then set for the upper bound.
                SwitchDateTimeDialogFragment dateTimePicker = getDatePickerDialog();

                if (dateTimePicker == null) {
                    dateTimePicker = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel),
                            getString(R.string.action_clear),
                            Locale.getDefault().getLanguage());
                }

                dateTimePicker.startAtCalendarView();
                dateTimePicker.set24HoursMode(false);

                // The picker opens on the saved upper bound, or on the current time when none is
                // set.
                DateTime calendar = FilterPeriodTo.get();

                dateTimePicker.setDefaultDateTime((calendar != null ? calendar : DateTime.now()).toDate());

                dateTimePicker.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clearing removes the upper bound, so the query drops its <= condition.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }

                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // Snaps to the last millisecond of the picked day. With the same day
                        // picked for both bounds, the range covers 00:00:00.000 to 23:59:59.999 of
                        // that day.
                        DateTime calendar = new DateTime(date).withTime(23, 59, 59, 999);

                        FilterPeriodTo.set(calendar);
                        setPeriodTo(calendar);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }
                });

                setDatePickerDialog(dateTimePicker);

                dateTimePicker.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });

            // Unchecking stores false, which removes the posted condition so unposted orders are
            // counted too.
            cbShowOnlyPosted.register(new OrmMapObservable(getDataHolder(), "showOnlyPosted"), (oldValue, newValue) -> FilterShowOnlyPosted.set((boolean) newValue), null);
        }
    }

    /**
     * Lists print templates and prints the parent grid's rows with the chosen one. It must be
     * shown as a child of the report grid, because it reads the rows through getParentFragment().
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {
        public static PrintTemplateSelectionDialog newInstance() {
            PrintTemplateSelectionDialog dialogFragment = new PrintTemplateSelectionDialog();
            return dialogFragment;
        }

        private List<OrmPrintTemplate> getPrintTemplateList() {
            return getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> value) {
            setValue("printTemplateList", value);
        }

        public OrmGridFragment<OrmRawResult> getFragment() {
            // A parent fragment that is not an OrmGridFragment makes this cast throw
            // ClassCastException.
            return (OrmGridFragment<OrmRawResult>) getParentFragment();
        }

        /**
         * Copies the rows currently loaded in the parent's adapter into a new collection. With no
         * parent it returns an empty collection, which prints a report with no items and a zero
         * total.
         */
        private OrmCollection<OrmRawResult> getReportItemList() {
            OrmGridFragment<OrmRawResult> fragment = getFragment();

            if (fragment != null) {
                return new OrmCollection<>(fragment.getAdapter().getItemList());
            }

            return new OrmCollection<>();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener(v -> {
                getOrmActivity().dismissDialog();
            });

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();

            // Only the predefined template named IncomeCashOrderByPeriodReport is offered. It is
            // looked up when no list is cached yet, and the result is stored in the value store
            // for later calls.
            if (printTemplateList == null || printTemplateList.isEmpty()) {
                try {
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);

                    OrmPrintTemplate printTemplatePredefined = printTemplateDao.getPredefined("IncomeCashOrderByPeriodReport");

                    printTemplateList = new ArrayList<>();
                    printTemplateList.add(printTemplatePredefined);

                    setPrintTemplateList(printTemplateList);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);

            // Labels are added in the same order as the cached list, so a clicked position indexes
            // that list directly.
            if (printTemplateList != null && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplateList) {
                    adapter.add(StringHelper.toString(printTemplate));
                }
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                try {
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    OrmPrintTemplate printTemplate = getPrintTemplateList().get(position);

                    // Any template other than that predefined one does nothing on click except
                    // close the dialog.
                    if (printTemplate.isPredefined() && printTemplate.getPredefinedName().equals("IncomeCashOrderByPeriodReport")) {
                        Map<String, Object> data = new HashMap<>();

                        // Running total built from the same trimmed values printed on each row, so
                        // the printed total matches the sum of the printed lines.
                        OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

                        OrmCollection<OrmRawResult> itemList = getReportItemList();

                        List<Map<String, Object>> incomeCashOrderByPeriodItemList = new ArrayList<>(itemList.size());

                        for (int i = 0; i < itemList.size(); i++) {
                            OrmRawResult item = itemList.get(i);

                            Map<String, Object> incomeCashOrderByPeriodItem = new HashMap<>();
                            incomeCashOrderByPeriodItem.put("partnerName", item.get("partner_name"));

                            // The cast needs the raw value to be a non-null Double. The select
                            // computes this column with total(), which returns a real number for
                            // each group.
                            double incomeCashOrderAmount = (double) item.get("income_cash_order_amount");

                            OrmCurrencyNumber incomeCashOrderAmountFormatted = OrmCurrencyNumber.valueOf(incomeCashOrderAmount).trim();

                            incomeCashOrderByPeriodItem.put("amount", incomeCashOrderAmountFormatted);
                            incomeCashOrderByPeriodItemList.add(incomeCashOrderByPeriodItem);

                            amount = amount.add(incomeCashOrderAmountFormatted);
                        }

                        // The template receives the keys reportDate, reportAmount and
                        // reportItemList, and each item carries partnerName and amount. Renaming
                        // any of these changes what the template can read.
                        data.put("reportDate", new DateTime());
                        data.put("reportAmount", amount.trim());
                        data.put("reportItemList", incomeCashOrderByPeriodItemList);

                        String template = printTemplateDao.compile(printTemplate, data);

                        // The template's string form also serves as the title passed to the print
                        // call.
                        PrintHelper.print(getOrmActivity(), StringHelper.toString(printTemplate), template);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A database failure is shown to the user as a long toast with the exception's
                    // message.
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // Runs after success and after failure alike, so the dialog always closes
                    // after one click.
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Configures the raw-query adapter (how rows render, what a click does, and the statements
        // for selection, search, sorting and the footer total) and the empty-state view.
        setHasOptionsMenu(true);

        OrmRawQueryRecyclerAdapter adapter = new OrmRawQueryRecyclerAdapter(getActivity());
        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {

            @Override
            public int getColumnCount() {
                // Two table columns: the partner name, or the unavailable string when the left
                // join found no partner, and the summed amount.
                return 2;
            }

            @Override
            public String getColumnValue(Context context, OrmRawResult item, int column) {
                switch (column) {
                    case 0:
                        return StringHelper.toString(item.get("partner_name"), R.string.unavailable);

                    case 1:
                        return NumberHelper.standartFormat(item.get("income_cash_order_amount"));
                }

                return null;
            }
        });
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmRawResult>() {

            // Opens the partner's detail report in ContainerActivity. A null or empty partner id,
            // or an id with no partner row, makes the click do nothing.
            @Override
            public void onClick(OrmRawResult item, View view, int position) {
                try {
                    PartnerDao partnerDao = ProjectHelper.instance().getDao(OrmPartner.class);

                    String partnerId = item.get("partner");
                    OrmPartner partner = partnerId != null && !partnerId.isEmpty() ? partnerDao.queryForId(partnerId) : null;

                    if (partner != null) {
                        Bundle arguments = new Bundle();
                        // ContainerActivity receives the fragment class to host, a title, the
                        // partner and the posting filter as bundle arguments.
                        BundleHelper.put(getActivity(), arguments, "fragmentClasses", PartnerIncomeCashOrderByPeriodReportFragment.class.getName());
                        BundleHelper.put(getActivity(), arguments, "title", StringHelper.toString(partner, R.string.unavailable));

                        BundleHelper.put(getActivity(), arguments, "partner", partner);

                        BundleHelper.put(getActivity(), arguments, "showOnlyPosted", FilterShowOnlyPosted.get());

                        Intent intent = new Intent(getActivity(), ContainerActivity.class);
                        intent.putExtras(arguments);

                        startActivity(intent);
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<?, UUID>>() {

            @Override
            public QueryBuilder<?, UUID> select(QueryBuilder<?, UUID> builder) throws Exception {
                ProjectHelper projectHelper = ProjectHelper.instance();

                IncomeCashOrderDao incomeCashOrderDao = projectHelper.getDao(OrmIncomeCashOrder.class);
                PartnerDao partnerDao = projectHelper.getDao(OrmPartner.class);

                QueryBuilder<OrmIncomeCashOrder, UUID> incomeCashOrderBuilder = incomeCashOrderDao.queryBuilder();
                // These aliases are the column names that the rest of the fragment reads. total()
                // yields 0.0 instead of null when every amount in a group is null.
                incomeCashOrderBuilder.selectRaw(
                        "`income_cash_order`.`partner` AS partner",
                        "`partner`.`name` AS partner_name",
                        "`partner`.`search_name` AS partner_search_name",

                        "total(`income_cash_order`.`amount`) AS income_cash_order_amount"
                );
                // A LEFT join keeps orders whose partner has no matching row; such a group has a
                // null partner_name.
                incomeCashOrderBuilder.join("partner", "id", partnerDao.queryBuilder(), QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);
                incomeCashOrderBuilder.groupByRaw("`income_cash_order`.`partner`");
                incomeCashOrderBuilder.groupByRaw("`partner`.`name`");
                incomeCashOrderBuilder.groupByRaw("`partner`.`search_name`");

                // Deleted orders are always excluded. Each later filter is added after and(), so
                // the conditions combine as deleted = false AND posted AND organization AND the
                // date bounds.
                Where<OrmIncomeCashOrder, UUID> where = incomeCashOrderBuilder.where();
                where.eq("deleted", false);

                if (FilterShowOnlyPosted.get()) {
                    where.and();
                    where.eq("posted", true);
                }

                OrmOrganization organization = FilterOrganization.get();

                if (organization != null) {
                    where.and();
                    where.eq("organization", organization);
                }

                // Turns the period into a closed millisecond range. Today at 14:20 gives
                // 00:00:00.000 to 23:59:59.999 of today. Week on a Wednesday gives Monday 00:00 to
                // Sunday 23:59:59.999, because Joda's day of week runs Monday to Sunday. Month
                // gives day 1 to the month's last day, for example day 30 in a 30-day month.
                OrmPeriod period = FilterPeriod.get();

                if (period != null) {
                    DateTime periodFrom = null;
                    DateTime periodTo = null;

                    if (period.equals(OrmPeriod.Today)) {
                        periodFrom = DateTime.now().withTimeAtStartOfDay();
                        periodTo = DateTime.now().withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Yesterday)) {
                        periodFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                        periodTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Week)) {
                        periodFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
                        periodTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Month)) {
                        periodFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                        periodTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);

                    } else if (period.equals(OrmPeriod.Period)) {
                        // For a custom Period either bound can be null, which leaves that side of
                        // the range open.
                        periodFrom = FilterPeriodFrom.get();
                        periodTo = FilterPeriodTo.get();
                    }

                    // Bounds are written into the SQL as epoch milliseconds from getMillis();
                    // Locale.US keeps the number in plain ASCII digits.
                    if (periodFrom != null) {
                        where.and();
                        where.raw(String.format(Locale.US, "`income_cash_order`.`created_at` >= %d", periodFrom.getMillis()));
                    }

                    if (periodTo != null) {
                        where.and();
                        where.raw(String.format(Locale.US, "`income_cash_order`.`created_at` <= %d", periodTo.getMillis()));
                    }
                }
                return incomeCashOrderBuilder;
            }
        });
        adapter.setSearchingStatement(new OrmSearchStatement<QueryBuilder<?, UUID>>() {

            @Override
            public QueryBuilder<?, UUID> search(QueryBuilder<?, UUID> builder) throws Exception {
                // Adds a text condition only when the search text is non-empty. Spaces become %
                // wildcards, so "ab cd" becomes the pattern %ab%cd%.
                if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                    ProjectHelper projectHelper = ProjectHelper.instance();

                    ContactInformationDao contactInformationDao = projectHelper.getDao(OrmContactInformation.class);

                    QueryBuilder<OrmContactInformation, UUID> contactInformationBuilder = contactInformationDao.queryBuilder();
                    // Subquery of partner ids whose contact information matches the text. Its
                    // SelectArg appears as a ? inside the SQL string inlined below, which is why
                    // three arguments are bound: that placeholder first, then search_name, then
                    // sequence_number, all with the same pattern.
                    contactInformationBuilder.selectRaw("owner_id").where()
                            .eq("owner_type", "OrmPartner")
                            .and()
                            .like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // Appends to any where clause the select statement has already built.
                    Where<?, UUID> where = WhereClauses.where(builder, false);

                    // AND is added only when conditions are already on the clause stack, so a lone
                    // search condition gets no leading AND.
                    if (WhereClauses.getClauseStackLevel(where) > 0) {
                        where.and();
                    }

                    where.raw(String.format(Locale.getDefault(), "(%s OR %s OR %s)",
                            "`income_cash_order`.`partner` IN (" + contactInformationBuilder.prepareStatementString() + ")",
                            "`partner`.`search_name` LIKE ?",
                            "`partner`.`sequence_number` LIKE ?"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%"),
                            new SelectArg(SqlType.STRING, "%" + conditions.text().replace(" ", "%") + "%")
                    );
                }
                return builder;
            }
        });
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<?, UUID>>() {

            // The two sortable columns map to the aliases partner_search_name and
            // income_cash_order_amount, so sorting uses the grouped values.
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int index) {
                switch (index) {
                    case 0:
                        return getResources().getString(R.string.field_partner);

                    case 1:
                        return getResources().getString(R.string.field_amount);

                    default:
                        // Only indexes 0 and 1 exist; any other index throws.
                        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
                }
            }

            @Override
            public QueryBuilder<?, UUID> sort(QueryBuilder<?, UUID> query) throws Exception {
                // With no sort conditions the order is column 0 descending, that is ORDER BY
                // partner_search_name DESC.
                int columnIndex = conditions != null ? conditions.index() : 0;
                boolean ascending = conditions != null ? conditions.ascending() : false;

                switch (columnIndex) {
                    case 0:
                        query.orderByRaw("partner_search_name " + (!ascending ? "DESC" : "ASC"));
                        break;

                    case 1:
                        query.orderByRaw("income_cash_order_amount " + (!ascending ? "DESC" : "ASC"));
                        break;

                    default:
                        throw new IndexOutOfBoundsException("Index " + columnIndex  + " out of bounds!");
                }

                return query;
            }
        });
        // Computes the footer total by wrapping the fully built report query as a subquery and
        // summing its income_cash_order_amount column. The cursor stays open from result() until
        // getResult() reads it, and is closed on the next result() or on release().
        adapter.setResultStatement(new OrmResultStatement<QueryBuilder<?, UUID>>() {

            // Holds the one-row total; it is null before the first result() and after release().
            private Cursor cursor;

            @Override
            public int getResultCount() {
                return 2;
            }

            @Override
            public String getResult(int index) throws Exception {
                switch (index) {
                    case 0:
                        return getString(R.string.field_total);

                    case 1:
                        // Reads column 0 of the one-row cursor; without a cursor the footer shows
                        // 0.
                        double incomeCashOrderAmount = 0;

                        if (cursor != null) {
                            incomeCashOrderAmount = cursor.getDouble(0);
                        }

                        return NumberHelper.standartFormat(incomeCashOrderAmount);
                }

                return null;
            }

            @Override
            public void result(QueryBuilder<?, UUID> query) throws Exception {
                StatementBuilder.StatementInfo statementInfo = query.prepareStatementInfo();
                // If the grouped query returns rows of 150.0 and 50.0, the outer query yields
                // 200.0. With no rows, total() and ifnull together give 0 rather than null.
                String querySql = "SELECT ifnull(total(income_cash_order_amount), 0) FROM(" + statementInfo.getStatement();
                List<ArgumentHolder> argList = statementInfo.getArgList();
                // The inner statement's bound arguments, such as search patterns, are passed as
                // strings in their original order, because rawQuery takes String[] arguments.
                String[] args = new String[argList.size()];
                for (int i = 0; i < argList.size(); i++) {
                    args[i] = String.valueOf(argList.get(i).getSqlArgValue());
                }
                querySql += ") LIMIT 1;";

                // Closes the previous cursor before replacing it, so each result() leaves at most
                // one cursor open.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }

                cursor = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase().rawQuery(querySql, args);
                // Positions the cursor on its only row so getResult can read it without moving.
                cursor.moveToFirst();
            }

            @Override
            public void release() {
                // Closes the footer cursor and clears the field so a later getResult falls back to
                // 0.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = null;
                }
            }
        });

        setAdapter(adapter);
        // Empty state shows a clipboard icon, a title built from this report's title, and a fixed
        // subtitle.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .colorRes(R.color.secondary_text)
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The outer-class qualifier is needed: a bare getTitle() here would call this
                // adapter's own getTitle and recurse.
                return getString(R.string.format_empty_title, IncomeCashOrderByPeriodReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_income_cash_order_list_by_period_empty_subtitle);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The table layout provides content_container. The card grid is inflated separately, takes
        // this fragment's enabled state, and is inserted into that container.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View contentView = inflater.inflate(R.layout.fragment_card_grid, container, false);
        contentView.setEnabled(isEnabled());

        ViewGroup contentContainer = view.findViewById(R.id.content_container);
        contentContainer.addView(contentView);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.income_cash_order_list_by_period_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The filter item opens FilterDialog and the print item opens the template picker; any
        // other item is handled by the base class.
        switch (menuItem.getItemId()) {
            case R.id.menu_action_filter:
                FilterDialog filterDialog = FilterDialog.newInstance();
                showDialog(filterDialog);

                return true;

            case R.id.print:
                clearFocus();

                PrintTemplateSelectionDialog printTemplateSelectionDialog = PrintTemplateSelectionDialog.newInstance();
                showDialog(printTemplateSelectionDialog);

                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each filter preference gets an observer that reloads the grid, so changes made in
        // FilterDialog show immediately.
        registerObserver(FilterOrganization, (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
        registerObserver(FilterPeriod, (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
        registerObserver(FilterPeriodFrom, (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
        registerObserver(FilterPeriodTo, (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
        registerObserver(FilterShowOnlyPosted, (oldValue, newValue) -> {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        });
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_income_cash_orders_by_period);
    }

    @Override
    public void onServiceCallback(int action, Intent intent, int resultCode, Bundle data) {
        // Reloads only when a successful GetCommand sync reports back; other commands and failed
        // results leave the grid as it is.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            if (resultCode == BaseCommand.RESULT_SUCCESS) {
                invalidate();
            }
        }
    }
}
