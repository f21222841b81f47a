/*
 * Maps OrmCurrencyNumber fields onto a DOUBLE column for ORMLite. Stored values are read back with
 * getDouble and rebuilt through OrmCurrencyNumber.valueOf, while default-value strings go through
 * the String form of valueOf. ORMLite obtains the one shared instance through the static
 * getSingleton method.
 */
package com.elderen.android.sdk.core.database.persisters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import java.sql.SQLException;

/**
 * Custom ORM persister dealing with values of type {@link OrmCurrencyNumber}.
 */
public final class OrmCurrencyPersister extends BaseDataType {
	private static final OrmCurrencyPersister singleton = new OrmCurrencyPersister();
	
	public static OrmCurrencyPersister getSingleton() {
		return singleton;
	}
	
	private OrmCurrencyPersister() {
		super(SqlType.DOUBLE, new Class[]{
			OrmCurrencyNumber.class,
		});
	}
	
	protected OrmCurrencyPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	/**
	 * Returning false lets the number be written into SQL unquoted, as a numeric column needs.
	 */
	@Override public boolean isEscapedValue() {
		return false;
	}
	
	@Override public Object parseDefaultString(FieldType fieldType, String defaultStr) {
		return OrmCurrencyNumber.valueOf(defaultStr);
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
		throws SQLException {
		return OrmCurrencyNumber.valueOf(results.getDouble(columnPos));
	}
}
