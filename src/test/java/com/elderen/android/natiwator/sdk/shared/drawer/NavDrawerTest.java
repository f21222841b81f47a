/*
 * Signs in, launches the app to its main screen and reads the private drawerResult field by
 * reflection to reach the drawer. It then selects the partner-list item from code with its event
 * fired, and checks that the main content container now holds the partner list fragment.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.app.Application;
import android.content.Intent;

import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.partners.partnerlist.PartnerListFragment;
import com.elderen.tradeagent.shared.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/** An item selected in code with its event opens what a tap on the item opens. */
@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void selectionWithItsEventOpensTheItemsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);
        // setAccessible is needed because drawerResult is not reachable from the test otherwise.
        Field field = MainActivity.class.getDeclaredField("drawerResult");
        field.setAccessible(true);
        NavDrawer drawer = (NavDrawer) field.get(main);
        for (NavDrawerItem item : drawer.getDrawerItems()) {
            // Items are matched by the name string resource, and the matching item's identifier is
            // what setSelection takes. Passing true asks for the selection event, which is what
            // opens the screen.
            if (item instanceof PrimaryNavItem && ((PrimaryNavItem) item).getNameResId() == R.string.menu_item_partner_list)
                drawer.setSelection(item.getIdentifier(), true);
        }
        // The condition is never true, so this idles the full 500 ms and lets the fragment
        // transaction complete.
        SignedIn.idleUntil(() -> false, 500);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof PartnerListFragment);
    }
}
