/*
 * Stores android.net.Uri values in a STRING column as their toString form. Reading takes two
 * steps: resultToSqlArg fetches the raw string, then sqlArgToJava parses it with Uri.parse. Parse
 * errors from a column or from a default value are rethrown as SQLException together with the
 * offending string.
 */
package com.elderen.android.sdk.core.database.persisters;

import android.net.Uri;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Persister dealing with {@link Uri} instances.
 * Uri instances are stored as strings and parsed back when read.
 */
public class OrmUriPersister extends BaseDataType {
	
	private static final OrmUriPersister singleton = new OrmUriPersister();
	
	public static OrmUriPersister getSingleton() {
		return singleton;
	}
	
	private OrmUriPersister() {
		super(SqlType.STRING, new Class[]{Uri.class});
	}
	
	protected OrmUriPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	@Override public Object parseDefaultString(FieldType fieldType, String defaultStr)
		throws SQLException {
		try {
			return Uri.parse(defaultStr);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from parsing is rethrown as an SQLException naming the
			// field and the default string.
			throw SqlExceptionUtil.create("Problems with field " + fieldType
										  + " parsing default uri-string '" + defaultStr + "'", e);
		}
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
		throws SQLException {
		return results.getString(columnPos);
	}
	
	@Override public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos)
		throws SQLException {
		String uriString = (String)sqlArg;
		try {
			return Uri.parse(uriString);
		} catch (IllegalArgumentException e) {
			// The message carries the column position and the raw stored string.
			throw SqlExceptionUtil.create("Problems with column " + columnPos + " parsing uri-string '"
										  + uriString + "'", e);
		}
	}
	
	@Override public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// toString gives the string form that Uri.parse reads back in sqlArgToJava.
		return ((Uri)javaObject).toString();
	}
}
