/*
 * Builds the single summary line shown under a sale document's product-item list: the total amount
 * of the items in `toResult`, formatted in the document's currency, and how many items there are.
 * The owning fragment is held through a weak reference. The sale document is looked up again from
 * the fragment's parent value "object" on every call, and it supplies the VAT-inclusion flag and
 * the currency.
 */
package com.elderen.tradeagent.salesofproducts.shared.adapters;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.tradeagent.R;

import java.lang.ref.WeakReference;

public class SaleOfProductsProductItemListResultStatement extends OrmListResultStatement<OrmProductItem> {

    private WeakReference<OrmFragment> fragmentRef = null;

    public SaleOfProductsProductItemListResultStatement(OrmFragment fragment) {
        this.fragmentRef = new WeakReference<OrmFragment>(fragment);
    }

    public OrmFragment getFragment() {
        if (fragmentRef != null) {
            return fragmentRef.get();
        } else return null;
    }

    /**
     * Returns null when the fragment has been collected; callers then fall back to no VAT flag and
     * no currency.
     */
    private OrmSaleOfProducts getSaleOfProducts() {
        OrmFragment fragment = getFragment();

        return fragment != null
                ? (OrmSaleOfProducts) fragment.getParentValue("object")
                : null;
    }

    @Override
    public int getResultCount() {
        // Only one total line exists, so getResult ignores its position argument.
        return 1;
    }

    @Override
    public String getResult(int position) throws Exception {
        // Starting from ZERO means a null `toResult` yields a zero amount, paired with a count of
        // 0 below.
        OrmCurrencyNumber total = OrmCurrencyNumber.ZERO;
        if (toResult != null ) {
            // When the document is unavailable, false is passed as the VAT-inclusion flag.
            total = total.add(OrmProductItem.fetchAmountWithVat(toResult, getSaleOfProducts() != null && getSaleOfProducts().isAmountIncludeVat()));
        }

        // Итоги по текущей колонке
        return ElderenPlatform.instance().getContext().getString(
                R.string.format_total,
                NumberHelper.currencyFormat(
                        total,
                        getSaleOfProducts() != null
                                ? getSaleOfProducts().getCurrency()
                                : null
                ),
                toResult != null
                        ? toResult.size()
                        : 0
        );
    }

}
