/*
 * Turns a posted customer order into register movements. When the document is posted,
 * handleMakePost runs a fixed sequence of fillers. Each filler reads the order from the post
 * context and appends records to the list kept for one register class in the context's shared
 * register map. The records are stock reservations for eligible product lines, a bonus point
 * reserve, and gift card amount reserves for prepayments. The partner settlement step only loads
 * currency rates for the currencies the order involves. Canceled orders produce none of these
 * records.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CurrencyRateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCustomerOrderStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomerOrderDao extends DocumentDao<OrmCustomerOrder> {

    /**
     * Takes only the data class and leaves connection setup to the DocumentDao constructor.
     */
    public CustomerOrderDao(Class<OrmCustomerOrder> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Variant bound to an explicit ORMLite connection source, which is passed straight to
     * DocumentDao.
     */
    public CustomerOrderDao(ConnectionSource connectionSource, Class<OrmCustomerOrder> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Posting hook called through DocumentDao with a context holding the order and its register
     * record lists; all work is delegated to prepareRegisterRecords.
     */
    @Override
    public void handleMakePost(PostContext<OrmCustomerOrder> ctx) throws SQLException {
        prepareRegisterRecords(ctx);
    }

    /*
      ! Заполнение регистров !
     */

    /**
     * Заполнить коллекции, связанные с движениями документов, в этом методе
     * @throws SQLException
     */
    private void prepareRegisterRecords(PostContext<OrmCustomerOrder> ctx) throws SQLException {
        // Each filler looks up its register's list in ctx.getRegisterRecords() and adds to it in
        // place, so the map must already hold a list for every register class used here. The
        // fillers write to separate lists and never read each other's lists, so their order does
        // not change which records are produced.
        preparePartnerSettlementRegisterRecords(ctx);
        prepareProductInStockRegisterRecords(ctx);
        prepareBonusPointRegisterRecords(ctx);
        prepareCouponUsageRegisterRecords(ctx);
        prepareGiftCardValueRegisterRecords(ctx);
    }

    /**
     * Returns early for orders that are Created, Canceled or AwaitingPayment. For the rest it
     * collects the currencies the order touches and has CurrencyRateDao load their rates as of the
     * order's period date.
     */
    private void preparePartnerSettlementRegisterRecords(PostContext<OrmCustomerOrder> ctx) throws SQLException {
        final OrmCustomerOrder order = ctx.getInstance();
        ctx.getRegisterRecords().get(OrmPartnerSettlement.class);
        if (order.getStatus() == OrmCustomerOrderStatus.Created || order.getStatus() == OrmCustomerOrderStatus.Canceled || order.getStatus() == OrmCustomerOrderStatus.AwaitingPayment)
            return;
        List<OrmCustomerOrder.OrmPrepayItem> prepayItems = order.getPrepayItemList();
        OrmCurrency defaultCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
        OrmCurrency orderCurrency = order.getCurrency();
        // The list starts with the DefaultCurrency constant and the order currency, then each
        // prepayment's currency. Duplicates are kept: an order in the default currency with one
        // prepayment in that same currency yields three entries of it.
        List<OrmCurrency> currencyList = new ArrayList<>();
        currencyList.add(defaultCurrency);
        currencyList.add(orderCurrency);
        if (prepayItems != null && !prepayItems.isEmpty()) {
            currencyList.addAll(new OrmCollection<>(Iterables.transform(prepayItems, new Function<OrmCustomerOrder.OrmPrepayItem, OrmCurrency>() {
                @Override
                public OrmCurrency apply(OrmCustomerOrder.OrmPrepayItem input) {
                    // Null prepayment rows map to null here and are dropped with the other nulls
                    // below.
                    if (input != null)
                        return input.getCurrency();
                    return null;
                }
            })));
        }
        // Removes gaps left by an unset DefaultCurrency constant, an order without a currency or
        // null prepayment rows, so fetchCurrencyRates receives only real currencies.
        Iterables.removeIf(currencyList, Predicates.isNull());
        CurrencyRateDao currencyRateDao = ProjectHelper.instance().getDao(OrmCurrencyRate.class);
        currencyRateDao.fetchCurrencyRates(order.getPeriodAt(), currencyList);
    }

    /**
     * Adds stock reservation movements for product lines. Canceled orders add nothing, and neither
     * do orders when reservation is switched off.
     */
    private void prepareProductInStockRegisterRecords(PostContext<OrmCustomerOrder> ctx) throws SQLException {
        final OrmCustomerOrder order = ctx.getInstance();
        List<OrmProductInStock> productInStockList = ctx.getRegisterRecords().get(OrmProductInStock.class);
        if (order.getStatus() == OrmCustomerOrderStatus.Canceled)
            return;
        ProductUnitDao productUnitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        // The constant is read with false as the second argument; reservation stays off unless it
        // yields true.
        Boolean allowProductReservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);
        if (!allowProductReservation)
            return;

        List<OrmCustomerOrder.OrmProductItem> items = order.getProductItemList();
        if (items != null && !items.isEmpty()) {
            for (OrmCustomerOrder.OrmProductItem item : items) {
                OrmProduct product = item.getProduct();
                // Lines without a product are skipped. Products whose type is set but is not
                // Goods, GiftCard or PinCode are skipped too. A product with no type is still
                // reserved.
                if (product == null || (product.getType() != null && !product.getType().equals(OrmProductType.Goods) && !product.getType().equals(OrmProductType.GiftCard) && !product.getType().equals(OrmProductType.PinCode)))
                    continue;
                OrmDecimal factor;
                // Converts the line's unit to the product's base unit, so reserves from lines in
                // different units end up in one measure.
                factor = productUnitDao.fetchBaseUnitFactor(item.getUnit(), product);
                OrmDecimal reserve;
                // Example: a line reserving 2 of a unit whose factor is 12 gives a reserve of 24
                // base units.
                reserve = item.getReserve().multiply(factor);
                // Only a positive reserve becomes a movement; zero or negative reserves add
                // nothing.
                if (reserve.compareTo(OrmDecimal.ZERO) > 0) {
                    OrmProductInStock movement = new OrmProductInStock();
                    movement.setPeriod(order.getPeriodAt());
                    movement.setProduct(product);
                    movement.setFeature(item.getFeature());
                    movement.setSeries(item.getSeries());
                    movement.setWarehouse(order.getWarehouse());
                    // The movement changes only the reserved quantity; setting InStock to zero
                    // leaves stock on hand untouched.
                    movement.setInStock(OrmDecimal.ZERO);
                    movement.setInReserve(reserve);
                    productInStockList.add(movement);
                }
            }
        }
    }

    /**
     * Reserves the bonus points spent by the order's product lines, under the loyalty program
     * reached through the order's loyalty card. Canceled orders add nothing.
     */
    private void prepareBonusPointRegisterRecords(PostContext<OrmCustomerOrder> ctx) throws SQLException {
        OrmCustomerOrder order = ctx.getInstance();
        List<OrmBonusPoint> bonusPointList = ctx.getRegisterRecords().get(OrmBonusPoint.class);
        if (order.getStatus() == OrmCustomerOrderStatus.Canceled)
            return;
        // Walks from the card to its owning card kind and then to the loyalty program. If the card
        // or its owner is missing, the program stays null and the record is written without one.
        OrmLoyaltyProgram loyaltyProgram = null;
        OrmLoyaltyCard loyaltyCard = order.getLoyaltyCard();
        if (loyaltyCard != null) {
            OrmLoyaltyCardKind cardKind = loyaltyCard.getOwner();
            if (cardKind != null) {
                loyaltyProgram = cardKind.getLoyaltyProgram();
            }
        }

        // The total comes from OrmProductItem.fetchBonusPointOutcome over all product lines. A
        // positive total such as 150 yields one record with income 0, outcome 0 and reserve 150; a
        // total of 0 adds nothing.
        OrmCurrencyNumber bonusPointOutcome = OrmCustomerOrder.OrmProductItem.fetchBonusPointOutcome(order.getProductItemList());
        if (bonusPointOutcome.compareTo(OrmCurrencyNumber.ZERO) > 0) {
            OrmBonusPoint bonusPoint = new OrmBonusPoint();
            bonusPoint.setPeriod(order.getPeriodAt());
            bonusPoint.setPartner(order.getPartner());
            bonusPoint.setLoyaltyProgram(loyaltyProgram);
            bonusPoint.setIncome(OrmCurrencyNumber.ZERO);
            bonusPoint.setOutcome(OrmCurrencyNumber.ZERO);
            bonusPoint.setReserve(bonusPointOutcome);
            bonusPointList.add(bonusPoint);
        }
    }

    private void prepareCouponUsageRegisterRecords(PostContext<OrmCustomerOrder> ctx) throws SQLException {
    }

    /**
     * For each prepayment paid by gift card, reserves its amount against that card and serial
     * number. Canceled orders and orders without prepayments add nothing.
     */
    private void prepareGiftCardValueRegisterRecords(PostContext<OrmCustomerOrder> ctx) throws SQLException {
        OrmCustomerOrder order = ctx.getInstance();
        List<OrmGiftCardValue> giftCardValueList = ctx.getRegisterRecords().get(OrmGiftCardValue.class);
        if (order.getStatus() == OrmCustomerOrderStatus.Canceled)
            return;
        List<OrmCustomerOrder.OrmPrepayItem> prepayItemList = order.getPrepayItemList();
        if (prepayItemList != null && !prepayItemList.isEmpty()) {
            for (OrmCustomerOrder.OrmPrepayItem prepayItem : prepayItemList) {
                if (prepayItem.isPaymentByGiftCard()) {
                    OrmGiftCardValue operation = new OrmGiftCardValue();
                    operation.setPeriod(order.getPeriodAt());
                    // The payment object of a gift card prepayment is cast to OrmProduct, so it
                    // must be the gift card product itself.
                    operation.setGiftCard((OrmProduct) prepayItem.getPaymentObject());
                    operation.setGiftCardSerialNumber(prepayItem.getSerialNumber());
                    // The amount stays zero and the prepaid sum goes to the reserve. For example,
                    // a gift card payment of 500 records amount 0 and reserve 500.
                    operation.setAmount(OrmCurrencyNumber.ZERO);
                    operation.setAmountReserve(prepayItem.getAmount());
                    giftCardValueList.add(operation);
                }
            }
        }
    }
}
