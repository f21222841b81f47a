/*
 * Edits one sale-of-products document on a two-tab screen: a detail fragment and a product-item
 * list fragment inside a ViewPager2. The document, both fragments and the tab index are held as
 * keyed values through the base activity's getValue/setValue. Menu actions write, post or unpost
 * through makePosted. makePosted validates both fragments, recomputes the amount, persists through
 * the DAO and schedules a sync unless only writing. exit hands the document back to the caller
 * with RESULT_OK. Printing first requires a posted, unmodified document, then a nested dialog
 * lists print templates, compiles the chosen one into HTML and passes it to PrintHelper.
 */
package com.elderen.tradeagent.salesofproducts.saleofproducts;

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
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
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
 * Host activity; every method past onCreate assumes the document under key "object" is present,
 * since onCreate finishes the activity otherwise.
 */
public class SaleOfProductsActivity extends OrmActivity {


    /**
     * Returns the detail fragment stored under "detailFragment"; it is null until the pager's
     * createFragment runs for position 0 and stores the instance it builds.
     */
    private SaleOfProductsDetailFragment getDetailFragment() {
        return getValue("detailFragment");
    }

    /**
     * Stored so the activity's back handling and makePosted reach the same instance the pager
     * displays.
     */
    private void setDetailFragment(SaleOfProductsDetailFragment value) {
        this.setValue("detailFragment", value);
    }


    /**
     * Returns the product-item list fragment stored under "productItemListFragment", set on first
     * creation of pager position 1.
     */
    private SaleOfProductsProductItemListFragment getProductItemListFragment() {
        return getValue("productItemListFragment");
    }

    private void setProductItemsFragment(SaleOfProductsProductItemListFragment value) {
        this.setValue("productItemListFragment", value);
    }

    /**
     * Tab index with a default of 0 when no value is stored; onCreate reads it once to pick the
     * starting page.
     */
    private int getTabIndex() {
        return getValue("tabIndex", 0);
    }

    private void setTabIndex(int value) {
        this.setValue("tabIndex", value);
    }

