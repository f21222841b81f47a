package com.elderen.android.natiwator.sdk.core.controllers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elderen.android.natiwator.sdk.core.network.commands.TenantLoginCommand;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.controllers.core.RegisterController;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.SyncServiceExecutor;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first sync after a login, run through SyncService as the login screen runs it: every model
 * the app marks for sync (NatiwatorZakazyApp, NatiwatorApp) lands in its table: each record the
 * server stand-in holds for its collection (registers: their rows).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDownloadTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort(), null);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void everySynchronizedModelDownloadsIntoItsTable() throws Exception {
        assertEquals(0, run(SyncService.instance().performCommand(new TenantLoginCommand("demo@info", "<DEMO_PASSWORD>"))));

        ProjectHelper project = ProjectHelper.instance();
        // Collections the seed leaves empty get one record, shaped to pass the employee filters of
        // the document controllers.
        JsonObject employee = stub.list("employees").get(0);
        List<ModelController<?>> synchronizedControllers = new ArrayList<>();
        for (ModelController<?> controller : project.getControllerList()) {
            if (!controller.isSynchronize() || !controller.canPerformSync() || synchronizedControllers.contains(controller))
                continue;
            synchronizedControllers.add(controller);
            String collection = ((ModelRepository<?>) controller.getRepository()).getNameForRestUrl();
            if (stub.list(collection).isEmpty()) {
                JsonObject doc = new JsonObject();
                doc.addProperty("id", UUID.randomUUID().toString());
                if (controller instanceof DocumentController) {
                    doc.addProperty("authorId", employee.get("id").getAsString());
                    doc.addProperty("responsibleId", employee.get("id").getAsString());
                    doc.add("cashRegisterId", employee.get("cashRegisterId"));
                }
                stub.put(collection, doc);
            }
        }
        assertTrue(synchronizedControllers.size() > 30);

        assertEquals(0, run(SyncService.instance().performGet()));

        for (ModelController<?> controller : synchronizedControllers) {
            String collection = ((ModelRepository<?>) controller.getRepository()).getNameForRestUrl();
            // Registers keep their own row ids, and older movements or periods only as totals or
            // the last slice.
            if (controller instanceof RegisterController) {
                assertTrue(collection, controller.getDao().countOf() > 0);
                continue;
            }
            for (JsonObject doc : stub.list(collection))
                assertTrue(collection, controller.getDao().idExists(UUID.fromString(doc.get("id").getAsString())));
        }
    }

    /** Starts the services the request started, waits for its final result and returns its code. */
    private static int run(int requestId) throws Exception {
        final int[] result = {-1};
        SyncServiceCallbackListener listener = (id, intent, resultCode, data) -> {
            if (id == requestId && resultCode != 2) result[0] = resultCode;
        };
        SyncService.instance().addListener(listener);
        try {
            Application app = RuntimeEnvironment.getApplication();
            long end = System.currentTimeMillis() + 60000;
            while (result[0] < 0 && System.currentTimeMillis() < end) {
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null) {
                    Robolectric.buildService(SyncServiceExecutor.class, started).create().startCommand(0, requestId);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            SyncService.instance().removeListener(listener);
        }
        return result[0];
    }
}
