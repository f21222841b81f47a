/*
 * Shows one partner in a three-page tabbed form and hands it back to the caller on exit. onCreate
 * reads the partner stored under the key "object". If there is none, it shows a message and
 * finishes. Otherwise it titles the toolbar and attaches a ViewPager2 whose adapter builds the
 * detail, contact-list and report fragments, storing each in the activity's value store so later
 * requests reuse it. A TabLayoutMediator labels the tabs by the same positions, and exit puts the
 * partner into the result intent under that same "object" key.
 */
package com.elderen.tradeagent.partners.partner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.partners.shared.fragments.PartnerReportFragment;

public class PartnerActivity extends OrmActivity {

    /**
     * Each page's fragment is kept in the activity's value store under a fixed key; a null result
     * means that page has not been built yet, so createFragment builds and stores it.
     */
    private PartnerDetailFragment getPartnerFragment() {
        return getValue("partnerFragment");
    }
    private void setPartnerFragment(PartnerDetailFragment partnerFragment) {
        setValue("partnerFragment", partnerFragment);
    }
    private PartnerContactListFragment getPartnerContactListFragment() {
        return getValue("partnerContactListFragment");
    }
    private void setPartnerContactListFragment(PartnerContactListFragment partnerContactListFragment) {
        setValue("partnerContactListFragment", partnerContactListFragment);
    }
    private PartnerReportFragment getPartnerActionListFragment() {
        return getValue("partnerActionListFragment");
    }
    private void setPartnerActionListFragment(PartnerReportFragment partnerActionListFragment) {
        setValue("partnerActionListFragment", partnerActionListFragment);
    }

    /**
     * Falls back to 0, the detail page, when no "tabIndex" value is stored; onCreate passes the
     * result straight to setCurrentItem.
     */
    public int getTabIndex() {
        return getValue("tabIndex", Integer.valueOf(0)).intValue();
    }
    private void setTabIndex(int value) {
        setValue("tabIndex", value);
    }

    /**
     * The key "object" is shared: PartnerContactListFragment reads its partner by this key, and
     * exit writes the partner back under it.
     */
    public OrmPartner getPartner() {
        return getValue("object");
    }

    public OrmOrganization getOrganization() {
        return getValue("organization");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        // Without a partner the pages have nothing to show, so the activity shows a message and
        // closes instead of building the pager.
        if (getPartner() != null) {
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            if (getSupportActionBar() != null) {
                // R.string.unavailable is passed to StringHelper as the fallback text for the
                // title.
                getSupportActionBar().setTitle(StringHelper.toString(getPartner(), R.string.unavailable));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            ViewPager2 viewPager = findViewById(R.id.view_pager);
            // Adapter positions must match the tab titles set below: 0 is the partner details, 1
            // the contact list, 2 the report fragment.
            viewPager.setAdapter(new FragmentStateAdapter(this) {
                @Override
                public Fragment createFragment(int position) {
                    // A position outside 0..2 would leave this null; getItemCount returns 3, which
                    // keeps requested positions inside that range.
                    Fragment fragment = null;
                    switch (position) {
                        case 0:
                            // If the pager asks for position 0 again, the stored instance is
                            // returned instead of a second fragment being created.
                            PartnerDetailFragment partnerFragment = getPartnerFragment();
                            if (partnerFragment == null) {
                                partnerFragment = new PartnerDetailFragment();
                                partnerFragment.setRetainInstance(true);
                                setPartnerFragment(partnerFragment);
                            }
                            fragment = partnerFragment;
                            break;
                        case 1:
                            PartnerContactListFragment partnerContactListFragment = getPartnerContactListFragment();
                            if (partnerContactListFragment == null) {
                                partnerContactListFragment = new PartnerContactListFragment();
                                partnerContactListFragment.setRetainInstance(true);
                                setPartnerContactListFragment(partnerContactListFragment);
                            }
                            fragment = partnerContactListFragment;
                            break;
                        case 2:
                            PartnerReportFragment partnerActionListFragment = getPartnerActionListFragment();
                            if (partnerActionListFragment == null) {
                                partnerActionListFragment = new PartnerReportFragment();
                                partnerActionListFragment.setRetainInstance(true);
                                setPartnerActionListFragment(partnerActionListFragment);
                            }
                            fragment = partnerActionListFragment;
                            break;
                    }
                    return fragment;
                }
                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            // Opens on the stored tab, which is the first page unless a tab index was stored.
            viewPager.setCurrentItem(getTabIndex());
            // The limit equals the item count, 3, so every page is created and kept alive, not
            // only the current page's neighbours.
            viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());
            TabLayout tabLayout = findViewById(R.id.tab_layout);
            // When the layout has no tab_layout view, the pager still works, only without tab
            // titles.
            if (tabLayout != null) {
                new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                    // Title stays null for a position outside 0..2, and StringHelper is given
                    // R.string.unavailable as the fallback.
                    String title = null;
                    switch (position) {
                        case 0:
                            title = getResources().getString(R.string.catalog_partner);
                            break;
                        case 1:
                            title = getResources().getString(R.string.register_contact_information_plural);
                            break;
                        case 2:
                            title = getResources().getString(R.string.field_action_plural);
                            break;
                    }
                    tab.setText(StringHelper.toString(title, R.string.unavailable));
                }).attach();
            }
        } else {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow goes through the back dispatcher, so it takes the same route as
            // the system back action.
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void handleBackPressed() {
        // After the base handling the activity just finishes; unlike exit, this path puts nothing
        // into a result intent.
        super.handleBackPressed();
        finish();
    }

    @Override
    public void exit() {
        // The result carries the partner under "object" with RESULT_OK, so the caller reads it
        // back by the same key the activity reads it from.
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "object", getPartner());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
