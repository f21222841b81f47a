package com.elderen.tradeagent.packagesets.packageset;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A package set written without a name is not saved: the screen shows the name's message.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageSetActivityTest {

    private StubServer stub;
    private ProductUnitPackageSetDao dao;

    @After
    public void tearDown() {
        if (dao != null) dao.setCanEdit(false);
        if (stub != null) stub.stop();
    }

    @Test
    public void emptyNameShowsItsMessage() throws Exception {
        stub = SignedIn.start();
        dao = ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
        dao.setCanEdit(true);
        OrmProductUnitPackageSet packageSet = dao.newElement();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", packageSet);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackageSetActivity.class).putExtras(extras);
        PackageSetActivity activity = Robolectric.buildActivity(PackageSetActivity.class, intent).setup().get();
        SignedIn.idleUntil(() -> activity.findViewById(R.id.et_name) != null, 5000);

        shadowOf(activity).clickMenuItem(R.id.action_make_writed);
        SignedIn.idleUntil(() -> false, 100);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains(activity.getString(R.string.msg_name_not_defined)));
        assertEquals(0, dao.countOf());
    }
}
