/*
 * Resolves a scanned barcode string into what it may refer to: a product (through a marking code
 * or plain barcode lookups), a loyalty card, or a stored object whose UUID is encoded as a decimal
 * number. parse tries all three readings one after another, collects every hit into a
 * BarcodeParseResult, and returns null when none matched. The numeral-code helpers convert a UUID
 * to and from the decimal form of its 128-bit value. The fetchObjectFromBarcode and
 * fetchObjectListFromBarcode overloads use that conversion to look records up by id through the
 * DAOs that ProjectHelper supplies. Some reads are deferred to the result holders: serial numbers,
 * and objects known only by type name and id.
 */
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductPackageBarcodeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no state of its own; every member is a static helper or a nested result holder.
 */
public class BarcodeHelper {

    /**
     * Several parts may be set at once, for example when a code is both a product barcode and a
     * loyalty card number, so callers should check each isX method rather than treat them as
     * exclusive.
     */
    public static class BarcodeParseResult {
        private final ProductParseResult productParseResult;
        private final ObjectParseResult objectParseResult;
        private final LoyaltyCardParseResult loyaltyCardParseResult;

        /**
         * The argument order (product, loyalty card, object) differs from the field order. Any
         * argument may be null, but parse only builds this when at least one is non-null.
         */
        public BarcodeParseResult(ProductParseResult productParseResult,
                                  LoyaltyCardParseResult loyaltyCardParseResult,
                                  ObjectParseResult objectParseResult) {
            this.productParseResult = productParseResult;
            this.loyaltyCardParseResult = loyaltyCardParseResult;
            this.objectParseResult = objectParseResult;
        }

        public boolean isProduct() {
            return productParseResult != null;
        }

        public ProductParseResult getProductBarcodeParseResult() {
            return productParseResult;
        }

        public boolean isLoyaltyCard() {
            return loyaltyCardParseResult != null;
        }

        public LoyaltyCardParseResult getLoyaltyCardBarcodeParseResult() {
            return loyaltyCardParseResult;
        }

        public boolean isObject() {
            return objectParseResult != null;
        }

        public ObjectParseResult getObjectParseResult() {
            return objectParseResult;
        }
    }

    /**
     * Every getter below prefers the package barcode and falls back to the plain product barcode.
     */
    public static class ProductParseResult {
        private final MarkingCode markingCode;
        private final OrmProductPackageBarcode productPackageBarcode;
        private final OrmProductBarcode productBarcode;

        public ProductParseResult(MarkingCode markingCode, OrmProductPackageBarcode productPackageBarcode, OrmProductBarcode productBarcode) {
            this.markingCode = markingCode;
            this.productPackageBarcode = productPackageBarcode;
            this.productBarcode = productBarcode;
        }

        /**
         * The fallback runs when there is no package barcode or its product is null. For example,
         * a package barcode with a null product and a product barcode pointing to P gives P.
         */
        public OrmProduct getProduct() throws Exception {
            OrmProduct product = (productPackageBarcode != null) ? productPackageBarcode.getProduct() : null;
            if (product == null && productBarcode != null) product = productBarcode.getProduct();
            return product;
        }

        /**
         * Each attribute falls back on its own, so the feature may come from the product barcode
         * while the product came from the package barcode.
         */
        public OrmProductFeature getFeature() throws Exception {
            OrmProductFeature feature = (productPackageBarcode != null) ? productPackageBarcode.getFeature() : null;
            if (feature == null && productBarcode != null) feature = productBarcode.getFeature();
            return feature;
        }

        public OrmProductUnit getUnit() throws Exception {
            OrmProductUnit unit = (productPackageBarcode != null) ? productPackageBarcode.getUnit() : null;
            if (unit == null && productBarcode != null) unit = productBarcode.getUnit();
            return unit;
        }

        public OrmProductSeries getSeries() throws Exception {
            OrmProductSeries series = (productPackageBarcode != null) ? productPackageBarcode.getSeries() : null;
            if (series == null && productBarcode != null) series = productBarcode.getSeries();
            return series;
        }

