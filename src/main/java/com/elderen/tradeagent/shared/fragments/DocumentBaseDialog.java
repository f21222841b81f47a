/*
 * Lets the user pick a document type from a list and opens a new document of that type based on
 * the source document in the arguments. onViewCreated reads the source document and an array of
 * entity class names, then builds a parallel array of display names. onActivityCreated binds both
 * arrays to the list, so the arguments must hold EXTRAS_DOCUMENT_TYPE_LIST before the list is
 * shown. onItemClick dismisses the dialog, builds the chosen document, puts it in a bundle under
 * "object" and starts that type's editing activity. A sale of products based on a customer order
 * copies the order's header fields and every product line.
 */
package com.elderen.tradeagent.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CustomerOrderProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.IncomeCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.customerorder.customerorder.CustomerOrderActivity;
import com.elderen.tradeagent.incomecashorders.incomecashorder.IncomeCashOrderActivity;
import com.elderen.tradeagent.salesofproducts.saleofproducts.SaleOfProductsActivity;

public class DocumentBaseDialog extends OrmDialogFragment implements AdapterView.OnItemClickListener {
    private ListView lvList;
    private OrmDocument document;
    /**
     * Entity class names from the arguments; only OrmCustomerOrder, OrmIncomeCashOrder and
     * OrmSaleOfProducts are recognised.
     */
    private String[] documentTypeList;
    /**
     * Display names at the same index as documentTypeList; an unrecognised type leaves a null
     * entry.
     */
    private String[] documentTypeNameList;

