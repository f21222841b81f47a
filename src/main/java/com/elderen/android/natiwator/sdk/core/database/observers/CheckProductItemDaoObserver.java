/*
 * Watches the creation of product lines that belong to a check. Before a line is created, it saves
 * the line's product through the injected ProductDao when that product is marked unknown, so the
 * product row exists before the line is written. All other hooks are empty, so updates, id changes
 * and deletes of lines never touch products.
 */
package com.elderen.android.natiwator.sdk.core.database.observers;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;

import java.sql.SQLException;
import java.util.UUID;

/** Внутренний класс {@link CheckProductItemDaoObserver} выполняет отлов событий жизненноого цикла вложенной коллекции товаров. */
public class CheckProductItemDaoObserver implements ModelDao.OrmModelObserver<OrmCheck.OrmProductItem> {

	// ---------------------------------------------------------------------------------------------
	// Поля и свойства
	// ---------------------------------------------------------------------------------------------

	/** DAO для записи неизвестных номенклатур. */
	private ProductDao productDao;

	// ---------------------------------------------------------------------------------------------
	// Конструкторы класса и конфигурация
	// ---------------------------------------------------------------------------------------------

	/** Внутренний класс {@link CheckProductItemDaoObserver} выполняет отлов событий жизненноого цикла вложенной коллекции товаров. */
	public CheckProductItemDaoObserver(
		@NonNull ProductDao productDao
	) {
		// The DAO is supplied once at construction and used only in beforeCreate.
		this.productDao = productDao;
	}

	// ---------------------------------------------------------------------------------------------
	// Реализация интерфейса ModelDao.OrmModelObserver
	// ---------------------------------------------------------------------------------------------

	@Override
	public void beforeCreate(@NonNull OrmCheck.OrmProductItem object) throws SQLException
	{
		// Known products and lines with no product are skipped. For an unknown product,
		// createOrUpdate inserts a new row or overwrites the existing one. Any SQLException it
		// throws propagates out of beforeCreate.
		if (object.getProduct() != null && object.getProduct().isUnknown()) {
			this.productDao.createOrUpdate(object.getProduct());
		}
	}

	@Override
	public void afterCreate(@NonNull OrmCheck.OrmProductItem object) { }

	/**
	 * Only creation is handled, so a line updated to point at an unknown product is not saved by
	 * this observer.
	 */
	@Override
	public void beforeUpdate(@NonNull OrmCheck.OrmProductItem object) { }

	@Override
	public void afterUpdate(@NonNull OrmCheck.OrmProductItem object) { }

	@Override
	public void beforeUpdateId(@NonNull OrmCheck.OrmProductItem object, @NonNull UUID newId) { }

	@Override
	public void afterUpdateId(@NonNull OrmCheck.OrmProductItem object, @NonNull UUID oldId) { }

	@Override
	public void beforeDelete(@NonNull OrmCheck.OrmProductItem object) { }

	@Override
	public void afterDelete(@NonNull OrmCheck.OrmProductItem object) { }
}
