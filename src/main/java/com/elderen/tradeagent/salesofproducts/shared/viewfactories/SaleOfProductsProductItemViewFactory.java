/*
 * Binds one product line of a sale document into a table row with three texts. The first is the
 * item name, prefixed with its list position and, for marked products, a coloured marking-code
 * status. The second is a "quantity unit x price" calculation with an optional discount
 * percentage. The third is the line amount. The sale document is fetched from the owning
 * fragment's parent value "object", through a weak reference, and supplies the currency, the
 * VAT-inclusion flag and the scanned package barcodes. Rows alternate between two background
 * colours.
 */
package com.elderen.tradeagent.salesofproducts.shared.viewfactories;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts.OrmProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmCollection;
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

/**
 * Colour fields are resolved once, when the class loads, through the static getContext(), so the
 * platform context must already exist by then.
 */
@SuppressWarnings("WeakerAccess")
public class SaleOfProductsProductItemViewFactory extends RecyclerViewFactory<OrmProductItem> {
    /**
     * Фон строки таблицы
     */
    protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
    /**
     * Second row shade, used for odd positions.
     */
    protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);

    /**
     * Цвета отметок в строке
     */

    protected static final int markingListed = ContextCompat.getColor(getContext(), R.color.positive);
    /**
     * Shown when fewer marking codes were entered than the item's quantity.
     */
    protected static final int markingNotListed = ContextCompat.getColor(getContext(), R.color.negative);

    /**
     * Привязанный к адаптеру фрагмент
     */
    private WeakReference<OrmFragment> fragmentRef = null;

    /**
     * Holds the fragment weakly so this factory does not keep it alive.
     */
    public SaleOfProductsProductItemViewFactory(OrmFragment fragment) {
        this.fragmentRef = new WeakReference<OrmFragment>(fragment);
    }

    public OrmFragment getFragment() {
        if (fragmentRef != null) {
            return fragmentRef.get();
        } else return null;
    }

    /**
     * Returns null once the fragment is gone; every caller below checks for this.
     */
    private OrmSaleOfProducts getSaleOfProducts() {
        OrmFragment fragment = getFragment();
        return fragment != null
                ? (OrmSaleOfProducts) fragment.getParentValue("object")
                : null;
    }

    /**
     * Caches the row's three text views so each bind avoids repeated view lookups.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvProductName;
        private TextView tvCalc;
        private TextView tvAmount;

        public ViewHolder(View itemView) {
            super(itemView);

            tvProductName = (TextView) itemView.findViewById(R.id.tv_left);
            tvCalc = (TextView) itemView.findViewById(R.id.tv_right_top);
            tvAmount = (TextView) itemView.findViewById(R.id.tv_right_bottom);
        }
    }

    @Override
    public int getSpanCount() {
        // One item per row.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(
            Context context,
            OrmRecyclerAdapter<OrmProductItem, ?> adapter,
            ViewGroup parent,

            int viewType
    ) {
        // Not attached here, because the RecyclerView attaches the row itself.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_sale_of_products_product_item, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void bindViewHolder(
            Context context,
            OrmRecyclerAdapter<OrmProductItem, ?> adapter,
            OrmProductItem value, RecyclerView.ViewHolder viewHolder,
            int position
    ) {
        super.bindViewHolder(context, adapter, value, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;

        // Position 0 gets background1, position 1 gets background2, and so on, which stripes the
        // table.
        if (position % 2 == 0) {
            holder.itemView.setBackground(PlainTableDrawable.get(context, background1));
        } else {
            holder.itemView.setBackground(PlainTableDrawable.get(context, background2));
        }

        // A null currency is passed on to the formatting helpers when the document is unavailable.
        OrmCurrency currency = getSaleOfProducts() != null ? getSaleOfProducts().getCurrency() : null;

        SpannableStringBuilder productSpannable = new SpannableStringBuilder();

        /* -- Порядок элемента -- */
        SpannableString itemPosition = new SpannableString("#" + (position + 1));
        // Positions are shown 1-based, so position 0 is displayed as a bold "#1".
        itemPosition.setSpan(new StyleSpan(Typeface.BOLD), 0, itemPosition.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productSpannable.append(itemPosition);
        productSpannable.append(" ");

        /* -- Имя товара -- */
        SpannableString marking;
        if (value.getProduct() != null && value.getProduct().isMarking()) {

            // Counts the document's package barcode items matched to this product item; with no
            // document it counts an empty collection, giving 0.
            OrmDecimal listedCount = OrmDecimal.valueOf(Integer.valueOf((getSaleOfProducts() != null
                ? OrmSaleOfProducts.OrmPackageBarcodeItem
                .findPackageBarcodeItemList(getSaleOfProducts().getPackageBarcodeItemList(), value)
                : new OrmCollection<>())
                .size()));

            // Если указанное количество больше внесенных кодов маркировки, то они подсвечиваются др цветом
            // и выводится карвое сообщение
            if (value.getQuantity().compareTo(listedCount) <= 0) {
                // Example: quantity 3 with 3 listed codes gets the plain tag in the positive
                // colour.
                marking = new SpannableString("[М] ");
                marking.setSpan(new ForegroundColorSpan(markingListed), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Example: quantity 5 with 2 listed codes gives "[М(2/5)] " in the negative
                // colour; trailing zeros are stripped before formatting.
                marking = new SpannableString(String.format(
                        Locale.getDefault(),
                        "[М(%s/%s)] ",
                        NumberHelper.roundFormat(listedCount.stripTrailingZeros()),
                        NumberHelper.roundFormat(value.getQuantity().stripTrailingZeros())
                ));
                marking.setSpan(new ForegroundColorSpan(markingNotListed), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Bold is applied whether or not all codes are present.
            marking.setSpan(new StyleSpan(Typeface.BOLD), 0, marking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            productSpannable.append(marking);
        }

        // An item with no product contributes an empty name, and the other parts are still
        // appended.
        productSpannable.append(StringHelper.toString(value.getProduct(), ""));

        if (value.getFeature() != null) {
            productSpannable.append(", ");
            productSpannable.append(StringHelper.toString(value.getFeature()));
        }

        if (value.getSerialNumber() != null) {
            productSpannable.append(", ");
            productSpannable.append(StringHelper.toString(value.getSerialNumber()));
        }

        // The article is appended only when it is non-null and non-empty, so no dangling ", "
        // appears.
        if (value.getProduct() != null && value.getProduct().getArticle() != null && !value.getProduct().getArticle().isEmpty()) {
            productSpannable.append(", ");
            productSpannable.append(StringHelper.toString(value.getProduct().getArticle()));
        }

        holder.tvProductName.setText(productSpannable);

        /* -- Расчет -- */

        String calcString = String.format(
                Locale.getDefault(),
                "%s %s x %s",
                NumberHelper.roundFormat(value.getQuantity()),
                StringHelper.toString(value.getUnit()),
                NumberHelper.currencyFormat(value.getPrice(), currency)
        );

        // Скидка
        OrmCurrencyNumber discountValue = OrmProductItem.fetchDiscount(
                value,
                getSaleOfProducts() != null && getSaleOfProducts().isAmountIncludeVat()
        );
        // The discount suffix is added only for a non-zero discount.
        if (discountValue.compareTo(OrmCurrencyNumber.ZERO) != 0) {
            OrmDecimal discountPercent = OrmDecimal.ZERO;
            OrmCurrencyNumber amountWithoutDiscount = OrmProductItem.fetchAmountWithoutDiscount(
                    value,
                    getSaleOfProducts() != null && getSaleOfProducts().isAmountIncludeVat()
            );

            // A zero base would make the division undefined, so the percentage then stays 0.
            if (amountWithoutDiscount.compareTo(OrmCurrencyNumber.ZERO) != 0) {
                // The sign factor makes the percentage positive while the prefix carries the sign.
                // A discount of 15 on 150 gives 100 × 0.1 = 10 and " (-10%)". A discount of -15
                // gives -100 × -0.1 = 10 and " (+10%)".
                discountPercent = OrmDecimal.valueOf(Integer.valueOf(discountValue.compareTo(OrmCurrencyNumber.ZERO) > 0 ? 100 : -100)).multiply(
                        discountValue.divide(amountWithoutDiscount)
                );
            }

            // "%%" prints a literal percent sign after the number.
            String discountString = String.format(
                    Locale.getDefault(),
                    " (%s%s%%)",
                    discountValue.compareTo(OrmCurrencyNumber.ZERO) > 0 ? "-" : "+",
                    NumberHelper.standartFormat(discountPercent)
            );
            calcString += discountString;
        }
        // The row amount set next uses the same VAT flag as the discount figures above.
        holder.tvCalc.setText(calcString);

        // Сумма
        holder.tvAmount.setText(NumberHelper.currencyFormat(
                OrmProductItem.fetchAmountWithVat(
                        value,
                        getSaleOfProducts() != null && getSaleOfProducts().isAmountIncludeVat()
                ),
                currency
        ));
    }
}
