/*
 * Shows a mixed list of customer orders, sales of products and income cash orders in one
 * RecyclerView by handing each document to the sub-factory for its concrete type. The constructor
 * builds the three sub-factories and registers on each an observer that re-raises its clicks and
 * long clicks through this factory's own observers, so listeners only need to attach here.
 * getItemViewType picks a view type number, createViewHolder uses that number to choose the
 * sub-factory that inflates the holder, and bindViewHolder picks the same sub-factory again by
 * instanceof before the base class binding runs.
 */
package com.elderen.tradeagent.shared.viewfactories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.tradeagent.customerorder.shared.viewfactories.CustomerOrderViewFactory;
import com.elderen.tradeagent.incomecashorders.shared.IncomeCashOrderViewFactory;
import com.elderen.tradeagent.salesofproducts.shared.viewfactories.SaleOfProductsViewFactory;

public class DocumentViewFactory extends RecyclerViewFactory<OrmDocument> {
    /**
     * The three sub-factories are created in the constructor and reassigned only by copy().
     */
    private CustomerOrderViewFactory customerOrderViewFactory;
    private SaleOfProductsViewFactory saleOfProductsViewFactory;
    private IncomeCashOrderViewFactory incomeCashOrderViewFactory;

    public DocumentViewFactory() {
        customerOrderViewFactory = new CustomerOrderViewFactory();
        // Each forwarding observer is bound to the instance whose constructor created it, so its
        // notifyObservers call reaches that instance's observers, with the typed item passed on as
        // an OrmDocument.
        customerOrderViewFactory.registerObserver(new ViewFactoryObserver<OrmCustomerOrder>() {
            @Override
            public void onClick(final OrmCustomerOrder item, final View view, final int position) {
                notifyObservers(observer -> observer.onClick(item, view, position));
            }

            @Override
            public void onLongClick(final OrmCustomerOrder item, final View view, final int position) {
                notifyObservers(observer -> observer.onLongClick(item, view, position));
            }
        });

        saleOfProductsViewFactory = new SaleOfProductsViewFactory();
        saleOfProductsViewFactory.registerObserver(new ViewFactoryObserver<OrmSaleOfProducts>() {
            @Override
            public void onClick(final OrmSaleOfProducts item, final View view, final int position) {
                notifyObservers(observer -> observer.onClick(item, view, position));
            }

            @Override
            public void onLongClick(final OrmSaleOfProducts item, final View view, final int position) {
                notifyObservers(observer -> observer.onLongClick(item, view, position));
            }
        });

        incomeCashOrderViewFactory = new IncomeCashOrderViewFactory();
        incomeCashOrderViewFactory.registerObserver(new ViewFactoryObserver<OrmIncomeCashOrder>() {
            @Override
            public void onClick(final OrmIncomeCashOrder item, final View view, final int position) {
                notifyObservers(observer -> observer.onClick(item, view, position));
            }

            @Override
            public void onLongClick(final OrmIncomeCashOrder item, final View view, final int position) {
                notifyObservers(observer -> observer.onLongClick(item, view, position));
            }
        });
    }

    @Override
    public <T> T copy() {
        // The new instance builds and wires its own sub-factories, then the three assignments
        // below replace them with this instance's, so both share sub-factory state and clicks from
        // the shared sub-factories are re-raised through this instance's observers.
        final DocumentViewFactory copy = new DocumentViewFactory();
        copy.customerOrderViewFactory = this.customerOrderViewFactory;
        copy.saleOfProductsViewFactory = this.saleOfProductsViewFactory;
        copy.incomeCashOrderViewFactory = this.incomeCashOrderViewFactory;
        return (T) copy;
    }

    @Override
    public int getItemViewType(final OrmDocument item) {
        // These numbers must match the cases in createViewHolder: 0 customer order, 1 sale of
        // products, 2 income cash order. Any other document also gets 0, so it receives a customer
        // order holder.
        if (item instanceof OrmCustomerOrder) return 0;
        else if (item instanceof OrmSaleOfProducts) return 1;
        else if (item instanceof OrmIncomeCashOrder) return 2;
         else return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final Context context,
                                                    final OrmRecyclerAdapter<OrmDocument, ?> adapter,
                                                    final ViewGroup parent,
                                                    final int viewType) {
        // The raw OrmRecyclerAdapter casts let the OrmDocument adapter be passed to sub-factories
        // typed for one document class. A view type outside 0 to 2 falls through to return null.
        switch (viewType) {
            case 0:
                return customerOrderViewFactory.createViewHolder(context, (OrmRecyclerAdapter) adapter, parent, viewType);
            case 1:
                return saleOfProductsViewFactory.createViewHolder(context, (OrmRecyclerAdapter) adapter, parent, viewType);
            case 2:
                return incomeCashOrderViewFactory.createViewHolder(context, (OrmRecyclerAdapter) adapter, parent, viewType);
        }

        return null;
    }

    @Override
    public void bindViewHolder(final Context context,
                               final OrmRecyclerAdapter<OrmDocument, ?> adapter,
                               final OrmDocument item,
                               final RecyclerView.ViewHolder holder,
                               final int position) {
        // The sub-factory is chosen again by instanceof rather than from the holder's view type,
        // and is given null as the adapter. A document of any other type is bound by no
        // sub-factory and only goes through the base class binding.
        if (item instanceof  OrmCustomerOrder) {
            customerOrderViewFactory.bindViewHolder(context, null, (OrmCustomerOrder) item, holder, position);
        } else if (item instanceof OrmSaleOfProducts) {
            saleOfProductsViewFactory.bindViewHolder(context, null, (OrmSaleOfProducts) item, holder, position);
        } else if (item instanceof OrmIncomeCashOrder) {
            incomeCashOrderViewFactory.bindViewHolder(context, null, (OrmIncomeCashOrder) item, holder, position);
        }

        // The base class binding runs after the sub-factory has filled the holder, for every
        // document type.
        super.bindViewHolder(context, adapter, item, holder, position);
    }
}
