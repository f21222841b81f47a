/*
 * An ORMLite data type that stores an ImcParams object as JSON text in a LONG_STRING column. On
 * write, ImcParamsConverter turns the object into a JSON tree, which is then stringified. On read,
 * the column text is parsed back into a JSON object and handed to the converter.
 */
package com.elderen.android.natiwator.sdk.markingcode.persisters;

import com.google.gson.JsonParser;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.natiwator.sdk.markingcode.converters.ImcParamsConverter;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;

import java.sql.SQLException;

public class ImcParamsPersister extends BaseDataType {

	/**
	 * One instance is built eagerly and returned by getSingleton, which is the static accessor
	 * that ORMLite looks for on persister classes.
	 */
	private static final ImcParamsPersister singleton = new ImcParamsPersister();
	private final ImcParamsConverter imcParamsConverter;

	private ImcParamsPersister() {
		super(SqlType.LONG_STRING, new Class[] { ImcParams.class });

		imcParamsConverter = new ImcParamsConverter();
	}

	/**
	 * Lets subclasses bind other SQL types or classes, and each one still gets its own converter.
	 */
	protected ImcParamsPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);

		imcParamsConverter = new ImcParamsConverter();
	}

	public static ImcParamsPersister getSingleton() {
		return singleton;
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		String dbValue = results.getString(columnPos);
		try {
			// A null or empty column skips parsing. Text that is not a JSON object, or that the
			// converter rejects, is wrapped in an SQLException carrying the column index and the
			// raw text.
			if (dbValue != null && !dbValue.isEmpty())
				return imcParamsConverter.deserialize(JsonParser.parseString(dbValue).getAsJsonObject());
		} catch (Exception exception) {
			throw SqlExceptionUtil.create("Problems with column " + columnPos + " parsing UUID-string '" + dbValue + "'",
					exception);
		}

		// Reached for a null or empty column, so both become a null field.
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// A null value passes the cast and is stored as null. A non-ImcParams value fails the cast
		// with a ClassCastException.
		ImcParams documentItemImcParams = (ImcParams) javaObject;
		if (documentItemImcParams != null)
			return imcParamsConverter.serialize(documentItemImcParams).toString();
		else
			return null;
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// Default strings are passed through unchanged rather than being converted to an
		// ImcParams.
		return defaultStr;
	}

}
