/*
 * Holds the names of predefined settings, mostly feature switches, and reads their stored values
 * through a static helper. getPredefinedConstant gets the registered OrmConstant DAO from
 * ProjectHelper, asks it for the named constant and returns the value cast to the caller's type. A
 * missing constant, a null value or a database error falls back to a caller-supplied default, or
 * to null when none is given, so callers never receive an SQLException.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.sdk.core.database.dao.core.ObjectDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;

/**
 * getPredefined, called below, is inherited, since this class does not declare it.
 */
public class ConstantDao extends ObjectDao<OrmConstant> {
    // Установлено ли текущее приложение
    public static final String PREDEFINED_APPLICATION_INITIALISED = "ApplicationInitialised";

    /**
     * Each value here is the exact name passed to getPredefinedConstant, so editing a string
     * changes which stored constant is read, while the Java field name plays no part in the
     * lookup.
     */
    public static final String PREDEFINED_DEFAULT_CURRENCY = "DefaultCurrency";

    // Управление валютным учетом
    public static final String PREDEFINED_ALLOW_CURRENCY_ACCOUNTING = "AllowCurrencyAccounting";

    // Управление НДС
    public static final String PREDEFINED_ALLOW_VAT_ACCOUNTING = "AllowVatAccounting";

    // Управление финансами
    public static final String PREDEFINED_ALLOW_FINANCE = "AllowFinance";

    // Управление складом
    public static final String PREDEFINED_ALLOW_WAREHOUSE_ACCOUNTING = "AllowWarehouseAccounting";

    // Как производится учет на складе
    public static final String PREDEFINED_ALLOW_WAREHOUSE_SLOTS = "AllowWarehouseSlots";
    /**
     * This key is separate from AllowProductSerialNumber below, so the two are looked up
     * independently.
     */
    public static final String PREDEFINED_ALLOW_SERIAL_NUMBERS = "AllowSerialNumbers";

    // Программа лояльности
    public static final String PREDEFINED_ALLOW_LOYALTY_POLICY_BONUS_POINT = "AllowLoyaltyPolicyBonusPoint";
    /**
     * Individual loyalty mechanisms; AllowLoyaltyPolicy below is its own key, and nothing here
     * derives it from these four.
     */
    public static final String PREDEFINED_ALLOW_LOYALTY_POLICY_GIFT_CARD = "AllowLoyaltyPolicyGiftCard";
    public static final String PREDEFINED_ALLOW_LOYALTY_POLICY_PIN_CODE = "AllowLoyaltyPolicyPinCode";
    public static final String PREDEFINED_ALLOW_LOYALTY_POLICY_COUPON = "AllowLoyaltyPolicyCoupon";

    public static final String PREDEFINED_ALLOW_LOYALTY_POLICY = "AllowLoyaltyPolicy";

    // Подарочные карты
    public static final String PREDEFINED_ALLOW_GIFT_CARD = "AllowGiftCard";

    // Продовец действует как оптовое звено?
    public static final String PREDEFINED_ALLOW_WHOSALE = "AllowWhosale";

    // Продовец позволяет реализацию через торговых агентов?
    public static final String PREDEFINED_ALLOW_COMMISSION_SALE = "AllowCommissionSale";
    // Продовец позволяет розничную реализацию товаров?
    public static final String PREDEFINED_ALLOW_RETAIL_SALE = "AllowRetailSale";
    // Продовец позволяет реализацию через интернет?
    public static final String PREDEFINED_ALLOW_ONLINE_SALE = "AllowOnlineSale";

    // Договоры с контрагентами
    public static final String PREDEFINED_ALLOW_PARTNER_CONTRACT = "AllowPartnerContract";

    public static final String PREDEFINED_ALLOW_PARTNER_SETTLEMENT = "AllowPartnerSettlement";
    public static final String PREDEFINED_ALLOW_PARTNER_SETTLEMENTS_CASH_OPERATION = "AllowPartnerSettlementsCashOperation";
    public static final String PREDEFINED_ALLOW_PARTNER_SETTLEMENTS_CASHLESS_OPERATION = "AllowPartnerSettlementsCashlessOperation";

    public static final String PREDEFINED_ALLOW_PARTNER_SEGMENT = "AllowPartnerSegment";

