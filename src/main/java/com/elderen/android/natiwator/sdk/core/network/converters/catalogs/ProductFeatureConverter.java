/*
 * Converts product feature catalog records using only the inherited OrmCatalogConverter behavior;
 * no fields beyond the base catalog ones are read or written.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ProductFeatureConverter extends OrmCatalogConverter<OrmProductFeature> {

    public ProductFeatureConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmProductFeature.class);
    }
}
