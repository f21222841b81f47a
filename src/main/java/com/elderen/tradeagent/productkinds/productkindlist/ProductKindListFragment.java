/*
 * Shows product kinds in a grid fed by an ORM query adapter that hides rows flagged deleted and
 * supports catalog search and groups. A tap on an element either hands it back to the calling
 * activity as the result (selection mode) or opens it in ProductKindActivity. A long tap opens
 * elements there and anything else in CatalogGroupDetailActivity. When the DAO allows creation,
 * two actions make a new element or group under the current parent and open it for a result. An OK
 * result, or a successful GetCommand sync, reloads the adapter; onCreate sets up the adapter,
 * empty state and actions, and onCreateView later wraps the grid in the list layout.
 */
package com.elderen.tradeagent.productkinds.productkindlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.productkinds.productkind.ProductKindActivity;

import java.sql.SQLException;
import java.util.UUID;

public class ProductKindListFragment extends OrmGridFragment<OrmProductKind> {
    /**
     * Both create actions use this request code, so onFragmentResult reloads after either the
     * element editor or the group editor returns OK.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    /**
     * Read from the parent with false as the default; the click handler uses it to decide whether
     * a tapped element is returned as a result instead of being opened.
     */
    private boolean isSelection() {
        return getParentValue("selection", Boolean.FALSE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attach an adapter
        OrmQueryRecyclerAdapter<OrmProductKind> adapter =
                new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductKind.class);

        // with custom view factory
        adapter.setViewFactory(new CatalogViewFactory<>());
        // Short taps do nothing unless the element type is ELEMENT, so groups are neither opened
        // nor returned by this handler.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductKind>() {
            @Override
            public void onClick(OrmProductKind element, View view, int position) {
                // open the selected element
                if (element.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", element);
                    // In selection mode the element goes into the result intent with RESULT_OK and
                    // the host activity finishes, so the caller receives the chosen element in its
                    // own result handler.
                    if (isSelection()) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), ProductKindActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onLongClick(OrmProductKind element, View view, int position) {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", element);

                // open group or edit element
                Intent intent;
                // Long taps open any entry: elements go to their editor, and every other element
                // type goes to the group detail screen.
                if (element.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    intent = new Intent(getActivity(), ProductKindActivity.class);
                } else {
                    intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // filter out the deleted catalog elements
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductKind, UUID>>() {
            @Override
            public QueryBuilder<OrmProductKind, UUID> select(final QueryBuilder<OrmProductKind, UUID> builder) throws Exception {
                // The builder is narrowed in place to rows whose "deleted" column is false and is
                // then returned for the adapter to run.
                builder.where().eq("deleted", false);
                return builder;
            }
        });

        // search the catalog elements
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());

        // attach to the grid view
        setShowGroups(true);
        setAdapter(adapter);

        // form an empty state adapter
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                // The icon is built from the platform context rather than the fragment's, sized
                // 100dp and tinted with the empty adapter's color.
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_minus)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                return ProductKindListFragment.this.getString(R.string.format_empty_title,
                        ProductKindListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The fragment title is lowercased before it is inserted, so the plural catalog
                // name reads as ordinary text inside the description sentence.
                return ProductKindListFragment.this.getString(R.string.format_msg_empty_description,
                        ProductKindListFragment.this.getTitle().toLowerCase());
            }
        });

        // attach a button to add new elements
        boolean canCreate = false;
        // If the DAO lookup throws, canCreate stays false and neither create action is added,
        // which leaves the list browse-only.
        try {
            canCreate = ((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (canCreate) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_element);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // create a new element
                        OrmProductKind element = ((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).newElement();
                        // set the current group as a parent
                        element.setParent(getCurrentParent());
                        // open the new element
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", element);
                        Intent intent = new Intent(getContext(), ProductKindActivity.class);
                        intent.putExtras(bundle);
                        // Started for a result so that RESULT_OK under ACTIVITY_REQUEST_CREATE
                        // triggers a reload that shows the new element.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }

                @Override
                public void onActionClicked() {
                    try {
                        // create a new group
                        OrmProductKind group = ((ProductKindDao) ProjectHelper.instance().getDao(OrmProductKind.class)).newGroup();
                        // set the current group as a parent
                        group.setParent(getCurrentParent());
                        // open the new group for edit
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", group);
                        // New groups open in the group editor rather than ProductKindActivity,
                        // still under the shared create request code.
                        Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list layout is inflated unattached; the grid built by the base class is then placed
        // into its content_container, and if the base returns null the layout is returned without
        // a grid.
        View layout = inflater.inflate(R.layout.fragment_list, container, false);

        // attach the grid view
        View gridView = super.onCreateView(inflater, container, savedInstanceState);
        if (gridView != null) {
            ((ViewGroup) layout.findViewById(R.id.content_container)).addView(gridView);
        }

        return layout;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform
                .instance()
                .getContext()
                .getString(R.string.catalog_product_kind_plural);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent data, int resultCode, Bundle resultData) {
         // Only a successful GetCommand sync reloads the data; other commands or failed results
         // leave the grid unchanged.
         if (resultCode == BaseCommand.RESULT_SUCCESS && SyncService.instance().check(data, GetCommand.class)) {
            // refresh the adapter data after the sync is done
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> resultDataMap) {
        // Cancelled or failed editors leave the list alone; only an OK result from a create
        // request reloads it.
        if (requestCode == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}
