/*
 * An ORMLite data type that keeps an InfoCheckResult as JSON text in a LONG_STRING column.
 * InfoCheckResultConverter serialises the object to a JSON tree for writing. On reading, the
 * stored text is parsed as a JSON object and deserialised through the same converter.
 */
package com.elderen.android.natiwator.sdk.markingcode.persisters;

import com.google.gson.JsonParser;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.natiwator.sdk.markingcode.converters.InfoCheckResultConverter;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;

import java.sql.SQLException;

public class InfoCheckResultPersister extends BaseDataType {

	/**
	 * The eager singleton is the instance ORMLite gets from getSingleton, and its converter is
	 * shared by every use.
	 */
	private static final InfoCheckResultPersister singleton = new InfoCheckResultPersister();
	private final InfoCheckResultConverter infoCheckResultConverter;

	private InfoCheckResultPersister() {
		super(SqlType.LONG_STRING, new Class[] { InfoCheckResult.class });

		infoCheckResultConverter = new InfoCheckResultConverter();
	}

	/**
	 * This constructor is for subclasses that map other SQL types or classes. Each one still
	 * builds its own converter.
	 */
	protected InfoCheckResultPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);

		infoCheckResultConverter = new InfoCheckResultConverter();
	}

	public static InfoCheckResultPersister getSingleton() {
		return singleton;
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		String dbValue = results.getString(columnPos);
		try {
			// Empty or null text is not parsed. Malformed JSON, a non-object root, or a converter
			// failure becomes an SQLException with the column index and the stored text.
			if (dbValue != null && !dbValue.isEmpty())
				return infoCheckResultConverter.deserialize(JsonParser.parseString(dbValue).getAsJsonObject());
		} catch (Exception exception) {
			throw SqlExceptionUtil.create("Problems with column " + columnPos + " parsing UUID-string '" + dbValue + "'",
					exception);
		}

		// Returned for a null or empty column, so the field reads back as null in both cases.
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Null is stored as a null column. Any object that is not an InfoCheckResult makes the
		// cast throw.
		InfoCheckResult infoCheckResult = (InfoCheckResult) javaObject;
		if (infoCheckResult != null)
			return infoCheckResultConverter.serialize(infoCheckResult).toString();
		else
			return null;
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// The column default is returned as the raw string, with no conversion.
		return defaultStr;
	}

}
