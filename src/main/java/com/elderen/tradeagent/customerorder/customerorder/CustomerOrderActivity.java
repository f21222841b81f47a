/*
 * Edits one customer order held in the activity's value store under "object". It shows a detail
 * tab and a product-item tab in a ViewPager2 backed by retained fragments. Menu actions write,
 * post or unpost the order through makePosted, which validates both fragments, recomputes the
 * amount from the product items and saves through the customer-order DAO. exit hands the order
 * back as the activity result. Printing requires a posted, saved order before
 * PrintTemplateSelectionDialog compiles a chosen template against a variable map. Back navigation
 * lets each fragment consume the press first, then asks about unsaved changes.
 */
package com.elderen.tradeagent.customerorder.customerorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;
import com.elderen.tradeagent.core.helpers.PrintHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;
import com.elderen.tradeagent.shared.OrmPreferences;
import com.elderen.tradeagent.shared.fragments.DocumentBaseDialog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fragments, tab index and the order are kept by string key through the inherited
 * getValue/setValue rather than in fields. The order is only read under "object" here, and
 * onCreate finishes the activity when nothing is stored there.
 */
public class CustomerOrderActivity extends OrmActivity {
    /**
     * Null until the pager first creates page 0. handleBackPressed and makePosted call methods on
     * it directly, so both pages must have been created by the pager set up in onCreate.
     */
    private CustomerOrderDetailFragment getDetailFragment() {
        return getValue("detailFragment");
    }
    private void setDetailFragment(CustomerOrderDetailFragment value) {
        setValue("detailFragment", value);
    }
    private CustomerOrderProductItemListFragment getProductItemListFragment() {
        return getValue("productItemListFragment");
    }
    /**
     * The setter's name differs from its getter's, but it writes the same
     * "productItemListFragment" key that getProductItemListFragment reads.
     */
    private void setProductItemsFragment(CustomerOrderProductItemListFragment value) {
        setValue("productItemListFragment", value);
    }
    private int getTabIndex() {
        // Falls back to 0, which is the detail tab, when no index is stored.
        return getValue("tabIndex", 0);
    }
    private void setTabIndex(int value) {
        setValue("tabIndex", value);
    }
    private OrmCustomerOrder getCustomerOrder() {
        return getValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without an order there is nothing to edit, so the user sees a toast and the activity
        // closes before any views or pager are set up. The early return stops the rest of onCreate
        // running on a finishing activity.
        if(getCustomerOrder() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Keeps the soft keyboard hidden when the form opens, even if a field inside a fragment
        // takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The title is the order's string form, with R.string.unavailable passed as the second
            // argument. makePosted sets the title again the same way after each save.
            getSupportActionBar().setTitle(StringHelper.toString(getCustomerOrder(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        final ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Fixed at two pages: 0 is the detail form and 1 is the product-item list. The tab
                // mediator labels exactly these two positions.
                return 2;
            }
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        // Reuses the fragment stored under its key when one exists, so the
                        // instance the activity's getters return is the same one the pager shows.
                        // Both validate and onBackPressed act on that shared instance.
                        CustomerOrderDetailFragment fragment = getDetailFragment();
                        if(fragment == null) {
                            fragment = new CustomerOrderDetailFragment();
                            // setRetainInstance(true) keeps the fragment object, and any edits it
                            // holds, across configuration changes instead of recreating it.
                            fragment.setRetainInstance(true);
                            setDetailFragment(fragment);
                        }
                        return fragment;
                    }
                    case 1: {
                        CustomerOrderProductItemListFragment fragment = getProductItemListFragment();
                        if(fragment == null) {
                            fragment = new CustomerOrderProductItemListFragment();
                            fragment.setRetainInstance(true);
                            setProductItemsFragment(fragment);
                        }
                        return fragment;
                    }
                }
                // Not reached while getItemCount returns 2, because the pager only asks for
                // positions 0 and 1.
                return null;
            }
        });

        // Restores the stored tab; with nothing stored the pager opens on the detail page (index
        // 0).
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the item count (2), so the pager builds and keeps both pages. This lets
        // makePosted validate the product-item fragment even when the user never opened that tab.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // The label callback maps position 0 to the order title string and position 1 to the
            // plural product-item string. attach() then links the tabs to the pager's pages.
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> {
                        switch (position) {
                            case 0: {
                                tab.setText(StringHelper.toString(getResources().getString(R.string.document_customer_order), R.string.unavailable));
                                break;
                            }
                            case 1: {
                                tab.setText(StringHelper.toString(getResources().getString(R.string.document_customer_order_product_item_plural), R.string.unavailable));
                                break;
                            }
                        }
                    }
            );
            mediator.attach();
        }
    }
    @Override
    public void handleBackPressed() {
        // Each fragment gets the back press first, detail before product items. If either returns
        // true, the press is consumed and the activity neither prompts nor closes.
        if (getDetailFragment().onBackPressed())
            return;
        if (getProductItemListFragment().onBackPressed())
            return;

        OrmCustomerOrder customerOrder = getCustomerOrder();
        // The save prompt appears only when the order has unsaved changes. A clean order closes
        // straight away with RESULT_CANCELED.
        if (customerOrder.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            builder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(customerOrder)));
            builder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(customerOrder)));
            // Save checks canEdit first; a refusal shows a snackbar and leaves the dialog's choice
            // unapplied. It then saves in WRITE mode, which does not schedule a sync, and exit
            // returns RESULT_OK with the order. Any failure, including a validation failure, shows
            // an error dialog and keeps the activity open.
            builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                    if (!dao.canEdit(customerOrder)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    makePosted(DocumentDao.PostMode.WRITE);

                    exit();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    AlertDialog.Builder subBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    subBuilder.setTitle(R.string.error);
                    subBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    subBuilder.setNeutralButton(R.string.action_ok, null);

                    subBuilder.show();
                }
            });
            // Discarding leaves without calling makePosted, so the in-memory edits are never saved
            // and the caller receives RESULT_CANCELED with no data.
            builder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            // A null listener only dismisses the prompt, so the user stays on the form with the
            // changes intact.
            builder.setNeutralButton(R.string.action_cancel, null);

            builder.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Lists the print templates that target customer orders and prints the tapped one for the
     * order passed to newInstance. The activity's showDialog opens it and dismissDialog closes it.
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {
        public static PrintTemplateSelectionDialog newInstance(OrmCustomerOrder customerOrder) {
            PrintTemplateSelectionDialog dialog = new PrintTemplateSelectionDialog();

            Bundle arguments = new Bundle();
            // Stores the order under "customerOrder", the same key getCustomerOrder reads back.
            BundleHelper.put(null, arguments, "customerOrder", customerOrder);

            dialog.setArguments(arguments);
            return dialog;
        }
        private OrmCustomerOrder getCustomerOrder() {
            return getValue("customerOrder");
        }

        private List<OrmPrintTemplate> getPrintTemplateList() {
            // Holds the queried templates. Click handling indexes this list by row position, so
            // its order must match the adapter's rows.
            return getValue("printTemplateList");
        }
        private void setPrintTemplateList(List<OrmPrintTemplate> value) {
            setValue("printTemplateList", value);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            toolbar.setNavigationOnClickListener((v) -> getOrmActivity().dismissDialog());

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();
            // Queries only when no list is held yet. An empty result counts as missing, so the
            // query runs again the next time the view is created.
            if(printTemplateList == null || printTemplateList.isEmpty())
            {
                try {
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = printTemplateDao.queryBuilder();
                    Where<OrmPrintTemplate, UUID> where = queryBuilder.where();
                    where.eq("internal", false).and().like("target_model_list", new String[]{"OrmCustomerOrder"});
                    queryBuilder.orderBy("search_name", true);
                    printTemplateList = queryBuilder.query();
                    setPrintTemplateList(printTemplateList);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }

            // Rows are added in list order, one per template, so a clicked position p selects
            // getPrintTemplateList().get(p). For example, a tap on the second row prints the
            // template at index 1.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getOrmActivity(), R.layout.spinner_item_dropdown);
            if(printTemplateList != null && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplateList)
                    adapter.add(StringHelper.toString(printTemplate));
            }

            NonScrollListView list = view.findViewById(R.id.list);
            list.setAdapter(adapter);
            // Builds the template variables from the current order: the order itself, the amount
            // in words, the discount, whether the organization uses VAT, and the VAT amounts
            // grouped by rate.
            list.setOnItemClickListener((parent, view1, position, id) -> {
                try {
                    ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    OrmPrintTemplate template = getPrintTemplateList().get(position);
                    Map<String, Object> variables = new HashMap<>();
                    variables.put("object", getCustomerOrder());
                    // The words come from the stored amount, which makePosted recomputes from the
                    // product items before every save. Printing therefore reflects the last saved
                    // total rather than later unsaved edits to the items.
                    variables.put("amountInWords", NumberHelper.russianRubles(getCustomerOrder().getAmount()));
                    variables.put("discountAmount", OrmCustomerOrder.OrmProductItem.fetchDiscount(getCustomerOrder().getProductItemList(), getCustomerOrder().isAmountIncludeVat()));
                    variables.put("useVat", VatRateHelper.isUseVat(getCustomerOrder().getOrganization()));
                    // The discount and VAT helpers both receive isAmountIncludeVat, so they read
                    // item prices the same way makePosted did when it computed the amount. The
                    // template gets the map's entry set, one rate/amount pair per entry.
                    variables.put("vatAmountByRate", OrmCustomerOrder.OrmProductItem.fetchVatAmountByRate(getCustomerOrder().getProductItemList(), getCustomerOrder().isAmountIncludeVat()).entrySet());
                    // Organization contacts are added only when the preference is on; otherwise
                    // the "organizationContactList" key is absent. A null or empty kind list means
                    // all of the organization's contacts, while a non-empty list keeps only
                    // contacts of those kinds.
                    if(OrmPreferences.PrintOrganizationContacts.get()) {
                        List<OrmContactKind> contactKinds = OrmPreferences.PrintOrganizationContactKindList.get();
                        if (contactKinds == null || contactKinds.isEmpty())
                            variables.put("organizationContactList", contactInformationDao.fetchContactInformationList(getCustomerOrder().getOrganization()));
                        else
                            variables.put("organizationContactList", contactInformationDao.fetchContactInformationListByKindList(getCustomerOrder().getOrganization(), contactKinds));
                    }
                    // Compiles the template with the variables into printable content. PrintHelper
                    // then prints it under the order's string form as the title.
                    String content = printTemplateDao.compile(template, variables);
                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getCustomerOrder()), content);
                } catch (SQLException ex) {
                    // Only SQLException is caught here, reported both in the log and in a toast.
                    ex.printStackTrace();
                    Toast.makeText(getOrmActivity(), getString(R.string.error) + ": " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // The dialog closes whether printing succeeded or failed.
                    getOrmActivity().dismissDialog();
                }
            });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the order menu. onPrepareOptionsMenu decides whether its print item is visible.
        inflater.inflate(R.menu.customer_order_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs the template count query each time the menu is prepared. The print item is hidden
        // when no non-internal customer-order template exists, and on a query error its visibility
        // is left as it was.
        try {
            PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
            QueryBuilder<OrmPrintTemplate, UUID> queryBuilder = printTemplateDao.queryBuilder();
            Where<OrmPrintTemplate, UUID> where = queryBuilder.where();
            where.eq("internal", false).and().like("target_model_list", new String[]{"OrmCustomerOrder"});
            MenuItem printMenuItem = menu.findItem(R.id.print);
            printMenuItem.setVisible(queryBuilder.countOf() != 0);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button goes through the back-pressed dispatcher, just as the system
            // back button does.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        } else if (item.getItemId() == R.id.print) {
            clearFocus();
            // An unposted order cannot be printed directly. Continue checks canEdit, posts the
            // order in POST mode (which also schedules a sync) and only then opens the template
            // dialog. The snackbar is shown alongside the dialog.
            if (!getCustomerOrder().isPosted()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_post_data);
                builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {
                    try {
                        CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                        if (!dao.canEdit(getCustomerOrder())) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        makePosted(DocumentDao.PostMode.POST);
                        showDialog(PrintTemplateSelectionDialog.newInstance(getCustomerOrder()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AlertDialog.Builder subBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                        subBuilder.setTitle(R.string.error);
                        subBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                        subBuilder.setNeutralButton(R.string.action_ok, null);

                        subBuilder.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);

                builder.show();

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();

                return true;
            }
            // A posted order with unsaved changes gets the same flow. Continue here also uses POST
            // mode rather than WRITE, so the order is re-posted and synced before printing.
            if (getCustomerOrder().isDirty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.msg_need_to_write_data);
                builder.setPositiveButton(R.string.action_continue, (dialog, which) -> {
                    try {
                        CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                        if (!dao.canEdit(getCustomerOrder())) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        makePosted(DocumentDao.PostMode.POST);
                        showDialog(PrintTemplateSelectionDialog.newInstance(getCustomerOrder()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AlertDialog.Builder subBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                        subBuilder.setTitle(R.string.error);
                        subBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                        subBuilder.setNeutralButton(R.string.action_ok, null);

                        subBuilder.show();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);

                builder.show();

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();

                return true;
            }
            // Only a posted order with no unsaved changes reaches the template dialog without a
            // prompt.
            showDialog(PrintTemplateSelectionDialog.newInstance(getCustomerOrder()));

            return true;
        } else if (item.getItemId() == R.id.document_base) {
            clearFocus();
            // Creating documents from this one requires the order to be posted and saved. Each
            // failed check shows a snackbar and nothing else happens.
            if (!getCustomerOrder().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();

                return true;
            }
            if (getCustomerOrder().isDirty()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();

                return true;
            }
            Bundle arguments = new Bundle();
            // Passes the order and the names of the two document types that may be created from it
            // to DocumentBaseDialog.
            arguments.putParcelable("extras.document", getCustomerOrder());
            arguments.putStringArray("extras.document_type_list", new String[]{
                    "OrmIncomeCashOrder",
                    "OrmSaleOfProducts"
            });
            DocumentBaseDialog fragment = new DocumentBaseDialog();
            fragment.setArguments(arguments);

            showDialog(fragment);

            return true;
        } else if (item.getItemId() == R.id.action_make_posted) {
            clearFocus();
            // Posts in place: checks canEdit, runs makePosted in POST mode and confirms with a
            // snackbar while keeping the form open. Any thrown exception, including a validation
            // failure, becomes an error dialog.
            try {
                CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                if (!dao.canEdit(getCustomerOrder())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.POST);

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);

                builder.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_make_posted_and_exit) {
            clearFocus();
            // Same as posting in place, but exit runs only after makePosted returns without
            // throwing, so a failed post keeps the activity open.
            try {
                CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                if (!dao.canEdit(getCustomerOrder())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.POST);

                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_posting, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);

                builder.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_make_unposted) {
            clearFocus();
            // Unposting also goes through makePosted, so both tabs must still pass validation and
            // the amount is recomputed before the DAO applies UNPOST.
            try {
                CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                if (!dao.canEdit(getCustomerOrder())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.UNPOST);

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_unposting, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);

                builder.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_make_writed) {
            clearFocus();
            // Saves in WRITE mode, so makePosted schedules no sync, and the form stays open.
            try {
                CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                if (!dao.canEdit(getCustomerOrder())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.WRITE);

                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);

                builder.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_make_writed_and_exit) {
            clearFocus();
            // Writes and then exits; as with the other actions, exit is skipped when saving
            // throws.
            try {
                CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
                if (!dao.canEdit(getCustomerOrder())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                makePosted(DocumentDao.PostMode.WRITE);

                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                builder.setNeutralButton(R.string.action_ok, null);

                builder.show();
            }

            return true;
        } else if (item.getItemId() == R.id.action_exit) {
            // Leaves without saving. exit still returns RESULT_OK with the in-memory order,
            // unsaved edits included.
            try {
                exit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void exit() {
        Bundle result = new Bundle();
        // Packs the order under "object", the same key this activity reads its order from, then
        // finishes with RESULT_OK.
        BundleHelper.put(null, result, "object", getCustomerOrder());

        Intent data = new Intent();
        data.putExtras(result);

        setResult(Activity.RESULT_OK, data);
        finish();
    }
    // Validates both tabs, recalculates the amount and saves with the given mode; any mode but WRITE schedules a sync.
    public void makePosted(DocumentDao.PostMode postMode) throws Exception {
        // The detail tab is checked before the product items. The first failure throws a
        // RuntimeException carrying its reason before anything is recomputed or saved.
        OrmValueValidator.ValidationResult masterValidationResult = getDetailFragment().validate();
        if(masterValidationResult.isSuccess() == false)
            throw new RuntimeException(masterValidationResult.getReason());
        OrmValueValidator.ValidationResult detailValidationResult = getProductItemListFragment().validate();
        if(detailValidationResult.isSuccess() == false)
            throw new RuntimeException(detailValidationResult.getReason());
        try {
            CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
            OrmCustomerOrder object = getCustomerOrder();
            // The total is recomputed from the product items on every save, taking into account
            // whether prices include VAT. The stored amount therefore always matches the items
            // saved with it.
            object.setAmount(OrmCustomerOrder.OrmProductItem.fetchAmountWithVat(object.getProductItemList(), object.isAmountIncludeVat()));

            // The DAO persists the order as the given mode requires: WRITE, POST or UNPOST.
            dao.makePosted(object, postMode);

            if (getSupportActionBar() != null) {
                // Refreshes the title from the order after saving, using the same fallback as
                // onCreate.
                getSupportActionBar().setTitle(StringHelper.toString(object, R.string.unavailable));
            }

            if(postMode.equals(DocumentDao.PostMode.WRITE) == false)
                SyncJob.schedule(object);
        } catch (SQLException ex) {
            // SQLException is rethrown unchanged, while any other exception is wrapped with its
            // localized message kept. The callers' error dialogs show that message either way.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }
}
