/*
 * Shows serial numbers as a two-column table of owner and serial number, narrowed to the owner
 * that the parent supplies, with text search on the serial number. onCreate builds an
 * OrmQueryRecyclerAdapter from a view factory, a select statement, a search statement and a
 * disabled sort statement. It adds an empty-state view and, when the DAO permits, a create action
 * that opens SerialNumberActivity for a result. Tapping a row or scanning a known barcode opens
 * that activity too; scans are only handled between onResume and onPause. The list reloads after a
 * successful GetCommand sync or a RESULT_OK from the create request code.
 */
package com.elderen.tradeagent.serialnumbers.serialnumberlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.serialnumbers.serialnumber.SerialNumberActivity;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 *  Фрагмент для отображения списка серийных номеров
 */
public class SerialNumberListFragment extends OrmGridFragment<OrmSerialNumber> {
    /**
     * Request code used both for creating an element and for opening a scanned one, so a RESULT_OK
     * from either makes onFragmentResult reload the list.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Reads the parent value "owner" with an unchecked cast to whatever catalog type the caller
     * expects; a null owner means the select statement adds no owner filter and new elements get a
     * null owner.
     */
    @SuppressWarnings("unchecked")
    private <T extends OrmCatalog> T getOwner() {
        return (T) getParentValue("owner");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is configured by the blocks below and only handed to the fragment by
        // setAdapter after all of them run.
        OrmQueryRecyclerAdapter<OrmSerialNumber> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmSerialNumber.class);

        // Конфигурируем ViewFactory
        {
            adapter.setViewFactory(new TableViewFactory<OrmSerialNumber>() {
                @Override
                public int getColumnCount() {
                    // Column 0 is the owner and column 1 the serial number, matching the two names
                    // the sort statement reports.
                    return 2;
                }

                @Override
                public String getColumnValue(Context ctx, OrmSerialNumber item, int index) {
                    switch (index) {
                        case 0: {
                            // The fallback text is resolved before the try because item.getOwner
                            // can throw SQLException, and the catch falls through to return it.
                            String unavailable = getString(R.string.unavailable);
                            try {
                                return StringHelper.toString(item.getOwner(), R.string.unavailable);
                            } catch (SQLException ex) {
                                ex.printStackTrace();
                            }
                            return unavailable;
                        }

                        case 1:
                            return StringHelper.toString(item.getSerialNumber(), R.string.unavailable);
                    }
                    // Only indexes 0 and 1 are expected given getColumnCount; anything else yields
                    // null.
                    return null;
                }
            });

            adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmSerialNumber>() {
                @Override
                public void onClick(OrmSerialNumber item, View view, int position) {
                    Bundle bundle = new Bundle();
                    // The item travels under the key "object"; plain startActivity is used, so
                    // returning from a view-only open triggers no reload.
                    BundleHelper.put(null, bundle, "object", item);

                    Intent intent = new Intent(getActivity(), SerialNumberActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void onLongClick(OrmSerialNumber item, View view, int position) {

                }
            });
        }

        // Конфигурируем оператор выбора
        {
            adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmSerialNumber, UUID>>() {
                @Override
                public QueryBuilder<OrmSerialNumber, UUID> select(QueryBuilder<OrmSerialNumber, UUID> queryBuilder) throws Exception {
                    // The select statement runs on the same builder as the search statement, so
                    // the owner clause may join clauses already on this Where.
                    Where<OrmSerialNumber, UUID> where = queryBuilder.where();

                    OrmCatalog owner = getOwner();
                    if (owner != null) {
                        // When a clause is already on the Where's stack, and() joins the owner
                        // condition to it. The condition matches owner_type to the owner's simple
                        // class name and owner_id to its id, e.g. an owner of class OrmProduct
                        // yields owner_type = "OrmProduct".
                        if (WhereClauses.getClauseStackLevel(where) > 0) where.and();
                        where.eq("owner_type", owner.getClass().getSimpleName())
                                .and()
                                .eq("owner_id", owner.getId());
                    }

                    return queryBuilder;
                }
            });
        }

