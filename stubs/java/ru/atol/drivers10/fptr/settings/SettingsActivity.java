// Stand-in for the settings screen of the Atol cash register driver ru.atol.drivers10 (a device;
// not served): it gives the settings it was handed (extra DEVICE_SETTINGS) back unchanged.
package ru.atol.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("DEVICE_SETTINGS", getIntent().getStringExtra("DEVICE_SETTINGS"));
        setResult(RESULT_OK, result);
        finish();
    }
}
