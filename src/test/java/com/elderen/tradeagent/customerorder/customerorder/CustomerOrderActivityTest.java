/*
 * Drives CustomerOrderActivity with barcodes posted on the platform event bus, as a camera scan
 * delivers them, then checks the lines, the stored order and printing. Two Robolectric shadows
 * registered in @Config take over printing. One records each print job name instead of printing.
 * The other reports every HTML load as finished at once and keeps the HTML, so the test can read
 * what the print template produced. Both keep their results in static fields, because Robolectric
 * creates the shadows and the test holds no instance of them.
 */
package com.elderen.tradeagent.customerorder.customerorder;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A customer order made on the device: lines come from scanned barcodes, the order is written and
 * posted, and a posted order prints through its template to Android's print manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomerOrderActivityTest.PrintManagerRecorder.class, CustomerOrderActivityTest.LoadingWebView.class})
public class CustomerOrderActivityTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
        // The shadows' fields are static and outlive a test. Resetting them keeps one test's job
        // or HTML from satisfying the next test's checks.
        PrintManagerRecorder.jobs.clear();
        LoadingWebView.html = null;
    }

    @Test
    public void scannedOrderIsPostedAndPrintsThroughItsTemplate() throws Exception {
        stub = SignedIn.start();
        CustomerOrderActivity activity = postedOrder();

        CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
        // Reading the order back through the DAO means the checks cover what was stored, not only
        // the activity's in-memory object.
        OrmCustomerOrder stored = dao.queryForId(order(activity).getId());
        assertTrue(stored.isPosted());
        assertEquals("ООО «Продукты у дома»", stored.getPartner().getName());
        assertEquals(2, stored.getProductItemList().size());

        shadowOf(activity).clickMenuItem(R.id.print);
        // The print menu opens a template chooser as a dialog fragment. The wait covers both its
        // creation and its view.
        SignedIn.idleUntil(() -> activity.getDialogFragment() != null && activity.getDialogFragment().getView() != null, 5000);
        ListView templates = activity.getDialogFragment().getView().findViewById(R.id.list);
        // Taps the first template. The row view is built on demand by the adapter and passed to
        // performItemClick.
        templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
        // Printing is asynchronous. A job reaching the recorder means the template's HTML was
        // loaded and handed on to the print manager.
        SignedIn.idleUntil(() -> !PrintManagerRecorder.jobs.isEmpty(), 5000);

        assertEquals(1, PrintManagerRecorder.jobs.size());
        // The HTML is the assertion message, so a failure shows what the template produced.
        assertTrue(LoadingWebView.html, LoadingWebView.html.contains("ООО «Продукты у дома»"));
        assertTrue(LoadingWebView.html, LoadingWebView.html.contains("Молоко 3,2% 1 л"));
        assertTrue(LoadingWebView.html, LoadingWebView.html.contains("Кефир 2,5% 0,9 л"));
    }

    @Test
    public void scannedBoxOfAProductInPiecesGetsALineOfItsOwn() throws Exception {
        stub = SignedIn.start();
        CustomerOrderActivity activity = newOrder();

        // Milk by its piece barcode, then by the barcode of its box of 12
        for (String barcode : new String[] { "4600001000014", "4600001000113" }) {
            ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(barcode));
        }
        // The condition is never true, so this idles for the whole timeout and both scans are
        // handled before the lines are read.
        SignedIn.idleUntil(() -> false, 500);

        List<OrmCustomerOrder.OrmProductItem> lines = order(activity).getProductItemList();
        assertEquals(2, lines.size());
        assertEquals("шт", lines.get(0).getUnit().getName());
        // Lines keep the order of the scans: the piece first, the box second.
        assertEquals("Коробка (12 шт)", lines.get(1).getUnit().getName());
    }

    /** A new order for a partner, with two lines scanned on its lines tab, written and posted. */
    private static CustomerOrderActivity postedOrder() throws Exception {
        CustomerOrderActivity activity = newOrder();

        // Four scans but only two distinct barcodes. The assertion below expects two lines, so a
        // repeated scan of one barcode does not add a line.
        for (String barcode : new String[] { "4600001000014", "4600001000014", "4600001000021", "4600001000021" }) {
            ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(barcode));
        }
        SignedIn.idleUntil(() -> false, 500);
        assertEquals(2, order(activity).getProductItemList().size());

        // Posting from the menu finishes asynchronously. The wait polls the activity's object
        // until it reports posted.
        shadowOf(activity).clickMenuItem(R.id.action_make_posted);
        SignedIn.idleUntil(() -> order(activity).isPosted(), 5000);
        assertTrue(order(activity).isPosted());
        return activity;
    }

    /** A new order for a partner, opened on its lines tab. */
    private static CustomerOrderActivity newOrder() throws Exception {
        ProjectHelper project = ProjectHelper.instance();
        CustomerOrderDao dao = project.getDao(OrmCustomerOrder.class);
        OrmCustomerOrder order = dao.newElement();
        order.setResponsible(((EmployeeDao) project.getDao(OrmEmployee.class)).fetchEmployee());
        order.setPartner(((PartnerDao) project.getDao(OrmPartner.class)).queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002")));

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", order);
        BundleHelper.put(null, extras, "tabIndex", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerOrderActivity.class).putExtras(extras);
        CustomerOrderActivity activity = Robolectric.buildActivity(CustomerOrderActivity.class, intent).setup().get();
        SignedIn.idleUntil(() -> false, 1000);
        return activity;
    }

    private static OrmCustomerOrder order(CustomerOrderActivity activity) {
        // The activity keeps the order it edits under "object", the same key the intent passed it
        // in. Reading it here sees the lines and the posted flag as the activity changes them.
        return activity.getValue("object");
    }

    /** Android's print manager, recording the print jobs it is handed. */
    @Implements(PrintManager.class)
    public static class PrintManagerRecorder {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // No PrintJob is returned. The recorded name is all the tests check.
            jobs.add(printJobName);
            return null;
        }
    }

    /** A WebView that finishes loading the HTML it is given at once, as a device does shortly after. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        static String html;

        @RealObject
        private WebView realWebView;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The standard shadow runs first, so its own record of the load stays intact. The HTML
            // is then kept, and the activity's WebViewClient is told the page finished, so code
            // waiting for onPageFinished goes on without a renderer.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            html = data;
            getWebViewClient().onPageFinished(realWebView, "about:blank");
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            // No adapter is built. The null goes to the recorder's print, which ignores it.
            return null;
        }
    }
}
