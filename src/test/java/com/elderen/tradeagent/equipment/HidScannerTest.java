/*
 * Chooses the keyboard scanner model in the equipment settings, backs out of settings, opens the
 * product list and types a barcode as key events ended by Enter. It then expects a ProductActivity
 * to have been started. The model list is opened through the preference keyed by the SCANNER
 * equipment type plus Model rather than by its text, and the choice is confirmed by the connection
 * toast. type sends a down and an up event for each key, so handlers reacting to either see a
 * whole key press.
 */
package com.elderen.tradeagent.equipment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.products.product.ProductActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import static com.elderen.tradeagent.equipment.Screens.click;
import static com.elderen.tradeagent.equipment.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A keyboard (HID) barcode scanner chosen in the equipment settings: the settings screen closes,
 * and the code it types, ended by Enter, reaches the product list, which opens the product's card.
 */
@RunWith(RobolectricTestRunner.class)
public class HidScannerTest {

    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub takes the port of the app's tenant_url, so the app's requests reach it
        // unchanged.
        stub = StubServer.start(URI.create(app.getString(R.string.tenant_url)).getPort());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void scannerChosenInSettingsOpensProductCard() throws Exception {
        Activity main = Screens.startMain();
        click(main, app.getString(R.string.menu_item_settings));
        Activity settings = AppRunner.follow(main, 500);
        click(settings, app.getString(R.string.pref_equipment_options_title));

        // The scanner's model list, as a tap on it opens it.
        PreferenceFragmentCompat equipment = (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.preference_container);
        // The key is the enum constant's string followed by Model.
        equipment.findPreference(EquipmentHelper.EquipmentType.SCANNER + "Model").performClick();
        Screens.idle();
        ListView models = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < models.getCount(); i++) {
            if ("Сканер HID (Клавиатура)".contentEquals((CharSequence) models.getItemAtPosition(i))) shadowOf(models).performItemClick(i);
        }
        waitFor("connected", () -> "Подключился к \"Сканер HID (Клавиатура)\"".equals(ShadowToast.getTextOfLatestToast()));

        // Leaving the settings screen pauses it, though it never got the scanner's keyboard listener.
        SignedIn.back((ComponentActivity) settings);
        SignedIn.back((ComponentActivity) settings);
        main = AppRunner.closeFront();
        click(main, app.getString(R.string.menu_item_product_list));
        // Each digit maps to its key code as an offset from KEYCODE_0, since KEYCODE_0 to
        // KEYCODE_9 are consecutive: the digit '4' gives KEYCODE_0 + 4, which is KEYCODE_4.
        for (char digit : "4600001000014".toCharArray()) {
            type(main, KeyEvent.KEYCODE_0 + (digit - '0'));
        }
        // Enter ends the code; without it the typed digits are not expected to reach the list as a
        // finished barcode.
        type(main, KeyEvent.KEYCODE_ENTER);
        Screens.idle();

        // getNextStartedActivity yields the intent that started the card, or null when nothing was
        // started, which assertNotNull catches.
        Intent card = shadowOf(main).getNextStartedActivity();
        assertNotNull(card);
        assertEquals(ProductActivity.class.getName(), card.getComponent().getClassName());
    }

    /**
     * A down event then an up event for the same key code.
     */
    private static void type(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