        // Конфигурируем оператор поиска
        {
            adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmSerialNumber>() {
                @Override
                public QueryBuilder<OrmSerialNumber, UUID> search(QueryBuilder<OrmSerialNumber, UUID> queryBuilder) throws Exception {
                    // Spaces become wildcards and the text is wrapped in %, so "AB 12" becomes
                    // "%AB%12%" and matches serial numbers containing AB followed later by 12; the
                    // pattern is bound through a SelectArg. Null or empty text leaves the query
                    // and its order unchanged.
                    if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
                        SelectArg argument = new SelectArg("%" + conditions.text().replace(" ", "%") + "%");
                        queryBuilder.where().like("serial_number", argument);
                        queryBuilder.orderBy("serial_number", true);
                    }

                    return queryBuilder;
                }
            });
        }

        // Конфигурируем оператор сортировки
        {
            // Two column names are reported, but sort returns the builder untouched, and the
            // statement is disabled right after.
            adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmSerialNumber, UUID>>() {
                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public String getColumnName(int index) {
                    switch (index) {
                        case 0:
                            return getString(R.string.field_owner);
                        case 1:
                            return getString(R.string.field_serial_number);
                    }
                    return null;
                }

                @Override
                public QueryBuilder<OrmSerialNumber, UUID> sort(QueryBuilder<OrmSerialNumber, UUID> queryBuilder) throws Exception {
                    return queryBuilder;
                }
            });
            adapter.getSortingStatement().setEnabled(false);
        }

        setAdapter(adapter);
        // Title and subtitle are formatted with this fragment's own title, the subtitle in lower
        // case.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, SerialNumberListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, SerialNumberListFragment.this.getTitle().toLowerCase());
            }
        });

        // Действия
        try {
            // canCreate is checked once here, so the create action exists only if it was true when
            // the fragment was created; an SQLException while fetching the DAO leaves no create
            // action.
            boolean allowCreate = ((SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class)).canCreate();
            if (allowCreate) {
                addAction(new OrmAction() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.msg_create_element);
                    }

                    @Override
                    public void onActionClicked() {
                        try {
                            // The new element gets the current owner so it matches the owner
                            // filter, and it is opened for a result so a RESULT_OK reloads the
                            // list.
                            OrmSerialNumber element = ((SerialNumberDao) ProjectHelper.instance().getDao(OrmSerialNumber.class)).newElement();
                            element.setOwner(getOwner());
                            Bundle bundle = new Bundle();
                            BundleHelper.put(null, bundle, "object", element);

                            Intent intent = new Intent(getContext(), SerialNumberActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is wrapped in the fragment_list layout inside content_container; if the
        // base returns null, the wrapper is returned empty.
        ViewGroup container_fragment = (ViewGroup) inflater.inflate(R.layout.fragment_list, container, false);

        View fragment_view = super.onCreateView(inflater, container, savedInstanceState);
        if (fragment_view != null) {
            ViewGroup fragment_container = container_fragment.findViewById(R.id.content_container);
            fragment_container.addView(fragment_view);
        }

        return container_fragment;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_serial_number_plural);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data) {
        // Reloads only after a successful command that SyncService identifies as a GetCommand;
        // other sync results are ignored.
        if (resultCode == BaseCommand.RESULT_SUCCESS && SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultData) {
        // Only ACTIVITY_REQUEST_CREATE is handled; other request codes and any result other than
        // RESULT_OK do nothing.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CREATE:
                if (resultCode == Activity.RESULT_OK) {
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps registration balanced and limits
        // barcode handling to while the fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is rewrapped as a camera event so both sources share one lookup
        // path.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            String barcode = event.getBarcode();
            SerialNumberDao dao = ProjectHelper.instance().getDao(OrmSerialNumber.class);
            // When several serial numbers match, only the first is opened. It is opened under
            // ACTIVITY_REQUEST_CREATE, so a RESULT_OK after editing also reloads the list. No
            // match shows a long snackbar that includes the barcode.
            List<OrmSerialNumber> serialNumbers = dao.fetchBySerialNumber(barcode);
            if (serialNumbers != null && !serialNumbers.isEmpty()) {
                OrmSerialNumber element = serialNumbers.get(0);
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", element);

                Intent intent = new Intent(getContext(), SerialNumberActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_serial_number_not_found, barcode), Snackbar.LENGTH_LONG).show();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
}
