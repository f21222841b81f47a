package com.elderen.tradeagent.partners.partner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The partner card's saved state keeps its partner outside the bundle; saving it again replaces
 * that stored copy instead of adding one, and the card restores from the last save. (A class of
 * its own: the stored copies live in the preferences of the JVM's first Application.)
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerActivitySavedStateTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void savingTheCardAgainReplacesItsStoredState() throws Exception {
        stub = SignedIn.start();
        PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", dao.queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras);
        ActivityController<PartnerActivity> card = Robolectric.buildActivity(PartnerActivity.class, intent).setup();
        SignedIn.idleUntil(() -> card.get().findViewById(R.id.et_itn) != null, 5000);
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences(BundleHelper.class.getName() + "$ModelTypeWrapper", Context.MODE_PRIVATE);

        // Sent to the background twice, and not restored in between
        card.pause().stop().saveInstanceState(new Bundle());
        int afterFirstSave = stored.getAll().size();
        Bundle state = new Bundle();
        card.restart().start().resume().pause().stop().saveInstanceState(state);
        assertEquals(afterFirstSave, stored.getAll().size());

        PartnerActivity restored = Robolectric.buildActivity(PartnerActivity.class, intent).setup(state).get();
        SignedIn.idleUntil(() -> restored.findViewById(R.id.et_itn) != null, 5000);
        assertEquals("ООО «Продукты у дома»", ((TextView) restored.findViewById(R.id.et_name)).getText().toString());
    }
}
