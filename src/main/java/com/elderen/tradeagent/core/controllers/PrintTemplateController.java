/*
 * Controller for print templates that opts them out of sync: bulkUpsert and synchronize always
 * throw a RuntimeException reporting an unsupported operation, and canPerformSync returns false.
 */
package com.elderen.tradeagent.core.controllers;

import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.tradeagent.core.models.OrmPrintTemplate;

import java.util.List;

import org.joda.time.DateTime;

public class PrintTemplateController extends CatalogController<OrmPrintTemplate> {

	// region Constructors

	public PrintTemplateController(
			ClientHelper helper,
			Class<OrmPrintTemplate> clazz,
			CatalogDao<OrmPrintTemplate> dao
	) {

		super(helper, clazz, dao, null);

	}

	// endregion
	
	// region Methods

	@Override
    public List<OrmPrintTemplate> bulkUpsert(List<OrmPrintTemplate> entities) throws Exception {

		throw new RuntimeException("Неподдерживаемая операция");

	}

	@Override
    public long synchronize(DateTime since) throws Exception {

		throw new RuntimeException("Неподдерживаемая операция");

	}

	@Override
	public boolean canPerformSync() {
		// Reporting false here tells callers that check this flag to skip the throwing sync
		// methods.
		return false;
	}

	// endregion

}
