/*
 * Creates and fills one table row per product item of a customer order, with alternating
 * backgrounds. Each row shows a bold one-based sequence number followed by the product, feature,
 * serial number and article. It also shows a calculation line of quantity, unit and price with an
 * optional discount percentage, and the item amount with VAT. The currency and the include-VAT
 * flag are read on every bind from the order held by the fragment, which is reached through a weak
 * reference. Without that order, the currency is null and the flag is false.
 */
package com.elderen.tradeagent.customerorder.shared.viewfactories;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.drawable.PlainTableDrawable;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CustomerOrderProductItemViewFactory extends RecyclerViewFactory<OrmCustomerOrder.OrmProductItem> {

   /**
    * Resolved once at class initialisation through the inherited static getContext and shared by
    * all instances.
    */
   protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
   protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);

   /**
    * Weak, so the factory does not keep the fragment alive.
    */
   private WeakReference<OrmFragment> fragmentRef;

   /**
    * @param fragment Фрагмент.
    */
   public CustomerOrderProductItemViewFactory(OrmFragment fragment) {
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
      // The fragment's parent value under "object" is cast to OrmCustomerOrder, and any other type
      // throws ClassCastException.
      return fragment != null ? (OrmCustomerOrder) fragment.getParentValue("object") : null;
   }

   @Override
   public int getSpanCount() {
      // A single span, so every row takes the full width.
      return 1;
   }

   @Override
   public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmCustomerOrder.OrmProductItem, ?> adapter, ViewGroup parent,
           int viewType) {
      // The row layout's root must be a ViewGroup for this cast to succeed.
      ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_customer_order_product_item, parent, false);

      return new ViewHolder(view);
   }

   @Override
   public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmCustomerOrder.OrmProductItem, ?> adapter, OrmCustomerOrder.OrmProductItem object,
           RecyclerView.ViewHolder holder, int position) {
      super.bindViewHolder(context, adapter, object, holder, position);

      ViewHolder viewHolder = (ViewHolder) holder;

      // Even positions get background1 and odd ones background2, giving a striped table. Both
      // branches set a background, so a recycled row never keeps its old stripe.
      if (position % 2 == 0) {
         viewHolder.itemView.setBackground(PlainTableDrawable.get(context, background1));
      } else {
         viewHolder.itemView.setBackground(PlainTableDrawable.get(context, background2));
      }

      // Валюта для отображения.
      OrmCurrency currency = getCustomerOrder() != null ? getCustomerOrder().getCurrency() : null;

      // Формируем наименование номенклатуры.
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
      // Position is zero-based, so the first row reads "#1".
      SpannableString sequenceNumberString = new SpannableString("#" + (position + 1));
      sequenceNumberString.setSpan(new StyleSpan(Typeface.BOLD), 0, sequenceNumberString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // A missing product gives an empty name, but the number and the space still appear.
      stringBuilder.append(sequenceNumberString).append(" ").append(StringHelper.toString(object.getProduct(), ""));
      if (object.getFeature() != null) {
         stringBuilder.append(", ").append(StringHelper.toString(object.getFeature()));
      }
      if (object.getSerialNumber() != null) {
         stringBuilder.append(", ").append(StringHelper.toString(object.getSerialNumber()));
      }

      // Добавляем значение артикула.
      if (object.getProduct() != null && object.getProduct().getArticle() != null && !object.getProduct().getArticle().isEmpty()) {
         stringBuilder.append(", ").append(StringHelper.toString(object.getProduct().getArticle()));
      }
      viewHolder.tvProductName.setText(stringBuilder);

      // Формируем строкку расчета.
      String calcString = String.format(Locale.getDefault(), "%s %s x %s",
              NumberHelper.roundFormat(object.getQuantity()),
              StringHelper.toString(object.getUnit()),
              NumberHelper.currencyFormat(object.getPrice(), currency));

      // Добавляем в строку процент скидки.
      OrmCurrencyNumber discount = OrmCustomerOrder.OrmProductItem.fetchDiscount(object,
              getCustomerOrder() != null && getCustomerOrder().isAmountIncludeVat());
      // A zero discount adds nothing to the calculation line.
      if (discount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
         OrmDecimal percent = OrmDecimal.ZERO;
         OrmCurrencyNumber amountWithoutDiscount = OrmCustomerOrder.OrmProductItem.fetchAmountWithoutDiscount(object,
                 getCustomerOrder() != null && getCustomerOrder().isAmountIncludeVat());
         // Guards the division. With no base amount the percentage stays zero, while the sign is
         // still shown.
         if (amountWithoutDiscount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
            // The factor takes the discount's sign, so the percentage is never negative. A
            // discount of 10 on 100 gives 100 × 10/100 = 10, and a discount of −5 on 100 gives
            // −100 × (−5/100) = 5.
            percent = OrmDecimal.valueOf(discount.compareTo(OrmCurrencyNumber.ZERO) > 0 ? 100 : -100)
                    .multiply(discount.divide(amountWithoutDiscount));
         }

         // The sign comes from the discount, so the values above read "(-10%)" for the positive
         // discount and "(+5%)" for the negative one.
         calcString += String.format(Locale.getDefault(), " (%s%s%%)",
                 discount.compareTo(OrmCurrencyNumber.ZERO) > 0 ? "-" : "+",
                 NumberHelper.standartFormat(percent));
      }
      // calcString is rebuilt on every bind, so a recycled row never keeps an earlier discount
      // suffix.
      viewHolder.tvCalc.setText(calcString);

      // Вывод суммы.
      viewHolder.tvAmount.setText(NumberHelper.currencyFormat(OrmCustomerOrder.OrmProductItem.fetchAmountWithVat(object,
              getCustomerOrder() != null && getCustomerOrder().isAmountIncludeVat()),
              currency));
   }

   /**
    * Класс реализует предоставление элементов представления строки.
    */
   private static class ViewHolder extends RecyclerView.ViewHolder {
      private TextView tvProductName;
      private TextView tvCalc;
      private TextView tvAmount;

      /**
       * Maps tv_left to the product name, tv_right_top to the calculation line and tv_right_bottom
       * to the amount.
       */
      public ViewHolder(View root) {
         super(root);

         tvProductName = (TextView)root.findViewById(R.id.tv_left);
         tvCalc = (TextView)root.findViewById(R.id.tv_right_top);
         tvAmount = (TextView)root.findViewById(R.id.tv_right_bottom);
      }
   }
}
