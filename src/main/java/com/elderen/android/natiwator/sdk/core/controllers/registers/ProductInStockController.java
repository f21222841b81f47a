/*
 * Connects OrmProductInStock to the generic accumulation-register controller, passing the client
 * helper, entity class, DAO and repository to the base constructor.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.AccumulationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * No overrides, so synchronization and storage follow the base accumulation-register controller
 * unchanged.
 */
public class ProductInStockController extends AccumulationRegisterController<OrmProductInStock> {
    public ProductInStockController(ClientHelper clientHelper, Class<OrmProductInStock> ormClass, AccumulationRegisterDao<OrmProductInStock> dao, AccumulationRegisterRepository<OrmProductInStock> repository) {
        super(clientHelper, ormClass, dao, repository);
    }
}
