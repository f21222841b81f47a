/*
 * Builds the group list fragment from the class named in the extras and shows it as the single
 * page of a ViewPager2, with a tab labelled by the fragment's title. The up button is routed into
 * the back dispatcher. Back goes first to the fragment, then ends the activity as cancelled.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.shared.fragments.CatalogGroupSelectionListFragment;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Picker of a catalog group for the catalog named by the "modelClass" extra (a class name), shown
 * as a single tab. The group list fragment hands the chosen group back under "object".
 */
public class CatalogGroupSelectionListActivity extends OrmActivity {

	/**
	 * Must name a loadable class; a null or unknown name ends onCreate with a toast and
	 * RESULT_CANCELED.
	 */
	private String getModelClassName() {
		return getValue("modelClass");
	}

	@SuppressWarnings("rawtypes")
	private CatalogGroupSelectionListFragment getSelectionListFragment() {
		return getValue("selectionListFragment");
	}

	@SuppressWarnings("rawtypes")
	private void setSelectionListFragment(CatalogGroupSelectionListFragment selectionListFragment) {
		setValue("selectionListFragment", selectionListFragment);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_form);

		// The fragment is built once and cached through setValue, so a recreated activity shows
		// the same instance.
		if (getSelectionListFragment() == null) {
			final Class<? extends OrmCatalog> modelClass;
			try {
				// The cast is unchecked, so only the lookup itself can throw here.
				modelClass = (Class<? extends OrmCatalog>) Class.forName(getModelClassName());
			} catch (Exception e) {
				e.printStackTrace();

				Toast.makeText(this, R.string.msg_unknown_error, Toast.LENGTH_SHORT).show();

				setResult(RESULT_CANCELED);
				finish();
				// Returning here skips the toolbar and pager setup, which would otherwise read a
				// null fragment.
				return;
			}
			CatalogGroupSelectionListFragment selectionListFragment = new CatalogGroupSelectionListFragment(modelClass);
			// A retained fragment outlives configuration changes, so the cached instance is still
			// usable when onCreate runs again.
			selectionListFragment.setRetainInstance(true);
			setSelectionListFragment(selectionListFragment);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			// The title uses the same fallback text as the tab, so toolbar and tab always agree.
			getSupportActionBar().setTitle(StringHelper.toString(getSelectionListFragment().getTitle(), R.string.unavailable));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		ViewPager2 viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(new FragmentStateAdapter(this) {
			@NonNull
			@Override
			public Fragment createFragment(int position) {
				// With one page, position is always 0 and the cached instance is always returned.
				return getSelectionListFragment();
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});

		TabLayout tabLayout = findViewById(R.id.tab_layout);
		// Layouts without a tab_layout show the pager alone.
		if (tabLayout != null) {
			new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
					tab.setText(StringHelper.toString(getSelectionListFragment().getTitle(), R.string.unavailable))
			).attach();
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Sends the up arrow through the same path as the system back button, so both end in
			// handleBackPressed's logic.
			getOnBackPressedDispatcher().onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void handleBackPressed() {
		// The list gets first claim on back (leaving a nested group); otherwise nothing is chosen.
		if (getSelectionListFragment() != null && getSelectionListFragment().onBackPressed())
			return;

		// Only reached when the fragment did not consume back; the chosen group is never set from
		// this method.
		setResult(RESULT_CANCELED);
		finish();
	}
}
