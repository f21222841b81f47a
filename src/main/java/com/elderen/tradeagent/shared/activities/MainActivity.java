/*
 * Runs the app's main screen: it makes sure a tenant account is active, builds a navigation drawer
 * with an account switcher, and either swaps content fragments or runs cash register and sync
 * actions when drawer items are clicked. onCreate checks the account, builds the account header
 * and calls rebuildDrawer. The result of the permission request then calls applyDefaultDrawerItem,
 * which sends the first document list through defaultListener. Three values kept in the inherited
 * value store (current item id, pending sync request id, content fragment) tie these paths
 * together, and toReplace holds a fragment whose insertion waits until the drawer finishes
 * closing. Sync progress and completion arrive through onServiceCallback, and a finished sync or
 * an OK result from settings rebuilds the drawer and reapplies the default item.
 */
package com.elderen.tradeagent.shared.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.shared.activities.TenantAccountListActivity;
import com.elderen.android.natiwator.sdk.shared.drawer.DividerNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.ExpandableNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.NavAccountHeader;
import com.elderen.android.natiwator.sdk.shared.drawer.NavDrawer;
import com.elderen.android.natiwator.sdk.shared.drawer.NavDrawerBuilder;
import com.elderen.android.natiwator.sdk.shared.drawer.NavDrawerItem;
import com.elderen.android.natiwator.sdk.shared.drawer.NavStringHolder;
import com.elderen.android.natiwator.sdk.shared.drawer.PrimaryNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.ProfileNavItem;
import com.elderen.android.natiwator.sdk.shared.drawer.SecondaryNavItem;
import com.elderen.android.natiwator.sdk.shared.fragments.FormAnswerDialog;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.about.AboutAppActivity;
import com.elderen.tradeagent.core.helpers.CashRegisterHelper;
import com.elderen.tradeagent.customerorder.customerorderlist.CustomerOrderListFragment;
import com.elderen.tradeagent.customerorder.shared.fragments.CustomerOrderByPeriodReportFragment;
import com.elderen.tradeagent.incomecashorders.incomecashorderlist.IncomeCashOrderListFragment;
import com.elderen.tradeagent.incomecashorders.shared.IncomeCashOrderByPeriodReportFragment;
import com.elderen.tradeagent.partners.partnerlist.PartnerListFragment;
import com.elderen.tradeagent.partners.shared.fragments.PartnerListSettlementReportFragment;
import com.elderen.tradeagent.preferences.PreferenceActivity;
import com.elderen.tradeagent.products.productlist.ProductListFragment;
import com.elderen.tradeagent.products.shared.fragments.ProductListInStockReportFragment;
import com.elderen.tradeagent.products.shared.fragments.ProductListWithInStockAndPriceFragment;
import com.elderen.tradeagent.salesofproducts.saleofproductslist.SaleOfProductsListFragment;
import com.elderen.tradeagent.salesofproducts.shared.fragments.SaleOfProductsByPeriodReportFragment;
import com.elderen.tradeagent.shared.OrmPreferences;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Drawer host activity built on OrmActivity. It keeps its navigation state in the inherited
 * getValue/setValue store, so that state is not held in plain fields.
 */
public class MainActivity extends OrmActivity {

    /**
     * Request code passed to startActivityForResult for PreferenceActivity. onActivityResult
     * switches on it to invalidate the content and rebuild the drawer.
     */
    public final static int ACTIVITY_REQUEST_SETTINGS = 0;

    /**
     * Drawer item identifiers, used both in withIdentifier and in later lookups such as
     * getDrawerItem, removeItems and updateName. Each must stay distinct, or a lookup or removal
     * would hit the wrong item.
     */
    private static final long DRAWER_ITEM_ID_DOCUMENTS = 1000L;
    private static final long DRAWER_ITEM_ID_DOCUMENTS_CUSTOMER_ORDER_LIST = 1001L;
    private static final long DRAWER_ITEM_ID_DOCUMENTS_SALE_OF_PRODUCTS_LIST = 1002L;
    private static final long DRAWER_ITEM_ID_DOCUMENTS_INCOME_CASH_ORDER_LIST = 1003L;
    private static final long DRAWER_ITEM_ID_PRODUCT_LIST = 1004L;
    private static final long DRAWER_ITEM_ID_PARTNER_LIST = 1005L;
    private static final long DRAWER_ITEM_ID_REPORT = 1006L;
    private static final long DRAWER_ITEM_ID_REPORT_PARTNER_SETTLEMENTS = 1007L;
    private static final long DRAWER_ITEM_ID_REPORT_PRODUCTS_IN_STOCK = 1009L;
    private static final long DRAWER_ITEM_ID_REPORT_PRODUCTS_IN_STOCK_WITH_PRICES = 1010L;
    private static final long DRAWER_ITEM_ID_REPORT_TODAY_CUSTOMER_ORDER = 1011L;
    private static final long DRAWER_ITEM_ID_REPORT_TODAY_SALE_OF_PRODUCTS = 1012L;
    private static final long DRAWER_ITEM_ID_REPORT_TODAY_INCOME_CASH_ORDERS = 1013L;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER = 1014L;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_TOGGLE_CASH_REGISTER_SHIFT = 1015L;
    private static final long DRAWER_ITEM_ID_CASH_REGISTER_PRINT_X_REPORT = 1016L;
    private static final long DRAWER_ITEM_ID_SETTINGS = 1017L;
    private static final long DRAWER_ITEM_ID_ASK_QUESTION = 1018L;
    private static final long DRAWER_ITEM_ID_ABOUT_US = 1019L;
    private static final long DRAWER_ITEM_ID_SYNC = 1020L;


