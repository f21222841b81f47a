/*
 * Converts product lines between ProductItem and the nested OrmProductItem line type of each
 * document model, and between ProductItem and OrmProductWarehouseSlot register records. Each
 * conversion is a static single-item method paired with a list method that calls it once per
 * element. The single-item method creates a new target, returns it untouched when the input is
 * null, and otherwise fills it one setter at a time by copying, clearing or zeroing fields. The
 * static methods share no state. Beyond their arguments, four of them read the
 * AllowProductReservation constant through ConstantDao, and the warehouse-slot conversion reads
 * the current time.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A ModelDao typed to ProductItem. The static converters below use no instance state, so they can
 * be called without a DAO instance or a database connection.
 */
public class ProductItemDao extends ModelDao<ProductItem> {
    /**
     * Passes only the model class to ModelDao; whatever connection handling ModelDao applies in
     * this case is decided there.
     */
    public ProductItemDao(Class<ProductItem> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Variant that hands ModelDao an explicit ConnectionSource together with the model class, for
     * callers that already hold a connection.
     */
    public ProductItemDao(ConnectionSource connectionSource, Class<ProductItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Builds a new ProductItem from another ProductItem, assigning each field by passing the
     * source getter's result to the matching setter. Customer order, taxation type and series are
     * never read, so the copy keeps whatever a new ProductItem starts with for those.
     */
    public static ProductItem fromProductItem(ProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // A null source is not an error: the method still returns a freshly constructed
        // ProductItem with no setters called, so callers never get null back.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            targetProductItem.setPartner(productItem.getPartner());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            // The checked quantity is reset rather than copied. For example, a source with
            // quantity 3 and checked quantity 2 gives a copy with quantity 3 and checked quantity
            // 0, so any checking starts again on the new item.
            targetProductItem.setCheckedQuantity(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromProductItem. It never returns null: a null list yields an empty collection,
     * and each element, including a null element, adds one converted item in iteration order.
     */
    public static OrmCollection<ProductItem> fromProductItemList(List<ProductItem> productItemList) {
        // The collection is constructed with the input list's size, or with 0 when the list is
        // null, so the size call cannot throw.
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            // A null element is not skipped: fromProductItem turns it into a blank ProductItem,
            // which keeps positions aligned with the input list.
            for (ProductItem productItem : productItemList) {
                productItems.add(fromProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a check line to a ProductItem. Unlike fromProductItem, it carries the customer order
     * and taxation type across, while warehouse and partner are explicitly cleared because they
     * are not read from the check line.
     */
    public static ProductItem fromCheckProductItem(OrmCheck.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(productItem.getPriceType());
            // Warehouse and partner are set to null explicitly rather than left alone, so the
            // result never keeps a value for them from the check line's side.
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            // The customer order link is kept so that toCheckProductItem can later use it to look
            // up the reserve quantity when the item is converted back.
            targetProductItem.setCustomerOrder(productItem.getCustomerOrder());
            targetProductItem.setTaxationType(productItem.getTaxationType());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromCheckProductItem: a null list gives an empty collection, and a null element
     * gives a blank ProductItem in its place.
     */
    public static OrmCollection<ProductItem> fromCheckProductItemList(List<OrmCheck.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmCheck.OrmProductItem productItem : productItemList) {
                productItems.add(fromCheckProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem back to a check line. Bonus point fields always start at zero, and the
     * reserve is filled only when the item has a customer order, reservation is enabled, and the
     * order contains a matching line.
     */
    public static OrmCheck.OrmProductItem toCheckProductItem(ProductItem productItem) {
        OrmCheck.OrmProductItem targetProductItem = new OrmCheck.OrmProductItem();

        // Null input returns a new check line with nothing set, including no reserve and no bonus
        // fields.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            // The order is held in a local variable because it is both stored on the check line
            // and searched for a matching line just below.
            OrmCustomerOrder productItemCustomerOrder = productItem.getCustomerOrder();
            targetProductItem.setCustomerOrder(productItemCustomerOrder);
            // The null check comes first, so with && the ConstantDao lookup is skipped entirely
            // for items that have no customer order. The constant is read with Boolean.FALSE as
            // its second argument.
            if (productItemCustomerOrder != null && ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.FALSE)) {
                // Looks for the order line that matches this item by product, feature, unit and
                // serial number. A null result is handled below by leaving the reserve unset.
                OrmCustomerOrder.OrmProductItem customerOrderProductItem = OrmCustomerOrder.OrmProductItem.findProductItem(productItemCustomerOrder.getProductItemList(), productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), productItem.getSerialNumber());
                if (customerOrderProductItem != null) {
                    // The reserve comes from the order line's quantity, not from the check line's.
                    // For example, a check line with quantity 2 that matches an order line with
                    // quantity 5 gets reserve 5 and quantity 2.
                    targetProductItem.setReserve(customerOrderProductItem.getQuantity());
                }
            }
            // Taxation type and the four discount fields are copied in the same way
            // fromCheckProductItem reads them, so these values survive a round trip.
            targetProductItem.setTaxationType(productItem.getTaxationType());
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            // All four bonus point fields start at zero on each converted line; ProductItem
            // provides no value for them.
            targetProductItem.setBonusPointIncome(OrmCurrencyNumber.ZERO);
            targetProductItem.setBonusPointIncomeConverted(OrmCurrencyNumber.ZERO);
            targetProductItem.setBonusPointOutcome(OrmCurrencyNumber.ZERO);
            targetProductItem.setBonusPointOutcomeConverted(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of toCheckProductItem. The reservation lookup runs separately for each element, so
     * items with different customer orders are each matched against their own order's lines.
     */
    public static OrmCollection<OrmCheck.OrmProductItem> toCheckProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmCheck.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toCheckProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Single-item form of fromSalesReportProductItemList below, which calls it for each element.
     */
    public static ProductItem fromSalesReportProductItem(OrmSalesReport.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Price type and warehouse are cleared and automatic discounts zeroed, while manual
        // discounts, partner and customer order are copied from the report line.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(productItem.getPartner());
            targetProductItem.setCustomerOrder(productItem.getCustomerOrder());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            // Automatic discounts become zero whatever the report line holds; only the manual
            // discount percent and amount come from the source.
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromSalesReportProductItem: a null list gives an empty collection, and a null
     * element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromSalesReportProductItemList(List<OrmSalesReport.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmSalesReport.OrmProductItem productItem : productItemList) {
                productItems.add(fromSalesReportProductItem(productItem));
            }
        }

        return productItems;
    }


    /**
     * Maps a ProductItem to a sales-report line. It copies partner, customer order and manual
     * discounts, fills the reserve under the same conditions as toCheckProductItem, and clears the
     * seller.
     */
    public static OrmSalesReport.OrmProductItem toSalesReportProductItem(ProductItem productItem) {
        OrmSalesReport.OrmProductItem targetProductItem = new OrmSalesReport.OrmProductItem();

        // Null input returns a new report line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPartner(productItem.getPartner());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            // The order is kept in a local variable because it is both stored on the line and
            // searched for a matching order line.
            OrmCustomerOrder productItemCustomerOrder = productItem.getCustomerOrder();
            targetProductItem.setCustomerOrder(productItemCustomerOrder);
            // The null check on the order comes first, so the constant is read only for items that
            // have an order. The rule is the same as for check lines: the reserve is filled only
            // when the flag is true and a matching order line exists.
            if (productItemCustomerOrder != null && ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.FALSE)) {
                OrmCustomerOrder.OrmProductItem customerOrderProductItem = OrmCustomerOrder.OrmProductItem.findProductItem(productItemCustomerOrder.getProductItemList(), productItem.getProduct(), productItem.getFeature(), productItem.getUnit(), productItem.getSerialNumber());
                if (customerOrderProductItem != null) {
                    // The reserve takes the matched order line's quantity. An order line of 4
                    // against a report line of 1 gives reserve 4.
                    targetProductItem.setReserve(customerOrderProductItem.getQuantity());
                }
            }
            // Automatic discounts are not written to report lines; only the manual discount
            // percent and amount are carried over.
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
            // The seller is explicitly cleared, since ProductItem offers no seller value to copy.
            targetProductItem.setSeller(null);
        }

        return targetProductItem;
    }

    /**
     * List form of toSalesReportProductItem: a null list gives an empty collection, and each
     * element, including null, yields one line.
     */
    public static OrmCollection<OrmSalesReport.OrmProductItem> toSalesReportProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmSalesReport.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toSalesReportProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a customer order line to a ProductItem, keeping price type, warehouse, discounts and
     * amounts.
     */
    public static ProductItem fromCustomerOrderProductItem(OrmCustomerOrder.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            // Partner and customer order are both cleared. The resulting item therefore does not
            // refer back to any order, and converting it to a check or report line would skip the
            // reserve lookup.
            targetProductItem.setPartner(null);
            targetProductItem.setCustomerOrder(null);
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromCustomerOrderProductItem: a null list yields an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromCustomerOrderProductItemList(List<OrmCustomerOrder.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmCustomerOrder.OrmProductItem productItem : productItemList) {
                productItems.add(fromCustomerOrderProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a customer order line. It copies pricing, discount and amount fields,
     * zeroes the bonus points, and, when reservation is enabled, reserves the full quantity of the
     * line.
     */
    public static OrmCustomerOrder.OrmProductItem toCustomerOrderProductItem(ProductItem productItem) {
        OrmCustomerOrder.OrmProductItem targetProductItem = new OrmCustomerOrder.OrmProductItem();

        // Null input returns a new order line with nothing set and no reserve.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            // Unlike the check and report conversions, no order lookup happens here: the reserve
            // is the line's own quantity. For example, quantity 5 gives reserve 5 when the
            // AllowProductReservation lookup returns true, and no reserve otherwise.
            if (ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.FALSE)) {
                targetProductItem.setReserve(productItem.getQuantity());
            }
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            // The four bonus point fields start at zero for each order line.
            targetProductItem.setBonusPointIncome(OrmCurrencyNumber.ZERO);
            targetProductItem.setBonusPointIncomeConverted(OrmCurrencyNumber.ZERO);
            targetProductItem.setBonusPointOutcome(OrmCurrencyNumber.ZERO);
            targetProductItem.setBonusPointOutcomeConverted(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of toCustomerOrderProductItem. The reservation constant is read once per element,
     * not once per list.
     */
    public static OrmCollection<OrmCustomerOrder.OrmProductItem> toCustomerOrderProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmCustomerOrder.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toCustomerOrderProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a sale line to a ProductItem. Serial number, partner and customer order are never read
     * or set, so they keep whatever a new ProductItem starts with.
     */
    public static ProductItem fromSaleOfProductsProductItem(OrmSaleOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setPrice(productItem.getPrice());
            // The discount fields are set amount first and percent second; each one is only
            // copied, and neither is computed from the other.
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromSaleOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromSaleOfProductsProductItemList(List<OrmSaleOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmSaleOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromSaleOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a sale line. Series and serial number are not written, and the reserve
     * follows the same rule as toCustomerOrderProductItem.
     */
    public static OrmSaleOfProducts.OrmProductItem toSaleOfProductsProductItem(ProductItem productItem) {
        OrmSaleOfProducts.OrmProductItem targetProductItem = new OrmSaleOfProducts.OrmProductItem();

        // Null input returns a new sale line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setQuantity(productItem.getQuantity());
            // The reserve equals the line's own quantity when the AllowProductReservation lookup
            // returns true. A quantity of 7 gives reserve 7, and no order is consulted.
            if (ConstantDao.getPredefinedConstant("AllowProductReservation", Boolean.FALSE)) {
                targetProductItem.setReserve(productItem.getQuantity());
            }
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setAutoDiscountAmount(productItem.getAutoDiscountAmount());
            targetProductItem.setAutoDiscountPercent(productItem.getAutoDiscountPercent());
            targetProductItem.setManualDiscountAmount(productItem.getManualDiscountAmount());
            targetProductItem.setManualDiscountPercent(productItem.getManualDiscountPercent());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of toSaleOfProductsProductItem: a null list gives an empty collection, and each
     * element yields one sale line in order.
     */
    public static OrmCollection<OrmSaleOfProducts.OrmProductItem> toSaleOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmSaleOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toSaleOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a movement line to a ProductItem that carries only identity and quantity. Every
     * reference besides product, feature and unit is cleared, and every money and discount field
     * is zero.
     */
    public static ProductItem fromMovementOfProductsProductItem(OrmMovementOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set, not even the zeroed money fields.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            targetProductItem.setCustomerOrder(null);
            targetProductItem.setVatRate(null);
            // Price and the amount fields are zeroed rather than read, so a movement of 10 units
            // shows price 0 and amount 0.
            targetProductItem.setPrice(OrmCurrencyNumber.ZERO);
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setVatAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmountWithVat(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of fromMovementOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromMovementOfProductsProductItemList(List<OrmMovementOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmMovementOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromMovementOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a movement line by copying identity, series, serial number and
     * quantity. No price, VAT or warehouse field is written.
     */
    public static OrmMovementOfProducts.OrmProductItem toMovementOfProductsProductItem(ProductItem productItem) {
        OrmMovementOfProducts.OrmProductItem targetProductItem = new OrmMovementOfProducts.OrmProductItem();

        // Null input returns a new movement line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setQuantity(productItem.getQuantity());
        }

        return targetProductItem;
    }

    /**
     * List form of toMovementOfProductsProductItem: a null list gives an empty collection, and
     * each element yields one line.
     */
    public static OrmCollection<OrmMovementOfProducts.OrmProductItem> toMovementOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmMovementOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toMovementOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a posting line to a ProductItem. Price, quantity and amount are copied, while VAT and
     * discount fields are zeroed and reference fields are cleared.
     */
    public static ProductItem fromPostingOfProductsProductItem(OrmPostingOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(null);
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(productItem.getAmount());
            // The VAT amount and amount with VAT are zero even when the amount is not. For
            // example, a posting with amount 100 gives amount 100, VAT 0 and amount with VAT 0.
            targetProductItem.setVatAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmountWithVat(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of fromPostingOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromPostingOfProductsProductItemList(List<OrmPostingOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmPostingOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromPostingOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a posting line by copying identity, series, serial number, price,
     * quantity and amount. No VAT fields are written.
     */
    public static OrmPostingOfProducts.OrmProductItem toPostingOfProductsProductItem(ProductItem productItem) {
        OrmPostingOfProducts.OrmProductItem targetProductItem = new OrmPostingOfProducts.OrmProductItem();

        // Null input returns a new posting line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAmount(productItem.getAmount());
        }

        return targetProductItem;
    }

    /**
     * List form of toPostingOfProductsProductItem: a null list gives an empty collection, and each
     * element yields one line.
     */
    public static OrmCollection<OrmPostingOfProducts.OrmProductItem> toPostingOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmPostingOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toPostingOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a recount line to a ProductItem holding identity, serial number and quantity. Price,
     * every discount and every amount are zeroed, and the references are cleared.
     */
    public static ProductItem fromRecountOfProductsProductItem(OrmRecountOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(null);
            // Price is zero rather than read, so a recounted quantity of 12 produces an item with
            // quantity 12 and all money fields 0.
            targetProductItem.setPrice(OrmCurrencyNumber.ZERO);
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setVatAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmountWithVat(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of fromRecountOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromRecountOfProductsProductItemList(List<OrmRecountOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmRecountOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromRecountOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a recount line by copying identity, series, serial number and
     * quantity, with no money fields written.
     */
    public static OrmRecountOfProducts.OrmProductItem toRecountOfProductsProductItem(ProductItem productItem) {
        OrmRecountOfProducts.OrmProductItem targetProductItem = new OrmRecountOfProducts.OrmProductItem();

        // Null input returns a new recount line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setQuantity(productItem.getQuantity());
        }

        return targetProductItem;
    }

    /**
     * List form of toRecountOfProductsProductItem: a null list gives an empty collection, and each
     * element yields one line.
     */
    public static OrmCollection<OrmRecountOfProducts.OrmProductItem> toRecountOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmRecountOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toRecountOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }


    /**
     * Maps a write-off line to a ProductItem with the same shape as
     * fromPostingOfProductsProductItem: price, quantity and amount are copied, while VAT and
     * discounts are zero.
     */
    public static ProductItem fromWriteOffOfProductsProductItem(OrmWriteOffOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(null);
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(productItem.getAmount());
            // Both VAT fields are zero regardless of the amount, so a write-off with amount 40
            // gives amount with VAT 0, not 40.
            targetProductItem.setVatAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmountWithVat(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of fromWriteOffOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromWriteOffOfProductsProductItemList(List<OrmWriteOffOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmWriteOffOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromWriteOffOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a write-off line by copying identity, series, serial number, price,
     * quantity and amount, with no VAT fields written.
     */
    public static OrmWriteOffOfProducts.OrmProductItem toWriteOffOfProductsProductItem(ProductItem productItem) {
        OrmWriteOffOfProducts.OrmProductItem targetProductItem = new OrmWriteOffOfProducts.OrmProductItem();

        // Null input returns a new write-off line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAmount(productItem.getAmount());
        }

        return targetProductItem;
    }

    /**
     * List form of toWriteOffOfProductsProductItem: a null list gives an empty collection, and
     * each element yields one line.
     */
    public static OrmCollection<OrmWriteOffOfProducts.OrmProductItem> toWriteOffOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmWriteOffOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toWriteOffOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a receipt line to a ProductItem, copying price type, warehouse, VAT rate and all amount
     * fields. No discount setter is called, so the discounts keep what a new ProductItem starts
     * with.
     */
    public static ProductItem fromReceiptOfProductsProductItem(OrmReceiptOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            // The partner is cleared explicitly because the receipt line is not asked for one.
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromReceiptOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromReceiptOfProductsProductItemList(List<OrmReceiptOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmReceiptOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromReceiptOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a receipt line. It copies identity, series, serial number, VAT rate,
     * price type, warehouse, price, quantity and the three amount fields, with no discounts.
     */
    public static OrmReceiptOfProducts.OrmProductItem toReceiptOfProductsProductItem(ProductItem productItem) {
        OrmReceiptOfProducts.OrmProductItem targetProductItem = new OrmReceiptOfProducts.OrmProductItem();

        // Null input returns a new receipt line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPriceType(productItem.getPriceType());
            targetProductItem.setWarehouse(productItem.getWarehouse());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of toReceiptOfProductsProductItem: a null list gives an empty collection, and each
     * element yields one line.
     */
    public static OrmCollection<OrmReceiptOfProducts.OrmProductItem> toReceiptOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmReceiptOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toReceiptOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a refund line to a ProductItem, copying VAT rate, price, quantity and amounts. Price
     * type, warehouse, customer order and discounts are never set, and the partner is cleared.
     */
    public static ProductItem fromRefundOfProductsProductItem(OrmRefundOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            // The partner is nulled explicitly; other unset fields simply keep what a new
            // ProductItem starts with.
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of fromRefundOfProductsProductItem: a null list gives an empty collection, and a
     * null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromRefundOfProductsProductItemList(List<OrmRefundOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmRefundOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromRefundOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a refund line by copying identity, series, serial number, VAT rate,
     * price, quantity and the three amount fields.
     */
    public static OrmRefundOfProducts.OrmProductItem toRefundOfProductsProductItem(ProductItem productItem) {
        OrmRefundOfProducts.OrmProductItem targetProductItem = new OrmRefundOfProducts.OrmProductItem();

        // Null input returns a new refund line with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSeries(productItem.getSeries());
            targetProductItem.setSerialNumber(productItem.getSerialNumber());
            targetProductItem.setVatRate(productItem.getVatRate());
            targetProductItem.setPrice(productItem.getPrice());
            targetProductItem.setQuantity(productItem.getQuantity());
            targetProductItem.setAmount(productItem.getAmount());
            targetProductItem.setVatAmount(productItem.getVatAmount());
            targetProductItem.setAmountWithVat(productItem.getAmountWithVat());
        }

        return targetProductItem;
    }

    /**
     * List form of toRefundOfProductsProductItem: a null list gives an empty collection, and each
     * element yields one line.
     */
    public static OrmCollection<OrmRefundOfProducts.OrmProductItem> toRefundOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmRefundOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toRefundOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a price-setting line to a ProductItem that keeps only id, product, feature and unit.
     * Serial number and every other reference are cleared, and quantity, price, discounts and
     * amounts are zero.
     */
    public static ProductItem fromSettingPricesOfProductsProductItem(OrmSettingPricesOfProducts.OrmProductItem productItem) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setSerialNumber(null);
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(null);
            // Price is zeroed rather than copied, so whatever price the setting line holds is not
            // read into the item.
            targetProductItem.setPrice(OrmCurrencyNumber.ZERO);
            targetProductItem.setQuantity(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setVatAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmountWithVat(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of fromSettingPricesOfProductsProductItem: a null list gives an empty collection,
     * and a null element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromSettingPricesOfProductsProductItemList(List<OrmSettingPricesOfProducts.OrmProductItem> productItemList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (OrmSettingPricesOfProducts.OrmProductItem productItem : productItemList) {
                productItems.add(fromSettingPricesOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Maps a ProductItem to a price-setting line that carries only identity. Price type is cleared
     * and price is set to zero instead of being taken from the item.
     */
    public static OrmSettingPricesOfProducts.OrmProductItem toSettingPricesOfProductsProductItem(ProductItem productItem) {
        OrmSettingPricesOfProducts.OrmProductItem targetProductItem = new OrmSettingPricesOfProducts.OrmProductItem();

        // Null input returns a new price-setting line with nothing set, not even the zero price.
        if (productItem != null) {
            targetProductItem.setId(productItem.getId());
            targetProductItem.setProduct(productItem.getProduct());
            targetProductItem.setFeature(productItem.getFeature());
            targetProductItem.setUnit(productItem.getUnit());
            targetProductItem.setPriceType(null);
            // The item's price is not used: a ProductItem priced 250 still yields a line with
            // price 0, which leaves the price to be filled in on the line afterwards.
            targetProductItem.setPrice(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of toSettingPricesOfProductsProductItem: a null list gives an empty collection,
     * and each element yields one line.
     */
    public static OrmCollection<OrmSettingPricesOfProducts.OrmProductItem> toSettingPricesOfProductsProductItemList(List<ProductItem> productItemList) {
        OrmCollection<OrmSettingPricesOfProducts.OrmProductItem> productItems = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productItems.add(toSettingPricesOfProductsProductItem(productItem));
            }
        }

        return productItems;
    }

    /**
     * Builds a ProductItem from a warehouse-slot record, using the slot's id as the item id and
     * its product. Feature, serial number and every reference are cleared, and every quantity,
     * price and amount field is zero.
     */
    public static ProductItem fromProductWarehouseSlot(OrmProductWarehouseSlot productWarehouseSlot) {
        ProductItem targetProductItem = new ProductItem();

        // Null input returns a new ProductItem with nothing set.
        if (productWarehouseSlot != null) {
            // The product is read once because it is used both as the item's product and as the
            // source of its unit.
            OrmProduct product = productWarehouseSlot.getProduct();
            targetProductItem.setId(productWarehouseSlot.getId());
            targetProductItem.setProduct(product);
            targetProductItem.setFeature(null);
            // The unit comes from the product's own unit. When the slot has no product, setUnit is
            // never called, so the unit keeps what a new ProductItem starts with instead of
            // failing on null.
            if (product != null) {
                targetProductItem.setUnit(product.getUnit());
            }
            targetProductItem.setSerialNumber(null);
            targetProductItem.setPriceType(null);
            targetProductItem.setWarehouse(null);
            targetProductItem.setPartner(null);
            targetProductItem.setVatRate(null);
            targetProductItem.setPrice(OrmCurrencyNumber.ZERO);
            targetProductItem.setQuantity(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setManualDiscountPercent(OrmDecimal.ZERO);
            targetProductItem.setManualDiscountAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setVatAmount(OrmCurrencyNumber.ZERO);
            targetProductItem.setAmountWithVat(OrmCurrencyNumber.ZERO);
        }

        return targetProductItem;
    }

    /**
     * List form of fromProductWarehouseSlot: a null list gives an empty collection, and a null
     * element becomes a blank ProductItem.
     */
    public static OrmCollection<ProductItem> fromProductWarehouseSlotList(List<OrmProductWarehouseSlot> productWarehouseSlotList) {
        OrmCollection<ProductItem> productItems = new OrmCollection<>(productWarehouseSlotList != null ? productWarehouseSlotList.size() : 0);

        if (productWarehouseSlotList != null) {
            for (OrmProductWarehouseSlot productWarehouseSlot : productWarehouseSlotList) {
                productItems.add(fromProductWarehouseSlot(productWarehouseSlot));
            }
        }

        return productItems;
    }

    /**
     * Builds a warehouse-slot record from a ProductItem, copying only the id and the product.
     * Warehouse and slot are cleared, and the record is marked as not primary.
     */
    public static OrmProductWarehouseSlot toProductWarehouseSlot(ProductItem productItem) {
        OrmProductWarehouseSlot targetProductWarehouseSlot = new OrmProductWarehouseSlot();

        // Null input returns a new slot record with nothing set, including no period.
        if (productItem != null) {
            targetProductWarehouseSlot.setId(productItem.getId());
            // The period is the time of conversion, not a value taken from the item. Two
            // conversions of the same item made at different moments therefore get different
            // periods.
            targetProductWarehouseSlot.setPeriod(DateTime.now());
            targetProductWarehouseSlot.setProduct(productItem.getProduct());
            targetProductWarehouseSlot.setWarehouse(null);
            targetProductWarehouseSlot.setSlot(null);
            // Every converted record is marked as not primary; ProductItem has no field that could
            // set this flag.
            targetProductWarehouseSlot.setPrimarySlot(false);
        }

        return targetProductWarehouseSlot;
    }

    /**
     * List form of toProductWarehouseSlot. DateTime.now() is evaluated separately for each
     * element, so records in one list can carry slightly different periods.
     */
    public static OrmCollection<OrmProductWarehouseSlot> toProductWarehouseSlotList(List<ProductItem> productItemList) {
        OrmCollection<OrmProductWarehouseSlot> productWarehouseSlots = new OrmCollection<>(productItemList != null ? productItemList.size() : 0);

        if (productItemList != null) {
            for (ProductItem productItem : productItemList) {
                productWarehouseSlots.add(toProductWarehouseSlot(productItem));
            }
        }

        return productWarehouseSlots;
    }
}
