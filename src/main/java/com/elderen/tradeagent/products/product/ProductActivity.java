/*
 * Shows one product on two swipeable tabs, a detail page and a report page, with the product's
 * text as the toolbar title. The product is read from the "object" value, and if it is missing the
 * activity shows a message and finishes before building any views. Both page fragments are kept in
 * the activity's value store and retained, so the pager reuses the stored instances instead of
 * making new ones on each request. The Up button is routed through the back dispatcher, and back
 * handling ends by finishing the activity.
 */
package com.elderen.tradeagent.products.product;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.products.shared.fragments.ProductReportFragment;

public class ProductActivity extends OrmActivity {

    /**
     * Kept under the "productFragment" key so that createFragment can hand back the same detail
     * page on later requests.
     */
    private ProductDetailFragment getProductFragment() {
        return getValue("productFragment");
    }

    private void setProductFragment(ProductDetailFragment productFragment) {
        setValue("productFragment", productFragment);
    }

    private ProductReportFragment getProductActionListFragment() {
        return getValue("productActionListFragment");
    }

    private void setProductActionListFragment(ProductReportFragment productActionListFragment) {
        setValue("productActionListFragment", productActionListFragment);
    }

    /**
     * Tab the pager opens on, read from the "tabIndex" value; 0, the detail page, when unset.
     */
    public int getTabIndex() {
        return getValue("tabIndex", Integer.valueOf(0)).intValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate the form layout
        setContentView(R.layout.activity_form);

        // check the received product

        if(getProduct() == null) {
            // Returning right after finish stops the rest of setup, which relies on a product
            // being present.
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // find the toolbar attached to the activity as an action bar

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get the action bar and set the navigation button enabled
        if (getSupportActionBar() != null) {
            // Falls back to the "unavailable" string when the product yields no text.
            getSupportActionBar().setTitle(StringHelper.toString(getProduct(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // attach a pager view which will attach fragments
        ViewPager2 viewPager = findViewById(R.id.view_pager);

        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Position 0 is the detail page and 1 the report page; each is created on the
                // first request, retained and stored, and later requests return the stored
                // instance. Any other position returns null, but getItemCount keeps the pager to
                // positions 0 and 1.
                switch (position) {
                    case 0: {
                        ProductDetailFragment productFragment = getProductFragment();
                        if (productFragment == null) {
                            productFragment = new ProductDetailFragment();
                            productFragment.setRetainInstance(true);
                            setProductFragment(productFragment);
                        }

                        return productFragment;
                    }

                    case 1: {
                        ProductReportFragment actionListFragment = getProductActionListFragment();
                        if (actionListFragment == null) {
                            actionListFragment = new ProductReportFragment();
                            actionListFragment.setRetainInstance(true);
                            setProductActionListFragment(actionListFragment);
                        }
                        return actionListFragment;
                    }
                }
                return null;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };

        viewPager.setAdapter(adapter);
        // The starting tab is applied only after the adapter is attached, so the pager has pages
        // to select.
        viewPager.setCurrentItem(getTabIndex());
        // With two pages, an offscreen limit of 2 keeps both pages created while either one is
        // shown.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());


        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            // Labels tab 0 as the product and tab 1 as the action list; any other position passes
            // null, which falls back to the "unavailable" string.
            TabLayoutMediator tabLayoutMediator =
                    new TabLayoutMediator(tabLayout, viewPager,
                            (tab, position) -> tab.setText(
                                    StringHelper.toString(
                                            position == 0 ?
                                                    getResources().getString(R.string.catalog_product) :
                                                    position == 1 ? getResources().getString(R.string.action_list) :
                                                            null
                                            ,
                                            R.string.unavailable)
                            ));
            tabLayoutMediator.attach();
        }
    }

    public OrmProduct getProduct() {
        return getValue("object");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // things to do when "back" is tapped
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the back dispatcher so it takes the same path as the system back
            // button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // After the base back handling runs, the activity is finished unconditionally.
        super.handleBackPressed();
        finish();
    }
}