    /**
     * Identifier of the last item routed through defaultListener, defaulting to 0. No drawer item
     * uses 0, so a fresh start makes applyDefaultDrawerItem choose a default.
     */
    private long getCurrentItem() {
        return getValue("currentItem", 0L);
    }

    private void setCurrentItem(long currentItem) {
        setValue("currentItem", currentItem);
    }

    /**
     * Id returned by SyncService.performGet for the sync in progress. The value -1 means no
     * request is outstanding, and onCreate, onResume and onServiceCallback all compare against
     * that sentinel.
     */
    private int getRequestSyncId() {
        return getValue("requestSyncId", -1);
    }

    private void setRequestSyncId(int requestSyncId) {
        setValue("requestSyncId", requestSyncId);
    }

    /**
     * Fragment currently shown in content_container. defaultListener compares it with a menu item
     * through isSame, and handleBackPressed lets it consume back presses first.
     */
    private OrmFragment getContentFragment() {
        return (OrmFragment) getValue("contentFragment");
    }

    private void setContentFragment(OrmFragment contentFragment) {
        setValue("contentFragment", contentFragment);
    }

    /**
     * Built once in onCreate and passed into every rebuilt drawer, so profile switching keeps
     * working after rebuildDrawer runs again.
     */
    private NavAccountHeader accountHeader;
    /**
     * Recreated by each rebuildDrawer call. Click handlers and
     * updateToggleCashRegisterShiftDrawerItem always reach the latest instance through this field.
     */
    private NavDrawer drawerResult;
    /**
     * Set and cleared by the support action mode callbacks, so that opening the drawer can finish
     * any active contextual mode.
     */
    private ActionMode actionMode;
    /**
     * Time in milliseconds of the previous back press that reached the exit check. It starts at 0,
     * so the first such press only shows the hint.
     */
    private long back_pressed;

    /**
     * Fragment that defaultListener picked while the drawer was open. onDrawerClosed commits it
     * and then resets the field to null.
     */
    private Fragment toReplace;

    /**
     * Permission names held as literal strings. requestRequiredPermissions asks for them only on
     * API level S and above.
     */
    private static final String PERMISSION_BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String PERMISSION_BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String PERMISSION_BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";

