/*
 * Finds the package barcode record that matches a marking code. It turns the code object back into
 * its string form and compares that exactly with the barcode column.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;
import java.util.UUID;

public class ProductPackageBarcodeDao extends CatalogDao<OrmProductPackageBarcode> {
	// region Constructors
	public ProductPackageBarcodeDao(Class<OrmProductPackageBarcode> dataClass) throws SQLException {
		super(dataClass);
	}

	public ProductPackageBarcodeDao(ConnectionSource connectionSource, Class<OrmProductPackageBarcode> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	// endregion

	/**
	 * Поиск кода маркировки упаковки
	 *
	 * @param markingCode код маркировки
	 * @return код маркировки упаковки
	 * @throws SQLException ошибка БД
	 */
	public OrmProductPackageBarcode queryForMarkingCode(MarkingCode markingCode) throws SQLException {
		// A null marking code yields null without running a query.
		if (markingCode == null) {
			return null;
		}

		QueryBuilder<OrmProductPackageBarcode, UUID> builder = queryBuilder();
		// SelectArg binds the restored string as a statement parameter rather than writing it into
		// the SQL text.
		Where<OrmProductPackageBarcode, UUID> where = builder.where();
		where.eq("barcode", new SelectArg(markingCode.restoreStringCode()));

		// When several rows share a barcode, only the first is returned; no match gives null.
		return builder.queryForFirst();
	}
}