        /**
         * Runs a database query on every call; nothing is cached. Returns null when no product is
         * resolved or the product does not use serial numbers.
         */
        public OrmSerialNumber getSerialNumber() throws Exception {
            OrmProduct product = getProduct();
            if (product == null || !product.isUseSerialNumbers()) return null;
            @SuppressWarnings("unchecked")
            SerialNumberDao serialNumberDao = ProjectHelper.instance().getDao(OrmSerialNumber.class);
            // Сначала по коду маркировки
            String barcode = (markingCode != null) ? markingCode.getSerial() : null;
            // Если по коду маркировки не вышло, то по штрих-коду
            if (barcode == null || barcode.isEmpty())
                barcode = (productBarcode != null) ? productBarcode.getBarcode() : null;
            // Neither the marking code serial nor the plain barcode gave a value, so there is
            // nothing to search for.
            if (barcode == null || barcode.isEmpty()) return null;
            QueryBuilder<OrmSerialNumber, UUID> queryBuilder = serialNumberDao.queryBuilder();
            // Matches only rows that are not deleted, are elements rather than groups, and belong
            // to this product, with the serial equal to the chosen code. queryForFirst returns the
            // first such row, or null if there is none.
            queryBuilder.where().eq("deleted", false).and().eq("element_type", OrmCatalog.ElementType.ELEMENT).and()
                    .eq("owner_type", "OrmProduct").and().eq("owner_id", OrmHelper.extractId(product)).and()
                    .eq("serial_number", barcode);
            return queryBuilder.queryForFirst();
        }

        public MarkingCode getMarkingCode() {
            return markingCode;
        }

        public OrmProductPackageBarcode getProductPackageBarcode() {
            return productPackageBarcode;
        }

        public OrmProductBarcode getProductBarcode() {
            return productBarcode;
        }
    }

    /**
     * Wraps the card that parse already loaded; no further lookup happens here.
     */
    public static class LoyaltyCardParseResult {
        private final OrmLoyaltyCard loyaltyCard;

        public LoyaltyCardParseResult(OrmLoyaltyCard loyaltyCard) {
            this.loyaltyCard = loyaltyCard;
        }

        public OrmLoyaltyCard getLoyaltyCard() throws Exception {
            return loyaltyCard;
        }
    }

    /**
     * Built either eagerly from a loaded object or lazily from a type name and id, which getObject
     * resolves on first use.
     */
    public static class ObjectParseResult {
        private final String objectType;
        private final UUID objectId;
        private OrmObject object;

        public ObjectParseResult(String objectType, UUID objectId) {
            this.objectType = objectType;
            this.objectId = objectId;
        }

        /**
         * A null object leaves every field null, and getObject then returns null.
         */
        public <T extends OrmObject> ObjectParseResult(T object) {
            if (object != null) {
                // The simple class name is stored so that getObject can map it back to a model
                // class through parseModelName.
                this.objectType = object.getClass().getSimpleName();
                this.objectId = object.getId();
                this.object = object;
            } else {
                this.objectType = null;
                this.objectId = null;
            }
        }

        public String getObjectType() {
            return objectType;
        }

        public UUID getObjectId() {
            return objectId;
        }

        @SuppressWarnings("unchecked")
        public <T extends OrmObject> T getObject() throws SQLException {
            // The loaded object is cached in the field. If the class or DAO cannot be found, the
            // field stays null and the next call tries again.
            if (object == null && objectType != null && objectId != null) {
                Class clazz = ProjectHelper.instance().parseModelName(objectType);
                if (clazz != null) {
                    Dao dao = ProjectHelper.instance().getDao(clazz);
                    if (dao != null) {
                        object = (OrmObject) dao.queryForId(objectId);
                    }
                }
            }
            return (T) object;
        }
    }

