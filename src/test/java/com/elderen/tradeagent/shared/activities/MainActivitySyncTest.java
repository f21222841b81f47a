/*
 * Launches the app from its launcher intent and follows it to MainActivity once signed in against
 * the stub server. It then renames the first stub partner on the server side only and taps Sync in
 * the drawer. It polls the local partner table until the new name arrives. The order matters: the
 * name changes after the first sync, so only the drawer's sync can bring it down.
 */
package com.elderen.tradeagent.shared.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** Job 4: the drawer's Sync downloads what changed on the server since the last sync. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySyncTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    /**
     * Throws NullPointerException if the partner is not stored locally.
     */
    private static String partnerName(String id) throws Exception {
        Dao<OrmPartner, UUID> dao = ProjectHelper.instance().getDao(OrmPartner.class);
        return dao.queryForId(UUID.fromString(id)).getName();
    }

    @Test
    public void drawerSyncDownloadsServerChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // follow keeps moving through the started activities for up to 10 s until one is a
        // MainActivity.
        Activity main = AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);
        JsonObject change = new JsonObject();
        // The partner id is taken from the stub's own list, so the same record exists locally
        // after the first sync.
        String id = stub.list("partners").get(0).get("id").getAsString();
        change.addProperty("id", id);
        JsonObject name = new JsonObject();
        // The name is an object keyed by language code, and only the "ru" value is set.
        name.addProperty("ru", "ООО Новое имя");
        change.add("name", name);
        stub.put("partners", change);

        AppRunner.openDrawer(main);
        // The button is found by its visible label from resources, so the drawer must be open
        // first.
        AppRunner.click(main.getWindow().getDecorView(), app.getString(R.string.action_sync));
        // The lambda cannot throw checked exceptions, so partnerName's exceptions are rethrown as
        // RuntimeException.
        AppRunner.follow(main, 60000, activity -> {
            try {
                return partnerName(id).equals("ООО Новое имя");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        assertEquals("ООО Новое имя", partnerName(id));
    }
}
