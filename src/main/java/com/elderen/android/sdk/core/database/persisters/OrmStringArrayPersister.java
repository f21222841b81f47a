/*
 * Stores String[] values in a STRING column as their elements joined with ;; and splits stored or
 * default strings on ;; to rebuild the array. Null stays null in both directions.
 */
package com.elderen.android.sdk.core.database.persisters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Custom ORM persister dealing with values of type String[], i.e with String arrays.
 */
public final class OrmStringArrayPersister extends BaseDataType {
	private static final OrmStringArrayPersister singleton = new OrmStringArrayPersister();
	
	public static OrmStringArrayPersister getSingleton() {
		return singleton;
	}
	
	private OrmStringArrayPersister() {
		super(SqlType.STRING, new Class[]{
			String[].class,
		});
	}
	
	protected OrmStringArrayPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	@Override public Object parseDefaultString(FieldType fieldType, String defaultStr) {
		if (defaultStr == null) {
			return null;
		}
		return defaultStr.split(";;");
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
		throws SQLException {
		String string = results.getString(columnPos);
		if (string == null) {
			return null;
		}
		// String.split drops trailing empty strings, so an array ending in an empty element, such
		// as a followed by an empty string, is stored as a;; and read back as just a.
		return string.split(";;");
	}
	
	@Override public Object javaToSqlArg(FieldType fieldType, Object o) {
		String[] values = ((String[])o);
		if (values == null) {
			return null;
		}
		// An empty array joins to an empty string, which split turns into a one-element array
		// holding an empty string.
		return String.join(";;", values);
	}
}
