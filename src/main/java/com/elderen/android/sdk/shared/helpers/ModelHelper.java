/*
 * Copies values between ORMLite-backed models and string-keyed property maps, using the table's
 * field list from the given ModelDao to decide which fields exist. setProperties walks each table
 * field, looks up a value by the field's name and assigns simple values, Dates turned into Joda
 * DateTimes, or recurses into nested maps against the same model. getProperties does the reverse:
 * it returns the raw field values, or, when keepObjects is true, turns DateTimes into Dates,
 * related models into nested maps through the project's DAO lookup, and iterables or arrays into
 * lists. With no DAO or no table info, setProperties leaves the model untouched and getProperties
 * returns an empty map.
 */
package com.elderen.android.sdk.shared.helpers;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * This helper maps models to and from property maps
 * 
 **/
public class ModelHelper {
	
	/**
	 * Does nothing for a null model or a null map, or when no DAO or table info is available. Keys
	 * are matched against column field names, so entries whose key names no field are ignored, and
	 * values of other types, such as lists, are skipped.
	 */
	public static <T extends OrmModel> void setProperties(T model, Map<String, Object> properties, ModelDao<T> modelDao) {
		// validate
		if ((model == null) || (properties == null)) return;

		// An SQLException stops the loop and is thrown on; fields already assigned keep their new values.
		try {
			// set explicit values only for database models
			TableInfo<T, ?> tableInfo = (modelDao != null) ? modelDao.getTableInfo() : null;
			if (tableInfo != null) {
				// iterate over all fields of this table and check, if there is a value for this field
				for (FieldType field : tableInfo.getFieldTypes()) {
					// get field name and value
					Object value = properties.get(field.getFieldName());
					
					// A null value and a missing key are handled the same way, so neither one
					// clears a field.
					if (value != null) {
						// check, if it is a simple object, then it is easy to assign it to the field
						if (isSimpleObject(value)) {
							field.assignField(modelDao.getConnectionSource(), model, value, false, null);
							
						} else if (value instanceof Date) {
							// Mirrors getProperties, which turns DateTime fields into
							// java.util.Date values, so a Date coming back in is wrapped as a Joda
							// DateTime before it is assigned.
							DateTime date = new DateTime(value);
							field.assignField(modelDao.getConnectionSource(), model, date, false, null);
							
						} else if ((value instanceof Map<?, ?>)) {
							Map<String, Object> child = (Map<String, Object>) value;
							// A nested map is applied to the same model, not to a related one, so
							// its keys must also be field names of this table; fields visited
							// later in the outer loop can overwrite what it assigned.
							setProperties(model, child, modelDao);
							
						}
					}
				}
			}
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	
	/**
	 * Returns an empty map for a null model and when no DAO or table info is available.
	 */
	public static <T extends OrmModel> Map<String, Object> getProperties(T model, boolean keepObjects, ModelDao<T> modelDao) {
		Map<String, Object> properties = new HashMap<String, Object>();
		if (model == null) return properties;
		
		try {
			// check if the model has a table, if yes fill in all fields into properties
			TableInfo<T, ?> tableInfo = (modelDao != null) ? modelDao.getTableInfo() : null;
			if (tableInfo != null) {
				FieldType[] fields = tableInfo.getFieldTypes();
				for (FieldType field : fields) {
					String fieldName = field.getFieldName();
					Object fieldValue = field.extractJavaFieldValue(model);
					
					// When keepObjects is false every value goes in unchanged, nulls and model
					// objects included.
					if (keepObjects == false) {
						// keep fieldValue as object
						properties.put(fieldName, fieldValue);
						
					} else {
						// A null value counts as simple, so null fields appear as null entries in
						// both modes. Values that match no branch below, for example an enum
						// value, get no entry at all.
						if (isSimpleObject(fieldValue)) {
							// return simple object as it is
							properties.put(fieldName, fieldValue);
						} else if (fieldValue instanceof DateTime) {
							// convert the DateTime from joda to a regular java Date object
							properties.put(fieldName, ((DateTime)fieldValue).toDate());
						} else if (fieldValue instanceof OrmModel) {
							// build unified dictionary for the related table
							OrmModel subModel = (OrmModel) fieldValue;
							// The related model's own DAO is looked up by its class, so that
							// model's table fields decide which keys the nested map gets.
							ModelDao subDao = (ModelDao) ProjectHelper.instance().getDao(subModel.getClass());
							Map<String, Object> subProperties = getProperties(subModel, true, subDao);
							properties.put(fieldName, subProperties);
							
						} else if (fieldValue instanceof Iterable<?>) {
							List<Object> subObject = new ArrayList<Object>();
							for (Object obj : (Iterable<?>)fieldValue) {
								// Each element goes through convertObject, so models become maps,
								// while DateTime elements stay DateTimes and are not turned into
								// Dates here.
								subObject.add(convertObject(obj));
							}
							properties.put(fieldName, subObject);

						} else if (fieldValue.getClass().isArray()) {
							List<Object> subObject = new ArrayList<Object>();
							int length = Array.getLength(fieldValue);
							for (int i = 0; i < length; i++) {
								Object obj = Array.get(fieldValue, i);
								subObject.add(convertObject(obj));
							}
							properties.put(fieldName, subObject);
							
						}
					} 
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		return properties;
	}
	
	
	/**
	 * Tells whether a value could be stored in a field of the given type. A primitive type accepts
	 * its own wrapper plus the wrappers of narrower types under Java's widening rules: long
	 * accepts Integer or Character, but short rejects Character. A null value fits only a
	 * non-primitive type.
	 */
	@SuppressWarnings("unused")
	private static boolean isAssignableFrom(Class<?> returnType, Object value) {
		if (returnType.isPrimitive()) {
			if (value == null) return false;
			
			Class<?> valueType = value.getClass();
			
			if (returnType == boolean.class) {
				return (valueType == Boolean.class);
				
			} else if (returnType == byte.class) {
				return (valueType == Byte.class);
				
			} else if (returnType == char.class) {
				return (valueType == Character.class);
				
			} else if (returnType == short.class) {
				return (valueType == Short.class)
					|| (valueType == Byte.class);
				
			} else if (returnType == int.class) {
				return (valueType == Integer.class)
					|| (valueType == Character.class)
					|| (valueType == Short.class)
					|| (valueType == Byte.class);
				
			} else if (returnType == long.class) {
				return (valueType == Long.class)
					|| (valueType == Integer.class)
					|| (valueType == Character.class)
					|| (valueType == Short.class)
					|| (valueType == Byte.class);

			} else if (returnType == float.class) {
				return (valueType == Float.class)
					|| (valueType == Long.class)
					|| (valueType == Integer.class)
					|| (valueType == Character.class)
					|| (valueType == Short.class)
					|| (valueType == Byte.class);
				
				
			} else if (returnType == double.class) {
				return (valueType == Double.class)
					|| (valueType == Float.class)
					|| (valueType == Long.class)
					|| (valueType == Integer.class)
					|| (valueType == Character.class)
					|| (valueType == Short.class)
					|| (valueType == Byte.class);
			}
			
		} else {
			return ((value == null) || returnType.isAssignableFrom(value.getClass()));
		}

		return false;
	}
	
	private static boolean isSimpleObject(Object fieldValue) {
		return (fieldValue == null) || isSimpleObjectClass(fieldValue.getClass());
	}
	
	/**
	 * An array counts as simple when its innermost component does, so int[][] and String[]
	 * qualify; otherwise primitives, CharSequences, Characters, Booleans and Numbers qualify,
	 * BigDecimal included.
	 */
	private static boolean isSimpleObjectClass(Class<?> clazz) {
		if (clazz.isArray()) {
			return isSimpleObjectClass(clazz.getComponentType());
		}
		return
			clazz.isPrimitive() ||
			CharSequence.class.isAssignableFrom(clazz) ||
			Character.class.isAssignableFrom(clazz) ||
			Boolean.class.isAssignableFrom(clazz) ||
			Number.class.isAssignableFrom(clazz);
	}
	
	/**
	 * Used for collection and array elements. Models are replaced by their property maps with
	 * conversion turned on; everything else, simple values and DateTimes included, is returned
	 * unchanged. If the DAO lookup fails, the stack trace is printed and the model object itself
	 * is kept.
	 */
	private static Object convertObject(Object obj) {
		if (isSimpleObject(obj) == false) {
			// only OrmModels shall be converted with keepObjects = true
			if (obj instanceof OrmModel) {
				try {
					OrmModel model = (OrmModel) obj;
					ModelDao dao = (ModelDao) ProjectHelper.instance().getDao(model.getClass());
					obj = getProperties(model, true, dao);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
}
