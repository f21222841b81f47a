package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.sdk.core.database.dao.core.AccumulationRegisterDao;

import java.sql.SQLException;

/** Сущность регистра "Продажи" (хранилище данных). */
public class SaleDao extends AccumulationRegisterDao<OrmSale> {

	/** Сущность регистра "Продажи" (хранилище данных). */
	public SaleDao(Class<OrmSale> modelClass) throws SQLException {
		super(modelClass);
	}

	/** Сущность регистра "Продажи" (хранилище данных). */
	public SaleDao(ConnectionSource connectionSource, Class<OrmSale> modelClass) throws SQLException
	{
		super(connectionSource, modelClass);
	}

	/**
	 * 15330 is 42 × 365 days with leap days not counted, which is the 42 years named in the note
	 * below.
	 */
	@Override
	public int getNumberOfDaysOfStorageRecordsByOwner() {
		// NOTE Задаем обработку очень старых движений по регистру: 42 года погоды не сделают
		return 15330;
	}
}
