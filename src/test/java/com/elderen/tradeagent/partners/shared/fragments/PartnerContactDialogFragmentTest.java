package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.partners.partner.PartnerActivity;
import com.elderen.tradeagent.partners.partner.PartnerContactListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The contact dialog of a partner's card shapes the digits typed for a phone by the mask
 * "+# ### ### ## ##".
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerContactDialogFragmentTest {

    private StubServer stub;
    private PartnerDao partners;

    @After
    public void tearDown() {
        if (partners != null) partners.setCanEdit(false);
        if (stub != null) stub.stop();
    }

    @Test
    public void typedPhoneDigitsAreMasked() throws Exception {
        stub = SignedIn.start();
        partners = ProjectHelper.instance().getDao(OrmPartner.class);
        OrmPartner partner = (OrmPartner) partners.queryForId(UUID.fromString("9b000000-0000-4000-8000-000000000001"));
        List<OrmContactInformation> contacts = partner.getContactItemList();
        int phone = -1;
        for (int index = 0; index < contacts.size(); index++) {
            if (OrmContactType.Phone.equals(contacts.get(index).getType())) phone = index;
        }
        // The dialog masks only where the partner may be edited; this app leaves partners
        // read-only unless editing is allowed for them and for verified objects
        partners.setCanEdit(true);
        StaticHelper.AllowChangeVerifiedObjects.set(true);

        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", partner);
        BundleHelper.put(null, extras, "tabIndex", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras);
        PartnerActivity activity = Robolectric.buildActivity(PartnerActivity.class, intent).setup().get();
        final int position = phone;
        SignedIn.idleUntil(() -> row(activity, position) != null, 10000);
        PartnerContactListFragment list = activity.getValue("partnerContactListFragment");

        row(activity, position).performClick();
        SignedIn.idleUntil(() -> dialog(list) != null && dialog(list).getView() != null, 10000);
        EditText value = dialog(list).getView().findViewById(R.id.et_contact_view);
        SignedIn.idleUntil(() -> value.getText().length() > 0, 10000);

        value.requestFocus();
        value.setText("");
        for (char digit : "79031234567".toCharArray()) value.getText().append(digit);
        value.clearFocus();
        SignedIn.idleUntil(() -> false, 200);

        assertEquals("+7 903 123 45 67", value.getText().toString());
        assertEquals("+7 903 123 45 67", activity.getPartner().getContactItemList().get(position).getView());
    }

    private static android.view.View row(PartnerActivity activity, int position) {
        PartnerContactListFragment list = activity.getValue("partnerContactListFragment");
        if (list == null || list.getCurrentPage() == null || list.getCurrentPage().getPageView() == null) return null;
        RecyclerView recyclerView = list.getCurrentPage().getPageView().getRecyclerView();
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static Fragment dialog(PartnerContactListFragment list) {
        return list.getChildFragmentManager().findFragmentByTag("$fragment:dialog");
    }
}
