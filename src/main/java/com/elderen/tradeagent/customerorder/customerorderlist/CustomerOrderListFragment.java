/*
 * Shows customer orders in a list and lets the user filter, search, create, open, copy, delete,
 * post and unpost them, and start sending pending sync jobs. The filter lives in four static
 * preferences. The list's select statement reads them on every reload, and the nested filter
 * dialog writes them as the user edits. Observers registered in onResume reload the adapter
 * whenever any of these preferences changes, so the list follows the dialog as it is edited.
 * Opening or creating an order starts CustomerOrderActivity with one request code, and
 * onFragmentResult reloads the list when that activity returns.
 */
package com.elderen.tradeagent.customerorder.customerorderlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evernote.android.job.JobRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.formatters.OrmDateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.customerorder.shared.viewfactories.CustomerOrderViewFactory;
import com.elderen.tradeagent.shared.adapters.DocumentActionAdapter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Grid fragment of OrmCustomerOrder rows. Almost all setup happens in onCreate, which must
 * configure the adapter, the action-mode handlers and the empty view before calling setAdapter.
 */
public class CustomerOrderListFragment extends OrmGridFragment<OrmCustomerOrder>
{

	// -----------------------------------------------------------------------------------------------------
	// @Static properties
	// -----------------------------------------------------------------------------------------------------

	/**
	 * Период даты (отбор)
	 */
	public static final OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod;

	/**
	 * Период даты с (отбор)
	 */
	public static final OrmPreference.OrmDateTimePreference FilterPeriodFrom;

	/**
	 * Период даты по (отбор)
	 */
	public static final OrmPreference.OrmDateTimePreference FilterPeriodTo;

	/**
	 * Состояние синхронизации (отбор)
	 */
	public static final OrmPreference.OrmEnumSetPreference<OrmModel.SyncState> FilterSyncState;

	/**
	 * Each preference key is the fully qualified class name plus a suffix such as
	 * ":filter:period", so the four keys stay distinct. The defaults are Today, no lower bound, no
	 * upper bound and an empty set of sync states, which means no sync-state filter.
	 */
	static
	{
		FilterPeriod = new OrmPreference.OrmEnumerationPreference<>(OrmPeriod.class, CustomerOrderListFragment.class.getName() + ":filter:period", OrmPeriod.Today);
		FilterPeriodFrom = new OrmPreference.OrmDateTimePreference(CustomerOrderListFragment.class.getName() + ":filter:periodFrom", null);
		FilterPeriodTo = new OrmPreference.OrmDateTimePreference(CustomerOrderListFragment.class.getName() + ":filter:periodTo", null);
		FilterSyncState = new OrmPreference.OrmEnumSetPreference<>(OrmModel.SyncState.class, CustomerOrderListFragment.class.getName() + ":filter:syncState", new HashSet<>());
	}

	/**
	 * Код запроса открытия заказа клиента
	 */
	private static final int ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER = 1;

	// -----------------------------------------------------------------------------------------------------
	// @Override (OrmGridFragment<OrmCustomerOrder>)
	// -----------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Включаем меню фрагмента
		setHasOptionsMenu(true);
		// Устанавливаем заголовок
		setToolbarTitle(getString(R.string.menu_item_documents_customer_order_list));
		// Default
		super.onCreate(savedInstanceState);

