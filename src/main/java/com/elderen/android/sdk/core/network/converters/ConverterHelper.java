/*
 * Static helpers that read typed values from a Gson JsonObject by key, substituting defaults when
 * the object is null or empty or the entry is missing or not of the expected kind. Related models
 * are resolved through the helper's repository converter for the target class, with an id-only
 * fallback for plain references. Localized strings are written under a single "ru" key and read
 * back from either that object form or a bare string.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * todo use only lang ru??
 */
public class ConverterHelper {

  /**
   * Null or empty values become JSON null; otherwise ("name", "Tea") writes "name": {"ru": "Tea"}.
   */
  public static void serializeLocalizedString(JsonObject object, String key, String value) {
    if (value == null || value.isEmpty()) {
      object.add(key, JsonNull.INSTANCE);
    } else {
      JsonObject data = new JsonObject();
      data.addProperty("ru", value);
      object.add(key, data);
    }
  }

  /**
   * Accepts both {"ru": "Tea"} and "Tea". A bare empty string becomes null, but an empty "ru"
   * value is returned as is; an object without "ru" yields null.
   */
  public static String deserializeLocalizedString(JsonObject object, String key) {
    String result = null;

    JsonElement element = object.get(key);

    if (element != null && !element.isJsonNull()) {
      if (element.isJsonObject()) {
        element = element.getAsJsonObject().get("ru");
        if (element != null && !element.isJsonNull()) {
          result = element.getAsString();
        }
      } else {
        result = element.getAsString();
        if (result.isEmpty()) result = null;
      }
    }

    return result;
  }

  /**
   * Prefers a full nested object under key, deserialized by the repository converter for clazz.
   * Only if that gives null does it fall back to key + "Id": for key "owner", "ownerId": "abc"
   * yields a new instance with just that id set.
   */
  public static <T extends OrmModel> T deserializeModel(ClientHelper helper, JsonObject source, String key, Class<T> clazz) {

    T model = null;

    if (source != null && !source.isEmpty()) {

      if (helper != null) {
        JsonElement element = source.get(key);

        if (element != null && element.isJsonObject()) {
          ModelRepository repository = helper.getRepository(clazz);
          if (repository != null) {
            OrmModelConverter<T> converter = (OrmModelConverter<T>) repository.getConverter();
            if (converter != null) model = converter.deserialize(element.getAsJsonObject());
          }
        }
      }

      if (model == null) {
        JsonElement element = source.get(key + "Id");
        if (element != null && element.isJsonPrimitive()) {
          try {
            // Needs a no-argument constructor on clazz; a failure is printed and null is returned.
            model = clazz.newInstance();
            model.setId(element.getAsString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    return model;
  }

  /**
   * Needs three entries: key + "Type" naming the model, key + "Id" parsing to a UUID, and a nested
   * object under key. There is no id-only fallback, so if any of them is missing the result is
   * null.
   */
  public static <T extends OrmModel> T deserializePolymorphic(ClientHelper helper, JsonObject object,
                                                              String key) {

    T value = null;
    if (object != null && !object.isEmpty()) {
      String type = null;

      JsonElement element = object.get(key + "Type");
      if (element != null && element.isJsonPrimitive()) {
        type = element.getAsString();
        // A type name of "OrmCheckRefund" is resolved through the OrmCheck model class and
        // repository.
        if (type != null && type.equals("OrmCheckRefund")) {
          type = "OrmCheck";
        }
      }

      if (type != null && !type.isEmpty()) {
        UUID id = null;

        element = object.get(key + "Id");
        if (element != null && element.isJsonPrimitive()) id = OrmHelper.idFromString(element.getAsString());

        // The parsed id only gates the lookup; the returned model comes entirely from the nested
        // object.
        if (id != null) {
          Class clazz = null;
          if (helper != null) clazz = helper.parseModelName(type);

          if (helper != null && clazz != null) {
            element = object.get(key);
            if (element != null && element.isJsonObject()) {
              ModelRepository repository = helper.getRepository(clazz);

              if (repository != null) {
                OrmModelConverter<T> converter = (OrmModelConverter<T>) repository.getConverter();
                if (converter != null) value = converter.deserialize(element.getAsJsonObject());
              }
            }
          }
        }
      }
    }

    return value;
  }

  /**
   * Reads key + "Id" rather than key, so for "numberType" it looks up "numberTypeId". It returns
   * defaultValue when that entry is absent or enumById yields null.
   */
  public static <T extends OrmEnumeration> T deserializeEnumeration(ClientHelper helper, JsonObject object, String key,
                                                                    Class<T> clazz, T defaultValue) {

    T value = null;
    if (object != null && !object.isEmpty()) {

      String id = null;

      JsonElement element = object.get(key + "Id");
      if (element != null && element.isJsonPrimitive()) id = element.getAsString();

      if (id != null) {
        value = OrmEnumeration.enumById(clazz, id);
      }
    }

    return value != null ? value : defaultValue;
  }

  /**
   * A missing or non-primitive entry keeps defaultValue, which lets callers pass the model's
   * current value to leave it unchanged.
   */
  public static boolean deserializeBoolean(ClientHelper helper, JsonObject object, String key, boolean defaultValue) {
    boolean result = defaultValue;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        result = element.getAsBoolean();
      }
    }

    return result;
  }

  /**
   * Defaults to ZERO, so a missing value and an explicit 0 are indistinguishable. A non-numeric
   * string makes getAsDouble throw NumberFormatException.
   */
  public static OrmCurrencyNumber deserializeCurrency(ClientHelper helper, JsonObject object, String key) {
    OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        result = OrmCurrencyNumber.valueOf(Double.valueOf(element.getAsDouble()));
      }
    }

    return result;
  }

  public static OrmDecimal deserializeDecimal(ClientHelper helper, JsonObject object, String key) {
    OrmDecimal result = OrmDecimal.ZERO;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        result = OrmDecimal.valueOf(Double.valueOf(element.getAsDouble()));
      }
    }