    /**
     * Registered during field initialization, so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<String[]> requiredPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        // Runs whatever the user granted or denied, so the default content fragment appears only
        // after the permission dialog returns.
        applyDefaultDrawerItem();
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_left);

        // Account Block
        PlatformHelper platformHelper = PlatformHelper.instance();
        // The account comes from the platform-wide helper. Without one there is nothing to show,
        // so the user is sent to pick an account.
        OrmTenantAccount account = (OrmTenantAccount) platformHelper.getAccount();
        if (account == null) {
            // Stops background sync and clears the account before the task is replaced. Clearing
            // the task means back navigation cannot return here.
            stopService(new Intent(this, SyncServiceExecutor.class));
            platformHelper.setAccount(null);
            Intent intent = new Intent(MainActivity.this, TenantAccountListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        } else {
            // When the project helper still holds a different account, the application opens and
            // starts the selected account and opens the helper for it. On success onCreate returns
            // before any toolbar or drawer is built; on an exception the stack trace is printed
            // and setup continues.
            if (!account.equals(ProjectHelper.instance().getAccount())) {
                try {
                    NatiwatorApp application = (NatiwatorApp) getApplication();
                    application.startAccount(application.openAccount(account));
                    ProjectHelper.openHelper(getApplicationContext(), account);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Toolbar Block
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar. Home-as-up sends the home button to
        // onOptionsItemSelected, which forwards it to the back dispatcher.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Drawer Header Profile Block
        ProfileNavItem activeProfile = null;
        // Builds one profile entry per stored tenant account. The entry's identifier is the
        // account's hashCode and its tag holds the account itself, which the header listener later
        // reads back.
        List<ProfileNavItem> profileList = new ArrayList<>();
        try {
            // If this query throws SQLException, the stack trace is printed and the header gets
            // whatever entries were added before the failure, possibly none, with no active
            // profile.
            for (OrmTenantAccount item : platformHelper.getController(OrmTenantAccount.class).getDao().queryForAll()) {
                ProfileNavItem profileItem = new ProfileNavItem()
                    .withIdentifier(item.hashCode())
                    .withIcon(new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_account_circle)
                        .color(ContextCompat.getColor(this, R.color.icons))
                        .sizeDp(24)
                    )
                    .withName(StringHelper.toString(item))
                    .withTag(item);
                // The first account whose id equals the active account's id becomes the active
                // profile. Later matches are ignored because activeProfile is already set.
                if (activeProfile == null) {
                    if (item.getId().equals(account.getId())) {
                        activeProfile = profileItem;
                    }
                }
                profileList.add(profileItem);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        accountHeader = new NavAccountHeader.Builder(this)
                .withCompactStyle(true)
                .withHeaderBackground(R.drawable.background_gradient)
                .withProfiles(profileList)
                .withOnAccountHeaderListener((view, profile, current) -> {
                    // The clicked profile's tag is the OrmTenantAccount stored when the list was
                    // built. Clicking the profile that is already active does nothing.
                    OrmTenantAccount tag = (OrmTenantAccount) profile.getTag();
                    if(!PlatformHelper.instance().getAccount().equals(tag)){
                        // The switch is posted rather than run inside the header callback. It
                        // stops sync, stores the new account and relaunches this activity in a
                        // cleared task, so onCreate runs again from the account check.
                        post(() -> {
                            stopService(new Intent(this, SyncServiceExecutor.class));
                            PlatformHelper.instance().setAccount(tag);
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        });
                    }
                    // Returns false for every click, whether or not a switch was posted.
                    return false;
                })
                .withSavedInstance(savedInstanceState)
                .build();
        // May be given null when the query failed or no stored account matched the active one.
        accountHeader.setActiveProfile(activeProfile);

        // Menu Block
        rebuildDrawer(savedInstanceState);

        // After recreation, a sync that finished while no callback could reach this activity
        // leaves its id behind. When SyncService no longer reports it pending, the leftover
        // progress dialog is dismissed and the id is reset.
        if(getRequestSyncId() > -1){
            if (!SyncService.instance().isPending(getRequestSyncId())) {
                dismissDialog();
                setRequestSyncId(-1);
            }
        }

        // Runs on every creation that gets this far. The launcher's result is what first calls
        // applyDefaultDrawerItem.
        requestRequiredPermissions();
    }

    /**
     * Builds the permission list for the running API level and launches one combined system
     * request.
     */
    private void requestRequiredPermissions(){
        String[] requiredPermissions;
        // From API level S the three Bluetooth runtime permissions replace BLUETOOTH and
        // BLUETOOTH_ADMIN. The other six entries are the same in both branches.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            requiredPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.VIBRATE,
                PERMISSION_BLUETOOTH_ADVERTISE,
                PERMISSION_BLUETOOTH_CONNECT,
                PERMISSION_BLUETOOTH_SCAN
            };
        } else {
            requiredPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.VIBRATE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            };
        }
        requiredPermissionsLauncher.launch(requiredPermissions);
    }

    /**
     * Builds the whole drawer: document, catalog, cash register and report groups, then static
     * items and the sticky sync item. Items are removed according to feature preferences, and the
     * cash register toggle label is refreshed.
     */
    private void rebuildDrawer(Bundle savedInstanceState) {

        // When called with null while a drawer already exists (after a sync or a settings change),
        // the old drawer's state is saved into a fresh bundle so the new drawer restores it.
        if (savedInstanceState == null) {
            if(drawerResult != null){
                savedInstanceState = new Bundle();
                drawerResult.saveInstanceState(savedInstanceState);
            }
        }

        ProjectHelper projectHelper = ProjectHelper.instance();
        SharedPreferences prefs = projectHelper.getPreferences();

        // Takes the latest lastSyncAt timestamp across every controller that has a repository,
        // read from preference keys of the form className + ".lastSyncAt". For example, stored
        // values 1000 and 5000 give 5000; if no key exists the result stays -1.
        long lastSyncAt = -1L;
        for(ModelController controller : projectHelper.getControllerList()){
            ModelRepository repo = (ModelRepository) controller.getRepository();
            if(repo != null){
                long time = prefs.getLong(repo.getClassName() + ".lastSyncAt", -1L);
                lastSyncAt = Math.max(time, lastSyncAt);
            }
        }
        // Any value that is not positive, including the -1 sentinel, selects the "never synced"
        // string. Otherwise the millisecond value is formatted as a Joda DateTime with the shared
        // default formatter.
        String syncDescription = lastSyncAt > 0L
            ? getString(R.string.format_sync_description_last_at, StaticHelper.DEFAULT_DATE_TIME_FORMATTER.print(new DateTime(lastSyncAt)))
            : getString(R.string.format_sync_description_last_at_not);

        // Create Menu Block
        List<NavDrawerItem> items = new OrmCollection<>();
        // The documents group is tagged with its own Long id instead of a FragmentMenuItem and is
        // not selectable. Only its three sub-items carry fragment classes and defaultListener.
        // defaultListener is a field initialized at construction, so it is already set when
        // onCreate reaches this point.
        items.add(new ExpandableNavItem()
            .withName(R.string.menu_item_documents)
            .withIdentifier(DRAWER_ITEM_ID_DOCUMENTS)
            .withTag(DRAWER_ITEM_ID_DOCUMENTS)
            .withSelectable(false)
            .withIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_folder_open)
                .colorRes(R.color.primary_text)
                .sizeDp(24)
            )
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_folder_open)
                .colorRes(R.color.accent)
                .sizeDp(24)
            )
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withSubItems(
                new SecondaryNavItem()
                    .withName(R.string.menu_item_documents_customer_order_list)
                    .withIdentifier(DRAWER_ITEM_ID_DOCUMENTS_CUSTOMER_ORDER_LIST)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(CustomerOrderListFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_documents_sale_of_products_list)
                    .withIdentifier(DRAWER_ITEM_ID_DOCUMENTS_SALE_OF_PRODUCTS_LIST)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(SaleOfProductsListFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_documents_income_cash_order_list)
                    .withIdentifier(DRAWER_ITEM_ID_DOCUMENTS_INCOME_CASH_ORDER_LIST)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(IncomeCashOrderListFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener)
            )
        );
        // Top-level items that open a fragment directly also route through defaultListener, tagged
        // with the fragment class to instantiate.
        items.add(new PrimaryNavItem()
            .withName(R.string.menu_item_product_list)
            .withIdentifier(DRAWER_ITEM_ID_PRODUCT_LIST)
            .withTag(new FragmentMenuItem(ProductListFragment.class))
            .withIcon(new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_package)
                .colorRes(R.color.primary_text)
                .sizeDp(24)
            )
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_package)
                .colorRes(R.color.accent)
                .sizeDp(24))
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withOnDrawerItemClickListener(defaultListener)
        );
        items.add(new PrimaryNavItem()
            .withName(R.string.menu_item_partner_list)
            .withIdentifier(DRAWER_ITEM_ID_PARTNER_LIST)
            .withTag(new FragmentMenuItem(PartnerListFragment.class))
            .withIcon(new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_account_multiple)
                .colorRes(R.color.primary_text)
                .sizeDp(24)
            )
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_account_multiple)
                .colorRes(R.color.accent)
                .sizeDp(24)
            )
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withOnDrawerItemClickListener(defaultListener)
        );
        // The cash register group's sub-items use their own click handlers instead of
        // defaultListener, so clicking them never changes the current item or the content
        // fragment.
        items.add(new ExpandableNavItem()
            .withName(R.string.menu_item_cash_register)
            .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER)
            .withSelectable(false)
            .withIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_money_bill)
                .color(ContextCompat.getColor(this, R.color.primary_text))
                .sizeDp(24)
            )
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_money_bill)
                .color(ContextCompat.getColor(this, R.color.accent))
                .sizeDp(24)
            )
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withSubItems(
                new SecondaryNavItem()
                    .withName(R.string.unavailable)
                    .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_TOGGLE_CASH_REGISTER_SHIFT)
                    .withSelectable(false)
                    .withLevel(2)
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener((view, position, item) -> {
                        // Toggles the shift. A fetch refreshes the helper's state and its value is
                        // dropped; the current shift is then read, and the shift is either closed
                        // after confirmation or opened. Any pending print is continued afterwards,
                        // and the result is reported.
                        drawerResult.closeDrawer();
                        CashRegisterHelper.instance()
                            .fetchCashRegisterShift()
                            .observeOn(AndroidSchedulers.mainThread())
                            .ignoreElement()
                            .andThen((MaybeSource<OrmCashRegisterShift>) observer -> {
                                // Read after the fetch completes, so it reflects the refreshed
                                // state and not the state when the item was clicked.
                                OrmCashRegisterShift currentCashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                                if (currentCashRegisterShift != null) {
                                    // Wraps a confirmation dialog in a Maybe. Confirming emits the
                                    // current shift into closeShift. Cancelling completes empty,
                                    // so the chain ends in onComplete and nothing is shown.
                                    Maybe.create(subscriber -> {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                                            builder.setTitle(R.string.question_are_you_sure);
                                            builder.setMessage(R.string.msg_current_session_will_be_closed);
                                            builder.setPositiveButton(R.string.msg_close_session, (dialog, which) -> subscriber.onSuccess(currentCashRegisterShift));
                                            builder.setNeutralButton(R.string.action_cancel, (dialog, which) -> subscriber.onComplete());
                                            builder.show();
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .flatMap(o -> CashRegisterHelper.instance()
                                            .closeShift()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_closing_session, R.string.msg_please_wait_a_bit)))
                                            .doFinally(MainActivity.this::dismissDialog)
                                        )
                                        .subscribe(observer);
                                } else {
                                    // With no current shift, a new one is opened. The progress
                                    // dialog appears on subscribe and is dismissed in doFinally
                                    // whether the call succeeds or fails.
                                    CashRegisterHelper.instance().openCashRegisterShift()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_opening_session, R.string.msg_please_wait_a_bit)))
                                        .doFinally(MainActivity.this::dismissDialog)
                                        .subscribe(observer);
                                }
                            })
                            .flatMap(shift -> Maybe.<OrmCashRegisterShift>create(emitter ->
                                CashRegisterHelper.instance().continuePrint()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .retryWhen(observable ->
                                        observable.flatMap(throwable -> { // отображаем диалоги с ошибками связанными с печатью чека
                                            // Each print failure shows a dialog that includes the
                                            // throwable's localized message. Continue emits on the
                                            // subject, which makes retryWhen resubscribe to
                                            // continuePrint. Skip errors the subject, which ends
                                            // the retries with that error.
                                            PublishSubject<Boolean> subject = PublishSubject.create();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                                            builder.setTitle(R.string.error);
                                            builder.setMessage(
                                                String.format(
                                                    "Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)",
                                                    throwable.getLocalizedMessage()
                                                )
                                            );
                                            builder.setPositiveButton(R.string.action_continue, (dialog, which) -> subject.onNext(true));
                                            builder.setNeutralButton(R.string.action_skip, (dialog, which) -> subject.onError(throwable));
                                            builder.show();
                                            // LATEST keeps only the newest signal if the user's
                                            // answer arrives before the retry stream is requested.
                                            return subject.toFlowable(BackpressureStrategy.LATEST);
                                        })
                                    )
                                    .subscribe(new DisposableCompletableObserver() {
                                        @Override
                                        public void onComplete() {
                                            emitter.onSuccess(shift);
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            emitter.onSuccess(shift);
                                        }
                                    })
                            ))
                            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                @Override
                                public void onSuccess(OrmCashRegisterShift shift) {
                                    // The message is chosen from the status the operation
                                    // returned. Any status other than Open is reported as a closed
                                    // shift.
                                    if (shift.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
                                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_session_successfully_opened, Snackbar.LENGTH_LONG).show();
                                    } else {
                                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_session_successfully_closed, Snackbar.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Reached for failures in fetching, opening or closing the
                                    // shift. The throwable is localized through StaticHelper and
                                    // shown in a dialog with a single OK button.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                        return true;
                    }),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_x_report)
                    .withIdentifier(DRAWER_ITEM_ID_CASH_REGISTER_PRINT_X_REPORT)
                    .withSelectable(false)
                    .withLevel(2)
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener((view, position, item) -> {
                        // Prints an X report for the current shift. Missing prerequisites are
                        // turned into errors, so they reach the same error dialog as a failed
                        // print.
                        drawerResult.closeDrawer();
                        CashRegisterHelper.instance()
                            .fetchCashRegisterShift()
                            .observeOn(AndroidSchedulers.mainThread())
                            .ignoreElement()
                            .andThen((MaybeSource<Object>) observer -> {
                                OrmCashRegisterShift currentCashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                                // Without an open shift no printing is attempted; the message
                                // comes from msg_cash_register_shift_not_open.
                                if (currentCashRegisterShift == null) {
                                    observer.onError(new RuntimeException(getString(R.string.msg_cash_register_shift_not_open)));
                                } else {
                                    // The cash register is looked up among the configured
                                    // equipment. A null result means none is set up, and the chain
                                    // fails with msg_cash_register_not_configure.
                                    CashRegister cashRegister = EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
                                    if (cashRegister != null) {
                                        // Calls print with the "reportX" operation name and casts
                                        // the emitted value to OrmFiscalOperation. A progress
                                        // dialog spans the call.
                                        cashRegister.print(currentCashRegisterShift, "reportX")
                                            .cast(OrmFiscalOperation.class)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_printing, R.string.msg_please_wait_a_bit)))
                                            .doFinally(MainActivity.this::dismissDialog)
                                            .subscribe(observer);

                                    } else {
                                        observer.onError(new RuntimeException(getString(R.string.msg_cash_register_not_configure)));
                                    }
                                }
                            })
                            .ignoreElement()
                            .subscribe(new DisposableCompletableObserver() {
                                // The element is dropped before this observer, so success means
                                // the Maybe finished, whether or not it emitted a value.
                                @Override
                                public void onComplete() {
                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_printing_success, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            });
                        return true;
                    })
            )
        );
        // Report group: six sub-items, each opening its report fragment through defaultListener.
        // Like the documents group, the group itself is tagged with its Long id.
        items.add(new ExpandableNavItem()
            .withName(R.string.menu_item_report_list)
            .withIdentifier(DRAWER_ITEM_ID_REPORT)
            .withTag(DRAWER_ITEM_ID_REPORT)
            .withSelectable(false)
            .withIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_chart_bar)
                .colorRes(R.color.primary_text)
                .sizeDp(24)
            )
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_chart_bar)
                .colorRes(R.color.accent)
                .sizeDp(24)
            )
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withSubItems(
                new SecondaryNavItem()
                    .withName(R.string.menu_item_report_partner_settlements)
                    .withIdentifier(DRAWER_ITEM_ID_REPORT_PARTNER_SETTLEMENTS)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(PartnerListSettlementReportFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_report_products_in_stock)
                    .withIdentifier(DRAWER_ITEM_ID_REPORT_PRODUCTS_IN_STOCK)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(ProductListInStockReportFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_report_products_in_stock_with_prices)
                    .withIdentifier(DRAWER_ITEM_ID_REPORT_PRODUCTS_IN_STOCK_WITH_PRICES)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(ProductListWithInStockAndPriceFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_report_customer_order_by_period)
                    .withIdentifier(DRAWER_ITEM_ID_REPORT_TODAY_CUSTOMER_ORDER)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(CustomerOrderByPeriodReportFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_report_sale_of_products_by_period)
                    .withIdentifier(DRAWER_ITEM_ID_REPORT_TODAY_SALE_OF_PRODUCTS)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(SaleOfProductsByPeriodReportFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener),
                new SecondaryNavItem()
                    .withName(R.string.menu_item_report_income_cash_orders_by_period)
                    .withIdentifier(DRAWER_ITEM_ID_REPORT_TODAY_INCOME_CASH_ORDERS)
                    .withLevel(2)
                    .withTag(new FragmentMenuItem(IncomeCashOrderByPeriodReportFragment.class))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener(defaultListener)
            )
        );

        // Add the static item
        items.add(new DividerNavItem());
        // Settings opens PreferenceActivity for a result. An OK result later rebuilds the drawer
        // so feature toggles take effect.
        items.add(new PrimaryNavItem()
            .withName(R.string.menu_item_settings)
            .withIdentifier(DRAWER_ITEM_ID_SETTINGS)
            .withTag(DRAWER_ITEM_ID_SETTINGS)
            .withSelectable(false)
            .withIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_cog)
                .color(ContextCompat.getColor(this, R.color.primary_text))
                .sizeDp(24))
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_cog)
                .color(ContextCompat.getColor(this, R.color.accent))
                .sizeDp(24))
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withOnDrawerItemClickListener((view, position, item) -> {
                startActivityForResult(new Intent(this, PreferenceActivity.class), ACTIVITY_REQUEST_SETTINGS);
                drawerResult.closeDrawer();
                return true;
            })
        );
        items.add(new PrimaryNavItem()
            .withName(R.string.action_ask_question)
            .withIdentifier(DRAWER_ITEM_ID_ASK_QUESTION)
            .withTag(DRAWER_ITEM_ID_ASK_QUESTION)
            .withSelectable(false)
            .withIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_question)
                .color(ContextCompat.getColor(this, R.color.primary_text))
                .sizeDp(24))
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_question)
                .color(ContextCompat.getColor(this, R.color.accent))
                .sizeDp(24))
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withOnDrawerItemClickListener((view, position, item) -> {
                drawerResult.closeDrawer();
                // Opens the question form as a dialog fragment, keyed by the form name string
                // passed to newInstance.
                showDialog(FormAnswerDialog.newInstance("ask-question-mobile-app"));
                return true;
            })
        );
        items.add(new PrimaryNavItem()
            .withName(R.string.action_about_app)
            .withIdentifier(DRAWER_ITEM_ID_ABOUT_US)
            .withTag(DRAWER_ITEM_ID_ABOUT_US)
            .withSelectable(false)
            .withIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_mobile)
                .color(ContextCompat.getColor(this, R.color.primary_text))
                .sizeDp(24))
            .withSelectedIcon(new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_mobile)
                .color(ContextCompat.getColor(this, R.color.accent))
                .sizeDp(24))
            .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
            .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
            .withOnDrawerItemClickListener((view, position, item) -> {
                drawerResult.closeDrawer();
                startActivity(new Intent(MainActivity.this, AboutAppActivity.class));
                return true;
            })
        );

        // Looked up again because the toolbar reference in onCreate is local and rebuildDrawer
        // also runs from callbacks.
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Stable ids let the drawer find items by the identifiers above. The account header built
        // in onCreate is reused, and the restored bundle brings back the previous state. The
        // sticky sync item shows the last-sync description and starts a sync when clicked.
        drawerResult = new NavDrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withActionBarDrawerToggle(true)
            .withAccountHeader(this.accountHeader)
            .withHasStableIds(true)
            .withFullscreen(true)
            .withOnDrawerListener(new NavDrawer.OnDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {

                    // Opening the drawer refreshes the options menu, hides the soft keyboard if a
                    // view has focus, and ends any contextual action mode, so none of these stay
                    // active over the drawer.
                    invalidateOptionsMenu();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    invalidateOptionsMenu();

                    // Applies the replacement deferred by defaultListener once the drawer has
                    // closed. The old fragment was already removed when the item was clicked.
                    // commitAllowingStateLoss lets the commit go through even if state was saved
                    // meanwhile.
                    if (toReplace != null) {
                        getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                            .replace(R.id.content_container, toReplace)
                            .commitAllowingStateLoss();
                        // Cleared so that later drawer closes do not commit the same fragment a
                        // second time.
                        toReplace = null;
                    }
                }
            })
            .withDrawerItems(items)
            .withDrawerWidthRes(R.dimen.selection_menu_width)
            .addStickyDrawerItems(
                new PrimaryNavItem()
                    .withName(R.string.action_sync)
                    .withDescription(syncDescription)
                    .withDescriptionTextColor(ContextCompat.getColor(this, R.color.secondary_text))
                    .withIdentifier(DRAWER_ITEM_ID_SYNC)
                    .withTag(DRAWER_ITEM_ID_SYNC)
                    .withSelectable(false)
                    .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_sync))
                    .withSelectedIcon(ContextCompat.getDrawable(this, R.drawable.ic_sync))
                    .withTextColor(ContextCompat.getColor(this, R.color.primary_text))
                    .withSelectedTextColor(ContextCompat.getColor(this, R.color.accent))
                    .withOnDrawerItemClickListener((view, position, item) -> {
                        startSyncRequest();
                        return true;
                    })
            )
            .withSavedInstance(savedInstanceState)
            .build();

        // Feature preferences remove both the document list and the matching period report for
        // each disabled document type. Because removal happens after build, the removed ids no
        // longer resolve in getDrawerItem.
        if(!OrmPreferences.AllowCreateCustomerOrder.get()){
            drawerResult.removeItems(DRAWER_ITEM_ID_DOCUMENTS_CUSTOMER_ORDER_LIST, DRAWER_ITEM_ID_REPORT_TODAY_CUSTOMER_ORDER);
        }
        if(!OrmPreferences.AllowCreateSaleOfProducts.get()){
            drawerResult.removeItems(DRAWER_ITEM_ID_DOCUMENTS_SALE_OF_PRODUCTS_LIST, DRAWER_ITEM_ID_REPORT_TODAY_SALE_OF_PRODUCTS);
        }
        if(!OrmPreferences.AllowCreateIncomeCashOrder.get()){
            drawerResult.removeItems(DRAWER_ITEM_ID_DOCUMENTS_INCOME_CASH_ORDER_LIST, DRAWER_ITEM_ID_REPORT_TODAY_INCOME_CASH_ORDERS);
        }
        // Disabling the cash register removes the whole group, including both sub-items.
        if(!OrmPreferences.AllowCashRegister.get()){
            drawerResult.removeItems(DRAWER_ITEM_ID_CASH_REGISTER);
        }

        // Replaces the toggle's "unavailable" placeholder with an open or close label once the
        // current shift has been fetched.
        updateToggleCashRegisterShiftDrawerItem();
    }

    /**
     * Closes the drawer if it is open, shows a horizontal progress dialog and stores the request
     * id. onServiceCallback matches later callbacks to this request and dismisses the dialog when
     * it ends.
     */
    private void startSyncRequest() {
        if (drawerResult != null) {
            if (drawerResult.isDrawerOpen()) {
                drawerResult.closeDrawer();
            }
        }
        showDialog(ProgressDialogFragment.newInstance(R.string.msg_sync, R.string.msg_please_wait_a_bit, false, ProgressDialog.STYLE_HORIZONTAL));
        setRequestSyncId(SyncService.instance().performGet());
    }

    /**
     * Picks content only when the stored item id no longer resolves to a drawer item, for example
     * 0 on first start or an item removed by preferences. A resolvable id leaves the current
     * fragment untouched.
     */
    private void applyDefaultDrawerItem() {
        if (drawerResult != null) {
            NavDrawerItem currentDrawerItem = drawerResult.getDrawerItem(getCurrentItem());
            if (currentDrawerItem == null) {
                // Only provisional: defaultListener overwrites it with the identifier of the
                // sub-item actually selected below.
                setCurrentItem(DRAWER_ITEM_ID_DOCUMENTS_CUSTOMER_ORDER_LIST);
                // Falls back from the documents group to the first drawer item, if any exists,
                // when the documents group is missing.
                currentDrawerItem = drawerResult.getDrawerItem(DRAWER_ITEM_ID_DOCUMENTS);
                if(currentDrawerItem == null){
                    if(drawerResult.getDrawerItems() != null && !drawerResult.getDrawerItems().isEmpty()) {
                        currentDrawerItem = drawerResult.getDrawerItems().get(0);
                    }
                }
                if(currentDrawerItem != null){
                    NavDrawerItem subDrawerItem = null;
                    // Only an expandable item yields content. The group is expanded and its first
                    // remaining sub-item is chosen. For example, with AllowCreateCustomerOrder
                    // off, the first sub-item is the sale-of-products list. A non-expandable
                    // fallback selects nothing.
                    if(currentDrawerItem instanceof ExpandableNavItem){
                        drawerResult.getExpandableExtension().expand(drawerResult.getAdapter().getPosition(currentDrawerItem));
                        ExpandableNavItem expandableMenuItem = (ExpandableNavItem) currentDrawerItem;
                        if(!expandableMenuItem.getSubItems().isEmpty()){
                            subDrawerItem = expandableMenuItem.getSubItems().get(0);
                        }
                    }
                    if(subDrawerItem != null){
                        drawerResult.setSelection(subDrawerItem.getIdentifier(), false);
                        // Selection is set without firing listeners, so the fragment is created by
                        // this direct call. defaultListener uses only the item argument; the view
                        // and position are ignored.
                        defaultListener.onItemClick(drawerResult.getContent(), (int) getCurrentItem(), subDrawerItem);
                    }
                }
            }
        }
    }

    /**
     * The drawer and the account header each add their state to the bundle before super saves the
     * activity's own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // add the values which need to be saved from the drawer to the bundle
        if (drawerResult != null) {
            outState = drawerResult.saveInstanceState(outState);
        }
        // add the values which need to be saved from the accountHeader to the bundle
        if (accountHeader != null) {
            outState = accountHeader.saveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty, so the inherited exit hook does nothing for this activity.
     */
    @Override
    public void exit() {
    }

    /**
     * Remembers the running action mode so onDrawerOpened can finish it.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        this.actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        this.actionMode = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dismisses a progress dialog left over from a sync that finished while the activity was
        // paused. The id stays set here and is reset in onServiceCallback or the next onCreate.
        if(getRequestSyncId() > -1){
            if (!SyncService.instance().isPending(getRequestSyncId())) {
                dismissDialog();
            }
        }
    }

    /**
     * Intentionally empty: this screen has nothing of its own to save.
     */
    @Override
    public void save() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button is handled as a back press, so it goes through the dispatcher
        // instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        if (drawerResult != null && drawerResult.isDrawerOpen()) {
            drawerResult.closeDrawer();
        } else if (getContentFragment() == null || !getContentFragment().onBackPressed()) {
            // Example: a press at t=10000 shows the hint and records 10000. A press at 11500
            // exits, since 12000 > 11500. A press at 12500 would only show the hint again.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.handleBackPressed();
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_again_to_exit, Snackbar.LENGTH_LONG).show();
            }
            // Updated after either branch, so every unconsumed press restarts the 2000 ms window.
            back_pressed = System.currentTimeMillis();
        }
    }

    /**
     * Drawer tag that knows which fragment class to create and recognizes fragments it created
     * through a per-instance random id. rebuildDrawer creates new instances, so after a rebuild
     * isSame is false for the fragment already shown, and the next click on any fragment item
     * replaces it.
     */
    private static class FragmentMenuItem {

        private String id = UUID.randomUUID().toString();
        private Class<? extends OrmFragment> fragmentClass;

        FragmentMenuItem(Class<? extends OrmFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        /**
         * Uses reflection, so the fragment class needs an accessible no-argument constructor;
         * failures propagate to defaultListener's catch. The fragment is retained across
         * configuration changes.
         */
        public OrmFragment newInstance() throws Exception {
            OrmFragment fragment = fragmentClass.newInstance();
            fragment.setRetainInstance(true);
            // makeArguments returns null here, so arguments always start as an empty Bundle that
            // then receives the id.
            Bundle arguments = makeArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }
            BundleHelper.put(null, arguments, "$fragmentMenuItem:id", id);
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * True only when the fragment has a non-null value under the menu-item key that equals
         * this item's id. A fragment without the key never matches.
         */
        public boolean isSame(OrmFragment fragment) {
            String menuItemId = (String) fragment.getValue("$fragmentMenuItem:id");
            return !(menuItemId == null || !id.equals(menuItemId));
        }

        public Bundle makeArguments() {
            return null;
        }
    }

    /**
     * Shared click handler for fragment-tagged items. It records the item as current and shows
     * that item's fragment, creating one only when the shown fragment did not come from the same
     * FragmentMenuItem.
     */
    private final NavDrawerItem.OnItemClickListener defaultListener = (v, position, drawerItem) -> {
        // A null item returns false without any state change.
        if (drawerItem == null) {
            return false;
        }
        try {
            // Recorded before the tag check, so an item without a tag still becomes the current
            // item.
            setCurrentItem(drawerItem.getIdentifier());
            FragmentMenuItem fragmentMenuItem = (FragmentMenuItem) drawerItem.getTag();
            if (fragmentMenuItem == null) {
                return true;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            OrmFragment fragment = getContentFragment();
            // With no fragment yet, the new one replaces the container content immediately with a
            // fade.
            if (fragment == null) {
                fragment = fragmentMenuItem.newInstance();
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.replace(R.id.content_container, fragment);
            } else if (!fragmentMenuItem.isSame(fragment)) {
                OrmFragment newFragment = fragmentMenuItem.newInstance();
                if (drawerResult.isDrawerOpen()) {
                    toReplace = newFragment;
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.remove(fragment);
                } else {
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(R.id.content_container, newFragment);
                }
                fragment = newFragment;
            }
            // The drawer is closed after the transaction is prepared. That close triggers
            // onDrawerClosed, which commits any deferred fragment.
            if (drawerResult.isDrawerOpen()) {
                drawerResult.closeDrawer();
            }
            setContentFragment(fragment);
            // When the item matches the shown fragment, nothing was added to the transaction, and
            // it is not committed.
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    };

    /**
     * Handles callbacks only for the GetCommand sync started by startSyncRequest. Progress updates
     * the dialog; success or failure closes it and reports errors; success also refreshes the
     * drawer.
     */
    @Override
    public void onServiceCallback(int requestCode, Intent requestIntent, int resultCode, Bundle data) {
        super.onServiceCallback(requestCode, requestIntent, resultCode, data);
        if(SyncService.instance().check(requestIntent, GetCommand.class)){
            // Progress 0 switches the dialog to indeterminate; any other value makes it
            // determinate before the value is set. The current task text, when present, replaces
            // the message.
            if(resultCode == BaseCommand.RESULT_PROGRESS){
                OrmDialogFragment fragment = getDialogFragment();
                if(fragment instanceof ProgressDialogFragment){
                    ProgressDialog dialog = (ProgressDialog) ((ProgressDialogFragment) fragment).getDialog();
                    if(dialog != null){
                        int progress = data.getInt(GetCommand.EXTRA_PROGRESS);
                        if(progress == 0){
                            if(!dialog.isIndeterminate()){
                                dialog.setIndeterminate(true);
                            }
                        } else {
                            if(dialog.isIndeterminate()){
                                dialog.setIndeterminate(false);
                            }
                        }
                        dialog.setProgress(progress);
                        if(data.containsKey(GetCommand.EXTRA_CURRENT_TASK)) {
                            dialog.setMessage(data.getString(GetCommand.EXTRA_CURRENT_TASK));
                        }
                    }
                }
                // The shift label is refreshed on every progress tick, so it follows shift data as
                // the sync downloads it.
                updateToggleCashRegisterShiftDrawerItem();
            }
            // Both end results dismiss the dialog and clear the pending id. An exception carried
            // in the extras is shown in a localized error dialog.
            if(resultCode == BaseCommand.RESULT_SUCCESS || resultCode == BaseCommand.RESULT_FAILURE){
                dismissDialog();
                setRequestSyncId(-1);
                if(data.containsKey(GetCommand.EXTRA_EXCEPTION)){
                    Throwable throwable = (Throwable) data.getSerializable(GetCommand.EXTRA_EXCEPTION);
                    if(throwable != null){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(StaticHelper.localizeThrowable(throwable));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                }
            }
            if(resultCode == BaseCommand.RESULT_SUCCESS) {
                // dataCount above zero reports synced changes; zero or a missing key reports no
                // changes. The snackbar is posted so it shows after the current callback returns.
                if (data.getLong("dataCount") > 0L) {
                    post(() -> Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_sync_success, Snackbar.LENGTH_LONG).show());
                } else {
                    post(() -> Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_sync_has_no_changes, Snackbar.LENGTH_LONG).show());
                }
                // Rebuilding picks up the new last-sync time and current preferences;
                // applyDefaultDrawerItem then restores content if the current item vanished.
                rebuildDrawer(null);
                applyDefaultDrawerItem();
            }
        }
    }

    /**
     * Guava EventBus handlers, invoked when this activity is registered on the bus. Opening or
     * closing a shift anywhere refreshes the toggle label.
     */
    @Subscribe
    public void onCashRegisterShiftClosedEvent(CashRegisterHelper.CashRegisterShiftClosedEvent event){
        updateToggleCashRegisterShiftDrawerItem();
    }

    @Subscribe
    public void onCashRegisterShiftOpenedEvent(CashRegisterHelper.CashRegisterShiftOpenedEvent event){
        updateToggleCashRegisterShiftDrawerItem();
    }

    /**
     * Fetches the shift and renames the toggle item. A returned shift means one is open, so the
     * label offers to close it; an empty result offers to open one; an error leaves the label
     * unchanged.
     */
    private void updateToggleCashRegisterShiftDrawerItem(){
        CashRegisterHelper.instance().fetchCashRegisterShift()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                @Override
                public void onSuccess(OrmCashRegisterShift cashRegisterShift) {
                    drawerResult.updateName(
                        DRAWER_ITEM_ID_CASH_REGISTER_TOGGLE_CASH_REGISTER_SHIFT,
                        new NavStringHolder(R.string.menu_item_close_cash_register_shift)
                    );
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                    drawerResult.updateName(
                        DRAWER_ITEM_ID_CASH_REGISTER_TOGGLE_CASH_REGISTER_SHIFT,
                        new NavStringHolder(R.string.menu_item_open_cash_register_shift)
                    );
                }
            });
    }

    /**
     * An OK result from settings invalidates the content fragment and rebuilds the drawer under
     * the new preferences. Any other result, for any request code, shows a serializable
     * "exception" extra if the returned intent carries one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case ACTIVITY_REQUEST_SETTINGS:
                    OrmFragment fragment = getContentFragment();
                    if(fragment != null){
                        fragment.invalidate();
                    }
                    rebuildDrawer(null);
                    applyDefaultDrawerItem();
                    break;
            }
        } else {
            // Cancelled results commonly arrive with null data, which skips the error check.
            if(data != null){
                Throwable throwable = (Throwable) data.getSerializableExtra("exception");
                if(throwable != null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(throwable));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                }
            }
        }
    }

}
