/*
 * An editing screen for one catalog element that is saved as a group. It takes the element from
 * the activity's stored values under "object" and shows it on a single tab hosting
 * CatalogGroupDetailFragment. The menu offers save, save and exit, and exit. Back first lets the
 * fragment react, then prompts to save if the element is dirty. save validates through the
 * fragment, marks the element as GROUP, writes it with createOrUpdate and schedules a sync. exit
 * returns the element to the caller in a RESULT_OK intent.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.shared.fragments.CatalogGroupDetailFragment;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;

public class CatalogGroupDetailActivity extends OrmActivity implements SyncServiceCallbackListener {
	private <T extends OrmCatalog> T getCatalogGroup() {
		return getValue("object");
	}

	/**
	 * Falls back to the first tab when no "tabIndex" value is stored.
	 */
	private int getTabIndex() {
		return getValue("tabIndex", 0);
	}

	/**
	 * The fragment is kept in the activity's value store, so createFragment reuses the same
	 * instance instead of building a new one each time.
	 */
	@SuppressWarnings("rawtypes")
	private CatalogGroupDetailFragment getCatalogGroupDetailFragment() {
		return (CatalogGroupDetailFragment) getValue("catalogGroupDetailFragment");
	}

	@SuppressWarnings("rawtypes")
	private void setCatalogGroupDetailFragment(CatalogGroupDetailFragment catalogGroupDetailFragment) {
		setValue("catalogGroupDetailFragment", catalogGroupDetailFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_form);
		// Without an element there is nothing to edit. The screen toasts and finishes, and returns
		// early so no views are bound to a null object.
		if (getCatalogGroup() == null) {
			Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();

			finish();
			return;
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(StringHelper.toString(getCatalogGroup(), R.string.msg_new_catalog_group));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		ViewPager2 viewPager = findViewById(R.id.view_pager);
		// There is a single page, since getItemCount is 1 and only position 0 is asked for. On
		// first use it creates the fragment with setRetainInstance(true) and stores it for later
		// lookups.
		viewPager.setAdapter(new FragmentStateAdapter(this) {
			@SuppressWarnings("rawtypes")
			@Override
			public Fragment createFragment(int position) {
				switch (position) {
					case 0:
						CatalogGroupDetailFragment catalogGroupDetailFragment = getCatalogGroupDetailFragment();
						if (catalogGroupDetailFragment == null) {
							catalogGroupDetailFragment = new CatalogGroupDetailFragment<>();
							catalogGroupDetailFragment.setRetainInstance(true);

							setCatalogGroupDetailFragment(catalogGroupDetailFragment);
						}

						return catalogGroupDetailFragment;

					default:
						return null;
				}
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		viewPager.setCurrentItem(getTabIndex());
		// With one item, the offscreen limit is 1, so the only page stays attached.
		viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

		TabLayout tabLayout = findViewById(R.id.tab_layout);
		// The tab strip is optional in this layout. When it is missing, the pager works without
		// tabs.
		if (tabLayout != null) {
			new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
						String name = null;
						switch (position) {
							case 0:
								name = getCatalogGroup().getCanonicalName();
								break;
						}

						// Position 0 uses the element's canonical name. Any other position passes
						// null, together with the unavailable string.
						tab.setText(StringHelper.toString(name, R.string.unavailable));
					}
			).attach();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.catalog_group_detail, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sends the up arrow through the back dispatcher, so it follows the same path as the back
		// key.
		if (item.getItemId() == android.R.id.home) {
			getOnBackPressedDispatcher().onBackPressed();

			return true;
		} else if (item.getItemId() == R.id.action_make_writed) {
			// Clears form focus first, then checks canEdit. When editing is refused, a snackbar
			// appears and nothing is saved.
			getCatalogGroupDetailFragment().clearFocus();
			try {
				CatalogDao catalogDao = ProjectHelper.instance().getDao(getCatalogGroup().getClass());
				if (!catalogDao.canEdit(getCatalogGroup())) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
							.show();

					return true;
				}

				// A validation failure inside save throws a RuntimeException carrying its reason.
				// The catch below shows that message in an error dialog.
				save();
				Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
			} catch (Exception exception) {
				exception.printStackTrace();

				AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
				dialog.setTitle(R.string.error);
				dialog.setMessage(getString(R.string.format_error_while_writing, exception.getLocalizedMessage()));
				dialog.setNeutralButton(R.string.action_ok, null);
				dialog.show();
			}

			return true;
		} else if (item.getItemId() == R.id.action_make_writed_and_exit) {
			// Same checks as plain save, but exit runs only if save did not throw, so a failed
			// write keeps the screen open.
			getCatalogGroupDetailFragment().clearFocus();
			try {
				CatalogDao catalogDao = ProjectHelper.instance().getDao(getCatalogGroup().getClass());
				if (!catalogDao.canEdit(getCatalogGroup())) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
							.show();

					return true;
				}

				save();
				exit();
			} catch (Exception exception) {
				exception.printStackTrace();

				AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
				dialog.setTitle(R.string.error);
				dialog.setMessage(getString(R.string.format_error_while_writing, exception.getLocalizedMessage()));
				dialog.setNeutralButton(R.string.action_ok, null);
				dialog.show();
			}

			return true;
		} else if (item.getItemId() == R.id.action_exit) {
			try {
				// Leaves without saving, yet still returns the current element with RESULT_OK.
				exit();
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void handleBackPressed() {
		// The fragment gets the first chance. If it returns true, it consumed the press and
		// nothing else happens.
		if (getCatalogGroupDetailFragment().onBackPressed())
			return;

		OrmCatalog ormCatalog = getCatalogGroup();
		// An unchanged element closes with RESULT_CANCELED and no prompt.
		if (!ormCatalog.isDirty()) {
			setResult(RESULT_CANCELED);
			finish();

			return;
		}

		// The save button repeats the canEdit, save and exit path. "Don't save" cancels and
		// closes. The cancel button only dismisses the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle);
		dialog.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(ormCatalog)));
		dialog.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(ormCatalog)));
		dialog.setPositiveButton(R.string.action_save, (dialog2, which) -> {
			try {
				CatalogDao catalogDao = ProjectHelper.instance().getDao(ormCatalog.getClass());
				if (!catalogDao.canEdit(ormCatalog)) {
					Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG)
							.show();

					return;
				}

				save();
				exit();
			} catch (Exception exception) {
				exception.printStackTrace();

				AlertDialog.Builder errorDialog = new AlertDialog.Builder(this, R.style.DialogStyle);
				errorDialog.setTitle(R.string.error);
				errorDialog.setMessage(getString(R.string.format_error_while_writing, exception.getLocalizedMessage()));
				errorDialog.setNeutralButton(R.string.action_ok, null);
				errorDialog.show();
			}
		});
		dialog.setNegativeButton(R.string.action_dont_save, (dialog2, which) -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		dialog.setNeutralButton(R.string.action_cancel, null);
		dialog.show();
	}

	@Override
	public void save() throws SQLException {
		// Validation runs before anything is written, so an invalid form never reaches the DAO.
		OrmValueValidator.ValidationResult result = getCatalogGroupDetailFragment().validate();
		if (!result.isSuccess())
			throw new RuntimeException(result.getReason());

		try {
			OrmCatalog ormCatalog = getCatalogGroup();
			CatalogDao catalogDao = ProjectHelper.instance().getDao(ormCatalog.getClass());
			// The element type is forced to GROUP before the write, so this screen always stores
			// the element as a group.
			ormCatalog.setElementType(OrmCatalog.ElementType.GROUP);
			catalogDao.createOrUpdate(ormCatalog);
			if (getSupportActionBar() != null)
				getSupportActionBar().setTitle(StringHelper.toString(ormCatalog, R.string.unavailable));

			// The sync is scheduled only after createOrUpdate succeeds.
			SyncJob.schedule(ormCatalog);
		} catch (SQLException exception) {
			// An SQLException is rethrown as it is. Any other failure is wrapped in a
			// RuntimeException that keeps its message and cause.
			throw exception;
		} catch (Exception exception) {
			throw new RuntimeException(exception.getLocalizedMessage(), exception);
		}
	}

	@Override
	public void exit() throws SQLException {
		Bundle bundle = new Bundle();
		// The element goes back under the same "object" key it was read from, so the caller
		// receives the edited instance.
		BundleHelper.put(null, bundle, "object", getCatalogGroup());

		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
