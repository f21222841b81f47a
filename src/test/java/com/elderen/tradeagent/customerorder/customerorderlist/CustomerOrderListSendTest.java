/*
 * Checks, under Robolectric against a StubServer, that the main screen's start-sync menu action
 * uploads customer orders written on the device, each with its posted flag as it stands locally.
 * post builds an order from data already downloaded from the stub, posts it and queues it through
 * SyncJob.schedule. jobIds takes a snapshot of the job manager's requests; runJobsStartingNow then
 * runs, each on its own thread, the exact requests asked to start now that are not in that
 * snapshot. onServer looks each order up among the stub's customerOrders. jobIds and post are
 * static and package-visible so other tests of the package can reuse them.
 */
package com.elderen.tradeagent.customerorder.customerorderlist;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: "send" in the customer order list uploads the documents written on the device, posted or not as they are here. */
@RunWith(RobolectricTestRunner.class)
public class CustomerOrderListSendTest {

    /**
     * Assigned by SignedIn.start inside the test and stays null if that call throws, which is why
     * tearDown checks it before stopping.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    /**
     * Collects the ids of every job request the job manager holds at this moment; a snapshot taken
     * before the action under test lets runJobsStartingNow tell which requests that action added.
     */
    static Set<Integer> jobIds() {
        Set<Integer> ids = new HashSet<>();
        for (JobRequest request : JobManager.instance().getAllJobRequests()) ids.add(request.getJobId());
        return ids;
    }

    /**
     * Runs the jobs asked to start now that are not in before, as the device's job scheduler would:
     * on a thread of their own, while the main looper goes on.
     */
    static void runJobsStartingNow(Set<Integer> before) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            // Keeps only exact requests with a start of 1 ms, which this filter reads as a request
            // to start now, and skips any id in the snapshot, so requests that existed earlier are
            // not run here.
            if (!request.isExact() || request.getStartMs() != 1 || before.contains(request.getJobId())) continue;
            JobProxy.Common common = new JobProxy.Common(app, new JobCat("test"), request.getJobId());
            // Takes the pending request for this id from the job library; when it returns null
            // there is nothing to run for that id and it is skipped.
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending == null) continue;
            // The job runs off the main thread, while SignedIn.idleUntil keeps the main looper
            // going until the thread ends or 60 s pass, so work the job posts to the main thread
            // is not stuck waiting.
            Thread job = new Thread(() -> common.executeJobRequest(pending, null));
            job.start();
            SignedIn.idleUntil(() -> !job.isAlive(), 60000);
        }
    }

    /** A customer order posted on the device, queued for upload as the order screen queues it. */
    static OrmCustomerOrder post(StubServer stub) throws Exception {
        ProjectHelper project = ProjectHelper.instance();
        OrmCustomerOrder order = new OrmCustomerOrder();
        OrmCustomerOrder.OrmProductItem line = new OrmCustomerOrder.OrmProductItem();
        // Picks the first product in the stub's list whose elementType is 0 and loads the device's
        // own copy by its id; the unit lookup below depends on such a product being found.
        for (JsonObject product : stub.list("products")) {
            if (product.get("elementType").getAsInt() == 0) {
                Dao<OrmProduct, UUID> products = project.getDao(OrmProduct.class);
                line.setProduct(products.queryForId(UUID.fromString(product.get("id").getAsString())));
                break;
            }
        }
        line.setUnit(line.getProduct().getUnit());
        // One line of 2 units at a price of 100.
        line.setQuantity(new OrmDecimal("2"));
        line.setPrice(new OrmCurrencyNumber("100"));
        OrmCollection<OrmCustomerOrder.OrmProductItem> lines = new OrmCollection<>();
        lines.add(line);
        order.setProductItemList(lines);
        // Each reference takes the first row of its table, so the synced data must hold at least
        // one partner, currency, organization, warehouse and price type, or get(0) on the empty
        // list throws.
        order.setPartner((OrmPartner) project.getDao(OrmPartner.class).queryForAll().get(0));
        order.setCurrency((OrmCurrency) project.getDao(OrmCurrency.class).queryForAll().get(0));
        order.setOrganization((OrmOrganization) project.getDao(OrmOrganization.class).queryForAll().get(0));
        order.setWarehouse((OrmWarehouse) project.getDao(OrmWarehouse.class).queryForAll().get(0));
        order.setPriceType((OrmPriceType) project.getDao(OrmPriceType.class).queryForAll().get(0));
        ((CustomerOrderDao) project.getDao(OrmCustomerOrder.class)).makePosted(order, DocumentDao.PostMode.POST);
        SyncJob.schedule(order);
        return order;
    }

    /**
     * Matches the stub's id strings against the order's UUID in string form and fails the test
     * with an AssertionError when the order never reached the stub.
     */
    private JsonObject onServer(OrmCustomerOrder order) {
        for (JsonObject doc : stub.list("customerOrders")) {
            if (doc.get("id").getAsString().equals(order.getId().toString())) return doc;
        }
        throw new AssertionError("Заказ не выгружен: " + order.getId());
    }

    @Test
    public void sendUploadsTheQueuedDocuments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in against a fresh StubServer; the field is set here so tearDown can stop it even
        // if a later step fails.
        stub = SignedIn.start();
        // The user has granted what the app asks for, so the main screen opens its document list
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows the launcher for up to 10 s until the front activity is a MainActivity; the sync
        // menu item is clicked on this instance.
        Activity main = AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);
        OrmCustomerOrder posted = post(stub);
        // Posted, then unposted again before it was sent, as the list's unpost action does
        OrmCustomerOrder unposted = post(stub);
        ((CustomerOrderDao) ProjectHelper.instance().getDao(OrmCustomerOrder.class)).makePosted(unposted, DocumentDao.PostMode.UNPOST);
        SyncJob.schedule(unposted);

        // Taken after both orders are queued, so any requests the schedule calls made fall in the
        // snapshot and are skipped; only what the menu click adds is run.
        Set<Integer> before = jobIds();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_action_start_sync));
        runJobsStartingNow(before);
        // Drains what the jobs posted back to the main thread before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        // The posted order must arrive posted and the unposted one not, and no OrmSyncJob rows may
        // remain on the device afterwards.
        assertTrue(onServer(posted).get("posted").getAsBoolean());
        assertEquals(false, onServer(unposted).get("posted").getAsBoolean());
        assertEquals(0, ProjectHelper.instance().getDao(OrmSyncJob.class).countOf());
    }
}
