package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;

import java.sql.SQLException;

/** Сущность регистра "Серийные номера на складах" (хранилище данных). */
public class SerialNumberInStockDao extends AccumulationRegisterDao<OrmSerialNumberInStock> {

	/** Сущность регистра "Серийные номера на складах" (хранилище данных). */
	public SerialNumberInStockDao(Class<OrmSerialNumberInStock> modelClass) throws SQLException {
		// Unlike SaleDao, no storage-days override is given here, so the inherited value applies
		// to this register.
		super(modelClass);
	}

	/** Сущность регистра "Серийные номера на складах" (хранилище данных). */
	public SerialNumberInStockDao(ConnectionSource connectionSource, Class<OrmSerialNumberInStock> modelClass) throws SQLException
	{
		super(connectionSource, modelClass);
	}
}
