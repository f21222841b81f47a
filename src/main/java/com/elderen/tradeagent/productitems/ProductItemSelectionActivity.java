/*
 * Hosts one ProductItemSelectionFragment in a single-page ViewPager2 and returns the edited
 * product list to the caller. The fragment instance is kept in the activity's values under
 * "productItemSelectionFragment", so createFragment returns the same instance instead of building
 * a new one each time. Back is offered to the fragment first. Only when the fragment declines does
 * exit put the "productItemList" value into the result under "object" and finish with RESULT_OK.
 */
package com.elderen.tradeagent.productitems;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;

import java.sql.SQLException;

/**
 * Product selection (the cart) of a document's lines. The caller's extras are both the activity's
 * values, which ProductItemSelectionFragment reads as parent values, and the fragment's own
 * arguments. Leaving the screen hands the edited "productItemList" back under "object".
 */
public class ProductItemSelectionActivity extends OrmActivity {

    /**
     * Null until createFragment has run once.
     */
    private ProductItemSelectionFragment getProductItemSelectionFragment() {
        return getValue("productItemSelectionFragment");
    }

    private void setProductItemSelectionFragment(ProductItemSelectionFragment fragment) {
        setValue("productItemSelectionFragment", fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.msg_product_item_selection);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Reusing the stored instance keeps the fragment's selection state when the pager
                // asks for the page again.
                ProductItemSelectionFragment fragment = getProductItemSelectionFragment();
                if (fragment == null) {
                    fragment = new ProductItemSelectionFragment();
                    fragment.setRetainInstance(true);
                    if (getIntent().getExtras() != null) {
                        // The fragment gets its own Bundle copy of the extras as arguments.
                        // Without extras it has no arguments at all.
                        fragment.setArguments(new Bundle(getIntent().getExtras()));
                    }
                    setProductItemSelectionFragment(fragment);
                }
                return fragment;
            }

            @Override
            public int getItemCount() {
                // Exactly one page, the selection fragment at position 0.
                return 1;
            }
        });

        // A single page needs no tabs.
        View tabLayout = findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment handles back first (an open scanner, an opened group); otherwise the selection
     * is handed back.
     */
    @Override
    public void handleBackPressed() {
        ProductItemSelectionFragment fragment = getProductItemSelectionFragment();
        // A true result means the fragment used the back press itself, so the screen stays open.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        try {
            // If exit throws SQLException, the trace is printed and the activity still finishes,
            // so back never leaves the user stuck on this screen.
            exit();
        } catch (SQLException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void exit() throws SQLException {
        Bundle bundle = new Bundle();
        // The activity's "productItemList" value is written under "object" and wrapped in an
        // otherwise empty Intent that is returned with RESULT_OK.
        BundleHelper.put(null, bundle, "object", getValue("productItemList"));
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
