package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.sdk.core.controllers.core.ObjectItemController;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Item controller for the product kind rows of a cash register distribution. All behaviour comes
 * from ObjectItemController, with OrmCashRegisterDistribution as the owner.
 */
public class CashRegisterDistributionProductKindItemController extends ObjectItemController<OrmCashRegisterDistribution, OrmCashRegisterDistribution.OrmProductKindItem> {

	public CashRegisterDistributionProductKindItemController(ClientHelper clientHelper, Class<OrmCashRegisterDistribution> ownerClass, Class<OrmCashRegisterDistribution.OrmProductKindItem> itemClass, ObjectItemDao<OrmCashRegisterDistribution, OrmCashRegisterDistribution.OrmProductKindItem> dao) {
		super(clientHelper, ownerClass, itemClass, dao);
	}
}
