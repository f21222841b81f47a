/*
 * Sorts a customer order's product items in place by one of four columns: product name, quantity,
 * price or amount with VAT. The column and direction come from the inherited conditions and
 * default to column 0 ascending when those are absent. Nothing is sorted while the statement is
 * disabled. The comparator always orders descending, and ascending order is obtained afterwards by
 * reversing the result.
 */
package com.elderen.tradeagent.customerorder.shared.adapters;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.tradeagent.R;

import java.util.Collections;
import java.util.List;

/**
 * Утверждение для представления сортировок для списка номенклатуры заказа покупателя.
 */
public class CustomerOrderProductItemListSortStatement extends OrmSortStatement<List<OrmCustomerOrder.OrmProductItem>> {
   @Override
   public int getColumnCount() {
      // Must stay in step with the cases in getColumnName and in the comparator switch.
      return 4;
   }

   @Override
   public String getColumnName(int column) {
      switch (column) {
         case 0:
            return ElderenPlatform.instance().getContext().getString(R.string.field_product);
         case 1:
            return ElderenPlatform.instance().getContext().getString(R.string.field_quantity);
         case 2:
            return ElderenPlatform.instance().getContext().getString(R.string.field_price);
         case 3:
            return ElderenPlatform.instance().getContext().getString(R.string.field_amount);
      }

      // Reached for any column outside 0 to 3.
      throw new IndexOutOfBoundsException("Index " + column + " out of bounds!");
   }

   @Override
   public List<OrmCustomerOrder.OrmProductItem> sort(List<OrmCustomerOrder.OrmProductItem> input) {
      if (getEnabled()) {
         int index = 0;
         boolean ascending = true;
         if (conditions != null) {
            index = conditions.index();
            ascending = conditions.ascending();
         }

         final int columnIndex = index;
         // Collections.sort is stable, so an index outside 0 to 3 leaves every comparison at 0 and
         // keeps the current order, though ascending mode still reverses it.
         Collections.sort(input, (lhs, rhs) -> {
            int result = 0;

            switch (columnIndex) {
               case 0:
                  // Items without a product compare as an empty name, so they come last in
                  // descending order and first once reversed.
                  result = ComparisonChain.start().compare(rhs.getProduct() != null ? rhs.getProduct().getName() : "",
                          lhs.getProduct() != null ? lhs.getProduct().getName() : "").result();
                  break;
               case 1:
                  result = ComparisonChain.start().compare(rhs.getQuantity(), lhs.getQuantity()).result();
                  break;
               case 2:
                  result = ComparisonChain.start().compare(rhs.getPrice(), lhs.getPrice()).result();
                  break;
               case 3:
                  result = ComparisonChain.start().compare(rhs.getAmountWithVat(), lhs.getAmountWithVat()).result();
                  break;
            }

            return result;
         });

         // Список отсортирован по убыванию, для сортировки по возрастанию его просто обращаем.
         if (ascending) {
            // Lists.reverse returns a reversed view backed by input rather than a copy, so the
            // caller gets a view over the list that was sorted in place.
            return Lists.reverse(input);
         }
      }

      return input;
   }
}
