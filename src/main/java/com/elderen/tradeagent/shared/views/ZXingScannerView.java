package com.elderen.tradeagent.shared.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera barcode scanner of the scan screen (layout id zx_scanner). The camera preview, the
 * view finder and the decoding with ZXing come from the barcode scanner library: startCamera,
 * stopCamera, setFlash, setAutoFocus, setResultHandler, resumeCameraPreview and the nested
 * ResultHandler, which receives each decoded com.google.zxing.Result.
 */
public class ZXingScannerView extends me.dm7.barcodescanner.zxing.ZXingScannerView {

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
