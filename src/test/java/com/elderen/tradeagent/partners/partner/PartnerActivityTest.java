/*
 * Opens the partner card on the partner stored under one fixed id. It waits for the details tab's
 * views to appear, then checks that the name, ITN and IEC fields show that partner's values.
 */
package com.elderen.tradeagent.partners.partner;

import android.content.Intent;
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

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The partner card opens on its details tab, which shows the synced partner's name and tax
 * numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerActivityTest {

    /**
     * Kept in a field so `tearDown` can stop the server the test started.
     */
    private StubServer stub;

    @After
    public void tearDown() {
        // Null when the test failed before `SignedIn.start()` returned.
        if (stub != null) stub.stop();
    }

    @Test
    public void cardShowsPartnerDetails() throws Exception {
        stub = SignedIn.start();
        PartnerDao dao = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner partner = dao.queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000002"));

        Bundle extras = new Bundle();
        // The card reads its partner from the extras under "object".
        BundleHelper.put(null, extras, "object", partner);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras);
        PartnerActivity activity = Robolectric.buildActivity(PartnerActivity.class, intent).setup().get();
        // The ITN field appears only once the details tab is built after setup, so this waits up
        // to 5000 ms for it before reading any field.
        SignedIn.idleUntil(() -> activity.findViewById(R.id.et_itn) != null, 5000);

        assertEquals("ООО «Продукты у дома»", ((TextView) activity.findViewById(R.id.et_name)).getText().toString());
        assertEquals("7707083893", ((TextView) activity.findViewById(R.id.et_itn)).getText().toString());
        assertEquals("770701001", ((TextView) activity.findViewById(R.id.et_iec)).getText().toString());
    }
}
