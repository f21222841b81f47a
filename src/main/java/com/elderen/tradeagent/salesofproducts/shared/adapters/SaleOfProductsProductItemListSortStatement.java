/*
 * Supplies the four sortable column titles for a sale's product items and sorts the item list by
 * the chosen column. The column index and direction come from `conditions`; when it is absent,
 * column 0 and ascending are used. The comparator puts larger values first, so a descending order
 * is produced in place. For ascending, the list is then returned as Guava's reversed view of that
 * sorted list. Nothing is sorted when the statement is disabled.
 */
package com.elderen.tradeagent.salesofproducts.shared.adapters;

import android.content.Context;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.tradeagent.R;

import java.util.Collections;
import java.util.List;

public class SaleOfProductsProductItemListSortStatement extends OrmSortStatement<List<OrmSaleOfProducts.OrmProductItem>> {

    public int getColumnCount() {
        // Must match the cases handled in getColumnName and in the sort comparator.
        return 4;
    }

    public String getColumnName(int index) {

        Context context = ElderenPlatform.instance().getContext();

        switch (index) {
            case 0:
                // Товар
                return context.getString(R.string.field_product);
            case 1:
                // Количество
                return context.getString(R.string.field_quantity);
            case 2:
                // Цена
                return context.getString(R.string.field_price);
            case 3:
                // Сумма
                return context.getString(R.string.field_amount);
        }
        // Any index outside 0..3 throws instead of returning a name.
        throw new IndexOutOfBoundsException("Index " + index + " out of bounds!");
    }

    @Override
    public List<OrmSaleOfProducts.OrmProductItem> sort(List<OrmSaleOfProducts.OrmProductItem> productItemList) {
        if (this.getEnabled()) {
            int i = 0;
            boolean order = true;
            if (conditions != null) {
                i = conditions.index();
                order = conditions.ascending();
            }
            // Copied into a final local so the comparator lambda can capture it.
            final int index = i;
            // Сортируем по выбранной колонке
            Collections.sort(productItemList, (lhs, rhs) -> {
                switch (index) {
                    case 0:
                        // Items with no product compare by an empty name, so they sort as the
                        // smallest value and come first in ascending order.
                        return ComparisonChain.start()
                                .compare(
                                        rhs.getProduct() != null
                                                ? rhs.getProduct().getName()
                                                : "",
                                        lhs.getProduct() != null
                                                ? lhs.getProduct().getName()
                                                : "")
                                .result();
                    case 1:
                        return ComparisonChain.start()
                                .compare(
                                        rhs.getQuantity(),
                                        lhs.getQuantity()
                                )
                                .result();
                    case 2:
                        return ComparisonChain.start()
                                .compare(
                                        rhs.getPrice(),
                                        lhs.getPrice()

                                )
                                .result();
                    case 3:
                        return ComparisonChain.start()
                                .compare(
                                        rhs.getAmountWithVat(),
                                        lhs.getAmountWithVat()
                                )
                                .result();
                }
                // For an unknown column, every pair compares equal and the stable sort leaves the
                // order unchanged, apart from the reversal for ascending.
                return 0;
            });
            // Example: quantities 1, 3, 2 are sorted to 3, 2, 1, and ascending returns the
            // reversed view 1, 2, 3. Items that tie end up in the opposite of their original
            // relative order.
            if (order) {
                return Lists.reverse(productItemList);
            }
        }
        return productItemList;
    }
}