    /**
     * Argument key for the parcelable source document that the new document is based on.
     */
    public static final String EXTRAS_DOCUMENT = "extras.document";
    /**
     * Argument key for the String array of entity class names offered in the list.
     */
    public static final String EXTRAS_DOCUMENT_TYPE_LIST = "extras.document_type_list";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_document_base, container, false);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_based_on));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        // Back navigation closes the dialog without creating anything.
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        lvList = view.findViewById(R.id.list);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without this key, document stays null. The sale of products branch then copies no
            // lines, and the income cash order branch passes null to createFor.
            if (bundle.containsKey(EXTRAS_DOCUMENT)) document = bundle.getParcelable(EXTRAS_DOCUMENT);
            if (bundle.containsKey(EXTRAS_DOCUMENT_TYPE_LIST)) {
                documentTypeList = bundle.getStringArray(EXTRAS_DOCUMENT_TYPE_LIST);
                // Sized to match the type array, so positions line up one to one.
                documentTypeNameList = new String[documentTypeList.length];

                for (int i = 0; i < documentTypeList.length; i++) {
                    String typeName = documentTypeList[i];
                    // Matching uses the exact simple class name; any other string leaves its name
                    // slot null.
                    if (typeName.equals("OrmCustomerOrder")) {
                        documentTypeNameList[i] = getActivity().getResources().getString(R.string.document_customer_order);
                    } else if (typeName.equals("OrmIncomeCashOrder")) {
                        documentTypeNameList[i] = getActivity().getResources().getString(R.string.document_income_cash_order);
                    } else if (typeName.equals("OrmSaleOfProducts")) {
                        documentTypeNameList[i] = getActivity().getResources().getString(R.string.document_sale_of_products);
                    }
                }
            }
        }
    }

    /**
     * The adapter is built here, after onViewCreated has filled both arrays, and it reads them by
     * position whenever the list asks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return documentTypeList.length;
            }

            @Override
            public Object getItem(int position) {
                return documentTypeList[position];
            }

            @Override
            public long getItemId(int position) {
                // The id is the hash of the class name; onItemClick ignores it and indexes by
                // position.
                return documentTypeList[position].hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a view is inflated only when none is offered for reuse, and
                // its text is reset on every call.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) ElderenPlatform.instance().getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.spinner_item_dropdown, parent, false);
                }

                TextView text1 = convertView.findViewById(android.R.id.text1);
                text1.setText(documentTypeNameList[position]);

                return convertView;
            }
        };

        lvList.setAdapter(adapter);
        lvList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before the document is built, so if something fails below, the dialog does not
        // come back.
        dismiss();

        String entityName = documentTypeList[position];
        try {
            // Both product line DAOs are looked up before branching; only the sale of products
            // branch reads or assigns lines through them.
            CustomerOrderProductItemDao customerOrderProductItemDao = ProjectHelper.instance().getDao(OrmCustomerOrder.OrmProductItem.class);
            SaleOfProductsProductItemDao saleOfProductsProductItemDao = ProjectHelper.instance().getDao(OrmSaleOfProducts.OrmProductItem.class);

            if (entityName.equals("OrmCustomerOrder")) {
                // The new customer order gets only the current employee as responsible; nothing is
                // copied from the source document.
                OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();

                OrmCustomerOrder document = new OrmCustomerOrder();
                document.setResponsible(employee);

                Bundle bundle = new Bundle();
                // The new document reaches the activity inside the bundle under the key "object",
                // the same key in every branch.
                BundleHelper.put(getActivity(), bundle, "object", document);

                Intent intent = new Intent(getActivity(), CustomerOrderActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (entityName.equals("OrmIncomeCashOrder")) {
                IncomeCashOrderDao incomeCashOrderDao = ProjectHelper.instance().getDao(OrmIncomeCashOrder.class);
                // The DAO builds the income cash order from the source document, instead of the
                // fields being copied here.
                OrmIncomeCashOrder document = incomeCashOrderDao.createFor(this.document);

                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "object", document);

                Intent intent = new Intent(getActivity(), IncomeCashOrderActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (entityName.equals("OrmSaleOfProducts")) {
                OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();

                OrmSaleOfProducts document = new OrmSaleOfProducts();
                document.setResponsible(employee);

                OrmCollection<OrmSaleOfProducts.OrmProductItem> productItemList = new OrmCollection<>();
                // The source document becomes the owner whatever its type; header fields and lines
                // are copied only from a customer order.
                document.setOwner(this.document);

                if (this.document instanceof OrmCustomerOrder) {
                    OrmCustomerOrder customerOrder = (OrmCustomerOrder) this.document;

                    // Reserved quantities are carried over only when the predefined constant
                    // AllowProductReservation is true; it defaults to false.
                    boolean reserve = ConstantDao.getPredefinedConstant("AllowProductReservation", false);

                    document.setOrganization(customerOrder.getOrganization());
                    document.setPartner(customerOrder.getPartner());
                    document.setContract(customerOrder.getContract());
                    document.setCurrency(customerOrder.getCurrency());
                    // The sale's deal points to the source customer order, and so does each line's
                    // deal below.
                    document.setDeal(customerOrder);
                    document.setPriceType(customerOrder.getPriceType());
                    document.setWarehouse(customerOrder.getWarehouse());
                    document.setAmountIncludeVat(customerOrder.isAmountIncludeVat());
                    // The order total is copied as is, not recomputed from the copied lines.
                    document.setAmount(customerOrder.getAmount());
                    document.setDeliveryAddress(customerOrder.getDeliveryAddress());
                    document.setDetailDeliveryAddress(customerOrder.getDetailDeliveryAddress());

                    int lineIndex = 0;
                    for (OrmCustomerOrder.OrmProductItem sourceItem : customerOrderProductItemDao.queryByObject(customerOrder)) {
                        // Each order line becomes a new sale line that gets its own id from
                        // assignId and is owned by the new sale.
                        OrmSaleOfProducts.OrmProductItem destItem = new OrmSaleOfProducts.OrmProductItem();
                        saleOfProductsProductItemDao.assignId(destItem);

                        destItem.setOwner(document);
                        destItem.setProduct(sourceItem.getProduct());
                        destItem.setFeature(sourceItem.getFeature());
                        destItem.setUnit(sourceItem.getUnit());
                        destItem.setPriceType(sourceItem.getPriceType());
                        destItem.setWarehouse(sourceItem.getWarehouse());
                        destItem.setDeal(customerOrder);
                        destItem.setVatRate(sourceItem.getVatRate());
                        destItem.setQuantity(sourceItem.getQuantity());
                        if (reserve) destItem.setReserve(sourceItem.getReserve());
                        destItem.setPrice(sourceItem.getPrice());
                        destItem.setManualDiscountAmount(sourceItem.getManualDiscountAmount());
                        destItem.setManualDiscountPercent(sourceItem.getManualDiscountPercent());
                        destItem.setAutoDiscountAmount(sourceItem.getAutoDiscountAmount());
                        destItem.setAutoDiscountPercent(sourceItem.getAutoDiscountPercent());
                        destItem.setBonusPointIncome(sourceItem.getBonusPointIncome());
                        destItem.setBonusPointIncomeConverted(sourceItem.getBonusPointIncomeConverted());
                        destItem.setBonusPointOutcome(sourceItem.getBonusPointOutcome());
                        destItem.setBonusPointOutcomeConverted(sourceItem.getBonusPointOutcomeConverted());
                        destItem.setAmount(sourceItem.getAmount());
                        destItem.setVatAmount(sourceItem.getVatAmount());
                        destItem.setAmountWithVat(sourceItem.getAmountWithVat());
                        destItem.setLineNumber(lineIndex++);

                        productItemList.add(destItem);
                    }

                    // An order with no lines gives an empty collection; for a source that is not a
                    // customer order, no collection is set.
                    document.setProductItemList(productItemList);
                }

                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "object", document);

                Intent intent = new Intent(getActivity(), SaleOfProductsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception from a DAO call through to starting the activity is only printed; no
            // activity starts, and the dialog is already gone.
            e.printStackTrace();
        }
    }
}
