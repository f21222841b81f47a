/*
 * Stores OrmEnumeration constants in a STRING column under the name returned by getFieldName, and
 * resolves stored names back to constants of the field's declared class. makeConfigObject builds a
 * name-to-constant map once per field, and sqlArgToJava and parseDefaultString look names up in
 * that map. When no map is attached they fall back to reflective field lookup. resultToSqlArg only
 * fetches the raw string, and resultStringToJava routes through the same lookup.
 */
package com.elderen.android.sdk.core.database.persisters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom ORM persister dealing with enumerations extending {@link OrmEnumeration}.
 */
public final class OrmEnumerationPersister extends BaseDataType {
	
	private static final OrmEnumerationPersister singleton = new OrmEnumerationPersister();
	
	public static OrmEnumerationPersister getSingleton() {
		return singleton;
	}
	
	private OrmEnumerationPersister() {
		super(SqlType.STRING, new Class[]{OrmEnumeration.class});
	}
	
	@Override
	public Object
	resultToSqlArg(FieldType type, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object sqlArgToJava(FieldType type, Object sqlArg, int columnPos) throws SQLException {
		// Without a field type there is no class to resolve against, so the raw string is returned
		// unchanged.
		if (type == null) {
			return sqlArg;
		}
		String fieldName    = (String) sqlArg;
		Object configObject = type.getDataTypeConfigObj();
		if (configObject != null) {
			Map<String, OrmEnumeration> enumerationsMap = (Map<String, OrmEnumeration>)
				configObject;
			// A name missing from the map yields null rather than an error.
			return enumerationsMap.get(fieldName);
		}
		//this might be slow
		try {
			// getField finds only public fields and get(null) reads a static one; any lookup or
			// access failure is printed and yields null.
			return type.getType().getField(fieldName).get(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override public Object parseDefaultString(FieldType type, String defaultStr) {
		Object configObject = type.getDataTypeConfigObj();
		if (configObject != null) {
			Map<String, OrmEnumeration> enumerationsMap = (Map<String, OrmEnumeration>)
				configObject;
			return enumerationsMap.get(defaultStr);
		}
		try {
			return type.getType().getField(defaultStr).get(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override public Object javaToSqlArg(FieldType type, Object javaObject) {
		return ((OrmEnumeration)javaObject).getFieldName();
	}
	
	@Override public Object makeConfigObject(FieldType type) throws SQLException {
		Map<String, OrmEnumeration> enumerationsMap = new HashMap<>();
		try {
			Class<?> enumClazz = type.getType();
			for (Field field : enumClazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Only public static final fields count, so instance fields and mutable statics
				// never enter the map.
				if (!Modifier.isPublic(modifiers) || !Modifier.isFinal(modifiers) || !Modifier.isStatic(modifiers)) {
					continue;
				}
				if (!OrmEnumeration.class.isAssignableFrom(field.getType())) {
					continue;
				}
				OrmEnumeration constant =
					(OrmEnumeration)field.get(null);
				// Keys are Java field names, so a read succeeds only when getFieldName returned
				// the name the constant is declared under.
				enumerationsMap.put(field.getName(), constant);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return enumerationsMap;
	}
	
	@Override
	public Object
	resultStringToJava(FieldType type, String stringValue, int columnPos) throws SQLException {
		return sqlArgToJava(type, stringValue, columnPos);
	}
}
