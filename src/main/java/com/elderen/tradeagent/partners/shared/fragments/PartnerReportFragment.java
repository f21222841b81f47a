/*
 * Shows a fixed list of actions for one partner and runs the tapped one. The partner is read from
 * the parent under "object". Each action opens ContainerActivity with a bundle holding a fragment
 * class name under "fragmentClasses", the partner under "partner", and the partner's text as
 * "title". ActionArrayAdapter renders each OrmAction as a row_action row, and the list's click
 * listener calls doAction on the tapped item.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;

import java.util.ArrayList;
import java.util.List;

public class PartnerReportFragment extends OrmFragment {

    /**
     * Read under "object", while the launched screens receive it under "partner".
     */
    public OrmPartner getPartner() {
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
        // Actions appear in the list in the order they are added here.
        List<OrmAction> actions = new ArrayList<>();

        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.register_partner_settlement_plural);
            }

            @Override
            public void doAction() {
                Bundle bundle = new Bundle();
                // The partner under "partner" is what
                // PartnerIncomeCashOrderByPeriodReportFragment.getPartner reads; the title falls
                // back to R.string.unavailable when the partner cannot be turned into text.
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerSettlementListReportFragment.class.getName());
                BundleHelper.put(getActivity(), bundle, "partner", getPartner());
                BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getPartner(), R.string.unavailable));

                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.menu_item_report_customer_order_by_period);
            }

            @Override
            public void doAction() {
                Bundle bundle = new Bundle();
                // Same bundle layout as the first action; only the fragment class differs.
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerCustomerOrderByPeriodReportFragment.class.getName());
                BundleHelper.put(getActivity(), bundle, "partner", getPartner());
                BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getPartner(), R.string.unavailable));

                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.menu_item_report_sale_of_products_by_period);
            }

            @Override
            public void doAction() {
                Bundle bundle = new Bundle();
                // Same bundle layout again, for the sale-of-products report.
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerSaleOfProductsByPeriodReportFragment.class.getName());
                BundleHelper.put(getActivity(), bundle, "partner", getPartner());
                BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getPartner(), R.string.unavailable));

                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.menu_item_report_income_cash_orders_by_period);
            }

            @Override
            public void doAction() {
                Bundle bundle = new Bundle();
                // Launches PartnerIncomeCashOrderByPeriodReportFragment, which filters its orders
                // by this partner.
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerIncomeCashOrderByPeriodReportFragment.class.getName());
                BundleHelper.put(getActivity(), bundle, "partner", getPartner());
                BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getPartner(), R.string.unavailable));

                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        actions.add(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.obj_document_plural);
            }

            @Override
            public void doAction() {
                Bundle bundle = new Bundle();
                // Launches PartnerDocumentListFragment with the same bundle keys.
                BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerDocumentListFragment.class.getName());
                BundleHelper.put(getActivity(), bundle, "partner", getPartner());
                BundleHelper.put(getActivity(), bundle, "title", StringHelper.toString(getPartner(), R.string.unavailable));

                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        listView.setAdapter(new ActionArrayAdapter(getActivity(), actions));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The item comes from ActionArrayAdapter, so the cast holds; null items are skipped.
            OrmAction action = (OrmAction) parent.getItemAtPosition(position);
            if (action != null) {
                action.doAction();
            }
        });
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.action_list);
    }

    /**
     * toString returns the title, so StringHelper.toString in the adapter shows each action's
     * title as row text.
     */
    private abstract class OrmAction {

        @Override
        public String toString() {
            return getTitle();
        }

        public abstract String getTitle();

        public abstract void doAction();
    }

    private class ActionArrayAdapter extends ArrayAdapter<OrmAction> {
        ActionArrayAdapter(Context context, List<OrmAction> actions) {
            // The resource id is 0 because getView inflates row_action itself instead of using
            // ArrayAdapter's default view.
            super(context, 0, actions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is supplied; a new row is inflated only when
            // convertView is null.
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
