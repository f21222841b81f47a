/*
 * An ORMLite custom data type that stores OrmPhoneNumberItem values as JSON text in a LONG_STRING
 * column. When saving, it turns the phone number into a JsonObject with PhoneNumberItemConverter
 * and writes that object's string form. When loading, it parses the text and hands it to the
 * converter only when the text is a JSON object. Null or empty text, and JSON arrays or
 * primitives, load as null, while unparseable text raises an SQLException. One shared instance,
 * returned by getSingleton, owns the converter that every read and write uses.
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
import com.elderen.android.natiwator.sdk.core.models.other.OrmPhoneNumberItem;
import com.elderen.android.natiwator.sdk.core.network.converters.other.PhoneNumberItemConverter;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;

/** Класс {@link OrmPhoneNumberItemPersister} выполняет работу с представлением данных поля {@link OrmPhoneNumberItem} в хранилище данных. */
public class OrmPhoneNumberItemPersister extends BaseDataType {

	// ---------------------------------------------------------------------------------------------
	//	Поля и свойства класса
	// ---------------------------------------------------------------------------------------------

	/** Одиночка класса {@link OrmPhoneNumberItemPersister}. */
	private static final OrmPhoneNumberItemPersister singleton = new OrmPhoneNumberItemPersister();

	/** Конвертер данных для сериализации и десериализации номера телефона. */
	private final PhoneNumberItemConverter phoneNumberItemConverter = new PhoneNumberItemConverter(null);

	// ---------------------------------------------------------------------------------------------
	//	Конструкторы класса
	// ---------------------------------------------------------------------------------------------

	private OrmPhoneNumberItemPersister() {
		// Fixes the column type to LONG_STRING and registers OrmPhoneNumberItem as the handled
		// Java class.
		super(SqlType.LONG_STRING, new Class[] { OrmPhoneNumberItem.class });
	}

	/**
	 * Lets subclasses choose another SQL type or another set of handled classes.
	 */
	protected OrmPhoneNumberItemPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	/**
	 * ORMLite obtains a persister named in a field's persisterClass by calling this static
	 * getSingleton method.
	 */
	public static OrmPhoneNumberItemPersister getSingleton() {
		return singleton;
	}

	// ---------------------------------------------------------------------------------------------
	//	Переопределяемые методы
	// ---------------------------------------------------------------------------------------------

	/** Метод читает данные из результирующей таблицы базы данных. */
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		final String phoneNumberStr = results.getString(columnPos);
		// A null or empty column value skips parsing and falls through to the final return null.
		if (phoneNumberStr != null && !phoneNumberStr.isEmpty()) {
			try {
				final JsonElement phoneNumberJson = JsonParser.parseString(phoneNumberStr);
				// Deserialization runs only for a JSON object; for example, "[]" or "\"123\""
				// parses successfully but is not an object, so null is returned.
				if (phoneNumberJson != null && !phoneNumberJson.isJsonNull() && phoneNumberJson.isJsonObject()) {
					final JsonObject phoneNumberObj = phoneNumberJson.getAsJsonObject();
					if (phoneNumberObj != null && !phoneNumberObj.isJsonNull() && phoneNumberObj.isJsonObject()) {
						return phoneNumberItemConverter.deserialize(phoneNumberObj);
					}
				}
			} catch (Exception e) {
				// Syntax errors and converter failures are wrapped in an SQLException that names
				// the column position and quotes the stored text, with the original exception as
				// its cause.
				throw SqlExceptionUtil.create("Problems with column " + columnPos + " parsing phone-number-string '" + phoneNumberStr + "'", e);
			}
		}

		// Reached for empty input and for valid JSON that is not an object.
		return null;
	}

	/** Метод записывает данные в базу данных. */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// A value that is neither null nor an OrmPhoneNumberItem makes this cast throw
		// ClassCastException.
		final OrmPhoneNumberItem phoneNumberItem = (OrmPhoneNumberItem) javaObject;
		String phoneNumberStr = null;
		if (phoneNumberItem != null) {
			final JsonObject phoneNumberObj = phoneNumberItemConverter.serialize(phoneNumberItem);
			// A null or JSON-null result from the converter leaves phoneNumberStr null.
			if (phoneNumberObj != null && !phoneNumberObj.isJsonNull()) {
				phoneNumberStr = phoneNumberObj.toString();
			}
		}
		return StringHelper.toString(phoneNumberStr);
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// A column default is returned unchanged as plain text and is not parsed as JSON.
		return defaultStr;
	}
}
