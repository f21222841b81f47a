/*
 * Fixes CatalogRepository to the OrmProductPackageBarcode entity; it only declares constructors,
 * so every request and route comes from the base class unchanged.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;

/**
 * The ProductPackageBarcode repository class.
 */
public class ProductPackageBarcodeRepository extends CatalogRepository<OrmProductPackageBarcode> {

    public ProductPackageBarcodeRepository(String name) {
        super(name, OrmProductPackageBarcode.class);
    }

    /**
     * Same as the one-argument form, but also forwards restUrlName to the base constructor between
     * the name and the entity class.
     */
    public ProductPackageBarcodeRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmProductPackageBarcode.class);
    }

    /**
     * The caller chooses the entity class in this form; note the reversed order, with the class
     * first and the name second.
     */
    public ProductPackageBarcodeRepository(Class<OrmProductPackageBarcode> entityClass, String name) {
        super(entityClass, name);
    }
}
