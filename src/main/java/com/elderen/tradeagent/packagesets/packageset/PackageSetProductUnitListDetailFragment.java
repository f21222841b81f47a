/*
 * Lists the product units owned by the package set from the parent's "object" value, in a grid
 * driven by an OrmQueryRecyclerAdapter. onCreate wires the adapter: catalog cells, a tap handler,
 * a where clause limiting rows to the set, catalog search, and an empty-state view. onCreateView
 * nests the grid the superclass builds inside the fragment_list layout. onServiceCallback reloads
 * the adapter after a successful GetCommand sync, so units received from the server appear.
 */
package com.elderen.tradeagent.packagesets.packageset;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.productunits.productunit.ProductUnitActivity;

import java.util.UUID;

/**
 * The package set form's second tab: the packages (units) that the package set owns. A tapped unit
 * opens for viewing.
 */
public class PackageSetProductUnitListDetailFragment extends OrmGridFragment<OrmProductUnit> {

    private OrmProductUnitPackageSet getPackageSet() {
        // The same "object" value PackageSetActivity edits.
        return getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmProductUnit> adapter =
                new OrmQueryRecyclerAdapter<>(getActivity(), OrmProductUnit.class);

        adapter.setViewFactory(new CatalogViewFactory<>());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProductUnit>() {
            @Override
            public void onClick(OrmProductUnit element, View view, int position) {
                // Rows of any other element type, such as groups, do nothing on tap. Only ELEMENT
                // rows open ProductUnitActivity, with the unit under "object".
                if (element.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", element);
                    Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(OrmProductUnit element, View view, int position) {
            }
        });

        // Only the set's own, not deleted units. A new, unsaved set owns none.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProductUnit, UUID>>() {
            @Override
            public QueryBuilder<OrmProductUnit, UUID> select(final QueryBuilder<OrmProductUnit, UUID> builder) throws Exception {
                // owner_type is compared with the simple class name, so a unit with the same
                // owner_id but another owner type is left out. The set's id is read each time the
                // adapter builds this query, so the parent's value must be present at that moment.
                builder.where().eq("deleted", false)
                        .and().eq("owner_type", OrmProductUnitPackageSet.class.getSimpleName())
                        .and().eq("owner_id", getPackageSet().getId());
                return builder;
            }
        });

        // Search text narrows the same adapter, on top of the owner filter above.
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());

        setAdapter(adapter);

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
                // Inside the anonymous adapter, a bare getTitle() would call the adapter's own
                // method, so the fragment's title is reached through the qualified this. The
                // subtitle lowercases it so it fits mid-sentence.
                return getString(R.string.format_empty_title, PackageSetProductUnitListDetailFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.format_msg_empty_description, PackageSetProductUnitListDetailFragment.this.getTitle().toLowerCase());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_list, container, false);

        // The superclass builds the grid itself. If it returns null, the layout is returned
        // without it and the content container stays empty.
        View gridView = super.onCreateView(inflater, container, savedInstanceState);
        if (gridView != null) {
            ((ViewGroup) layout.findViewById(R.id.content_container)).addView(gridView);
        }

        return layout;
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_package_unit_plural);
    }

    @Override
    public void onServiceCallback(int requestCode, Intent data, int resultCode, Bundle resultData) {
        // The grid reloads only on a successful result whose data the sync service identifies as a
        // GetCommand. Failures and other commands leave it unchanged. DisposableReloadObserver
        // receives the reload's outcome.
        if (resultCode == BaseCommand.RESULT_SUCCESS && SyncService.instance().check(data, GetCommand.class)) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }
}
