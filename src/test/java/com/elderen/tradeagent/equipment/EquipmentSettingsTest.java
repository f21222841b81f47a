/*
 * Walks to the equipment settings and switches the cash register model through its list dialog,
 * checking each choice by the toast the connection shows and, where it connects, by the test-print
 * toast. chooseModel taps the row that shows the current model, waits for the AlertDialog and
 * clicks the item whose text equals the wanted model. The current label has to be passed in
 * because rows are found by their text. The last step declares the external driver's service
 * action unbindable, so that connection attempt fails rather than waits.
 */
package com.elderen.tradeagent.equipment;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.R;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, equipment: the cash register model is chosen from the list (the Atol driver through
 * its stand-in, then the emulator), each connects and prints its test page; the external Atol
 * driver, when not installed, is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentSettingsTest {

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
    public void chooseCashRegisterModelAndPrintTestPage() throws Exception {
        Activity main = Screens.startMain();
        click(main, app.getString(R.string.menu_item_settings));
        // The settings click starts a new activity; follow returns it within 500 ms so that later
        // clicks search its window.
        Activity settings = AppRunner.follow(main, 500);
        click(settings, app.getString(R.string.pref_equipment_options_title));

        // The list's title is the current model: the emulator that test mode chose.
        chooseModel(settings, "Эмулятор кассы", "АТОЛ");
        waitFor("connected", () -> "Подключился к \"АТОЛ (без фискального накопителя)\"".equals(ShadowToast.getTextOfLatestToast()));
        // Checks that the helper now holds a UniversalAtolCashRegister for the cash register type,
        // not only that the toast appeared.
        assertTrue(EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CASH_REGISTER) instanceof UniversalAtolCashRegister);
        click(settings, app.getString(R.string.msg_test_print));
        waitFor("printed", () -> "Печать завершена!".equals(ShadowToast.getTextOfLatestToast()));

        // Switching back passes the new current label, since the row now shows the model picked
        // above.
        chooseModel(settings, "АТОЛ", "Эмулятор кассы");
        waitFor("connected", () -> "Подключился к \"Эмулятор кассы\"".equals(ShadowToast.getTextOfLatestToast()));
        click(settings, app.getString(R.string.msg_test_print));
        waitFor("printed", () -> "Печать завершена!".equals(ShadowToast.getTextOfLatestToast()));

        // The external Atol driver, not installed on the device, is refused instead of awaited.
        shadowOf(app).declareActionUnbindable("ru.atol.drivers10.service.SERVICE");
        chooseModel(settings, "Эмулятор кассы", "АТОЛ Внешний");
        waitFor("refused", () -> "Не удалось подключиться к \"Неизвестная\"".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void chooseModel(Activity settings, String current, String model) throws Exception {
        click(settings, current);
        // A showing AlertDialog is required before its list view is read.
        waitFor("model list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are compared with contentEquals, so a CharSequence item matches by its characters;
        // the idle afterwards lets the click handler and connection work run.
        for (int i = 0; i < list.getCount(); i++) {
            if (model.contentEquals((CharSequence) list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Screens.idle();
    }
}
