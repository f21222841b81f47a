/*
 * Adapts a Converter whose serialized form is JsonObject to Gson's JsonSerializer and
 * JsonDeserializer interfaces, so it can be registered with Gson. Gson's callbacks delegate to the
 * subclass's serialize(T) and deserialize(JsonObject), ignoring the type and context arguments.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.lang.reflect.Type;

/**
 * Converts json object to simple java object
 *
 * @see JsonSerializer
 * @see JsonDeserializer
 */
public abstract class JsonObjectConverter<T> extends Converter<T, JsonObject>
    implements JsonSerializer<T>, JsonDeserializer<T> {

  public JsonObjectConverter(ClientHelper clientHelper, Class<T> objectClass) {
    super(clientHelper, objectClass, JsonObject.class);
  }

  /**
   * Returns null for a null object, so callers can chain lookups without guarding.
   */
  protected JsonElement extract(JsonObject object, String key) {
    if (object != null && !object.isJsonNull()) {
      return object.get(key);
    } else {
      return null;
    }
  }

  @Override
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // Arrays, primitives and JSON null are rejected with JsonParseException before delegation.
    if (!json.isJsonObject()) throw new JsonParseException("is not json object");
    return deserialize(json.getAsJsonObject());
  }

  @Override
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
    return serialize(src);
  }
}
