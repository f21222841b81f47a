/*
 * Shows a camera barcode scanner in a dialog, with buttons to toggle the flash and to close it.
 * The flash state and camera id are stored through getValue and setValue under "flash" and
 * "cameraId" and read back whenever the camera starts. The camera starts in onResume and stops in
 * onPause, so onViewCreated must already have found scannerView. Each decoded result beeps and is
 * posted on the platform event bus as OnCameraBarcodeScanned. The preview then resumes, so
 * scanning continues while the dialog stays open.
 */
package com.elderen.tradeagent.shared.fragments;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.Result;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;
import com.elderen.tradeagent.shared.views.ZXingScannerView;

public class BarcodeScannerFragment extends OrmDialogFragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    private boolean isFlash()
    {
        return getValue("flash", false);
    }

    private void setFlash(boolean value)
    {
        setValue("flash", value);
    }

    /**
     * When no camera id was stored, -1 is returned and passed unchanged to startCamera.
     */
    private int getCameraId()
    {
        return getValue("cameraId", -1);
    }

    private void setCameraId(int value)
    {
        setValue("cameraId", value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scannerView = view.findViewById(R.id.zx_scanner);

        final FloatingActionButton bnFlash = view.findViewById(R.id.bn_flash);
        applySystemBarInsetsToFab(bnFlash);
        bnFlash.setImageResource(isFlash() ? R.drawable.ic_action_flash_on : R.drawable.ic_action_flash_off);
        // The stored flag is toggled first and then read back, so the icon and the camera both
        // follow the stored value.
        bnFlash.setOnClickListener(v -> {
            setFlash(!isFlash());
            bnFlash.setImageResource(isFlash() ? R.drawable.ic_action_flash_on : R.drawable.ic_action_flash_off);
            post(() -> scannerView.setFlash(isFlash()));
        });

        final FloatingActionButton bnExit = view.findViewById(R.id.bn_exit);
        applySystemBarInsetsToFab(bnExit);
        bnExit.setOnClickListener(v -> dismiss());
    }

    /**
     * Widens the left, right and bottom margins by the system bar insets so the button clears
     * those bars; the top margin keeps its original value.
     */
    private void applySystemBarInsetsToFab(FloatingActionButton fab) {
        ViewGroup.LayoutParams rawParams = fab.getLayoutParams();
        // Buttons whose layout params have no margins are left untouched.
        if (!(rawParams instanceof ViewGroup.MarginLayoutParams)) return;

        final ViewGroup.MarginLayoutParams baseParams = (ViewGroup.MarginLayoutParams) rawParams;
        // The original margins are captured once, outside the listener, so each insets pass adds
        // to the originals. For example, a 16 px bottom margin with a 48 px bar gives 64 px on
        // every pass, not 112 px on the second.
        final int initialStart = baseParams.leftMargin;
        final int initialTop = baseParams.topMargin;
        final int initialEnd = baseParams.rightMargin;
        final int initialBottom = baseParams.bottomMargin;

        ViewCompat.setOnApplyWindowInsetsListener(fab, (v, insets) -> {
            final Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            final ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
                lp.leftMargin = initialStart + systemBarInsets.left;
                lp.topMargin = initialTop;
                lp.rightMargin = initialEnd + systemBarInsets.right;
                lp.bottomMargin = initialBottom + systemBarInsets.bottom;
                v.setLayoutParams(lp);
            }
            // The insets are returned unconsumed so other views still receive them.
            return insets;
        });
        // Requests an insets pass now so the margins are applied even if insets were dispatched
        // before the listener was set.
        ViewCompat.requestApplyInsets(fab);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before startCamera, and the stored flash value is reapplied on
        // every resume.
        scannerView.setResultHandler(this);
        scannerView.startCamera(getCameraId());
        scannerView.setFlash(isFlash());
        scannerView.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startCamera in onResume so the camera is released whenever the fragment is
        // paused.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // A new ToneGenerator is made for each scan, at volume 100 on the alarm stream. Tone type
        // 93 plays for 200 ms, after which the generator is released.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 200);

        // The text goes out on the event bus instead of through a callback, and the dialog does
        // not dismiss itself after a scan.
        ElderenPlatform.instance()
                .getEventBus()
                .post(new OnCameraBarcodeScanned(rawResult.getText()));

        // Passes this fragment back as the result handler so later barcodes are reported too.
        scannerView.resumeCameraPreview(this);
    }
}
