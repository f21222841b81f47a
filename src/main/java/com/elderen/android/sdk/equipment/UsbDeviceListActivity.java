/*
 * Shows the attached USB devices that the usb-serial library reports as supported, and returns the
 * one the user taps to the calling activity. The list fragment is built only on first creation,
 * retained across configuration changes and kept through setFragment. The scan button reloads its
 * adapter, which queries UsbManager afresh each time. A tap puts the device into the result Intent
 * under EXTRA_DEVICE and finishes.
 */
package com.elderen.android.sdk.equipment;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.felhr.usbserial.UsbSerialDevice;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmListSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmPageFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsbDeviceListActivity extends OrmActivity {

    /**
     * Key under which the chosen UsbDevice is placed in the result extras; callers read it from
     * the returned Intent.
     */
    public static final String EXTRA_DEVICE = "extras.device";

    private UsbManager usbManager;

    @SuppressWarnings("unchecked")
    private OrmPageFragment<UsbDevice> getFragment() {
        return getValue("fragment");
    }

    private void setFragment(@Nullable OrmPageFragment<UsbDevice> fragment) {
        setValue("fragment", fragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Fetched before the fragment is set up because the select statement reads the device list
        // from it on each reload.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.activity_bluetooth_device_list_title);
        }
        // Only on first creation; after recreation the retained fragment is kept by the fragment
        // manager instead of being replaced.
        if (savedInstanceState == null) {
            OrmPageFragment<UsbDevice> fragment = new OrmPageFragment<>();
            OrmListRecyclerAdapter<UsbDevice> adapter = new OrmListRecyclerAdapter<>(this, UsbDevice.class);
            adapter.setSelectStatement(new OrmListSelectStatement<UsbDevice>() {
                @Override
                @NonNull
                public List<UsbDevice> select(@NonNull List<UsbDevice> ormObjects) throws Exception {
                    List<UsbDevice> result = new OrmCollection<>();
                    Map<String, UsbDevice> usbDeviceMap = usbManager.getDeviceList();
                    if (usbDeviceMap != null && !usbDeviceMap.isEmpty()) {
                        for (Map.Entry<String, UsbDevice> row : usbDeviceMap.entrySet()) {
                            if (UsbSerialDevice.isSupported(row.getValue())) {
                                result.add(row.getValue());
                            }
                        }
                    }
                    return result;
                }
            });
            adapter.setViewFactory(new TableViewFactory<UsbDevice>() {
                @Nullable
                @Override
                public String getColumnValue(@NonNull Context context, @NonNull UsbDevice ormObject, int columnIndex) {
                    String result = null;
                    switch (columnIndex) {
                        case 0:
                            result = String.format(Locale.getDefault(), "%s (%s)", ormObject.getProductName(), ormObject.getManufacturerName());
                            break;
                    }
                    return result;
                }

                @Override
                public int getColumnCount() {
                    return 1;
                }
            });
            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<UsbDevice>() {
                @Override
                public void onClick(@Nullable UsbDevice ormObject, View view, int index) {
                    Bundle bundle = new Bundle();
                    // The tapped device goes into a Bundle under EXTRA_DEVICE, which becomes the
                    // extras of a result Intent marked RESULT_OK before the activity finishes.
                    BundleHelper.put(null, bundle, EXTRA_DEVICE, ormObject);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    fragment.requireActivity().setResult(RESULT_OK, intent);
                    fragment.requireActivity().finish();
                }

                @Override
                public void onLongClick(@Nullable UsbDevice ormObject, View view, int index) {

                }
            });
            fragment.setAdapter(adapter);
            fragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment).commit();
            setFragment(fragment);
        }
        Button bnScan = findViewById(R.id.bn_scan);
        // Each press re-runs the select statement above, so devices plugged in after opening
        // appear after a scan.
        bnScan.setOnClickListener(view -> getFragment().getAdapter().reload().subscribe(new DisposableReloadObserver()));
    }

    @Override
    public void handleBackPressed() {
        try {
            save();
            exit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button is routed through the back-press dispatcher instead of finishing
        // directly.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
