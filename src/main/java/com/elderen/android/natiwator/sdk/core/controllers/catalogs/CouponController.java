/*
 * Fixes CatalogController's type parameter to OrmCoupon, so coupon records go through the generic
 * catalog handling.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Coupon catalog controller with no custom logic. All operations come from CatalogController.
 */
public class CouponController extends CatalogController<OrmCoupon> {

	/**
	 * What this controller stores and fetches is set entirely by the dao and repository passed
	 * here, which reach the base unchanged.
	 */
	public CouponController(ClientHelper clientHelper, Class<OrmCoupon> entityCls, CatalogDao<OrmCoupon> dao, CatalogRepository<OrmCoupon> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