    /**
     * Same as the two-argument form with no object classes, so the object lookup is skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T extends OrmObject> BarcodeParseResult parse(String barcode) throws Exception {
        return parse(barcode, null);
    }

    @SuppressWarnings("unchecked")
    public static <T extends OrmObject> BarcodeParseResult parse(String barcode, List<Class<T>> parseObjectClasses) throws Exception {
        // Null or empty input returns null before any DAO is touched.
        if (barcode == null || barcode.isEmpty()) return null;
        ProductParseResult productParseResult = null;
        LoyaltyCardParseResult loyaltyCardParseResult = null;
        ObjectParseResult objectParseResult = null;
        ProjectHelper projectHelper = ProjectHelper.instance();
        // Пробуем распарсить как код связанный с номенклатурой
        // -------------------------------------------------------------------------------------------------------------
        MarkingCode markingCode = null;
        OrmProductBarcode productBarcode = null;
        OrmProductPackageBarcode productPackageBarcode = null;
        @SuppressWarnings("unchecked")
        ProductBarcodeDao productBarcodeDao = projectHelper.getDao(OrmProductBarcode.class);
        @SuppressWarnings("unchecked")
        ProductPackageBarcodeDao productPackageBarcodeDao = projectHelper.getDao(OrmProductPackageBarcode.class);
        @SuppressWarnings("unchecked")
        LoyaltyCardDao loyaltyCardDao = projectHelper.getDao(OrmLoyaltyCard.class);
        // Пробуем проанализировать как код маркировки
        try {
            // A parser failure is printed and swallowed, leaving markingCode null so the input is
            // treated as a plain barcode below.
            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ищем соответствующие штрих-коды номенклатуры
        if (markingCode == null) {
            // Not a marking code, so only a direct match on the product barcode register is tried.
            productBarcode = productBarcodeDao.queryForBarcode(barcode);
        } else {
            // The package barcode is looked up first. Its product's accounting option is applied
            // to the marking code before the product barcode query, so that query sees the
            // adjusted code.
            productPackageBarcode = productPackageBarcodeDao.queryForMarkingCode(markingCode);
            if (productPackageBarcode != null && productPackageBarcode.getProduct() != null)
                markingCode = markingCode.withAccountingOption(productPackageBarcode.getProduct().getAccountingOption());
            productBarcode = productBarcodeDao.queryForMarkingCode(markingCode);
            // The product barcode's accounting option is applied only when no package barcode
            // matched, so the package barcode's setting takes precedence.
            if (productPackageBarcode == null && productBarcode != null && productBarcode.getProduct() != null)
                markingCode = markingCode.withAccountingOption(productBarcode.getProduct().getAccountingOption());
        }
        // Собираем всё, что удалось найти в один результат
        if (markingCode != null || productBarcode != null || productPackageBarcode != null)
            productParseResult = new ProductParseResult(markingCode, productPackageBarcode, productBarcode);
        // -------------------------------------------------------------------------------------------------------------
        // Пробуем распарсить как код связанный с картой лояльности
        // -------------------------------------------------------------------------------------------------------------
        if (ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false)) {
            // Reached only when the AllowLoyaltyPolicy constant is true (it defaults to false).
            // The raw barcode is used as the card number.
            OrmLoyaltyCard loyaltyCard = loyaltyCardDao.getByCardNumber(barcode);
            if (loyaltyCard != null) loyaltyCardParseResult = new LoyaltyCardParseResult(loyaltyCard);
        }
        // -------------------------------------------------------------------------------------------------------------
        // Пробуем распарсить как код связанный с определённым типом объекта
        // -------------------------------------------------------------------------------------------------------------
        if (parseObjectClasses != null && !parseObjectClasses.isEmpty()) {
            // Here the barcode is read as a decimal numeral code; the first class in list order
            // whose DAO finds that id wins.
            T object = fetchObjectFromBarcode(barcode, parseObjectClasses);
            if (object != null) objectParseResult = new ObjectParseResult(object);
        }
        // -------------------------------------------------------------------------------------------------------------
        // Проверяем результат полученных парсеров
        if (productParseResult == null && loyaltyCardParseResult == null && objectParseResult == null)
            return null;
        // Reached only when at least one of the three readings produced a result.
        return new BarcodeParseResult(productParseResult, loyaltyCardParseResult, objectParseResult);
    }

    /**
     * A null object, or an object whose id is null, gives null.
     */
    public static <T extends OrmModel> String numeralCodeFromObjectId(T object) {
        if (object == null) return null;
        return numeralCodeFromObjectId(object.getId());
    }

    public static String numeralCodeFromObjectId(UUID objectId) {
        if (objectId == null) return null;
        return numeralCodeFromObjectId(objectId.toString());
    }

