/*
 * Feeds a synthetic camera frame through the product selection's scanner view and expects the
 * decoded product to become a line. The test registers a back camera turned 90 degrees and opens
 * the selection with the first organization, price type, warehouse and currency in the database.
 * It opens the scan dialog from the menu and lays the scanner view out as a 480 by 800 portrait
 * view. Finally it hands the view an NV21 frame from frame, with the barcode centred on the view's
 * framing rect for a 640 by 480 preview. selection, selected and scanner read the activity's named
 * values and the dialog's view.
 */
package com.elderen.tradeagent.productitems;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.views.ZXingScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera scan of the product selection: a frame showing a product's barcode, decoded by the
 * scanner view, adds the product to the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductItemSelectionCameraScanTest {

    /**
     * Preview size in the camera's own landscape pixels. It sizes the frame buffer, sets the
     * camera's preview size and bounds the rotated drawing, so all three stay in step.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void scannedBarcodeAddsTheProduct() throws Exception {
        stub = SignedIn.start();
        // The device has a back camera, mounted as a phone's is
        Camera.CameraInfo back = new Camera.CameraInfo();
        // The orientation of 90 means the sensor is a quarter turn from the upright screen, which
        // is why frame draws the barcode turned back.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered at index 0, so the no-argument Camera.open below returns this camera.
        ShadowCamera.addCameraInfo(0, back);

        ProjectHelper project = ProjectHelper.instance();
        OrmCollection<ProductItem> items = new OrmCollection<>();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "productItemList", items);
        // Each get(0) needs at least one row of that catalog in the signed-in database.
        BundleHelper.put(null, extras, "organization", project.getDao(OrmOrganization.class).queryForAll().get(0));
        BundleHelper.put(null, extras, "priceType", project.getDao(OrmPriceType.class).queryForAll().get(0));
        BundleHelper.put(null, extras, "warehouse", project.getDao(OrmWarehouse.class).queryForAll().get(0));
        BundleHelper.put(null, extras, "currency", project.getDao(OrmCurrency.class).queryForAll().get(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductItemSelectionActivity.class).putExtras(extras);
        ProductItemSelectionActivity activity = Robolectric.buildActivity(ProductItemSelectionActivity.class, intent).setup().get();
        // The menu click and the scanner lookup both go through this fragment, so it must exist
        // and be resumed first, with up to 10 s allowed.
        SignedIn.idleUntil(() -> selection(activity) != null && selection(activity).isResumed(), 10000);
        ProductItemSelectionFragment selection = selection(activity);

        // Opens the scan dialog as a child fragment of the selection, tagged as scanner expects.
        shadowOf(activity).clickMenuItem(R.id.menu_action_scan);
        SignedIn.idleUntil(() -> scanner(selection) != null, 10000);
        ZXingScannerView scannerView = scanner(selection);
        // Without a measure and layout the view has no size, and the framing rect used for drawing
        // would have no real bounds.
        scannerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scannerView.layout(0, 0, 480, 800);
        // Idles 200 ms so work posted by the layout runs before frames arrive.
        SignedIn.idleUntil(() -> false, 200);

        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Matches the camera's preview size to the buffer dimensions, so the scanner reads the
        // frame with the same width and height frame used.
        parameters.setPreviewSize(FRAME_WIDTH, FRAME_HEIGHT);
        camera.setParameters(parameters);
        // Milk's barcode
        scannerView.onPreviewFrame(frame("4600001000014", scannerView.getFramingRectInPreview(FRAME_WIDTH, FRAME_HEIGHT)), camera);
        // Decoding and adding the line may finish after onPreviewFrame returns, so the test waits
        // for exactly one line.
        SignedIn.idleUntil(() -> selected(activity).size() == 1, 10000);

        assertEquals(1, selected(activity).size());
        assertEquals(UUID.fromString("f0000000-0000-4000-8000-000000000001"), selected(activity).get(0).getProduct().getId());
    }

    /**
     * A camera preview frame (NV21: the luminance plane, then the colour plane) of a white page
     * with a black EAN-13 barcode in the middle of the view finder (upright screen coordinates).
     * The camera is turned by a quarter, so the barcode is drawn turned back.
     */
    private static byte[] frame(String barcode, Rect finder) {
        // Encodes the 13 digits as a bar matrix about 300 wide and 120 high, in upright
        // orientation.
        BitMatrix matrix = new EAN13Writer().encode(barcode, BarcodeFormat.EAN_13, 300, 120);
        // Centres the matrix on the finder: a finder centred at x = 240 with a 300-wide matrix
        // gives left = 90.
        int left = finder.centerX() - matrix.getWidth() / 2;
        int top = finder.centerY() - matrix.getHeight() / 2;
        // NV21 holds a full luminance plane plus half as many chroma bytes: 640 * 480 * 3 / 2 =
        // 460800 bytes, of which the first 307200 are luminance.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        // Only the luminance plane is made white; the chroma bytes stay 0.
        Arrays.fill(frame, 0, FRAME_WIDTH * FRAME_HEIGHT, (byte) 255);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Upright point (X = left + x, Y = top + y) goes to preview column Y and row
                    // 479 - X, at index row * 640 + column. X = 0, Y = 0 lands at 479 * 640 =
                    // 306560. Every Y must stay below 640 and every X below 480 to stay inside the
                    // luminance plane.
                    frame[(top + y) + (FRAME_HEIGHT - 1 - (left + x)) * FRAME_WIDTH] = 0;
                }
            }
        }
        return frame;
    }

    private static ProductItemSelectionFragment selection(ProductItemSelectionActivity activity) {
        // Reads the activity's value named productItemSelectionFragment; null until it has been
        // set.
        return activity.getValue("productItemSelectionFragment");
    }

    private static OrmCollection<ProductItem> selected(ProductItemSelectionActivity activity) {
        // Reads the lines from the activity rather than the collection passed in the extras.
        return activity.getValue("productItemList");
    }

    private static ZXingScannerView scanner(ProductItemSelectionFragment selection) {
        // Returns null until the dialog exists and its view is created, so idleUntil keeps
        // polling.
        Fragment dialog = selection.getChildFragmentManager().findFragmentByTag("$fragment:dialog");
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.zx_scanner);
    }
}