    // Управление ценами
    public static final String PREDEFINED_ALLOW_PRINT_PRODUCT_PRICE_TAG = "AllowPrintProductPriceTag";

    // Действует ли поставщик, как интернет-магазин?
    public static final String PREDEFINED_ALLOW_ONLINE_STORE = "AllowOnlineStore";

    // Учет товаров
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING = "AllowProductAccounting";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACTION = "AllowProductAction";
    public static final String PREDEFINED_ALLOW_PRODUCT_SET = "AllowProductSet";
    public static final String PREDEFINED_ALLOW_PRODUCT_BARCODE = "AllowProductBarcode";
    public static final String PREDEFINED_ALLOW_PRODUCT_SERIES = "AllowProductSeries";
    public static final String PREDEFINED_ALLOW_PRODUCT_SERIAL_NUMBER = "AllowProductSerialNumber";
    public static final String PREDEFINED_ALLOW_PRODUCT_MARKING = "AllowProductMarking";
    public static final String PREDEFINED_ALLOW_SUBSCRIPTION_PLAN = "AllowSubscriptionPlan";
    public static final String PREDEFINED_ALLOW_PRODUCT_FILL = "AllowProductFill";
    public static final String PREDEFINED_ALLOW_PRODUCT_SEGMENT = "AllowProductSegment";
    public static final String PREDEFINED_ALLOW_PRODUCT_FEATURE = "AllowProductFeature";
    public static final String PREDEFINED_ALLOW_UNIQUE_PRODUCT_NAME = "AllowUniqueProductName";
    public static final String PREDEFINED_ALLOW_PRODUCT_RESERVATION = "AllowProductReservation";
    public static final String PREDEFINED_ALLOW_PRODUCT_SUBSCRIPTION = "AllowProductSubscription";

    /**
     * Per-category product accounting options; each is a separate key read on its own.
     */
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_TOBACCO = "AllowProductAccountingOptionTobacco";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_ALT_TOBACCO = "AllowProductAccountingOptionAltTobacco";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_TIRE = "AllowProductAccountingOptionTire";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_WATER = "AllowProductAccountingOptionWater";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_SHOE = "AllowProductAccountingOptionShoe";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_BEER = "AllowProductAccountingOptionBeer";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_MILK = "AllowProductAccountingOptionMilk";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_PHOTO_EQUIPMENT = "AllowProductAccountingOptionPhotoEquipment";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_PERFUMERY = "AllowProductAccountingOptionPerfumery";
    public static final String PREDEFINED_ALLOW_PRODUCT_ACCOUNTING_OPTION_LIGHT_INDUSTRY = "AllowProductAccountingOptionLightIndustry";

    /**
     * Both constructors only forward their arguments to the matching ObjectDao constructor.
     */
    public ConstantDao(Class<OrmConstant> dataClass) throws SQLException {
        super(dataClass);
    }

    public ConstantDao(ConnectionSource connectionSource, Class<OrmConstant> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Shorthand with a null default, so a missing constant, a null value or a failed query all
     * return null.
     */
    public static <T> T getPredefinedConstant(String name) {
        return getPredefinedConstant(name, null);
    }

    /**
     * T comes from the caller's context, and because of erasure the cast to T is not checked here.
     * A stored value of another type therefore throws ClassCastException where the caller uses the
     * result, outside this try block.
     */
    public static <T> T getPredefinedConstant(String name, T _default) {
        T result = null;

        try {
            // Only SQLException is caught, so if ProjectHelper returns a DAO of another class for
            // OrmConstant, the cast throws ClassCastException to the caller.
            OrmConstant constant = ((ConstantDao) ProjectHelper.instance().getDao(OrmConstant.class)).getPredefined(name);
            if (constant != null)
                result = (T) constant.value();
        } catch (SQLException e) {
            // The error is printed and swallowed, leaving result null so the default is returned.
            e.printStackTrace();
        }

        // Example: getPredefinedConstant(PREDEFINED_ALLOW_FINANCE, false) returns the stored value
        // when that constant exists with a non-null value, and false otherwise; a stored null
        // cannot be told apart from a missing constant.
        return result != null ? result : _default;
    }
}