    /**
     * Removes the dashes and reads the rest as hex. For example,
     * 00000000-0000-0000-0000-00000000000a becomes "10". Leading zeros are lost, which
     * objectIdFromNumeralCode restores by padding. Any string that is not valid hex gives null
     * through the swallowed exception.
     */
    public static String numeralCodeFromObjectId(String objectIdString) {
        if (objectIdString == null || objectIdString.isEmpty()) return null;
        try {
            objectIdString = objectIdString.replaceAll("-", "");
            return new BigInteger(objectIdString.trim(), 16).toString(10);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Reverses numeralCodeFromObjectId. For example, "10" becomes hex "a", is padded to 32 digits,
     * and is split into 00000000-0000-0000-0000-00000000000a. Input that is blank or not a decimal
     * number gives null.
     */
    public static UUID objectIdFromNumeralCode(String numericCode) {
        if (numericCode == null || numericCode.isEmpty()) return null;
        numericCode = numericCode.trim();
        if (numericCode.isEmpty()) return null;
        try {
            String objectIdString = new BigInteger(numericCode.trim(), 10).toString(16);
            // Padding to 32 hex digits restores the leading zeros that the decimal form dropped,
            // so the fixed substring offsets below line up.
            objectIdString = StringUtils.leftPad(objectIdString, 32, "0");
            String part1 = objectIdString.substring(0, 8);
            String part2 = objectIdString.substring(8, 12);
            String part3 = objectIdString.substring(12, 16);
            String part4 = objectIdString.substring(16, 20);
            String part5 = objectIdString.substring(20);
            // Rebuilds the 8-4-4-4-12 grouping that UUID.fromString expects.
            objectIdString = String.format("%s-%s-%s-%s-%s", part1, part2, part3, part4, part5);
            objectIdString = objectIdString.trim();
            return UUID.fromString(objectIdString);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns null when the code does not decode to a UUID, without querying.
     */
    public static <T extends OrmModel> T fetchObjectFromBarcode(String numericCode, Class<T> clazz) {
        if (numericCode == null) return null;
        if (clazz == null) return null;
        UUID objectId = objectIdFromNumeralCode(numericCode);
        if (objectId == null) return null;
        return fetchObjectFromBarcode(objectId, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T extends OrmModel> T fetchObjectFromBarcode(UUID objectId, Class<T> clazz) {
        if (objectId == null) return null;
        if (clazz == null) return null;
        try {
            // Any exception, including a database error, is swallowed and gives null. A class with
            // no DAO also gives null.
            ModelDao dao = ProjectHelper.instance().getDao(clazz);
            if (dao != null) return (T) dao.queryForId(objectId);
        } catch (Exception ignored) {}
        return null;
    }


    /**
     * Works like the single-class overload, but with an ordered list of candidate classes; an
     * empty list gives null.
     */
    public static <T extends OrmModel> T fetchObjectFromBarcode(String objectIdNumeral, List<Class<T>> clazzList) {
        if (objectIdNumeral == null) return null;
        if (clazzList == null || clazzList.isEmpty()) return null;
        UUID objectId = objectIdFromNumeralCode(objectIdNumeral);
        if (objectId == null) return null;
        return fetchObjectFromBarcode(objectId, clazzList);
    }

    @SuppressWarnings("unchecked")
    public static <T extends OrmModel> T fetchObjectFromBarcode(UUID objectId, List<Class<T>> clazzList) {
        if (objectId == null) return null;
        if (clazzList == null) return null;
        T result = null;
        try {
            // Classes are tried in list order and the loop stops at the first hit. Classes without
            // a DAO are skipped. An exception ends the loop and returns the current result, which
            // is null at that point because a hit would already have broken out.
            for (Class<T> clazz : clazzList) {
                ModelDao dao = ProjectHelper.instance().getDao(clazz);
                if (dao == null) continue;
                result = (T) dao.queryForId(objectId);
                if (result != null) break;
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Unlike fetchObjectFromBarcode, this collects a match from every listed class rather than the
     * first one. It never returns null; bad input gives an empty list.
     */
    public static List<? extends OrmModel> fetchObjectListFromBarcode(String objectIdNumeral, List<Class<? extends OrmModel>> clazzList) {
        if (objectIdNumeral == null) return new ArrayList<>();
        if (clazzList == null || clazzList.isEmpty()) return new ArrayList<>();
        UUID objectId = objectIdFromNumeralCode(objectIdNumeral);
        if (objectId == null) return new ArrayList<>();
        return fetchObjectListFromBarcode(objectId, clazzList);
    }

    @SuppressWarnings("unchecked")
    public static List<? extends OrmModel> fetchObjectListFromBarcode(UUID objectId, List<Class<? extends OrmModel>> clazzList) {
        if (objectId == null) return new ArrayList<>();
        if (clazzList == null || clazzList.isEmpty()) return new ArrayList<>();
        List<OrmModel> result = new ArrayList<>();
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            for (Class<? extends OrmModel> clazz : clazzList) {
                ModelDao dao = projectHelper.getDao(clazz);
                if (dao == null) continue;
                // The same id is looked up in every class, so records of different types that
                // share one UUID all appear, in list order.
                OrmModel object = dao.queryForId(objectId);
                if (object != null) result.add(object);
            }
        } catch (Exception ignored) {}
        // If a lookup throws, the loop stops and the objects found so far are returned.
        return result;
    }

}
