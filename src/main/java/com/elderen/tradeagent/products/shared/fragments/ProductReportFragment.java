/*
 * Builds the product's report menu as a ListView of OrmAction entries: stock always, reserve only
 * while the AllowProductReservation constant is set, and serial numbers only when the product uses
 * them. ActionArrayAdapter draws each entry's title into a row_action row. A tap runs the entry's
 * doAction, which passes open the report's fragment class and the bundle key that report expects.
 */
package com.elderen.tradeagent.products.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.serialnumbers.serialnumberlist.SerialNumberListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * List of reports for one product. Each action starts ContainerActivity with the report fragment's
 * class name and the product's text as the title. The stock reports read the product under
 * "object", the serial number list reads it under "owner".
 */
public class ProductReportFragment extends OrmFragment {

    public OrmProduct getProduct() {
        return getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object_actions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(R.id.listView);
        // The list is rebuilt on each view creation in a fixed order: stock, then reserve, then
        // serial numbers. A product with reservation allowed and serial numbers in use therefore
        // shows three rows.
        List<OrmAction> actions = new ArrayList<>();

        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.register_product_in_stock_plural);
            }

            @Override
            public void doAction() {
                open(ProductInStockReportFragment.class.getName(), "object");
            }
        });

        // The reserve report is offered only where reservation is used, as in the stock list.
        if (ConstantDao.getPredefinedConstant("AllowProductReservation", false)) {
            // The constant is read only when the view is created, so a change to it appears after
            // the view is rebuilt.
            actions.add(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.register_product_in_reserve_plural);
                }

                @Override
                public void doAction() {
                    open(ProductInReserveReportFragment.class.getName(), "object");
                }
            });
        }

        // Serial numbers are kept only for products that use them.
        if (getProduct() != null && getProduct().isUseSerialNumbers()) {
            actions.add(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.catalog_serial_number_plural);
                }

                @Override
                public void doAction() {
                    open(SerialNumberListFragment.class.getName(), "owner");
                }
            });
        }

        listView.setAdapter(new ActionArrayAdapter(getActivity(), actions));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The item at the tapped position is the OrmAction the adapter was given. The null
            // check skips any position without one.
            OrmAction action = (OrmAction) parent.getItemAtPosition(position);
            if (action != null) {
                action.doAction();
            }
        });
    }

    /**
     * The product is read from the parent at tap time, not when the entry was built. The same
     * product also supplies the title text passed under "title".
     */
    private void open(String fragmentClass, String productKey) {
        Bundle bundle = new Bundle();
        BundleHelper.put(getActivity(), bundle, "fragmentClasses", fragmentClass);
        BundleHelper.put(getActivity(), bundle, productKey, getProduct());
        BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getProduct(), R.string.unavailable));

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public String getTitle() {
        // The title resolves through the platform context, so it follows the current locale.
        return ElderenPlatform.instance().getContext().getString(R.string.action_list);
    }

    private abstract class OrmAction {

        /**
         * toString returns the title, so any code that turns an entry into text, such as
         * StringHelper.toString in the row view, shows its title.
         */
        @Override
        public String toString() {
            return getTitle();
        }

        public abstract String getTitle();

        public abstract void doAction();
    }

    private class ActionArrayAdapter extends ArrayAdapter<OrmAction> {
        ActionArrayAdapter(Context context, List<OrmAction> actions) {
            // The resource id is 0 because getView below inflates row_action itself.
            // ArrayAdapter's own getView would need a real layout here.
            super(context, 0, actions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so row_action is inflated only for rows the list
            // has not yet created. Its text is always reset below.
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.row_action, parent, false);
            }

            OrmAction action = getItem(position);
            TextView textView = convertView.findViewById(R.id.tv_text1);
            textView.setText(StringHelper.toString(action, R.string.unavailable));
            return convertView;
        }
    }
}
