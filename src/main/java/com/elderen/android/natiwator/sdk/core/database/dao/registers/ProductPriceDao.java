/*
 * Looks up a product's price in the price register and adapts it to the caller's unit and VAT
 * mode. The seven-argument fetchPrice finds the latest positive price row for a price type and
 * product, optionally before a date and for one feature. It rescales that price by the ratio of
 * base-unit factors from ProductUnitDao, then passes it through VatRateHelper.calcPrice. Every
 * other overload reads the date, price type, unit, feature and VAT settings from a document and
 * its line item, or from a ProductItem, and delegates to it. A missing product, price type or
 * matching row yields zero.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProductPriceDao extends InformationRegisterDao<OrmProductPrice> {

    public ProductPriceDao(Class<OrmProductPrice> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductPriceDao(ConnectionSource connectionSource, Class<OrmProductPrice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Price fetch.
     *
     * @param at                date of calculation.
     * @param product           product.
     * @param priceType         price type.
     * @param unit              product unit (required for convert).
     * @param productFeature    product feature.
     * @param amountIncludeVat  must price include vat?
     * @param vatRate           VAT rate.
     * @return Price.
     * @throws SQLException
     */
    public OrmCurrencyNumber fetchPrice(final DateTime at, final OrmProduct product, final OrmPriceType priceType, final OrmProductUnit unit, final OrmProductFeature productFeature, final boolean amountIncludeVat, final OrmVatRate vatRate) throws SQLException {
        // With no product or price type there is nothing to filter on, so zero is returned before
        // any query is built.
        if (product == null || priceType == null) {
            return OrmCurrencyNumber.ZERO;
        }

        // Stays zero when no register row matches; in that case no unit or VAT adjustment is
        // applied.
        OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        QueryBuilder<OrmProductPrice, UUID> qb = queryBuilder();
        Where<OrmProductPrice, UUID> where = qb.where();
        // The period bound is strict, so a price recorded exactly at the calculation time does not
        // count. With a null date every period qualifies, and the latest row overall wins.
        if (at != null) {
            where.lt("period", at)
                    .and();
        }
        where.eq("price_type", priceType)
                .and().eq("product", product)
                .and()
                .gt("price", 0);
        // Without a feature this filter is skipped, so rows of any feature are candidates.
        if (productFeature != null) {
            where.and().eq("feature", productFeature);
        }
        // Sorting newest period first makes queryForFirst return the most recent price that passes
        // the filters. Rows with a zero or negative price were already excluded.
        qb.orderBy("period", false);
        OrmProductPrice productPrice = qb.queryForFirst();

        if (productPrice != null) {
            price = productPrice.getPrice();
            // The unit check compares object references, so a different instance of the same unit
            // also goes through conversion. If both factors agree, the ratio is 1 and the price is
            // unchanged.
            if (unit != null && unit != productPrice.getUnit()) {
                ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);

                OrmDecimal newUnitBaseUnitFactor = productUnitDao.fetchBaseUnitFactor(unit, product);
                // A register row with no unit is treated as priced in the product's own unit.
                OrmDecimal priceBaseUnitFactor = productUnitDao.fetchBaseUnitFactor((productPrice.getUnit() != null) ? productPrice.getUnit() : product.getUnit(), product);

                // The price is scaled by the new factor over the stored factor. Example: 50 per
                // piece (factor 1) requested per box of 12 (factor 12) gives 50 * 12 / 1 = 600.
                price = price.multiply(newUnitBaseUnitFactor.divide(priceBaseUnitFactor));
            }
            // Runs after unit conversion. It receives whether the price type stores prices with
            // VAT, whether the caller wants VAT included, and the rate.
            price = VatRateHelper.calcPrice(price, priceType.isPriceIncludeVat(), amountIncludeVat, vatRate);
        }
        return price;
    }

    /**
     * Price fetch.
     *
     * @param product           product.
     * @param priceType         price type.
     * @param unit              product unit (required for convert).
     * @param productFeature    product feature.
     * @param amountIncludeVat  must price include vat?
     * @param vatRate           VAT rate.
     * @return Price.
     * @throws SQLException
     */
    public OrmCurrencyNumber fetchPrice(OrmProduct product, OrmPriceType priceType, OrmProductUnit unit, OrmProductFeature productFeature, boolean amountIncludeVat, final OrmVatRate vatRate) throws SQLException {
        // Passes no date, so the period filter is dropped and the newest positive price is used
        // whatever its period.
        return fetchPrice(null, product, priceType, unit, productFeature, amountIncludeVat, vatRate);
    }

    /**
     * Document overloads take the price date from the document's period, so only prices recorded
     * strictly before it are used.
     */
    public OrmCurrencyNumber fetchPrice(final OrmCheck document, OrmCheck.OrmProductItem productItem) throws SQLException {
        // For checks, the line item's own price type is tried first and the document's is the
        // fallback, via Utils.firstNonNull.
        OrmPriceType priceType = Utils.firstNonNull(productItem.getPriceType(), document.getPriceType());
        // This is the same zero the main method would give, returned before the document's
        // remaining fields are read.
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), document.isAmountIncludeVat(), productItem.getVatRate());
    }

    /**
     * Customer orders also let a line item override the document's price type.
     */
    public OrmCurrencyNumber fetchPrice(final OrmCustomerOrder document, OrmCustomerOrder.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = Utils.firstNonNull(productItem.getPriceType(), document.getPriceType());
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), document.isAmountIncludeVat(), productItem.getVatRate());
    }

    /**
     * Sales use only the document's price type; the document's VAT flag and the item's VAT rate
     * are passed through.
     */
    public OrmCurrencyNumber fetchPrice(final OrmSaleOfProducts document, OrmSaleOfProducts.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = document.getPriceType();
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), document.isAmountIncludeVat(), productItem.getVatRate());
    }

    public OrmCurrencyNumber fetchPrice(final OrmSalesReport document, OrmSalesReport.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = document.getPriceType();
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), document.isAmountIncludeVat(), productItem.getVatRate());
    }

    public OrmCurrencyNumber fetchPrice(final OrmPostingOfProducts document, OrmPostingOfProducts.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = document.getPriceType();
        priceType = Utils.firstNonNull(document.getPriceType(), priceType);
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        // Postings request the price without VAT and with no rate.
        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), false, null);
    }

    public OrmCurrencyNumber fetchPrice(final OrmWriteOffOfProducts document, OrmWriteOffOfProducts.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = document.getPriceType();
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        // Write-offs, like postings, request the price without VAT and with no rate.
        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), false, null);
    }

    /**
     * Receipts and refunds follow the sales pattern: the document's price type, the document's VAT
     * flag and the item's VAT rate.
     */
    public OrmCurrencyNumber fetchPrice(final OrmReceiptOfProducts document, OrmReceiptOfProducts.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = document.getPriceType();
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), document.isAmountIncludeVat(), productItem.getVatRate());
    }

    public OrmCurrencyNumber fetchPrice(final OrmRefundOfProducts document, OrmRefundOfProducts.OrmProductItem productItem) throws SQLException {
        OrmPriceType priceType = document.getPriceType();
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;

        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), document.isAmountIncludeVat(), productItem.getVatRate());
    }

    public OrmCurrencyNumber fetchPrice(final OrmSettingPricesOfProducts document, OrmSettingPricesOfProducts.OrmProductItem productItem) throws SQLException {
        // There is no early check here. The price type comes from the line item, and a null
        // product or price type is caught by the main method, which returns zero.
        return fetchPrice(document.getPeriodAt(), productItem.getProduct(), productItem.getPriceType(), productItem.getUnit(), productItem.getFeature(), false, null);
    }

    public OrmCurrencyNumber fetchPrice(ProductItem productItem, OrmPriceType priceType, boolean amountIncludeVat) throws SQLException {
        if (productItem.getProduct() == null || priceType == null) return OrmCurrencyNumber.ZERO;
        // No date is passed, so the newest positive price of any period is used, as in the
        // six-argument overload.
        return fetchPrice(productItem.getProduct(), priceType, productItem.getUnit(), productItem.getFeature(), amountIncludeVat, productItem.getVatRate());
    }
}
