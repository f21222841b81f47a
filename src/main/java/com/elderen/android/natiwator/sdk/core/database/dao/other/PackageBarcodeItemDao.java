package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;

import java.sql.SQLException;
import java.util.List;

/**
 * Интерфейс доступа к набору записей строк проверки штрих-кода.
 */

public class PackageBarcodeItemDao extends ModelDao<PackageBarcodeItem>{

    /**
     * These converters are static and never touch the database. Both constructors only forward the
     * model class, and optionally a connection source, to the base DAO. Any SQLException the base
     * raises reaches the caller.
     */
    public PackageBarcodeItemDao(Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Same as the single-argument constructor, except that the caller supplies the connection
     * source.
     */
    public PackageBarcodeItemDao(ConnectionSource connectionSource, Class<PackageBarcodeItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //region Общие методы

    /**
     * Формирует строку проверки штрих-кода на основе строки проверки штрих-кода.
     * @param packageBarcodeItem строка проверки штрих-кода.
     * @return строка проверки штрих-кода.
     */
    public static PackageBarcodeItem fromPackageBarcodeItem(PackageBarcodeItem packageBarcodeItem){

        // A null argument never gives null back. It returns a fresh row with no fields set, so a
        // null entry in a list becomes a blank row and is not dropped.
        PackageBarcodeItem row = new PackageBarcodeItem();
        if (packageBarcodeItem != null){
            // Every converter here copies the same ten fields by hand. A field added to the row
            // types must be added to each method, or that conversion drops it.
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
            // This is the only converter that carries the checked flag across. Conversions from
            // document rows reset it, and conversions to document rows leave it out.
            row.setChecked(packageBarcodeItem.isChecked());
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода на основе набора строк проверки штрих-кода.
     * @param packageBarcodeItems набор строк проверки штрих-кода.
     * @return набор строк проверки штрих-кода.
     */
    public static OrmCollection<PackageBarcodeItem> fromPackageBarcodeItemList(List<PackageBarcodeItem> packageBarcodeItems){

        // The argument is the input size, or 0 for a null list. A null list gives an empty
        // collection, not null. Count and order are kept: three items with one null give three
        // rows, and the null one is blank.
        OrmCollection<PackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(fromPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    //endregion

    //region Методы для чека

    /**
     * Формирует строку проверки штрих-кода на основе строки проверки штрих-кода проверки кода маркировки.
     * @param packageBarcodeItem строка проверки штрих-кода проверки кода маркировки.
     * @return строка проверки штрих-кода.
     */
    public static PackageBarcodeItem fromCheckPackageBarcodeItem(OrmCheck.OrmPackageBarcodeItem packageBarcodeItem){

        // This copies the same ten fields as the general converter. A null source gives a blank
        // row, and its checked flag keeps the row's default because the reset below is skipped.
        PackageBarcodeItem row = new PackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
            // A row built from a check always starts unchecked, whatever state it had before it
            // was converted to a check row.
            row.setChecked(false);
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода на основе набора строк проверки штрих-кода проверки кода маркировки.
     * @param packageBarcodeItems набор строк проверки штрих-кода проверки кода маркировки.
     * @return набор строк проверки штрих-кода.
     */
    public static OrmCollection<PackageBarcodeItem> fromCheckPackageBarcodeItemList(List<OrmCheck.OrmPackageBarcodeItem> packageBarcodeItems){

        OrmCollection<PackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (OrmCheck.OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                // Each element goes through the single-row converter, so a null element becomes a
                // blank, unchecked-by-default row.
                packageBarcodeItemList.add(fromCheckPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    /**
     * Формирует строку проверки штрих-кода проверки кода маркировки на основе строки проверки штрих-кода.
     * @param packageBarcodeItem строка проверки штрих-кода.
     * @return строка проверки штрих-кода проверки кода маркировки.
     */
    public static OrmCheck.OrmPackageBarcodeItem toCheckPackageBarcodeItem(PackageBarcodeItem packageBarcodeItem){

        // This is the reverse of the check converter above. The checked state on this side is
        // never written into the check row, and a null source gives an empty check row.
        OrmCheck.OrmPackageBarcodeItem row = new OrmCheck.OrmPackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода проверки кода маркировки на основе набора строк проверки штрих-кода.
     * @param packageBarcodeItems набор строк проверки штрих-кода.
     * @return набор строк проверки штрих-кода проверки кода маркировки.
     */
    public static OrmCollection<OrmCheck.OrmPackageBarcodeItem> toCheckPackageBarcodeItemList(List<PackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection. Each element, null included, maps to one check
        // row, and order is kept.
        OrmCollection<OrmCheck.OrmPackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(toCheckPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    //endregion

    //region Методы для отчета о розничных продажах

    /**
     * Формирует строку проверки штрих-кода на основе запроса сведений о проверке штрих-кодов проверки кода маркировки при выборе отчета о розничных продажах.
     * @param packageBarcodeItem запрос сведений о проверке штрих-кода проверки кода маркировки.
     * @return строка проверки штрих-кода.
     */
    public static PackageBarcodeItem fromSalesReportPackageBarcodeItem(OrmSalesReport.OrmPackageBarcodeItem packageBarcodeItem){

        // This converter takes one report row. A null source gives a blank row; otherwise the ten
        // fields are copied and checked is reset to false.
        PackageBarcodeItem row = new PackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
            row.setChecked(false);
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода на основе запроса сведений о проверке штрих-кодов проверки кода маркировки при выборе отчета о розничных продажах.
     * @param packageBarcodeItems запрос сведений о проверке штрих-кода проверки кода маркировки.
     * @return набор строк проверки штрих-кода.
     */
    public static OrmCollection<PackageBarcodeItem> fromSalesReportPackageBarcodeItemList(List<OrmSalesReport.OrmPackageBarcodeItem> packageBarcodeItems){

        OrmCollection<PackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (OrmSalesReport.OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(fromSalesReportPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    /**
     * Формирует запроса сведений о проверке штрих-кода проверки кода маркировки на основе строки проверки штрих-кода при выборе отчета о розничных продажах.
     * @param packageBarcodeItem строка проверки штрих-кода.
     * @return строка запроса сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmSalesReport.OrmPackageBarcodeItem toSalesReportPackageBarcodeItem(PackageBarcodeItem packageBarcodeItem){

        // This single-row converter copies the ten shared fields and leaves checked out. A null
        // source gives an empty report row.
        OrmSalesReport.OrmPackageBarcodeItem row = new OrmSalesReport.OrmPackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
        }
        return row;
    }

    /**
     * Формирует набор запросов сведений о проверке штрих-кода проверки кода маркировки на основе набора строк проверки штрих-кода при выборе отчета о розничных продажах.
     * @param packageBarcodeItems набор строк проверки штрих-кода.
     * @return набор запросов сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmCollection<OrmSalesReport.OrmPackageBarcodeItem> toSalesReportPackageBarcodeItemList(List<PackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection, otherwise one report row per element in the same
        // order.
        OrmCollection<OrmSalesReport.OrmPackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(toSalesReportPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    //endregion

    //region Методы для продажи

    /**
     * Формирует строку проверки штрих-кода на основе строки проверки штрих-кода проверки кода маркировки при выборе документа продажи.
     * @param packageBarcodeItem строка проверки штрих-кода проверки кода маркировки.
     * @return строка проверки штрих-кода.
     */
    public static PackageBarcodeItem fromSaleOfProductsPackageBarcodeItem(OrmSaleOfProducts.OrmPackageBarcodeItem packageBarcodeItem){

        // This follows the same rules as the check converter. A null source gives a blank row;
        // otherwise the fields are copied and checked is forced to false.
        PackageBarcodeItem row = new PackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
            row.setChecked(false);
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода на основе набора строк проверки штрих-кода проверки кода маркировки при выборе документа продажи.
     * @param packageBarcodeItems набор строк проверки штрих-кода проверки кода маркировки.
     * @return набор строк проверки штрих-кода.
     */
    public static OrmCollection<PackageBarcodeItem> fromSaleOfProductsPackageBarcodeItemList(List<OrmSaleOfProducts.OrmPackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection. A null element becomes a blank row, and order is
        // kept.
        OrmCollection<PackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (OrmSaleOfProducts.OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(fromSaleOfProductsPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    /**
     * Формирует запроса сведений о проверке штрих-кода проверки кода маркировки на основе строки проверки штрих-кода при выборе документа продажи.
     * @param packageBarcodeItem строка проверки штрих-кода.
     * @return строка запроса сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmSaleOfProducts.OrmPackageBarcodeItem toSaleOfProductsPackageBarcodeItem(PackageBarcodeItem packageBarcodeItem){

        // The checked flag is not carried into the sale row. A null source gives an empty sale
        // row.
        OrmSaleOfProducts.OrmPackageBarcodeItem row = new OrmSaleOfProducts.OrmPackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
        }
        return row;
    }

    /**
     * Формирует набор запросов сведений о проверке штрих-кода проверки кода маркировки на основе набора строк проверки штрих-кода при выборе документа продажи.
     * @param packageBarcodeItems набор строк проверки штрих-кода.
     * @return набор запросов сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmCollection<OrmSaleOfProducts.OrmPackageBarcodeItem> toSaleOfProductsPackageBarcodeItemList(List<PackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection, otherwise one sale row per element in order.
        OrmCollection<OrmSaleOfProducts.OrmPackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(toSaleOfProductsPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    //endregion

    //region Методы для поступления

    /**
     * Формирует строку проверки штрих-кода на основе строки проверки штрих-кода проверки кода маркировки при выборе документа поступления.
     * @param packageBarcodeItem строка проверки штрих-кода проверки кода маркировки.
     * @return строка проверки штрих-кода.
     */
    public static PackageBarcodeItem fromReceiptOfProductsPackageBarcodeItem(OrmReceiptOfProducts.OrmPackageBarcodeItem packageBarcodeItem){

        // A receipt row converts like the other document rows. A null source gives a blank row;
        // otherwise checked is reset to false.
        PackageBarcodeItem row = new PackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
            row.setChecked(false);
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода на основе набора строк проверки штрих-кода проверки кода маркировки при выборе документа поступления.
     * @param packageBarcodeItems набор строк проверки штрих-кода проверки кода маркировки.
     * @return набор строк проверки штрих-кода.
     */
    public static OrmCollection<PackageBarcodeItem> fromReceiptOfProductsPackageBarcodeItemList(List<OrmReceiptOfProducts.OrmPackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection. Count and order are kept.
        OrmCollection<PackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (OrmReceiptOfProducts.OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(fromReceiptOfProductsPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    /**
     * Формирует запроса сведений о проверке штрих-кода проверки кода маркировки на основе строки проверки штрих-кода при выборе документа поступления.
     * @param packageBarcodeItem строка проверки штрих-кода.
     * @return строка запроса сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmReceiptOfProducts.OrmPackageBarcodeItem toReceiptOfProductsPackageBarcodeItem(PackageBarcodeItem packageBarcodeItem){

        // The checked flag is not written to the receipt row. A null source gives an empty receipt
        // row.
        OrmReceiptOfProducts.OrmPackageBarcodeItem row = new OrmReceiptOfProducts.OrmPackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
        }
        return row;
    }

    /**
     * Формирует набор запросов сведений о проверке штрих-кода проверки кода маркировки на основе набора строк проверки штрих-кода при выборе документа поступления.
     * @param packageBarcodeItems набор строк проверки штрих-кода.
     * @return набор запросов сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmCollection<OrmReceiptOfProducts.OrmPackageBarcodeItem> toReceiptOfProductsPackageBarcodeItemList(List<PackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection, otherwise one receipt row per element in order.
        OrmCollection<OrmReceiptOfProducts.OrmPackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(toReceiptOfProductsPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    //endregion

    //region Методы для возврата

    /**
     * Формирует строку проверки штрих-кода на основе строки проверки штрих-кода проверки кода маркировки при выборе документа возврата.
     * @param packageBarcodeItem строка проверки штрих-кода проверки кода маркировки.
     * @return строка проверки штрих-кода.
     */
    public static PackageBarcodeItem fromRefundOfProductsPackageBarcodeItem(OrmRefundOfProducts.OrmPackageBarcodeItem packageBarcodeItem){

        // A refund row converts like the other document rows. A null source gives a blank row;
        // otherwise checked is reset to false.
        PackageBarcodeItem row = new PackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
            row.setChecked(false);
        }
        return row;
    }

    /**
     * Формирует набор строк проверки штрих-кода на основе набора строк проверки штрих-кода проверки кода маркировки при выборе документа возврата.
     * @param packageBarcodeItems набор строк проверки штрих-кода проверки кода маркировки.
     * @return набор строк проверки штрих-кода.
     */
    public static OrmCollection<PackageBarcodeItem> fromRefundOfProductsPackageBarcodeItemList(List<OrmRefundOfProducts.OrmPackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection. Count and order are kept.
        OrmCollection<PackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (OrmRefundOfProducts.OrmPackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(fromRefundOfProductsPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    /**
     * Формирует запроса сведений о проверке штрих-кода проверки кода маркировки на основе строки проверки штрих-кода при выборе документа возврата.
     * @param packageBarcodeItem строка проверки штрих-кода.
     * @return строка запроса сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmRefundOfProducts.OrmPackageBarcodeItem toRefundOfProductsPackageBarcodeItem(PackageBarcodeItem packageBarcodeItem){

        // The checked flag is not written to the refund row. A null source gives an empty refund
        // row.
        OrmRefundOfProducts.OrmPackageBarcodeItem row = new OrmRefundOfProducts.OrmPackageBarcodeItem();
        if (packageBarcodeItem != null){
            row.setId(packageBarcodeItem.getId());
            row.setBindingKey(packageBarcodeItem.getBindingKey());
            row.setLineNumber(packageBarcodeItem.getLineNumber());
            row.setProduct(packageBarcodeItem.getProduct());
            row.setFeature(packageBarcodeItem.getFeature());
            row.setUnit(packageBarcodeItem.getUnit());
            row.setSeries(packageBarcodeItem.getSeries());
            row.setBarcode(packageBarcodeItem.getBarcode());
            row.setGtin(packageBarcodeItem.getGtin());
            row.setSerial(packageBarcodeItem.getSerial());
        }
        return row;
    }

    /**
     * Формирует набор запросов сведений о проверке штрих-кода проверки кода маркировки на основе набора строк проверки штрих-кода при выборе документа возврата.
     * @param packageBarcodeItems набор строк проверки штрих-кода.
     * @return набор запросов сведений о проверке штрих-кода проверки кода маркировки.
     */
    public static OrmCollection<OrmRefundOfProducts.OrmPackageBarcodeItem> toRefundOfProductsPackageBarcodeItemList(List<PackageBarcodeItem> packageBarcodeItems){

        // A null list gives an empty collection, otherwise one refund row per element in order.
        OrmCollection<OrmRefundOfProducts.OrmPackageBarcodeItem> packageBarcodeItemList = new OrmCollection<>(packageBarcodeItems != null ? packageBarcodeItems.size() : 0);
        if (packageBarcodeItems != null){
            for (PackageBarcodeItem packageBarcodeItem : packageBarcodeItems) {
                packageBarcodeItemList.add(toRefundOfProductsPackageBarcodeItem(packageBarcodeItem));
            }
        }
        return packageBarcodeItemList;
    }

    //endregion
}
