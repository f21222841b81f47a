/*
 * Generic converter that fills model fields reflectively from JSON keys that match the ORMLite
 * field names of the model's table. The constructor builds a name-to-FieldType map from the
 * model's DAO. deserialize first runs the parent conversion, then for each matching key resolves
 * nested models through their repository converter, enumerations through enumById, and everything
 * else through ORMLite's string conversion, assigning only non-null results. serialize adds
 * nothing beyond the parent.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Converter for elderen cms models.
 * Fills model fields by matching json keys to the ORMLite field names of the model table
 */
public abstract class ElderenCmsConverter<T extends OrmModel> extends OrmModelConverter<T> {

  /**
   * Keyed by FieldType.getFieldName, the Java field name, so JSON keys must use the same spelling
   * to be applied.
   */
  private Map<String, FieldType> fieldTypeMap;
  private ModelDao<T> dao;
  private TableInfo<T, UUID> tableInfo;

  public ElderenCmsConverter(ClientHelper clientHelper, Class<T> modelClass) {
    super(clientHelper, modelClass);

    try {
      // The helper is dereferenced directly, so this converter requires a non-null ClientHelper.
      dao = (ModelDao<T>) clientHelper.getDao(modelClass);
      tableInfo = (TableInfo<T, UUID>) dao.getTableInfo();

      fieldTypeMap = new HashMap<>();

      FieldType[] fieldTypes = tableInfo.getFieldTypes();
      for (FieldType fieldType : fieldTypes) {
        fieldTypeMap.put(fieldType.getFieldName(), fieldType);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public JsonObject serialize(T model) {
    JsonObject source = super.serialize(model);
    return source;
  }

  @Override
  public T deserialize(JsonObject source) {
    T model = super.deserialize(source);

    Set<Map.Entry<String, JsonElement>> entries = source.entrySet();
    try {
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Keys with no matching table field are skipped silently.
        FieldType fieldType = fieldTypeMap.get(entry.getKey());

        if (fieldType != null) {
          Object value = null;

          if (OrmModel.class.isAssignableFrom(fieldType.getType())) {
            // Requires the weakly held helper to still be reachable at deserialize time.
            ModelRepository repository = getClientHelper().getRepository((Class<? extends OrmModel>) fieldType.getType());
            if (repository != null) {
              OrmModelConverter<OrmModel> converter = (OrmModelConverter<OrmModel>) repository.getConverter();
              if (converter != null) {
                JsonElement jsonElement = entry.getValue();
                if (jsonElement  != null && !jsonElement.isJsonNull() && jsonElement.isJsonObject()) {
                  value = converter.deserialize(entry.getValue().getAsJsonObject());
                }
              }
            }
          } else if (OrmEnumeration.class.isAssignableFrom(fieldType.getType())) {
            JsonElement jsonElement = entry.getValue();
            if (jsonElement != null && !jsonElement.isJsonNull()) {
              // Unlike ConverterHelper.deserializeEnumeration, the id is read from the field's own
              // key, not key + "Id".
              value = OrmEnumeration.enumById((Class<? extends OrmEnumeration>) fieldType.getType(),
                  jsonElement.getAsString());
            }
          } else {
            JsonElement jsonElement = entry.getValue();
            if (jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonPrimitive()) {
              // The string form is converted by the field's ORMLite persister, as if read from
              // result column 0.
              value = fieldType.convertStringToJavaField(jsonElement.getAsString(), 0);
            }
          }

          // Null results are skipped, so a JSON null never clears a value already set by the
          // parent deserialize.
          if (value != null) {
            fieldType.assignField(dao.getConnectionSource(),  model, value, false, null);
          }
        }
      }
    } catch (SQLException e) {
      // An SQLException ends the loop early; fields after the failing entry stay unassigned, yet
      // the partly filled model is still returned.
      e.printStackTrace();
    }

    return model;
  }
}