    /**
     * The document being edited, read from key "object"; null makes onCreate show a message and
     * close.
     */
    private OrmSaleOfProducts getSaleOfProducts() {
        return getValue("object");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Without a document there is nothing to show, so the activity closes before any view
        // setup; the early return keeps the code below from dereferencing null.
        if (getSaleOfProducts() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Called with both the package barcode item list and the product item list of the document
        // before any fragment is created, so the tabs start from lists already passed through this
        // step.
        OrmSaleOfProducts.OrmPackageBarcodeItem.buildBindingKeys(getSaleOfProducts().getPackageBarcodeItemList(), getSaleOfProducts().getProductItemList());

        // Keeps the soft keyboard closed when the form opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Title is the document's string form, with the unavailable string passed as the
            // fallback.
            getSupportActionBar().setTitle(StringHelper.toString(getSaleOfProducts(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // Position 0 maps to the detail fragment and 1 to the product items; each case reuses the
        // stored instance when one exists and otherwise creates, retains and stores a new one. The
        // getters therefore return the fragments the pager shows.
        viewPager.setAdapter(new FragmentStateAdapter(this) {

            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: {
                        SaleOfProductsDetailFragment fragment = getDetailFragment();
                        if (fragment == null) {
                            fragment = new SaleOfProductsDetailFragment();
                            fragment.setRetainInstance(true);
                            setDetailFragment(fragment);
                        }
                        return fragment;
                    }
                    case 1: {
                        SaleOfProductsProductItemListFragment fragment = getProductItemListFragment();
                        if (fragment == null) {
                            fragment = new SaleOfProductsProductItemListFragment();
                            fragment.setRetainInstance(true);
                            setProductItemsFragment(fragment);
                        }
                        return fragment;
                    }
                }
                // Not reached while getItemCount returns 2.
                return null;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Opens on the stored tab, page 0 by default.
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the item count (2), so both pages are created and kept alongside each
        // other; handleBackPressed and makePosted call into both fragments and depend on both
        // being present.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Position 0 is titled with the document name and 1 with the plural product-item
            // label; any other position passes null together with the unavailable-string fallback.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(StringHelper.toString(position == 0
                    ? getResources().getString(R.string.document_sale_of_products)
                    : position == 1 ? getResources().getString(R.string.document_sale_of_products_product_item_plural) : null, R.string.unavailable))).attach();
        }

    }


    /**
     * Each fragment gets the first chance to consume Back, detail first; only when neither does is
     * the document's dirty flag checked. A clean document closes with RESULT_CANCELED; a dirty one
     * gets a save / don't save / cancel prompt.
     */
    @Override
    public void handleBackPressed() {
        if (getDetailFragment().onBackPressed()) return;
        if (getProductItemListFragment().onBackPressed()) return;
        OrmSaleOfProducts object = getSaleOfProducts();
        if (object.isDirty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
            dialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(object)));
            dialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(object)));
            // Save writes in WRITE mode, which schedules no sync, then exits with RESULT_OK; when
            // the DAO's canEdit refuses, a snackbar appears and the activity stays open.
            dialog.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                try {
                    SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                    if (dao.canEdit(object)) {
                        makePosted(DocumentDao.PostMode.WRITE);
                        exit();
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                    errorDialog.setTitle(R.string.error);
                    errorDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                    errorDialog.setNeutralButton(R.string.action_ok, null);
                    errorDialog.show();
                }

            });
            // Leaves without persisting anything on this path and reports RESULT_CANCELED to the
            // caller.
            dialog.setNegativeButton(R.string.action_dont_save, (dialogInterface, i) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            // A null listener just closes the prompt and returns to editing.
            dialog.setNeutralButton(R.string.action_cancel, null);
            dialog.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the document menu, which holds the print, base-document, post, unpost, write
        // and exit items handled below.
        getMenuInflater().inflate(R.menu.sale_of_products_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs a count query each time the menu is prepared. Print is shown only when at least one
     * non-internal template's target_model_list matches "OrmSaleOfProducts" through LIKE. On
     * SQLException the item keeps its current visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            PrintTemplateDao dao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
            QueryBuilder<OrmPrintTemplate, UUID> builder = dao.queryBuilder();
            builder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmSaleOfProducts"});
            menu.findItem(R.id.print).setVisible(builder.countOf() == 0 ? false : true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch that handles an item returns true; unknown ids fall through to the base
        // class.
        int id = item.getItemId();
        // Up is routed through the back dispatcher so the same unsaved-changes prompt from
        // handleBackPressed applies.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        // Three cases. An unposted document is offered a post, then the template dialog. A posted
        // but dirty one is posted again in POST mode, then the dialog. A posted, clean one goes
        // straight to the dialog. Focus is cleared first.
        if (id == R.id.print) {
            clearFocus();
            if (!getSaleOfProducts().isPosted()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.msg_need_to_post_data);
                // Continue posts and opens the template list only if makePosted returns; a thrown
                // error shows the writing-error dialog and no template dialog opens.
                dialog.setPositiveButton(R.string.action_continue, (dialogInterface, i) -> {
                    try {
                        makePosted(DocumentDao.PostMode.POST);
                        PrintTemplateSelectionDialog nextDialog = PrintTemplateSelectionDialog.newInstance(getSaleOfProducts());
                        showDialog(nextDialog);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                        errorDialog.setTitle(R.string.error);
                        errorDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                        errorDialog.setNeutralButton(R.string.action_ok, null);
                        errorDialog.show();
                    }
                });
                dialog.setNegativeButton(R.string.action_cancel, null);
                dialog.show();
                // The snackbar is shown alongside the confirmation dialog, not instead of it.
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
            } else {
                if (getSaleOfProducts().isDirty()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.msg_need_to_write_data);
                    // The dirty case also uses POST mode, so besides persisting the changes it
                    // schedules a sync, unlike a plain write.
                    dialog.setPositiveButton(R.string.action_continue, (dialogInterface, i) -> {
                        try {
                            makePosted(DocumentDao.PostMode.POST);
                            PrintTemplateSelectionDialog nextDialog = PrintTemplateSelectionDialog.newInstance(getSaleOfProducts());
                            showDialog(nextDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AlertDialog.Builder errorDialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                            errorDialog.setTitle(R.string.error);
                            errorDialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                            errorDialog.setNeutralButton(R.string.action_ok, null);
                            errorDialog.show();
                        }
                    });
                    dialog.setNegativeButton(R.string.action_cancel, null);
                    dialog.show();
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
                } else {
                    // Nothing to persist, so the template dialog opens right away for the current
                    // document.
                    PrintTemplateSelectionDialog nextDialog = PrintTemplateSelectionDialog.newInstance(getSaleOfProducts());
                    showDialog(nextDialog);
                }
            }
            return true;
        }
        // Enter-based-on is only offered for a posted, clean document; otherwise a snackbar
        // explains which state is missing. The dialog receives the document and the one allowed
        // target type, "OrmIncomeCashOrder".
        if (id == R.id.document_base) {
            clearFocus();
            if (!getSaleOfProducts().isPosted()) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_posted, Snackbar.LENGTH_LONG).show();
            } else {
                if (getSaleOfProducts().isDirty()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_must_be_written, Snackbar.LENGTH_LONG).show();
                } else {
                    Bundle baseExtras = new Bundle();
                    baseExtras.putParcelable("extras.document", getSaleOfProducts());
                    String[] types = {"OrmIncomeCashOrder"};
                    baseExtras.putStringArray("extras.document_type_list", types);
                    DocumentBaseDialog baseDialog = new DocumentBaseDialog();
                    baseDialog.setArguments(baseExtras);
                    showDialog(baseDialog);
                }
            }
            return true;
        }
        // Post keeps the activity open; each of these DAO actions first checks canEdit and reports
        // refusal with a snackbar instead of throwing.
        if (id == R.id.action_make_posted) {
            clearFocus();
            try {
                SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                if (dao.canEdit(getSaleOfProducts())) {
                    makePosted(DocumentDao.PostMode.POST);
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_posted, Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                // Covers validation failures, which makePosted raises as RuntimeException carrying
                // the validator's reason, as well as persistence errors.
                dialog.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
            return true;
        }
        // Same as post, but closes with RESULT_OK only after makePosted returns without throwing.
        if (id == R.id.action_make_posted_and_exit) {
            clearFocus();
            try {
                SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                if (dao.canEdit(getSaleOfProducts())) {
                    makePosted(DocumentDao.PostMode.POST);
                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                dialog.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
            return true;
        }
        // UNPOST also schedules a sync in makePosted, since only WRITE skips it.
        if (id == R.id.action_make_unposted) {
            clearFocus();
            try {
                SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                if (dao.canEdit(getSaleOfProducts())) {
                    makePosted(DocumentDao.PostMode.UNPOST);
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_unposted, Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                dialog.setMessage(getString(R.string.format_error_while_unposting, e.getLocalizedMessage()));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
            return true;
        }
        // WRITE persists without scheduling a sync.
        if (id == R.id.action_make_writed) {
            clearFocus();
            try {
                SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                if (dao.canEdit(getSaleOfProducts())) {
                    makePosted(DocumentDao.PostMode.WRITE);
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                dialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
            return true;
        }
        // Write then exit; a failure keeps the activity open.
        if (id == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
                if (dao.canEdit(getSaleOfProducts())) {
                    makePosted(DocumentDao.PostMode.WRITE);
                    exit();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AlertDialog.Builder dialog = new AlertDialog.Builder(SaleOfProductsActivity.this, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                dialog.setMessage(getString(R.string.format_error_while_writing, e.getLocalizedMessage()));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
            return true;
        }
        // Exits with RESULT_OK and the in-memory document without writing it first.
        if (id == R.id.action_exit) {
            try {
                exit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the current document under "object" in the result extras and finishes with RESULT_OK;
     * no persistence happens here, so callers of exit that need saved data call makePosted before
     * it.
     */
    @Override
    public void exit() {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getSaleOfProducts());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Throws before touching storage if either fragment reports a failed validation, detail first,
     * using the validator's reason as the message. Otherwise it recomputes the amount, hands the
     * document and mode to the DAO, refreshes the title and, for POST and UNPOST, schedules a sync
     * of this one document.
     */
    public void makePosted(DocumentDao.PostMode postMode)
            throws Exception {
        // Both getters must return created fragments, which the offscreen limit set in onCreate
        // secures.
        OrmValueValidator.ValidationResult validationResult = getDetailFragment().validate();
        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }
        validationResult = getProductItemListFragment().validate();
        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }
        try {
            SaleOfProductsDao dao = ProjectHelper.instance().getDao(OrmSaleOfProducts.class);
            OrmSaleOfProducts object = getSaleOfProducts();
            // The stored amount is recalculated from the product items, honoring whether prices
            // include VAT, before the DAO persists it; the print dialog later reads this amount
            // for the amount-in-words parameter.
            object.setAmount(OrmSaleOfProducts.OrmProductItem.fetchAmountWithVat(object.getProductItemList(), object.isAmountIncludeVat()));
            dao.makePosted(object, postMode);
            if (getSupportActionBar() != null) {
                // The title is recomputed because persisting may change the document's string
                // form.
                getSupportActionBar().setTitle(StringHelper.toString(object, R.string.unavailable));
            }
            // WRITE only saves locally; POST and UNPOST queue the document for synchronization.
            if (!postMode.equals(DocumentDao.PostMode.WRITE)) {
                SyncJob.schedule(new OrmSaleOfProducts[]{object});
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }


    /**
     * Lists printable templates for one document, passed in as an argument under "saleOfProducts";
     * picking a row compiles that template and sends the HTML to printing, then closes the dialog.
     */
    public static class PrintTemplateSelectionDialog extends OrmDialogFragment {

        /**
         * Factory that places the document into the argument bundle, which getSaleOfProducts later
         * reads under the same key.
         */
        public static PrintTemplateSelectionDialog newInstance(OrmSaleOfProducts object) {
            PrintTemplateSelectionDialog dialog = new PrintTemplateSelectionDialog();
            Bundle arguments = new Bundle();
            BundleHelper.put(null, arguments, "saleOfProducts", object);
            dialog.setArguments(arguments);
            return dialog;
        }

        private OrmSaleOfProducts getSaleOfProducts() {
            return getValue("saleOfProducts");
        }

        private void setSaleOfProducts(OrmSaleOfProducts value) {
            this.setValue("saleOfProducts", value);
        }

        /**
         * Cached template list; onViewCreated reloads it whenever it is null or empty.
         */
        private List<OrmPrintTemplate> getPrintTemplateList() {
            return getValue("printTemplateList");
        }

        private void setPrintTemplateList(List<OrmPrintTemplate> value) {
            setValue("printTemplateList", value);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Inflates the generic list layout; the toolbar and list inside it are filled in
            // onViewCreated.
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_print_variant));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Back arrow closes through the host activity's dismissDialog rather than dismissing
            // the fragment directly.
            toolbar.setNavigationOnClickListener(view1 -> getOrmActivity().dismissDialog());

            List<OrmPrintTemplate> printTemplateList = getPrintTemplateList();
            // Uses the same filter as the menu's visibility check, sorted by search_name
            // ascending, and caches the result. On SQLException the list stays null and the dialog
            // shows no rows.
            if ((printTemplateList == null) || printTemplateList.isEmpty()) {
                try {
                    PrintTemplateDao dao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    QueryBuilder<OrmPrintTemplate, UUID> builder = dao.queryBuilder();
                    builder.where().eq("internal", false).and().like("target_model_list", new String[]{"OrmSaleOfProducts"});
                    builder.orderBy("search_name", true);
                    printTemplateList = builder.query();
                    setPrintTemplateList(printTemplateList);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Labels are added in the same order as the template list, so a clicked row position i
            // selects getPrintTemplateList().get(i).
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getOrmActivity(), R.layout.spinner_item_dropdown);
            if ((printTemplateList != null) && !printTemplateList.isEmpty()) {
                for (OrmPrintTemplate printTemplate : printTemplateList) {
                    adapter.add(StringHelper.toString(printTemplate));
                }
            }

            NonScrollListView listView = view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            // Builds the template parameters: the document, the amount in words, the discount
            // total, whether the organization uses VAT, and VAT amounts grouped by rate as map
            // entries. Organization contacts are added when the preference allows.
            listView.setOnItemClickListener((adapterView, itemView, i, l) -> {
                try {
                    ContactInformationDao contactInformationDao = ProjectHelper.instance().getDao(OrmContactInformation.class);
                    PrintTemplateDao printTemplateDao = ProjectHelper.instance().getDao(OrmPrintTemplate.class);
                    OrmPrintTemplate printTemplate = getPrintTemplateList().get(i);
                    Map<String, Object> parameterMap = new HashMap<>();
                    parameterMap.put("object", getSaleOfProducts());
                    // Reads the stored amount, which makePosted refreshes, rather than recomputing
                    // from the items.
                    parameterMap.put("amountInWords", NumberHelper.russianRubles(getSaleOfProducts().getAmount()));
                    parameterMap.put("discountAmount", OrmSaleOfProducts.OrmProductItem.fetchDiscount(getSaleOfProducts().getProductItemList(), getSaleOfProducts().isAmountIncludeVat()));
                    parameterMap.put("useVat", VatRateHelper.isUseVat(getSaleOfProducts().getOrganization()));
                    parameterMap.put("vatAmountByRate", OrmSaleOfProducts.OrmProductItem.fetchVatAmountByRate(getSaleOfProducts().getProductItemList(), getSaleOfProducts().isAmountIncludeVat()).entrySet());
                    // Contacts are added only when the preference is on. A non-empty kind list
                    // narrows them to those kinds; a null or empty one includes all the
                    // organization's contacts.
                    if (OrmPreferences.PrintOrganizationContacts.get()) {
                        List<OrmContactKind> contactKindList = OrmPreferences.PrintOrganizationContactKindList.get();
                        if ((contactKindList != null) && !contactKindList.isEmpty()) {
                            parameterMap.put("organizationContactList", contactInformationDao.fetchContactInformationListByKindList(getSaleOfProducts().getOrganization(), contactKindList));
                        } else {
                            parameterMap.put("organizationContactList", contactInformationDao.fetchContactInformationList(getSaleOfProducts().getOrganization()));
                        }
                    }
                    // The compiled HTML is printed with the document's string form as the job
                    // name.
                    String html = printTemplateDao.compile(printTemplate, parameterMap);
                    PrintHelper.print(getOrmActivity(), StringHelper.toString(getSaleOfProducts()), html);
                } catch (SQLException e) {
                    e.printStackTrace();
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    errorDialog.setTitle(R.string.error);
                    errorDialog.setMessage(e.getLocalizedMessage());
                    errorDialog.setNeutralButton(R.string.action_ok, null);
                    errorDialog.show();
                } finally {
                    getOrmActivity().dismissDialog();
                }
            });
        }

    }


}
