/*
 * Shows a product grid with price and in-stock data, filtered by organization, warehouse, price
 * type and period choices kept as persistent preferences. The nested filter dialog copies those
 * five preferences into its own value store, binds spinners and a date field to the copies, and
 * writes every user change straight back to the preferences. While resumed, the fragment observes
 * the same preferences, and any change reloads the grid adapter. Tapping a product element opens
 * its detail activity, and a successful Get command from the sync service invalidates the list.
 */
package com.elderen.tradeagent.products.shared.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.products.product.ProductActivity;
import com.elderen.tradeagent.products.shared.viewfactories.ProductWithPriceAndInStockViewFactory;

import io.reactivex.observers.DisposableCompletableObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProductListWithInStockAndPriceFragment extends OrmGridFragment<OrmProduct> {

    /**
     * The five filter preferences are static, so the dialog and the fragment share them. Each key
     * is the class name plus a filter suffix, which keeps them apart from other screens' keys. All
     * default to null except the period, which starts as Today.
     */
    public static final OrmPreference.OrmModelPreference<OrmOrganization> FilterOrganization = new OrmPreference.OrmModelPreference<>(ProductListWithInStockAndPriceFragment.class.getName() + ":filter:organization", null);
    public static final OrmPreference.OrmModelPreference<OrmWarehouse> FilterWarehouse = new OrmPreference.OrmModelPreference<>(ProductListWithInStockAndPriceFragment.class.getName() + ":filter:warehouse", null);
    public static final OrmPreference.OrmModelPreference<OrmPriceType> FilterPriceType = new OrmPreference.OrmModelPreference<>(ProductListWithInStockAndPriceFragment.class.getName() + ":filter:priceType", null);
    public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, ProductListWithInStockAndPriceFragment.class.getName() + ":filter:period", OrmPeriod.Today);
    public static final OrmPreference.OrmDateTimePreference FilterPeriodTo = new OrmPreference.OrmDateTimePreference(ProductListWithInStockAndPriceFragment.class.getName() + ":filter:period_to", null);

    /**
     * All dialog state lives in the value store behind getValue/setValue. The string keys
     * ("organization", "warehouse", "priceType", "period", "periodTo") are the same ones the
     * OrmMapObservable bindings in onViewCreated use. Renaming a key on one side only would break
     * the link between a setter and its control.
     */
    public static class FilterDialog extends OrmDialogFragment {

        /**
         * The picker is kept in the value store so that each click of the date field reuses one
         * instance instead of building a new one.
         */
        private SwitchDateTimeDialogFragment getDatePickerDialog() {
            return getValue("datePickerDialog");
        }

        private void setDatePickerDialog(SwitchDateTimeDialogFragment value) {
            setValue("datePickerDialog", value);
        }

        public static FilterDialog newInstance() {
            return new FilterDialog();
        }

        public OrmOrganization getOrganization() {
            return getValue("organization");
        }

        public void setOrganization(OrmOrganization organization) {
            setValue("organization", organization);
        }

        public OrmWarehouse getWarehouse() {
            return getValue("warehouse");
        }

        public void setWarehouse(OrmWarehouse warehouse) {
            setValue("warehouse", warehouse);
        }

        public OrmPriceType getPriceType() {
            return getValue("priceType");
        }

        public void setPriceType(OrmPriceType priceType) {
            setValue("priceType", priceType);
        }

        private OrmPeriod getPeriod() {
            return getValue("period");
        }

        private void setPeriod(OrmPeriod period) {
            setValue("period", period);
        }

        private DateTime getPeriodTo() {
            return getValue("periodTo");
        }

        private void setPeriodTo(DateTime periodTo) {
            setValue("periodTo", periodTo);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_product_price_in_stock_list_filter, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Seeding the value store from the preferences before any control is bound lets each
            // control show the saved filter as soon as its binding registers.
            setOrganization(FilterOrganization.get());
            setWarehouse(FilterWarehouse.get());
            setPriceType(FilterPriceType.get());
            setPeriod(FilterPeriod.get());
            setPeriodTo(FilterPeriodTo.get());

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.msg_filter);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            // Closing only dismisses the dialog. There is no apply step, because each control has
            // already written its change to the preferences when it was made.
            toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            OrmSpinnerView spOrganization = view.findViewById(R.id.sp_organization);
            OrmSpinnerView spWarehouse = view.findViewById(R.id.sp_warehouse);
            OrmSpinnerView spPriceType = view.findViewById(R.id.sp_price_type);
            OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
            TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
            OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);

            // Each catalog spinner loads only ELEMENT rows, not groups, sorted ascending by
            // search_name. The organization, warehouse and price-type blocks differ only in their
            // model class and binding key.
            OrmListSpinnerAdapter<OrmOrganization> organizationAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmOrganization.class);
            organizationAdapter.setSelectStatement(new OrmSelectStatement<List<OrmOrganization>>() {
                @Override
                public java.util.List<OrmOrganization> select(List<OrmOrganization> items) throws Exception {
                    QueryBuilder<OrmOrganization, UUID> q = ((OrganizationDao) ProjectHelper.instance().getDao(OrmOrganization.class)).queryBuilder();
                    q.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    q.orderBy("search_name", true);
                    return q.query();
                }
            });
            organizationAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            // The adapter is attached and the binding registered only when the reload completes.
            // onError is empty, so a failed load leaves this spinner without an adapter and
            // without a binding.
            organizationAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Wrapping the list in a nothing-selected adapter with the "not selected"
                    // label lets the spinner show a null choice as well as the loaded items.
                    spOrganization.setAdapter(new OrmNothingSelectedSpinnerAdapter(organizationAdapter, getActivity(), OrmOrganization.class, getString(R.string.msg_not_selected), true));
                    // The binding copies the spinner's choice into the value store, and its change
                    // callback stores it in FilterOrganization. The fragment's observer on that
                    // preference then reloads the grid.
                    spOrganization.register(new OrmMapObservable<>(getDataHolder(), "organization"), (oldValue, newValue) -> FilterOrganization.set((OrmOrganization) newValue), null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            OrmListSpinnerAdapter<OrmWarehouse> warehouseAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmWarehouse.class);
            warehouseAdapter.setSelectStatement(new OrmSelectStatement<List<OrmWarehouse>>() {
                @Override
                public List<OrmWarehouse> select(List<OrmWarehouse> items) throws Exception {
                    QueryBuilder<OrmWarehouse, UUID> q = ((WarehouseDao) ProjectHelper.instance().getDao(OrmWarehouse.class)).queryBuilder();
                    q.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    q.orderBy("search_name", true);
                    return q.query();
                }
            });
            warehouseAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            warehouseAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spWarehouse.setAdapter(new OrmNothingSelectedSpinnerAdapter(warehouseAdapter, getActivity(), OrmWarehouse.class, getString(R.string.msg_not_selected), true));
                    spWarehouse.register(new OrmMapObservable<>(getDataHolder(), "warehouse"), (oldValue, newValue) -> FilterWarehouse.set((OrmWarehouse) newValue), null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            OrmListSpinnerAdapter<OrmPriceType> priceTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPriceType.class);
            priceTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPriceType>>() {
                @Override
                public List<OrmPriceType> select(List<OrmPriceType> items) throws Exception {
                    QueryBuilder<OrmPriceType, UUID> q = ((PriceTypeDao) ProjectHelper.instance().getDao(OrmPriceType.class)).queryBuilder();
                    q.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
                    q.orderBy("search_name", true);
                    return q.query();
                }
            });
            priceTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            priceTypeAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPriceType.setAdapter(new OrmNothingSelectedSpinnerAdapter(priceTypeAdapter, getActivity(), OrmPriceType.class, getString(R.string.msg_not_selected), true));
                    spPriceType.register(new OrmMapObservable<>(getDataHolder(), "priceType"), (oldValue, newValue) -> FilterPriceType.set((OrmPriceType) newValue), null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // The period list is built in memory and always holds exactly Today and Period. It
            // gets no nothing-selected wrapper, so the spinner offers no empty choice.
            OrmListSpinnerAdapter<OrmPeriod> periodAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
            periodAdapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>() {
                @Override
                public List<OrmPeriod> select(List<OrmPeriod> items) {
                    List<OrmPeriod> periods = new ArrayList<>();
                    periods.add(OrmPeriod.Today);
                    periods.add(OrmPeriod.Period);
                    return periods;
                }
            });
            periodAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            periodAdapter.reload().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    spPeriod.setAdapter(periodAdapter);
                    // Besides storing the period, this callback shows the end-date field only for
                    // Period and hides it (GONE) for Today or null.
                    spPeriod.register(new OrmMapObservable<>(getDataHolder(), "period"), (oldValue, newValue) -> {
                        FilterPeriod.set((OrmPeriod) newValue);
                        if (newValue != null && newValue.equals(OrmPeriod.Period)) {
                            tilPeriodTo.setVisibility(View.VISIBLE);
                        } else {
                            tilPeriodTo.setVisibility(View.GONE);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

            // The period binding is only registered after an asynchronous reload, so the end-date
            // field's visibility is set here straight away from the stored preference. For
            // example, a saved Period makes the field visible before the spinner is ready.
            if (FilterPeriod.get() != null && FilterPeriod.get().equals(OrmPeriod.Period)) {
                tilPeriodTo.setVisibility(View.VISIBLE);
            } else {
                tilPeriodTo.setVisibility(View.GONE);
            }

            // OrmDateFormatter turns the DateTime in the value store into the field's text. The
            // change callback keeps FilterPeriodTo in step with the store.
            etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), (oldValue, newValue) -> FilterPeriodTo.set((DateTime) newValue), new OrmDateFormatter());
            // Clicking the field opens a date-time picker instead of accepting typed text.
            etPeriodTo.setOnClickListener(v -> {
                SwitchDateTimeDialogFragment dateTimeFragment = getDatePickerDialog();
                // The picker is created only on first use, with title, OK, Cancel and Clear labels
                // and the device language. Later clicks reuse the cached instance and reconfigure
                // it below.
                if (dateTimeFragment == null) {
                    dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(getString(R.string.msg_pick_period), getString(R.string.action_ok), getString(R.string.action_cancel), getString(R.string.action_clear), Locale.getDefault().getLanguage());
                }
                dateTimeFragment.startAtCalendarView();
                dateTimeFragment.set24HoursMode(false);
                DateTime periodTo = FilterPeriodTo.get();
                // The picker opens at the saved end date. When none is saved it opens at the
                // current moment.
                dateTimeFragment.setDefaultDateTime((periodTo == null ? DateTime.now() : periodTo).toDate());
                dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // End of the selected day
                        DateTime selectedPeriodTo = (new DateTime(date)).withTime(23, 59, 59, 999);
                        // The end-of-day value is written both to the preference, which triggers
                        // the grid reload, and to the value store, which refreshes the field's
                        // text. For example, a pick of 14:20 on some day becomes 23:59:59.999 of
                        // that same day.
                        FilterPeriodTo.set(selectedPeriodTo);
                        setPeriodTo(selectedPeriodTo);
                    }

                    @Override
                    public void onNegativeButtonClick(Date date) {

                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral (Clear) button resets the end date to null in both places,
                        // the same way a positive pick sets it.
                        FilterPeriodTo.set(null);
                        setPeriodTo(null);
                    }
                });
                // The picker is stored again on every click. It is the same instance after the
                // first click, so this only matters the first time.
                setDatePickerDialog(dateTimeFragment);
                // The picker is shown through the child fragment manager under a fixed tag.
                dateTimeFragment.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter, its view factory, click handling, query and search statements, group mode
        // and empty state are all configured before super.onCreate is called.
        OrmQueryRecyclerAdapter<OrmProduct> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProduct.class);
        // The view factory receives the period preference objects themselves rather than their
        // current values.
        adapter.setViewFactory(new ProductWithPriceAndInStockViewFactory(FilterPeriod, FilterPeriodTo));
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProduct>() {
            @Override
            public void onClick(OrmProduct selectedItem, View view, int position) {
                // Only ELEMENT rows open the product screen. Taps on any other element type are
                // ignored here.
                if (selectedItem.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                    Bundle bundle = new Bundle();
                    // The tapped product is put into the bundle under the key "object" through
                    // BundleHelper and passed to ProductActivity as intent extras.
                    BundleHelper.put(getActivity(), bundle, "object", selectedItem);
                    Intent intent = new Intent(getActivity(), ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // The select statement returns the incoming query builder unchanged.
        // OrmCatalogQuerySearchStatement is set separately for searching.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProduct, UUID>>() {
            @Override
            public QueryBuilder<OrmProduct, UUID> select(QueryBuilder<OrmProduct, UUID> queryBuilder) throws Exception {
                return queryBuilder;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());
        setShowGroups(true);
        setAdapter(adapter);
        // The empty state shows a 100dp package icon in the fragment's color. Its title and
        // subtitle are both built from getTitle().
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                return ProductListWithInStockAndPriceFragment.this.getString(R.string.format_empty_title, ProductListWithInStockAndPriceFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The subtitle puts the lower-cased screen title into the sync prompt text.
                return ProductListWithInStockAndPriceFragment.this.getString(R.string.msg_perform_sync_empty, (ProductListWithInStockAndPriceFragment.this.getTitle().toLowerCase()));
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The grid's own view is placed inside the content_container of fragment_list. If the base
        // class returns null, the bare root layout is returned.
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ViewGroup contentContainer = root.findViewById(R.id.content_container);
            contentContainer.addView(view);
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The filter menu item is added on top of whatever menu the base class inflated.
        inflater.inflate(R.menu.product_price_in_stock_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_filter) {
            // Picking the filter item opens a fresh FilterDialog, which reads its starting state
            // from the shared preferences.
            showDialog(FilterDialog.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        // The title comes from the platform's context rather than the fragment's, so it can be
        // read even when the fragment is not attached to an activity.
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_products_in_stock_with_prices);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The event bus registration made here is undone in onPause, so this fragment only
        // receives events while it is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
        // Each of the five filter preferences gets an observer that reloads the grid adapter and
        // subscribes a DisposableReloadObserver to the result. These observers are registered
        // again on every resume.
        registerObserver(FilterOrganization, (OrmValueObserver<OrmOrganization>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterWarehouse, (OrmValueObserver<OrmWarehouse>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPriceType, (OrmValueObserver<OrmPriceType>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriod, (OrmValueObserver<OrmPeriod>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
        registerObserver(FilterPeriodTo, (OrmValueObserver<DateTime>) (oldValue, newValue) -> getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume.
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent data, int resultCode, Bundle resultData) {
        // Only a result that is both RESULT_SUCCESS and recognised by SyncService.check as coming
        // from a GetCommand invalidates the list. Failed results and other commands leave it as it
        // is.
        if (resultCode == BaseCommand.RESULT_SUCCESS &&
                SyncService.instance().check(data, GetCommand.class)) {
            invalidate();
        }
    }
}
