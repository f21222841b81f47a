/*
 * Checks the three actions of a partner card's contacts tab. `open` starts the card on tab 1 with
 * a partner's contacts. For one contact type, `menuAction` taps that contact's row, waits for its
 * dialog and the dialog toolbar's action, runs the action and returns the intent the activity
 * started. A phone gives `ACTION_DIAL` with a tel: uri, an address gives `ACTION_VIEW` with an
 * encoded geo: query, and an email gives an intent whose `EXTRA_INTENT` is an `ACTION_SENDTO`
 * mailto: letter. `row` and `dialog` return null while their views are missing, so they work as
 * wait conditions.
 */
package com.elderen.tradeagent.partners.partner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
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

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab of a partner's card: a phone dials, an address opens the map and an email
 * writes a letter.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerContactListFragmentTest {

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
    public void contactsDialMapAndMail() throws Exception {
        stub = SignedIn.start();
        PartnerActivity activity = open("9b000000-0000-4000-8000-000000000001");
        List<OrmContactInformation> contacts = activity.getPartner().getContactItemList();
        // The contact's index in the partner's list is used as the adapter position of its row.
        Intent dial = menuAction(activity, indexOf(contacts, OrmContactType.Phone), R.id.action_call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 916 123 45 67", dial.getData().toString());
        Intent map = menuAction(activity, indexOf(contacts, OrmContactType.Address), R.id.action_location);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address is passed through `Uri.encode`, so spaces and Cyrillic arrive
        // percent-encoded after "geo:0,0?q=".
        assertEquals("geo:0,0?q=" + Uri.encode("г. Москва, ул. Лесная, д. 5"), map.getData().toString());

        PartnerActivity other = open("9b000000-0000-4000-8000-000000000002");
        Intent mail = menuAction(other, indexOf(other.getPartner().getContactItemList(), OrmContactType.Email), R.id.action_email);
        // The started intent carries the letter inside `Intent.EXTRA_INTENT`, so its action and
        // data are checked on that inner intent.
        Intent letter = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, letter.getAction());
        assertEquals("mailto", letter.getData().getScheme());
        assertEquals("zakaz@produkty-u-doma.ru", letter.getData().getSchemeSpecificPart());
    }

    /** The partner's card opened on its contacts tab, with the contacts' rows shown. */
    private static PartnerActivity open(String partnerId) throws Exception {
        PartnerDao partners = ProjectHelper.instance().getDao(OrmPartner.class);
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "object", partners.queryForId(UUID.fromString(partnerId)));
        // Tab index 1 opens the card on its contacts tab.
        BundleHelper.put(null, extras, "tabIndex", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerActivity.class).putExtras(extras);
        PartnerActivity activity = Robolectric.buildActivity(PartnerActivity.class, intent).setup().get();
        // Waits up to 10000 ms until the row at position 1 is bound, that is, until at least two
        // contact rows are shown.
        SignedIn.idleUntil(() -> row(activity, 1) != null, 10000);
        return activity;
    }

    /** Opens the contact's dialog from its row, runs the toolbar's action and returns the activity it starts. */
    private static Intent menuAction(PartnerActivity activity, int position, int action) throws Exception {
        PartnerContactListFragment list = activity.getValue("partnerContactListFragment");
        // An open dialog is reused only if its toolbar already offers this action. Otherwise the
        // contact's row is tapped so the dialog opens for that contact.
        if (dialog(list) == null || dialog(list).getView() == null
                || ((Toolbar) dialog(list).getView().findViewById(R.id.toolbar)).getMenu().findItem(action) == null) {
            row(activity, position).performClick();
            SignedIn.idleUntil(() -> dialog(list) != null && dialog(list).getView() != null, 10000);
        }
        Toolbar toolbar = dialog(list).getView().findViewById(R.id.toolbar);
        // The toolbar's menu can be filled after the dialog view exists, so this waits for the
        // item itself.
        SignedIn.idleUntil(() -> toolbar.getMenu().findItem(action) != null, 5000);
        // Runs the menu item as if it were chosen, with no flags.
        toolbar.getMenu().performIdentifierAction(action, 0);
        SignedIn.idleUntil(() -> false, 100);
        // Returns the next intent the activity started and removes it from the shadow's queue, or
        // null if none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Linear search returning the first contact of the type, or -1 when there is none.
     */
    private static int indexOf(List<OrmContactInformation> contacts, OrmContactType type) {
        for (int index = 0; index < contacts.size(); index++) {
            if (type.equals(contacts.get(index).getType())) return index;
        }
        return -1;
    }

    private static android.view.View row(PartnerActivity activity, int position) {
        PartnerContactListFragment list = activity.getValue("partnerContactListFragment");
        // Each missing link, whether the fragment, its page or the page view, yields null instead
        // of throwing, so this can be polled.
        if (list == null || list.getCurrentPage() == null || list.getCurrentPage().getPageView() == null) return null;
        RecyclerView recyclerView = list.getCurrentPage().getPageView().getRecyclerView();
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        // Null until the RecyclerView has bound a holder for that position.
        return holder == null ? null : holder.itemView;
    }

    private static Fragment dialog(PartnerContactListFragment list) {
        // Null while no fragment with this tag is attached to the list's child fragment manager.
        return list.getChildFragmentManager().findFragmentByTag("$fragment:dialog");
    }
}
