/*
 * Maps OrmDecimal fields onto a DOUBLE column for ORMLite. Rows are read with getDouble and
 * wrapped through OrmDecimal.valueOf, and a field's default string is converted with the String
 * form of valueOf. A single shared instance is exposed through getSingleton, which ORMLite calls
 * to obtain the persister.
 */
package com.elderen.android.sdk.core.database.persisters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;

/**
 * Custom ORM persister dealing with values of type {@link OrmDecimal}.
 */
public final class OrmDecimalPersister extends BaseDataType {
	private static final OrmDecimalPersister singleton = new OrmDecimalPersister();
	
	public static OrmDecimalPersister getSingleton() {
		return singleton;
	}
	
	private OrmDecimalPersister() {
		super(SqlType.DOUBLE, new Class[]{
			OrmDecimal.class,
		});
	}
	
	protected OrmDecimalPersister(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	/**
	 * False means the numeric value goes into SQL statements without quoting.
	 */
	@Override public boolean isEscapedValue() {
		return false;
	}
	
	@Override public Object parseDefaultString(FieldType fieldType, String defaultStr) {
		return OrmDecimal.valueOf(defaultStr);
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
		throws SQLException {
		return OrmDecimal.valueOf(results.getDouble(columnPos));
	}
}
