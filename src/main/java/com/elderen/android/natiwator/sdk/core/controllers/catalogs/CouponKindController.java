/*
 * Specialises CatalogController for OrmCouponKind, so coupon kind records use the shared catalog
 * logic with no type-specific code.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCouponKind;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Coupon kind catalog controller. It relies on the injected dao and repository only.
 */
public class CouponKindController extends CatalogController<OrmCouponKind> {

	/**
	 * Swapping the dao or repository given here changes where coupon kinds are stored and fetched;
	 * all arguments pass through as given.
	 */
	public CouponKindController(ClientHelper clientHelper, Class<OrmCouponKind> entityCls, CatalogDao<OrmCouponKind> dao, CatalogRepository<OrmCouponKind> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
