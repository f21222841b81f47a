/*
 * An ORMLite custom data type that stores OrmAddressItem values as JSON text in a LONG_STRING
 * column. When writing, it serializes the address with AddressItemConverter into a JsonObject and
 * stores that object's string form. When reading, it parses the column text and deserializes it
 * only when the text is a JSON object. Empty or null text, and JSON of any other shape, read back
 * as null. Malformed text raises an SQLException. A single shared instance is exposed through
 * getSingleton and holds one converter that all calls reuse.
 */
package com.elderen.android.natiwator.sdk.core.database.persisters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.network.converters.other.AddressItemConverter;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;

/** Класс {@link OrmAddressItemPersister} выполняет работу с представлением данных поля {@link OrmAddressItem} в хранилище данных. */
public class OrmAddressItemPersister extends BaseDataType {

	// ---------------------------------------------------------------------------------------------
	//	Поля и свойства класса
	// ---------------------------------------------------------------------------------------------

	/** Одиночка класса {@link OrmAddressItemPersister}. */
	private static final OrmAddressItemPersister singleton = new OrmAddressItemPersister();

	/** Конвертер данных для сериализации и десериализации адреса. */
	private final AddressItemConverter addressItemConverter = new AddressItemConverter(null);

	// ---------------------------------------------------------------------------------------------
	//	Конструкторы класса
	// ---------------------------------------------------------------------------------------------

	private OrmAddressItemPersister() {
		// Declares LONG_STRING as the column type and OrmAddressItem as the only Java class this
		// persister handles.
		super(SqlType.LONG_STRING, new Class[] { OrmAddressItem.class });
	}

	/**
	 * Lets subclasses pass a different SQL type or set of handled classes.
	 */
	protected OrmAddressItemPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	/**
	 * ORMLite calls a static getSingleton method to obtain a persister given as a field's
	 * persisterClass.
	 */
	public static OrmAddressItemPersister getSingleton() {
		return singleton;
	}

	// ---------------------------------------------------------------------------------------------
	//	Переопределяемые методы
	// ---------------------------------------------------------------------------------------------

	/** Метод читает данные из результирующей таблицы базы данных. */
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		final String addressStr = results.getString(columnPos);
		// A null or empty column value returns null, and the parser is not called.
		if (addressStr != null && !addressStr.isEmpty()) {
			try {
				final JsonElement addressJson = JsonParser.parseString(addressStr);
				// Only JSON objects are deserialized; text such as "[1,2]", "42" or "null" skips
				// this branch and returns null.
				if (addressJson != null && !addressJson.isJsonNull() && addressJson.isJsonObject()) {
					final JsonObject addressObj = addressJson.getAsJsonObject();
					if (addressObj != null && !addressObj.isJsonNull() && addressObj.isJsonObject()) {
						return addressItemConverter.deserialize(addressObj);
					}
				}
			} catch (Exception e) {
				// Any parse or converter failure is rethrown as an SQLException that names the
				// column position and includes the raw stored text, with the original exception as
				// its cause.
				throw SqlExceptionUtil.create("Problems with column " + columnPos + " parsing address-string '" + addressStr + "'", e);
			}
		}

		return null;
	}

	/** Метод записывает данные в базу данных. */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// The cast means any value that is neither null nor an OrmAddressItem fails with
		// ClassCastException.
		final OrmAddressItem addressItem = (OrmAddressItem) javaObject;
		String addressStr = null;
		if (addressItem != null) {
			final JsonObject addressObj = addressItemConverter.serialize(addressItem);
			// If the converter yields null or a JSON null, addressStr stays null.
			if (addressObj != null && !addressObj.isJsonNull()) {
				addressStr = addressObj.toString();
			}
		}
		return StringHelper.toString(addressStr);
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// A column default is returned as the raw string and is not parsed as JSON.
		return defaultStr;
	}
}
