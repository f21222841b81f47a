/*
 * When a price-setting document is posted, each of its product lines that has a price type becomes
 * a product price register record. handleMakePost delegates to prepareRegisterRecords, which calls
 * prepareProductPriceRegisterRecords. That method reads the document from the post context and
 * appends the new records to the list the context holds for OrmProductPrice.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;

import java.sql.SQLException;
import java.util.List;

public class SettingPricesOfProductsDao extends DocumentDao<OrmSettingPricesOfProducts> {

    public SettingPricesOfProductsDao(Class<OrmSettingPricesOfProducts> clazz) throws SQLException {
        super(clazz);
    }

    public SettingPricesOfProductsDao(ConnectionSource connectionSource, Class<OrmSettingPricesOfProducts> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Only appends to the context's register record lists; nothing is saved in this method.
     */
    @Override
    public void handleMakePost(PostContext<OrmSettingPricesOfProducts> ctx) throws SQLException {
        prepareRegisterRecords(ctx);
    }
    
    /**
     * Gathers every register kind this document feeds, which here is product prices alone.
     */
    private void prepareRegisterRecords(PostContext<OrmSettingPricesOfProducts> ctx) throws SQLException {
        prepareProductPriceRegisterRecords(ctx);
    }
    
    private void prepareProductPriceRegisterRecords(PostContext<OrmSettingPricesOfProducts> ctx) throws SQLException {
        OrmSettingPricesOfProducts document = ctx.getInstance();
        // The context must already hold a list for OrmProductPrice, otherwise the add below fails
        // with a NullPointerException.
        List registerRecords = ctx.getRegisterRecords().get(OrmProductPrice.class);

        List<OrmSettingPricesOfProducts.OrmProductItem> productItemList = document.getProductItemList();
        // A null or empty item list adds no records.
        if (productItemList != null && !productItemList.isEmpty()) {
            for (OrmSettingPricesOfProducts.OrmProductItem productItem : document.getProductItemList()) {
                OrmPriceType priceType = productItem.getPriceType();
                // Lines without a price type are skipped, so two lines where one lacks a price
                // type yield one record.
                if (priceType != null) {
                    OrmProductPrice register = new OrmProductPrice();
                    register.setProduct(productItem.getProduct());
                    register.setFeature(productItem.getFeature());
                    register.setUnit(productItem.getUnit());
                    register.setPriceType(priceType);
                    // The currency is taken from the price type, not from the line.
                    register.setCurrency(priceType.getCurrency());
                    register.setPrice(productItem.getPrice());
                    registerRecords.add(register);
                }
            }
        }
    }
}