    return result;
  }

  /**
   * Defaults to 0; a fractional number or non-numeric string is handled by Gson's getAsInt, which
   * throws on non-numeric text.
   */
  public static int deserializeInt(ClientHelper helper, JsonObject object, String key) {
    int result = 0;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        result = element.getAsInt();
      }
    }

    return result;
  }

  public static long deserializeLong(ClientHelper helper, JsonObject object, String key) {
    long result = 0;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        result = element.getAsLong();
      }
    }

    return result;
  }

  /**
   * An empty string is normalized to null, matching the missing-key case.
   */
  public static String deserializeString(ClientHelper helper, JsonObject object, String key) {
    String result = null;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        String str = element.getAsString();
        if (!str.isEmpty()) {
          result = str;
        }
      }
    }

    return result;
  }

  /**
   * Empty strings give null; other text is parsed by OrmHelper.idFromString.
   */
  public static UUID deserializeUUID(ClientHelper helper, JsonObject object, String key) {
    UUID uuid = null;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        String id = element.getAsString();
        if (!id.isEmpty()) {
          uuid = OrmHelper.idFromString(id);
        }
      }
    }

    return uuid;
  }

  public static DateTime deserializeDateTime(ClientHelper helper, JsonObject object, String key) {
    DateTime date = null;

    if (object != null && !object.isEmpty()) {
      JsonElement element = object.get(key);
      if (element != null && element.isJsonPrimitive()) {
        String str = element.getAsString();
        if (!str.isEmpty()) {
          // Parsed with the shared JSON formatter; text that does not match makes Joda's
          // parseDateTime throw IllegalArgumentException.
          date = StaticHelper.JSON_DATE_TIME_FORMATTER.parseDateTime(str);
        }
      }
    }


    return date;
  }
}
