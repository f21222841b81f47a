/*
 * Fixes CatalogController's type to OrmEmployee, giving employee records the shared catalog
 * handling through the dao and repository supplied.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Employee catalog controller. It adds nothing; the current employee is read through EmployeeDao.fetchEmployee.
 */
public class EmployeeController extends CatalogController<OrmEmployee> {

	/**
	 * All four arguments go to the base unchanged, so employee-specific queries come from the dao
	 * passed here rather than from this class.
	 */
	public EmployeeController(ClientHelper clientHelper, Class<OrmEmployee> entityCls, CatalogDao<OrmEmployee> dao, CatalogRepository<OrmEmployee> repository) {
		super(clientHelper, entityCls, dao, repository);
	}
}