		// Определяем фабрику представлений для отображения (и создания при необходимости) представлений каждого объекта в списке
		OrmQueryRecyclerAdapter<OrmCustomerOrder> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmCustomerOrder.class);
		// The view factory draws each order row, and the observer registered on it handles clicks
		// on a row.
		adapter.setViewFactory(new CustomerOrderViewFactory());
		adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCustomerOrder>()
		{
			// Puts the clicked order into a bundle and opens CustomerOrderActivity with
			// ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER, so the list reloads in onFragmentResult when
			// the activity closes.
			@Override
			public void onClick(OrmCustomerOrder element, View v, int position)
			{
				Bundle bundle = new Bundle();
				// Uses the same "object" key as the new-order action below, so
				// CustomerOrderActivity gets existing and new orders the same way.
				BundleHelper.put(null, bundle, "object", element);
				Intent intent = new Intent(getContext(), CustomerOrderActivity.class);
				intent.putExtras(bundle);
				CustomerOrderListFragment.this.startActivityForResult(intent, CustomerOrderListFragment.ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER);
			}
		});

		// Определяем как получить выборку данных для отображения в списке
		adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmCustomerOrder, UUID>>()
		{
			// Builds the base query on each reload: newest created_at first and only rows with
			// deleted false. It then adds the date and sync-state conditions. The preferences are
			// read here rather than cached, so a reload always uses the current filter.
			@Override
			public QueryBuilder<OrmCustomerOrder, UUID> select(QueryBuilder<OrmCustomerOrder, UUID> builder) throws Exception
			{
				// Сортировка по дате-времени создания
				builder.orderBy("created_at", false);

				// Поиск неудаленных объектов
				Where<OrmCustomerOrder, UUID> where = builder.where();
				where.eq("deleted", false);

				// Фильтр по дате
				final OrmPeriod period = CustomerOrderListFragment.FilterPeriod.get();
				// A null period adds no date condition at all.
				if(period != null)
				{
					// Both bounds start as null. A period value not matched by the branches below
					// leaves both null, so no date condition is added.
					DateTime periodFrom = null;
					DateTime periodTo = null;
					if(period.equals(OrmPeriod.Today))
					{
						// Today covers the current day from 00:00:00.000 to 23:59:59.999, and both
						// ends are included by between.
						periodFrom = DateTime.now().withTimeAtStartOfDay();
						periodTo = DateTime.now().withTime(23, 59, 59, 999);
					}
					else if(period.equals(OrmPeriod.Yesterday))
					{
						// Yesterday shifts the same whole-day range back by one day.
						periodFrom = DateTime.now().minusDays(1).withTimeAtStartOfDay();
						periodTo = DateTime.now().minusDays(1).withTime(23, 59, 59, 999);
					}
					else if(period.equals(OrmPeriod.Week))
					{
						// Joda's ISO day-of-week runs from Monday (minimum) to Sunday (maximum).
						// The range is therefore this week's Monday at 00:00:00.000 through Sunday
						// at 23:59:59.999.
						periodFrom = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay();
						periodTo = DateTime.now().dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999);
					}
					else if(period.equals(OrmPeriod.Month))
					{
						// The range runs from the first day of the current month at start of day
						// to its last day at 23:59:59.999. Joda picks the month's real length,
						// from 28 to 31 days.
						periodFrom = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
						periodTo = DateTime.now().dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999);
					}
					else if(period.equals(OrmPeriod.Period))
					{
						// The custom range comes from the dialog's preferences. Either bound may
						// be null after the user presses Clear in the picker.
						periodFrom = CustomerOrderListFragment.FilterPeriodFrom.get();
						periodTo = CustomerOrderListFragment.FilterPeriodTo.get();
					}

					// Two bounds give an inclusive between. A single bound gives an open range,
					// either created_at >= from or created_at <= to. No bounds add no condition.
					if(periodFrom != null && periodTo != null)
					{
						where.and().between("created_at", periodFrom, periodTo);
					}
					else
					{
						if(periodFrom != null)
						{
							where.and().ge("created_at", periodFrom);
						}
						if(periodTo != null)
						{
							where.and().le("created_at", periodTo);
						}
					}
				}

				// Фильтр по состоянию синхронизации
				Set<OrmModel.SyncState> syncState = CustomerOrderListFragment.FilterSyncState.get();
				// A null or empty set means every sync state is shown. A non-empty set restricts
				// rows with an IN list on sync_state.
				if(syncState != null && !syncState.isEmpty())
				{
					where.and().in("sync_state", syncState);
				}

				return builder;
			}
		});

		adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmCustomerOrder>()
		{
			@Override
			public QueryBuilder<OrmCustomerOrder, UUID> search(QueryBuilder<OrmCustomerOrder, UUID> builder) throws Exception
			{
				// Only non-empty search text changes the query. Otherwise the builder goes back
				// untouched.
				if(this.conditions != null && this.conditions.text() != null && !this.conditions.text().isEmpty())
				{
					// Subquery for the ids of partners whose contact information matches the text.
					// The owner_type check keeps contact rows owned by other kinds of objects from
					// matching.
					QueryBuilder<OrmContactInformation, UUID> contactInformationBuilder = ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).queryBuilder();
					// Spaces in the text become wildcards, so "ab cd" becomes the pattern
					// "%ab%cd%". It matches values holding "ab" followed later by "cd". The
					// pattern is passed as a SelectArg, so it is bound as a parameter and not
					// spliced into the SQL.
					contactInformationBuilder
							.selectRaw("owner_id")
							.where()
							.eq("owner_type", "OrmPartner")
							.and()
							.like("search_view", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));

					// Second subquery: the ids of partners whose search_name matches the same
					// pattern.
					QueryBuilder<OrmPartner, UUID> partnerBuilder = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).queryBuilder();
					partnerBuilder
							.selectRaw("id")
							.where()
							.like("search_name", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));

					// An order matches if its partner matches by name, or its partner matches by
					// contact information, or its sequence_number contains the pattern.
					builder.where()
							.in("partner", partnerBuilder)
							.or()
							.in("partner", contactInformationBuilder)
							.or()
							.like("sequence_number", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));
				}
				return builder;
			}
		});
		// Handlers for the bulk actions shown while rows are selected. Each one works on
		// getSelectedItems() and reloads the adapter so the rows show the new state.
		setActionModeAdapter(new DocumentActionAdapter(new DocumentActionAdapter.DocumentActionListener()
		{
			@Override
			public void delete()
			{
					// Only orders still in the LOCAL sync state are deleted, and the rest of the
					// selection is skipped without a message. For example, if three orders are
					// selected and one is LOCAL, one row is deleted.
					try
					{
						List<OrmCustomerOrder> items = new ArrayList<>();
						for(OrmCustomerOrder item : getSelectedItems())
						{
							if(item.getSyncState().equals(OrmModel.SyncState.LOCAL))
							{
								items.add(item);
							}
						}

						((CustomerOrderDao) getDao()).delete(items);

						// Reload so deleted rows leave the list. The reload reads the new rows at once, so
						// the list is told now, before the closing action mode clears the old rows' selection.
						getAdapter().reload().subscribe(new DisposableReloadObserver());
						getAdapter().notifyDataSetChanged();
					}
					catch(SQLException e)
					{
						// On a database error the message is shown and the list is reloaded, so
						// rows on screen match what is stored.
						e.printStackTrace();
						Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
						getAdapter().reload().subscribe(new DisposableReloadObserver());
					}
			}

			// Each selected order is copied, given the current employee as responsible and written
			// with PostMode.WRITE rather than POST. Any exception stops the loop: copies written
			// before it stay, and the list is not reloaded.
			@Override
			public void copy()
			{
				try
				{
					// The employee is fetched once before the loop, so every copy in one action
					// gets the same responsible employee.
					EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
					OrmEmployee employee = employeeDao.fetchEmployee();

					CustomerOrderDao dao = getDao();
					for(OrmCustomerOrder source : getSelectedItems())
					{
						OrmCustomerOrder target = dao.copy(source);
						target.setResponsible(employee);
						dao.makePosted(target, DocumentDao.PostMode.WRITE);
					}

					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
				}
			}

			// Posts each selected order and then calls SyncJob.schedule for it. The first order
			// that canEdit rejects throws, so orders before it stay posted and scheduled, and
			// orders after it are not touched. The exception goes to the error dialog, and the
			// reload is skipped on that path.
			@Override
			public void makePosted()
			{
				try
				{
					CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
					List<OrmCustomerOrder> selectedItems = getSelectedItems();
					// A null or empty selection posts nothing but still reloads the list.
					if(selectedItems != null && !selectedItems.isEmpty())
					{
						for(OrmCustomerOrder item : selectedItems)
						{
							if(dao.canEdit(item))
							{
								dao.makePosted(item, DocumentDao.PostMode.POST);
								SyncJob.schedule(item);
							}
							else
							{
								throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
							}
						}
					}
					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// getOrmActivity() can be null when the fragment is detached. The error dialog
					// is then skipped, and the stack trace is all that is left of the failure.
					OrmActivity activity = getOrmActivity();
					if(activity != null)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
						builder.setTitle(R.string.error);
						builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
						builder.setNeutralButton(R.string.action_ok, null);
						builder.show();
					}
				}
			}

			// Same flow as makePosted but with PostMode.UNPOST. A non-editable order stops the
			// loop in the same way, and its error uses the same message format as posting.
			@Override
			public void makeUnposted()
			{
				try
				{
					CustomerOrderDao dao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
					List<OrmCustomerOrder> selectedItems = getSelectedItems();
					if(selectedItems != null && !selectedItems.isEmpty())
					{
						for(OrmCustomerOrder item : selectedItems)
						{
							if(dao.canEdit(item))
							{
								dao.makePosted(item, DocumentDao.PostMode.UNPOST);
								SyncJob.schedule(item);
							}
							else
							{
								throw new RuntimeException(getString(R.string.msg_prohibited_from_editing));
							}
						}
					}
					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}
				catch(Exception e)
				{
					e.printStackTrace();
					OrmActivity activity = getOrmActivity();
					if(activity != null)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
						builder.setTitle(R.string.error);
						builder.setMessage(getString(R.string.format_error_while_posting, e.getLocalizedMessage()));
						builder.setNeutralButton(R.string.action_ok, null);
						builder.show();
					}
				}
			}
		}));
		// Установка адаптера (данные, фабрика представлений)
		setAdapter(adapter);

		// Параметры отображения представления для пустого списка
		setEmptyAdapter(new DefaultEmptyAdapter()
		{
			@Override
			public Drawable getIcon()
			{
				// The empty-list icon is a 100dp cart glyph tinted with getColor().
				return new IconicsDrawable(ElderenPlatform.instance().getContext())
						.icon(CommunityMaterial.Icon.cmd_cart)
						.color(getColor())
						.sizeDp(100);
			}

			@Override
			public String getTitle()
			{
				// The empty title puts this fragment's own title into the format_empty_title
				// string.
				return CustomerOrderListFragment.this.getString(R.string.format_empty_title, CustomerOrderListFragment.this.getTitle());
			}

			@Override
			public String getSubtitle()
			{
				return CustomerOrderListFragment.this.getString(R.string.msg_customer_order_empty_description);
			}
		});

		// Управление
		addAction(new OrmAction()
		{
			// Creates a new order in memory with the current employee as responsible and opens it
			// in CustomerOrderActivity. Nothing is saved here. The same request code makes the
			// list reload when the form closes.
			@Override
			public void onActionClicked()
			{
				try
				{
					// Текущий сотрудник
					EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
					OrmEmployee employee = employeeDao.fetchEmployee();

					// Новый заказ клиента
					CustomerOrderDao orderDao = ProjectHelper.instance().getDao(OrmCustomerOrder.class);
					OrmCustomerOrder order = orderDao.newElement();
					order.setResponsible(employee);

					// Открываем форму заказа клиента
					Bundle bundle = new Bundle();
					BundleHelper.put(null, bundle, "object", order);
					Intent intent = new Intent(CustomerOrderListFragment.this.getContext(), CustomerOrderActivity.class);
					intent.putExtras(bundle);
					CustomerOrderListFragment.this.startActivityForResult(intent, CustomerOrderListFragment.ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER);
				}
				catch(SQLException e)
				{
					e.printStackTrace();
					Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Инфлейтим разметку фрагмента
		View view = inflater.inflate(R.layout.fragment_list, container, false);

		// The base grid view is nested inside content_container of the fragment_list layout, so
		// the returned view is the outer layout and not the grid itself.
		ViewGroup contentContainer = view.findViewById(R.id.content_container);
		contentContainer.addView(super.onCreateView(inflater, container, savedInstanceState));

		return view;
	}

	/**
	 * Заполнение меню (см. setHasOptionsMenu(true))
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater)
	{
		// The base class fills its items first, and this fragment's items are added after them.
		super.onCreateOptionsMenu(menu, menuInflater);

		// Заполняем наше меню кнопками
		menuInflater.inflate(R.menu.customer_order_list, menu);
	}

	/**
	 * Реагирует на нажатие кнопок меню
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			// Counts the stored OrmSyncJob rows. If any exist, a job tagged "sync_job_tag" is
			// scheduled to start at once and the snackbar reports the count. With zero rows the
			// user is told there is nothing to send.
			case R.id.menu_action_start_sync:
				try
				{
					SyncJobDao dao = ProjectHelper.instance().getDao(OrmSyncJob.class);
					long count = dao.countOf();
					if(count > 0)
					{
						new JobRequest.Builder("sync_job_tag")
								.startNow()
								.build()
								.schedule();

						Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_schedule_send, count), Snackbar.LENGTH_LONG).show();
					}
					else
					{
						Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_send, Snackbar.LENGTH_LONG).show();
					}
				}
				catch(SQLException e)
				{
					e.printStackTrace();
					Utils.makeSnackBar(getCoordinatorLayout(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
				}
				// The event is consumed even when counting failed, so the base class never handles
				// this item.
				return true;
			case R.id.menu_action_filter:
				// Открываем диалог фильтрации документов
				showDialog(FilterDialog.newInstance());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onFragmentResult(final int requestCode, final int resultCode, final OrmMap<String, Object> data)
	{
		switch(requestCode)
		{
			case CustomerOrderListFragment.ACTIVITY_REQUEST_OPEN_CUSTOMER_ORDER:
				// The list reloads whatever resultCode the order activity returned, so a save, a
				// cancel or a post all refresh the rows.
				getAdapter().reload().subscribe(new DisposableReloadObserver());
				break;
		}
	}

	// -----------------------------------------------------------------------------------------------------
	// @Override (OrmFragment)
	// -----------------------------------------------------------------------------------------------------

	@Override
	public void onResume()
	{
		// The event-bus registration here is undone in onPause, so the fragment receives events
		// only while it is resumed.
		super.onResume();
		// Наблюдаем за шиной
		ElderenPlatform.instance().getEventBus().register(this);

		// Мониторим изменения фильтрации
		registerObserver(CustomerOrderListFragment.FilterPeriod, new OrmValueObserver<OrmPeriod>()
		{
			@Override
			public void onChange(OrmPeriod oldValue, OrmPeriod newValue)
			{
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		});
		// Each of the four filter preferences reloads the list when its value changes. Because the
		// dialog writes the preferences as the user edits, the list updates while the dialog is
		// still open.
		registerObserver(CustomerOrderListFragment.FilterPeriodFrom, new OrmValueObserver<DateTime>()
		{
			@Override
			public void onChange(DateTime oldValue, DateTime newValue)
			{
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		});
		registerObserver(CustomerOrderListFragment.FilterPeriodTo, new OrmValueObserver<DateTime>()
		{
			@Override
			public void onChange(DateTime oldValue, DateTime newValue)
			{
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		});
		registerObserver(CustomerOrderListFragment.FilterSyncState, new OrmValueObserver<Set<OrmModel.SyncState>>()
		{
			@Override
			public void onChange(Set<OrmModel.SyncState> oldValue, Set<OrmModel.SyncState> newValue)
			{
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Больше не наблюдаем за шиной
		ElderenPlatform.instance().getEventBus().unregister(this);
	}

	// -----------------------------------------------------------------------------------------------------
	// @Override
	// -----------------------------------------------------------------------------------------------------

	@Override
	public void onServiceCallback(final int what, final Intent request, final int code, final Bundle response)
	{
		// The fragment is invalidated only when the callback's code is 0 and the request was a
		// GetCommand. Other callbacks are ignored.
		if(code == 0 && SyncService.instance().check(request, GetCommand.class))
		{
			this.invalidate();
		}
	}

	// -----------------------------------------------------------------------------------------------------
	// @DialogFragment
	// -----------------------------------------------------------------------------------------------------

	public static class FilterDialog extends OrmDialogFragment
	{
		/**
		 * The dialog's working values sit in its data holder under the keys "period",
		 * "periodFrom", "periodTo" and "datePickerDialog". The OrmMapObservable bindings below use
		 * the same keys.
		 */
		public static FilterDialog newInstance()
		{
			return new FilterDialog();
		}

		// -----------------------------------------------------------------------------------------------------
		// @OrmDialogFragment
		// -----------------------------------------------------------------------------------------------------

		private SwitchDateTimeDialogFragment getDatePickerDialog()
		{
			// The picker stored here is shared by both date fields. The "to" field reuses whatever
			// picker the "from" field last created.
			return getValue("datePickerDialog");
		}

		private void setDatePickerDialog(SwitchDateTimeDialogFragment value)
		{
			setValue("datePickerDialog", value);
		}

		private OrmPeriod getPeriod()
		{
			return getValue("period");
		}

		private void setPeriod(OrmPeriod value)
		{
			setValue("period", value);
		}

		private DateTime getPeriodFrom()
		{
			return getValue("periodFrom");
		}

		private void setPeriodFrom(DateTime value)
		{
			setValue("periodFrom", value);
		}

		private DateTime getPeriodTo()
		{
			return getValue("periodTo");
		}

		private void setPeriodTo(DateTime value)
		{
			setValue("periodTo", value);
		}

		// -----------------------------------------------------------------------------------------------------
		// @Override (Fragment)
		// -----------------------------------------------------------------------------------------------------

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.dialog_customer_order_list_filter, container, false);
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState)
		{
			// The data holder is filled from the preferences before any view is bound, so each
			// bound control starts with the current filter.
			super.onViewCreated(view, savedInstanceState);
			// Период
			this.setPeriod(CustomerOrderListFragment.FilterPeriod.get());
			// Период с
			this.setPeriodFrom(CustomerOrderListFragment.FilterPeriodFrom.get());
			// Период по
			this.setPeriodTo(CustomerOrderListFragment.FilterPeriodTo.get());
			// toolbar
			Toolbar toolbar = view.findViewById(R.id.toolbar);
			toolbar.setTitle(R.string.msg_filter);
			toolbar.setNavigationIcon(R.drawable.ic_action_close);
			// Закрытие диалога по кнопке навигации
			toolbar.setNavigationOnClickListener(v -> this.getDialog().dismiss());

			// Фильтр по периоду
			final OrmSpinnerView spPeriod = view.findViewById(R.id.sp_period);
			final TextInputLayout tilPeriodFrom = view.findViewById(R.id.til_period_from);
			final OrmEditTextView etPeriodFrom = view.findViewById(R.id.et_period_from);
			final TextInputLayout tilPeriodTo = view.findViewById(R.id.til_period_to);
			final OrmEditTextView etPeriodTo = view.findViewById(R.id.et_period_to);
			final ListView lvSyncStates = view.findViewById(R.id.lv_sync_states);

			// The period spinner's items come from enumListByType, and the list loads
			// asynchronously. The adapter and the binding are attached only in onComplete, after
			// the items exist.
			OrmListSpinnerAdapter<OrmPeriod> adapter = new OrmListSpinnerAdapter<>(getActivity(), OrmPeriod.class);
			adapter.setSelectStatement(new OrmSelectStatement<List<OrmPeriod>>()
			{
				@Override
				public List<OrmPeriod> select(List<OrmPeriod> enums)
				{
					return OrmEnumeration.enumListByType(OrmPeriod.class);
				}
			});
			adapter.setViewFactory(new DefaultSpinnerViewFactory<OrmPeriod>());
			adapter.reload().subscribe(new DisposableCompletableObserver()
			{
				@Override
				public void onComplete()
				{
					spPeriod.setAdapter(adapter);
					spPeriod.register(new OrmMapObservable<>(FilterDialog.this.getDataHolder(), "period"), new OrmValueObserver<OrmPeriod>()
					{
						@Override
						public void onChange(OrmPeriod oldValue, OrmPeriod newValue)
						{
							// A new period is written straight to the preference, so there is no
							// separate apply step. The two date fields are shown only for
							// OrmPeriod.Period.
							CustomerOrderListFragment.FilterPeriod.set(newValue);
							if(newValue != null && newValue.equals(OrmPeriod.Period))
							{
								tilPeriodFrom.setVisibility(View.VISIBLE);
								tilPeriodTo.setVisibility(View.VISIBLE);
							}
							else
							{
								tilPeriodFrom.setVisibility(View.GONE);
								tilPeriodTo.setVisibility(View.GONE);
							}
						}
					}, null);
				}

				@Override
				public void onError(Throwable e)
				{

				}
			});

			// Initial visibility is set here because the spinner's observer runs only after the
			// asynchronous load finishes.
			if(CustomerOrderListFragment.FilterPeriod.get() != null && CustomerOrderListFragment.FilterPeriod.get().equals(OrmPeriod.Period))
			{
				tilPeriodFrom.setVisibility(View.VISIBLE);
			}
			else
			{
				tilPeriodFrom.setVisibility(View.GONE);
			}

			// The field shows the data holder's "periodFrom" value through OrmDateFormatter, and
			// changes to that value are copied into FilterPeriodFrom.
			etPeriodFrom.register(new OrmMapObservable<>(getDataHolder(), "periodFrom"), new OrmValueObserver<DateTime>()
			{
				@Override
				public void onChange(DateTime oldValue, DateTime newValue)
				{
					CustomerOrderListFragment.FilterPeriodFrom.set(newValue);
				}
			}, new OrmDateFormatter());
			// The picker opens on the calendar view, preset to the stored lower bound or, if there
			// is none, to the current time.
			etPeriodFrom.setOnClickListener(v -> {
				SwitchDateTimeDialogFragment dialog = SwitchDateTimeDialogFragment.newInstance(
						getString(R.string.msg_pick_period),
						getString(R.string.action_ok),
						getString(R.string.action_cancel),
						getString(R.string.action_clear),
						Locale.getDefault().getLanguage()
				);
				dialog.startAtCalendarView();
				DateTime dateTime = CustomerOrderListFragment.FilterPeriodFrom.get();
				if(dateTime == null)
				{
					dateTime = DateTime.now();
				}
				dialog.setDefaultDateTime(dateTime.toDate());
				dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
				{
					@Override
					public void onPositiveButtonClick(Date date)
					{
						// The chosen date is moved to the start of its day, so any time picked on
						// a day becomes 00:00:00.000. Both the preference and the data holder are
						// set, so the list and the field text both update.
						DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();
						CustomerOrderListFragment.FilterPeriodFrom.set(dateTime);
						FilterDialog.this.setPeriodFrom(dateTime);
					}

					@Override
					public void onNegativeButtonClick(Date date)
					{
						// Nothing
					}

					@Override
					public void onNeutralButtonClick(Date date)
					{
						// Clear sets the lower bound to null, which leaves the query's range open
						// at the start.
						CustomerOrderListFragment.FilterPeriodFrom.set(null);
						FilterDialog.this.setPeriodFrom(null);
					}
				});
				// The picker is kept in the data holder so the "to" field can reuse it.
				setDatePickerDialog(dialog);
				dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_from");
			});

			if(CustomerOrderListFragment.FilterPeriod.get() != null && CustomerOrderListFragment.FilterPeriod.get().equals(OrmPeriod.Period))
			{
				tilPeriodTo.setVisibility(View.VISIBLE);
			}
			else
			{
				tilPeriodTo.setVisibility(View.GONE);
			}

			etPeriodTo.register(new OrmMapObservable<>(getDataHolder(), "periodTo"), new OrmValueObserver<DateTime>()
			{
				@Override
				public void onChange(DateTime oldValue, DateTime newValue)
				{
					CustomerOrderListFragment.FilterPeriodTo.set(newValue);
				}
			}, new OrmDateFormatter());
			etPeriodTo.setOnClickListener(v -> {
				// A picker that already exists is reused. A new one is built only when none is
				// stored.
				SwitchDateTimeDialogFragment dialog = getDatePickerDialog();
				if(dialog == null)
				{
					dialog = SwitchDateTimeDialogFragment.newInstance(
							getString(R.string.msg_pick_period),
							getString(R.string.action_ok),
							getString(R.string.action_cancel),
							getString(R.string.action_clear),
							Locale.getDefault().getLanguage()
					);
				}
				dialog.startAtCalendarView();
				dialog.set24HoursMode(false);
				DateTime dateTime = CustomerOrderListFragment.FilterPeriodTo.get();
				if(dateTime == null)
				{
					dateTime = DateTime.now();
				}
				dialog.setDefaultDateTime(dateTime.toDate());
				dialog.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener()
				{
					@Override
					public void onPositiveButtonClick(Date date)
					{
						// The chosen date is moved to 23:59:59.999, so the inclusive upper bound
						// covers the whole chosen day.
						DateTime dateTime = new DateTime(date).withTime(23, 59, 59, 999);
						CustomerOrderListFragment.FilterPeriodTo.set(dateTime);
						FilterDialog.this.setPeriodTo(dateTime);
					}

					@Override
					public void onNegativeButtonClick(Date date)
					{
						// Nothing
					}

					@Override
					public void onNeutralButtonClick(Date date)
					{
						// Clear sets the upper bound to null, which leaves the range open at the
						// end.
						CustomerOrderListFragment.FilterPeriodTo.set(null);
						FilterDialog.this.setPeriodTo(null);
					}
				});
				setDatePickerDialog(dialog);
				dialog.show(getChildFragmentManager(), "dialog_datetime_picker_period_to");
			});

			// Фильтр по состоянию синхронизации
			List<OrmModel.SyncState> syncStateList = new ArrayList<>();
			// The order of this list fixes each state's position in the ListView, and those
			// positions are what the checked-item lookups use.
			syncStateList.add(OrmModel.SyncState.LOCAL);
			syncStateList.add(OrmModel.SyncState.UNVERIFIED);
			syncStateList.add(OrmModel.SyncState.VERIFIED);
			// ArrayAdapter labels each row with the state's toString() text.
			ArrayAdapter<OrmModel.SyncState> syncStateAdapter = new ArrayAdapter<>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, syncStateList);
			lvSyncStates.setAdapter(syncStateAdapter);
			lvSyncStates.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			Set<OrmModel.SyncState> states = CustomerOrderListFragment.FilterSyncState.get();
			if(states != null)
			{
				for(OrmModel.SyncState state : states)
				{
					// Checks are restored by finding each saved state's position in the adapter.
					int index = syncStateAdapter.getPosition(state);
					lvSyncStates.setItemChecked(index, true);
				}
			}

			// Every click rebuilds the whole set from the checked positions and stores it.
			// Unchecking all states stores an empty set, which the query treats as no sync-state
			// filter.
			lvSyncStates.setOnItemClickListener((parent, holder, position, id) -> {
				Set<OrmModel.SyncState> checkedStates = new HashSet<>();
				SparseBooleanArray checked = lvSyncStates.getCheckedItemPositions();
				for(int i = 0; i < syncStateAdapter.getCount(); i++)
				{
					if(checked.get(i, false))
					{
						checkedStates.add(syncStateAdapter.getItem(i));
					}
				}
				CustomerOrderListFragment.FilterSyncState.set(checkedStates);
			});
		}
	}
}
