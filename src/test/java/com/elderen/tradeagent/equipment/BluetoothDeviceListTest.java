/*
 * Drives the Bluetooth device picker using Robolectric's shadow adapter and device. A discovered
 * device with no bond yet is tapped and the picker stays open. Only after a bond-state broadcast
 * reporting BOND_BONDED does the picker finish, with that device in its result intent.
 */
package com.elderen.tradeagent.equipment;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elderen.android.sdk.equipment.BluetoothDeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elderen.tradeagent.equipment.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth device picker: a found device that is not paired yet is paired first, and only
 * the finished bond returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListTest {

    @Test
    public void unpairedDeviceIsReturnedOnceBonded() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Сканер");
        // Lets the shadow device accept a createBond call, so tapping it can start pairing rather
        // than fail.
        shadowOf(device).setCreatedBond(true);

        BluetoothDeviceListActivity picker = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        // Announces the device the way a discovery broadcast would; the idle that follows lets the
        // picker's receiver add its row before the tap looks for it by name.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Screens.idle();
        click(picker, "Сканер");
        // Tapping a device that is not bonded must not return it yet.
        assertFalse(picker.isFinishing());

        // The shadow's bond state is set before the broadcast, so a read of the device itself
        // agrees with the broadcast's extras.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Screens.idle();
        assertTrue(picker.isFinishing());
        assertEquals(device, shadowOf(picker).getResultIntent().getParcelableExtra(BluetoothDeviceListActivity.EXTRA_DEVICE));
    }
}
