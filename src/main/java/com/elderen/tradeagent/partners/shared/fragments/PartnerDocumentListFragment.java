/*
 * Lists every customer order, sale of products and income cash order of one partner in a single
 * list, newest first. The select statement ignores its input and calls queryDocuments, which runs
 * one partner-filtered query per document type and merges the results. A click opens the activity
 * that matches the document's runtime type, passing the document under the "object" key. A
 * GetCommand sync callback with state 0 reloads the list, which reads the database again.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ComparisonChain;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;
import com.elderen.tradeagent.shared.viewfactories.DocumentViewFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PartnerDocumentListFragment extends OrmGridFragment<OrmDocument> {

    /**
     * Read from the parent's values; onCreate captures it once for the select statement.
     */
    public OrmPartner getPartner() {
        return getParentValue("partner");
    }

    /**
     * Runs three separate queries, one per DAO, each filtered by partner equality, then sorts the
     * combined list by created_at in descending order because rhs is compared before lhs.
     */
    private List<OrmDocument> queryDocuments(OrmPartner partner) throws SQLException {
        ProjectHelper projectHelper = ProjectHelper.instance();
        List<OrmDocument> documentList = new ArrayList<>();

        QueryBuilder<OrmCustomerOrder, UUID> customerOrderQueryBuilder = ((CustomerOrderDao) projectHelper.getDao(OrmCustomerOrder.class)).queryBuilder();
        customerOrderQueryBuilder.where().eq("partner", partner);
        documentList.addAll(customerOrderQueryBuilder.query());

        QueryBuilder<OrmSaleOfProducts, UUID> saleOfProductsQueryBuilder = ((SaleOfProductsDao) projectHelper.getDao(OrmSaleOfProducts.class)).queryBuilder();
        saleOfProductsQueryBuilder.where().eq("partner", partner);
        documentList.addAll(saleOfProductsQueryBuilder.query());

        QueryBuilder<OrmIncomeCashOrder, UUID> incomeCashOrderQueryBuilder = ((IncomeCashOrderDao) projectHelper.getDao(OrmIncomeCashOrder.class)).queryBuilder();
        incomeCashOrderQueryBuilder.where().eq("partner", partner);
        documentList.addAll(incomeCashOrderQueryBuilder.query());

        // For example, an order at 10:00, a sale at 12:00 and a cash order at 11:00 come out as
        // sale, cash order, order; Collections.sort is stable, so equal times keep the query order
        // of orders, sales, then cash orders.
        Collections.sort(documentList, (lhs, rhs) -> ComparisonChain.start().compare(rhs.getCreatedAt().getMillis(), lhs.getCreatedAt().getMillis()).result());
        return documentList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read once here and captured by the select statement, so a partner changed in the parent
        // later is not picked up by reloads.
        OrmPartner partner = getPartner();

        final OrmListRecyclerAdapter<OrmDocument> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmDocument.class);
        // Rows for all three document types are drawn by the shared DocumentViewFactory.
        adapter.setViewFactory(new DocumentViewFactory());

        // Включаем обсервер события нажатия на строку таблицы
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmDocument>() {
            @Override
            public void onClick(OrmDocument value, View view, int position) {
                // Dispatches on the runtime type; a document of any other subtype is ignored on
                // click.
                if(value instanceof OrmCustomerOrder) {
                    Bundle bundle = new Bundle();

                    BundleHelper.put(getActivity(), bundle, "object", value);

                    Intent intent = new Intent(getActivity(), CustomerOrderActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
                else if(value instanceof OrmSaleOfProducts) {
                    Bundle bundle = new Bundle();

                    BundleHelper.put(getActivity(), bundle, "object", value);

                    Intent intent = new Intent(getActivity(), SaleOfProductsActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
                else if(value instanceof OrmIncomeCashOrder) {
                    Bundle bundle = new Bundle();

                    BundleHelper.put(getActivity(), bundle, "object", value);

                    Intent intent = new Intent(getActivity(), IncomeCashOrderActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });

        // Включаем обсервер отбора данных
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmDocument>>() {
            @Override
            public List<OrmDocument> select(List<OrmDocument> value) throws Exception {
                // Ignores the incoming value and reads the partner's documents again from the
                // database.
                return queryDocuments(partner);
            }
        });

        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_file_document)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The empty-state title uses the plural document name, and the subtitle stays
                // empty.
                return getString(R.string.format_empty_title, getString(R.string.obj_document_plural));
            }

            @Override
            public String getSubtitle() {
                return "";
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list layout is returned as the root, and the superclass's content view is nested in
        // its content_container; when the superclass returns null, the bare layout is returned.
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        if(contentView != null) {
            ViewGroup contentContainer = (ViewGroup) root.findViewById(R.id.content_container);

            contentContainer.addView(contentView);
        }

        return root;
    }

    @Override
    public void onServiceCallback(int flags, Intent intent, int state, Bundle data) {
        // Reloads only for GetCommand callbacks with state 0. The data is read again from the
        // database.
        if(SyncService.instance().check(intent, GetCommand.class) && state == 0){
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public String getTitle() {
        // Uses the platform context rather than the fragment's, so the title resolves even when
        // the fragment isn't attached.
        return ElderenPlatform.instance().getContext().getString(R.string.obj_document_plural);
    }
}
