/*
 * Edits the settings of a receipt printer: connection type, IP address and port, USB or Bluetooth
 * device, dpi, printer width and characters per line. Every value lives under a string key in the
 * activity's value store, read and written through small private accessors. The same keys are
 * bound to the on-screen controls in onCreate, so typing and picking devices update the store
 * directly. Changing the connection type triggers refreshUiAvailability, which shows only the rows
 * for that type. Going back packs every stored value into a settings object and returns it as the
 * activity result.
 */
package com.elderen.android.sdk.equipment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmObjectFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.util.ArrayList;
import java.util.List;

public class ESCPOSPrinterSettingsActivity extends OrmActivity {

    /**
     * Serves both as the key under which incoming settings are read through getValue and as the
     * extra name of the returned result, so a caller uses one constant for both directions.
     */
    public static final String EXTRA_ECS_POS_PRINTER_SETTINGS = "ecsposPrinterSettings";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * whether a returned device is USB or Bluetooth.
     */
    private static final int ACTIVITY_REQUEST_SELECT_USB_DEVICE = 0;
    private static final int ACTIVITY_REQUEST_SELECT_BLUETOOTH_DEVICE = 1;

    private ESCPOSPrinterSettings getEcsposPrinterSettings() {
        return getValue(EXTRA_ECS_POS_PRINTER_SETTINGS);
    }
    private void setEcsposPrinterSettings(ESCPOSPrinterSettings printerSettings) {
        setValue(EXTRA_ECS_POS_PRINTER_SETTINGS, printerSettings);
    }

    /**
     * Each accessor pair below uses the same key string as its OrmMapObservable binding in
     * onCreate; renaming a key in one place only would leave that control detached from the value
     * saved on back.
     */
    private ConnectionType getConnectionType() {
        return getValue("connectionType");
    }

    private void setConnectionType(ConnectionType connectionType) {
        setValue("connectionType", connectionType);
    }

    private String getIpAddress() {
        return getValue("ipAddress");
    }

    private void setIpAddress(String ipAddress) {
        setValue("ipAddress", ipAddress);
    }

    private OrmDecimal getPort() {
        return getValue("port");
    }

    private void setPort(OrmDecimal port) {
        setValue("port", port);
    }

    private UsbDevice getUsbDevice() {
        return getValue("usbDevice");
    }

    private void setUsbDevice(UsbDevice usbDevice) {
        setValue("usbDevice", usbDevice);
    }

    private BluetoothDevice getBluetoothDevice() {
        return getValue("bluetoothDevice");
    }

