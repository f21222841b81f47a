/*
 * Writes one customer order, one sale of products and one income cash order through their DAOs,
 * launches the app up to MainActivity, and in each of the three lists drives selection mode on the
 * visible rows. Rows are found by their subtitle, which differs between written and posted
 * documents, so counting rows per subtitle tracks the documents' states. rows climbs from matching
 * text to the long-clickable row, find returns the first visible view of a type, and act selects
 * rows and runs an action bar item. A final query checks that no undeleted documents remain.
 */
package com.elderen.tradeagent.customerorder.customerorderlist;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6, the three document lists opened from the drawer: a document written on the device is
 * posted and unposted from the list's action bar (its row shows the new status at once), copied,
 * and the local documents are deleted after the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrderListFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void postsCopiesAndDeletesInTheDocumentLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        ProjectHelper project = ProjectHelper.instance();
        OrmEmployee employee = ((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee();
        OrmPartner partner = ((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000001"));
        // The first entry of each catalog is used, and the same organization, warehouse, price
        // type and currency fill all three documents.
        OrmOrganization organization = (OrmOrganization) project.getDao(OrmOrganization.class).queryForAll().get(0);
        OrmWarehouse warehouse = (OrmWarehouse) project.getDao(OrmWarehouse.class).queryForAll().get(0);
        OrmPriceType priceType = (OrmPriceType) project.getDao(OrmPriceType.class).queryForAll().get(0);
        OrmCurrency currency = (OrmCurrency) project.getDao(OrmCurrency.class).queryForAll().get(0);
        // Filled so that they can be posted
        CustomerOrderDao orders = project.getDao(OrmCustomerOrder.class);
        OrmCustomerOrder order = orders.newElement();
        order.setResponsible(employee);
        order.setPartner(partner);
        order.setOrganization(organization);
        order.setCurrency(currency);
        order.setWarehouse(warehouse);
        order.setPriceType(priceType);
        Dao<OrmProduct, UUID> products = project.getDao(OrmProduct.class);
        // Takes the first product in the stub's own product list whose elementType is 0, then
        // loads it from the local database by that id.
        OrmProduct product = products.queryForId(UUID.fromString(stub.list("products").stream()
                .filter(item -> item.get("elementType").getAsInt() == 0).findFirst().get().get("id").getAsString()));
        OrmCustomerOrder.OrmProductItem line = new OrmCustomerOrder.OrmProductItem();
        line.setProduct(product);
        line.setUnit(product.getUnit());
        line.setQuantity(new OrmDecimal("1"));
        line.setPrice(new OrmCurrencyNumber("100"));
        order.getProductItemList().add(line);
        // PostMode.WRITE saves without posting. The list below first finds the order under the
        // written subtitle.
        orders.makePosted(order, DocumentDao.PostMode.WRITE);
        SaleOfProductsDao sales = project.getDao(OrmSaleOfProducts.class);
        OrmSaleOfProducts sale = sales.newElement();
        sale.setResponsible(employee);
        sale.setPartner(partner);
        sale.setOrganization(organization);
        sale.setCurrency(currency);
        sale.setWarehouse(warehouse);
        sale.setPriceType(priceType);
        OrmSaleOfProducts.OrmProductItem saleLine = new OrmSaleOfProducts.OrmProductItem();
        saleLine.setProduct(product);
        saleLine.setUnit(product.getUnit());
        saleLine.setQuantity(new OrmDecimal("1"));
        saleLine.setPrice(new OrmCurrencyNumber("100"));
        sale.getProductItemList().add(saleLine);
        sales.makePosted(sale, DocumentDao.PostMode.WRITE);
        IncomeCashOrderDao cashOrders = project.getDao(OrmIncomeCashOrder.class);
        OrmIncomeCashOrder cashOrder = cashOrders.newElement();
        cashOrder.setResponsible(employee);
        cashOrder.setPartner(partner);
        cashOrder.setOrganization(organization);
        cashOrder.setCurrency(currency);
        cashOrder.setAmount(OrmCurrencyNumber.valueOf(500.0));
        cashOrders.makePosted(cashOrder, DocumentDao.PostMode.WRITE);

        // Every permission the manifest requests is granted up front, so no runtime permission
        // request stops the launch on its way to MainActivity.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // follow keeps following the screens the launch opens, within 10000, until one is a
        // MainActivity.
        Activity main = AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);
        View screen = main.getWindow().getDecorView();
        // Both subtitles carry the partner's name. All three documents share that partner, so the
        // same two strings match rows in every list.
        String written = app.getString(R.string.format_document_view_factory_subtitle_writed, partner.toString());
        String posted = app.getString(R.string.format_document_view_factory_subtitle_posted, partner.toString());
        for (int list : new int[]{R.string.menu_item_documents_customer_order_list, R.string.menu_item_documents_sale_of_products_list, R.string.menu_item_documents_income_cash_order_list}) {
            AppRunner.openDrawer(main);
            // The documents group is clicked open only when the list's item is not found. A group
            // left expanded by the previous pass is therefore not clicked again.
            if (AppRunner.find(screen, app.getString(list)) == null) AppRunner.click(screen, app.getString(R.string.menu_item_documents));
            AppRunner.click(screen, app.getString(list));
            // The drawer's closing ends (its animation is not drawn here), then the list takes the screen
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
            // The list loads asynchronously. One written row confirms it shows the document
            // created above.
            SignedIn.idleUntil(() -> rows(screen, written).size() == 1, 20000);
            assertEquals(1, rows(screen, written).size());

            act(screen, written, R.id.action_make_posted);
            assertEquals(1, rows(screen, posted).size());
            // Copies are written, not posted
            act(screen, posted, R.id.action_copy);
            // Row counts from here: copying the posted document leaves one written row, and
            // copying that one gives two. Unposting the original then leaves no posted rows and
            // three written ones.
            SignedIn.idleUntil(() -> rows(screen, written).size() == 1, 20000);
            act(screen, written, R.id.action_copy);
            SignedIn.idleUntil(() -> rows(screen, written).size() == 2, 20000);
            act(screen, posted, R.id.action_make_unposted);
            assertEquals(0, rows(screen, posted).size());
            assertEquals(3, rows(screen, written).size());

            // act selects all three written rows, so one delete covers the original and both
            // copies.
            act(screen, written, R.id.action_delete);
            // The confirmation is pressed only if an AlertDialog is showing, so the pass works
            // whether or not one appears.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            SignedIn.idleUntil(() -> rows(screen, written).isEmpty(), 20000);
            assertEquals(0, rows(screen, written).size());
        }
        // The start opened the account again: its DAOs are asked anew
        for (Class<?> type : new Class<?>[]{OrmCustomerOrder.class, OrmSaleOfProducts.class, OrmIncomeCashOrder.class}) {
            Dao<?, UUID> dao = ProjectHelper.instance().getDao(type);
            // Only rows with deleted false are counted, so zero means every document of the type,
            // copies included, is gone or marked deleted.
            assertEquals(0, dao.queryBuilder().where().eq("deleted", false).countOf());
        }
    }

    /** Selects the rows that show text as the user does (a long press, then taps), and picks the item of the action bar's menu. */
    private static void act(View screen, String text, int itemId) throws InterruptedException {
        List<View> rows = rows(screen, text);
        // The long press starts selection mode with the first row. Plain clicks then add the other
        // rows to the selection.
        rows.get(0).performLongClick();
        for (View row : rows.subList(1, rows.size())) row.performClick();
        SignedIn.idleUntil(() -> false, 100);
        // The selection mode's menu sits in the ActionBarContextView. Its ActionMenuView's menu
        // runs the item by id, as a tap would.
        find(find(screen, ActionBarContextView.class), ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0);
        SignedIn.idleUntil(() -> false, 100);
    }

    /** The list rows (their long-clickable views) that show text. */
    private static List<View> rows(View view, String text) {
        List<View> rows = new ArrayList<>();
        // A view that is not VISIBLE excludes its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return rows;
        // contentEquals compares the view's CharSequence by its characters, so styled text still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (!row.isLongClickable()) row = (View) row.getParent();
            rows.add(row);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows.addAll(rows(((ViewGroup) view).getChildAt(i), text));
        return rows;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth first, returning the first match or null. Only the view's own visibility is
        // checked, not its parents'.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
