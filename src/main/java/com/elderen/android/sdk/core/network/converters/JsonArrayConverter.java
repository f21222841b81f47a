package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonArray;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Converts objects to and from json array
 *
 * @see com.google.gson.JsonArray
 */
public abstract class JsonArrayConverter<T> extends Converter<T, JsonArray> {

  /**
   * Base for converters whose serialized form is a JsonArray; elementsClass is the deserialized
   * type.
   */
  public JsonArrayConverter(ClientHelper clientHelper, Class<T> elementsClass) {
    super(clientHelper, elementsClass, JsonArray.class);
  }
}