    private void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        setValue("bluetoothDevice", bluetoothDevice);
    }

    private OrmDecimal getDpi() {
        return getValue("dpi");
    }

    private void setDpi(OrmDecimal dpi) {
        setValue("dpi", dpi);
    }

    private OrmDecimal getPrinterWidthMM() {
        return getValue("printerWidthMM");
    }

    private void setPrinterWidthMM(OrmDecimal printerWidthMM) {
        setValue("printerWidthMM", printerWidthMM);
    }

    private OrmDecimal getNbrCharactersPerLine() {
        return getValue("nbrCharactersPerLine");
    }

    private void setNbrCharactersPerLine(OrmDecimal nbrCharactersPerLine) {
        setValue("nbrCharactersPerLine", nbrCharactersPerLine);
    }

    private OrmSpinnerView<ConnectionType> spConnectionType;
    private TextView tvIpAddress, tvPort, tvUsbDevice, tvBluetoothDevice;
    private OrmEditTextView<String> etIpAddress;
    private OrmEditTextView<OrmDecimal> etPort, etDpi, etPrinterWidthMM, etNbrCharactersPerLine;
    private OrmEditTextView<UsbDevice> etUsbDevice;
    private OrmEditTextView<UsbDevice> etBluetoothDevice;

    /**
     * Order matters: incoming settings are copied into the store first, defaults then fill only
     * the values still null, and only after that are the controls bound, so each control starts
     * with the final value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ecs_pos_printer_settings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // When no settings were supplied, this block is skipped and every value comes from the
        // defaults below.
        ESCPOSPrinterSettings ecsposPrinterSettings = getEcsposPrinterSettings();
        if (ecsposPrinterSettings != null) {
            setConnectionType(ecsposPrinterSettings.getConnectionType());
            setIpAddress(ecsposPrinterSettings.getIpAddress());
            setPort(ecsposPrinterSettings.getPort());
            setUsbDevice(ecsposPrinterSettings.getUsbDevice());
            setBluetoothDevice(ecsposPrinterSettings.getBluetoothDevice());
            setDpi(ecsposPrinterSettings.getDpi());
            setPrinterWidthMM(ecsposPrinterSettings.getPrinterWidthMM());
            setNbrCharactersPerLine(ecsposPrinterSettings.getNbrCharactersPerLine());
        }

        // Seeding a connection type keeps refreshUiAvailability from calling equals on null. For
        // example, incoming settings with type TCP and a null port keep TCP but get port 9100.
        if (getConnectionType() == null)
            setConnectionType(ConnectionType.Usb);

        // Defaults apply per value, so a partly filled settings object keeps its non-null values
        // and has only the gaps filled.
        if (getIpAddress() == null)
            setIpAddress("192.168.1.0");
        if (getPort() == null)
            setPort(OrmDecimal.valueOf("9100"));

        if (getDpi() == null)
            setDpi(OrmDecimal.valueOf("203"));
        if (getPrinterWidthMM() == null)
            setPrinterWidthMM(OrmDecimal.valueOf("64"));
        if (getNbrCharactersPerLine() == null)
            setNbrCharactersPerLine(OrmDecimal.valueOf("48"));


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        // Both the toolbar arrow and the home menu item go through the back dispatcher, so every
        // exit path reaches the same back handling.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        spConnectionType = this.findViewById(R.id.sp_connection_type);
        tvIpAddress = this.findViewById(R.id.tv_ip_address);
        etIpAddress = this.findViewById(R.id.et_ip_address);
        tvPort = this.findViewById(R.id.tv_port);
        etPort = this.findViewById(R.id.et_port);
        tvUsbDevice = this.findViewById(R.id.tv_usb_device);
        etUsbDevice = this.findViewById(R.id.et_usb_device);
        tvBluetoothDevice = this.findViewById(R.id.tv_bluetooth_device);
        etBluetoothDevice = this.findViewById(R.id.et_bluetooth_device);
        etDpi = this.findViewById(R.id.et_dpi);
        etPrinterWidthMM = this.findViewById(R.id.et_printer_width_mm);
        etNbrCharactersPerLine = this.findViewById(R.id.et_nbr_characters_per_line);

        // The select statement ignores the loaded list and always returns the three types in a
        // fixed order, which sets the order of the spinner entries.
        OrmListSpinnerAdapter<ConnectionType> connectionTypeAdapter = new OrmListSpinnerAdapter<>(this, ConnectionType.class);
        connectionTypeAdapter.setSelectStatement(new OrmSelectStatement<List<ConnectionType>>() {
            @Override
            public List<ConnectionType> select(List<ConnectionType> loadedList) {
                List<ConnectionType> result = new ArrayList<>();
                result.add(ConnectionType.Usb);
                result.add(ConnectionType.TCP);
                result.add(ConnectionType.Bluetooth);
                return result;
            }
        });
        connectionTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

        // Loading is asynchronous, so the adapter and the change listener are attached only once
        // the load completes; until then the rows shown are the ones set by onResume.
        connectionTypeAdapter.reload()
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // Wrapping the adapter in a nothing-selected adapter lets the spinner show
                        // an empty choice rather than forcing the first entry.
                        spConnectionType.setAdapter(new OrmNothingSelectedSpinnerAdapter(connectionTypeAdapter, ESCPOSPrinterSettingsActivity.this, ConnectionType.class));

                        // Each new selection is written to the store under the connection type
                        // key, and the listener then shows or hides the rows for that type.
                        spConnectionType.register(new OrmMapObservable<>(getDataHolder(), "connectionType"), (oldValue, newValue) -> {
                            refreshUiAvailability();
                        }, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

        // Text controls are bound with no change listener; the formatter converts between
        // displayed text and the stored String or OrmDecimal.
        etIpAddress.register(new OrmMapObservable<>(getDataHolder(), "ipAddress"), null, new OrmStringFormatter());
        etPort.register(new OrmMapObservable<>(getDataHolder(), "port"), null, new OrmDecimalFormatter());

        etUsbDevice.register(new OrmMapObservable<>(getDataHolder(), "usbDevice"), null, new OrmObjectFormatter<UsbDevice>());
        // The device field is not typed into; tapping it opens a picker, and the chosen device
        // comes back through onActivityResult.
        etUsbDevice.setOnClickListener(v -> {
            Intent intent = new Intent(ESCPOSPrinterSettingsActivity.this, UsbDeviceListActivity.class);
            startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_USB_DEVICE);
        });

        etBluetoothDevice.register(new OrmMapObservable<>(getDataHolder(), "bluetoothDevice"), null, new OrmObjectFormatter<>());
        etBluetoothDevice.setOnClickListener(v -> {
            Intent intent = new Intent(ESCPOSPrinterSettingsActivity.this, BluetoothDeviceListActivity.class);
            startActivityForResult(intent, ACTIVITY_REQUEST_SELECT_BLUETOOTH_DEVICE);
        });

        etDpi.register(new OrmMapObservable<>(getDataHolder(), "dpi"), null, new OrmDecimalFormatter());
        etPrinterWidthMM.register(new OrmMapObservable<>(getDataHolder(), "printerWidthMM"), null, new OrmDecimalFormatter());
        etNbrCharactersPerLine.register(new OrmMapObservable<>(getDataHolder(), "nbrCharactersPerLine"), null, new OrmDecimalFormatter());

    }

    /**
     * Shows the label and field rows of the current connection type and removes the others with
     * GONE, so hidden rows take no space. For example, Bluetooth leaves only the Bluetooth device
     * row visible besides the shared dpi, width and character fields. Relies on a non-null
     * connection type, which onCreate seeds.
     */
    private void refreshUiAvailability() {
        // Views are looked up again here because this can run from onResume, before or after the
        // spinner callback, and assigns the same fields as onCreate.
        spConnectionType = this.findViewById(R.id.sp_connection_type);
        tvIpAddress = this.findViewById(R.id.tv_ip_address);
        etIpAddress = this.findViewById(R.id.et_ip_address);
        tvPort = this.findViewById(R.id.tv_port);
        etPort = this.findViewById(R.id.et_port);
        tvUsbDevice = this.findViewById(R.id.tv_usb_device);
        etUsbDevice = this.findViewById(R.id.et_usb_device);
        tvBluetoothDevice = this.findViewById(R.id.tv_bluetooth_device);
        etBluetoothDevice = this.findViewById(R.id.et_bluetooth_device);

        boolean isUsbPrinter = getConnectionType().equals(ConnectionType.Usb);
        boolean isTcpPrinter = getConnectionType().equals(ConnectionType.TCP);
        boolean isBluetoothPrinter = getConnectionType().equals(ConnectionType.Bluetooth);

        tvIpAddress.setVisibility(isTcpPrinter ? View.VISIBLE : View.GONE);
        etIpAddress.setVisibility(isTcpPrinter ? View.VISIBLE : View.GONE);
        tvPort.setVisibility(isTcpPrinter ? View.VISIBLE : View.GONE);
        etPort.setVisibility(isTcpPrinter ? View.VISIBLE : View.GONE);

        tvUsbDevice.setVisibility(isUsbPrinter ? View.VISIBLE : View.GONE);
        etUsbDevice.setVisibility(isUsbPrinter ? View.VISIBLE : View.GONE);

        tvBluetoothDevice.setVisibility(isBluetoothPrinter ? View.VISIBLE : View.GONE);
        etBluetoothDevice.setVisibility(isBluetoothPrinter ? View.VISIBLE : View.GONE);
    }

    /**
     * Running the visibility refresh on resume sets the correct rows before the spinner has
     * finished loading, and again whenever the screen returns from a device picker.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUiAvailability();
    }

    /**
     * Reuses the incoming settings object when one exists and overwrites all of its fields, or
     * creates a new one. Every value is copied whatever the connection type, so a USB setup still
     * carries the IP address and port. The result code is always RESULT_OK, including when nothing
     * was changed.
     */
    @Override
    public void handleBackPressed() {
        ESCPOSPrinterSettings ecsposPrinterSettings = getEcsposPrinterSettings();
        if (ecsposPrinterSettings == null)
            ecsposPrinterSettings = new ESCPOSPrinterSettings();
        ecsposPrinterSettings.setConnectionType(getConnectionType());
        ecsposPrinterSettings.setIpAddress(getIpAddress());
        ecsposPrinterSettings.setPort(getPort());
        ecsposPrinterSettings.setUsbDevice(getUsbDevice());
        ecsposPrinterSettings.setBluetoothDevice(getBluetoothDevice());
        ecsposPrinterSettings.setDpi(getDpi());
        ecsposPrinterSettings.setPrinterWidthMM(getPrinterWidthMM());
        ecsposPrinterSettings.setNbrCharactersPerLine(getNbrCharactersPerLine());

        Intent result = new Intent();
        result.putExtra(EXTRA_ECS_POS_PRINTER_SETTINGS, ecsposPrinterSettings);
        setResult(RESULT_OK, result);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home item is handled through the same back dispatcher as the toolbar arrow, so it
        // returns the settings too.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The result code is not checked; a device is taken only when data is present and carries the
     * device extra. A cancelled picker that returns no data leaves the stored device unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_SELECT_USB_DEVICE:
                    // Storing the device under its key also updates the bound field, which shows
                    // it through its object formatter.
                    if (data.hasExtra("extras.device"))
                        setUsbDevice((UsbDevice) data.getParcelableExtra("extras.device"));
                    break;
                case ACTIVITY_REQUEST_SELECT_BLUETOOTH_DEVICE:
                    if (data.hasExtra("extras.device"))
                        setBluetoothDevice((BluetoothDevice) data.getParcelableExtra("extras.device"));
                    break;
            }
        }
    }

}
