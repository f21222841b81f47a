/*
 * Hosts the product list in ContainerActivity and waits for its first rows. The test switches the
 * view mode through the menu dialog and checks the stored setting moves from 0 to 1. It then
 * submits a barcode in the toolbar's SearchView, waits for exactly one matching row and checks its
 * title. It also checks the orientation of the row's first child, which the chosen mode sets to
 * vertical.
 */
package com.elderen.tradeagent.products.productlist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product list: the view mode chosen from the menu lays products out vertically, and a
 * barcode typed in the search finds its product.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListFragmentTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    @Test
    public void viewModeAndBarcodeSearch() throws Exception {
        stub = SignedIn.start();
        Bundle extras = new Bundle();
        BundleHelper.put(null, extras, "fragmentClasses", ProductListFragment.class.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtras(extras);
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ProductListFragment list = (ProductListFragment) ((OrmFragment[]) activity.getValue("fragments"))[0];
        // The list fills asynchronously; the mode switch is tested only once rows exist, with up
        // to 20 s allowed.
        SignedIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);

        // ViewMode is a stored setting read statically, and it must start at 0 for this run.
        assertEquals(0, ProductListFragment.ViewMode.get().intValue());
        shadowOf(activity).clickMenuItem(R.id.menu_view_mode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, 1, 1);
        assertEquals(1, ProductListFragment.ViewMode.get().intValue());

        // The SearchView is looked up by type anywhere in the window's view tree, and it may
        // appear only after the menu is built.
        SignedIn.idleUntil(() -> AppRunner.find(activity.getWindow().getDecorView(), SearchView.class) != null, 5000);
        // Passing true submits the query at once instead of only typing it.
        AppRunner.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("4600001000021", true);
        // The filtered reload is asynchronous, so the row count is polled until it reaches 1.
        SignedIn.idleUntil(() -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView recyclerView = list.getCurrentPage().getPageView().getRecyclerView();
        // The count can change before the row is laid out, so the first view holder is waited for
        // separately.
        SignedIn.idleUntil(() -> recyclerView.findViewHolderForAdapterPosition(0) != null, 5000);
        View row = recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Кефир 2,5% 0,9 л", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // Reads the row's first child as a LinearLayout, whose orientation the mode chosen above
        // must have made vertical.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ((ViewGroup) row).getChildAt(0)).getOrientation());
    }
}
