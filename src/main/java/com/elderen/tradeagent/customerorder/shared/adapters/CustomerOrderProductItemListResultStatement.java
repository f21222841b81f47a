/*
 * Builds the single footer line for a customer order's product item list. It sums the amount with
 * VAT of the current result items and formats that total in the order's currency, together with
 * the item count. On each call, the order and its VAT mode are read from the fragment's parent
 * value under the key "object", reached through a weak reference. When the fragment is gone, the
 * sum is fetched with the include-VAT flag false and the currency passed to formatting is null.
 */
package com.elderen.tradeagent.customerorder.shared.adapters;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.tradeagent.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Утверждение для представления результатов списка номенклатуры заказа покупателя.
 */
public class CustomerOrderProductItemListResultStatement extends OrmListResultStatement<OrmCustomerOrder.OrmProductItem> {
   /**
    * Weak, so the statement does not keep the fragment alive; getFragment returns null once the
    * fragment is collected.
    */
   private WeakReference<OrmFragment> fragmentRef;

   /**
    * @param fragment Фрагмент.
    */
   public CustomerOrderProductItemListResultStatement(OrmFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
   }

   /**
    * @return Фрагмент, с которым ассоциирован.
    */
   public OrmFragment getFragment() {
      return fragmentRef != null ? fragmentRef.get() : null;
   }

   /**
    * @return Заказ покупателя фрагмента.
    */
   private OrmCustomerOrder getCustomerOrder() {
      OrmFragment fragment = getFragment();
      // The parent value is cast without a check, so anything other than an OrmCustomerOrder
      // throws ClassCastException here.
      return fragment != null ? (OrmCustomerOrder) fragment.getParentValue("object") : null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getResult(int index) throws Exception {
      // Stays zero when toResult is null, so an empty footer shows a zero total and a count of 0.
      OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;
      if (toResult != null) {
         // Получаем итоговую сумму.
         amount = amount.add(OrmCustomerOrder.OrmProductItem.fetchAmountWithVat(toResult, getCustomerOrder() != null && getCustomerOrder().isAmountIncludeVat()));
      }

      // Валюта для отображения.
      OrmCurrency currency = getCustomerOrder() != null ? getCustomerOrder().getCurrency() : null;

      // format_total receives the formatted amount as its first argument and the item count as its
      // second.
      return ElderenPlatform.instance().getContext().getString(R.string.format_total, NumberHelper.currencyFormat(amount, currency),
              toResult != null ? toResult.size() : 0);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getResultCount() {
      // Only one footer line exists, and getResult ignores its index argument.
      return 1;
   }
}
