/*
 * Converts OrmNumerator in both directions on top of the object converter, using ConverterHelper
 * for each field. Enumerations are read from key + "Id" and written to the same keys, so the pairs
 * match. priority and numberLength are read as decimals but written as integers, and the plan is
 * stored as a planType and planId pair.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.enums.OrmNumeratorNumberType;
import com.elderen.android.sdk.core.models.enums.OrmPeriodicity;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Converts {@link OrmNumerator}
 */
public class NumeratorConverter extends OrmObjectConverter<OrmNumerator> {

  public NumeratorConverter(ClientHelper clientHelper) {
    super(clientHelper, OrmNumerator.class);
  }

  @Override
  public OrmNumerator deserialize(JsonObject source) {
    OrmNumerator model = super.deserialize(source);

    // None of the ConverterHelper read methods called below use the helper argument, so a cleared
    // reference does not change the result.
    ClientHelper clientHelper = getClientHelper();

    model.setName(ConverterHelper.deserializeLocalizedString(source, "name"));

    model.setDescription(ConverterHelper.deserializeLocalizedString(source, "description"));

    model.setPriority(ConverterHelper.deserializeDecimal(clientHelper, source, "priority"));

    // Reads "numberTypeId"; with a null default, a missing or unknown id clears the number type.
    model.setNumberType(ConverterHelper.deserializeEnumeration(clientHelper, source, "numberType", OrmNumeratorNumberType.class, null));

    // Passing the current value as default keeps whatever the parent step or constructor set when
    // the key is missing.
    model.setIndependent(ConverterHelper.deserializeBoolean(clientHelper, source, "independent", model.isIndependent()));

    model.setShared(ConverterHelper.deserializeBoolean(clientHelper, source, "shared", model.isShared()));

    JsonElement element = source.get("modelList");
    if (element != null && !element.isJsonNull()) {
      // getAsJsonArray throws IllegalStateException if modelList is not an array. An empty array
      // leaves the existing list unchanged instead of clearing it.
      JsonArray array = element.getAsJsonArray();
      if (!array.isEmpty()) {
        String[] modelList = new String[array.size()];
        for(int i = 0; i < array.size(); i++ ) {
          // Each element must be a primitive; getAsString throws on nested objects or arrays.
          modelList[i] = array.get(i).getAsString();
        }
        model.setModelList(modelList);
      }
    }

    model.setControlOfUniqueness(ConverterHelper.deserializeBoolean(clientHelper, source, "controlOfUniqueness", model.isControlOfUniqueness()));

    model.setNumberPeriodicity(ConverterHelper.deserializeEnumeration(clientHelper, source, "numberPeriodicity", OrmPeriodicity.class, null));

    model.setNumberLength(ConverterHelper.deserializeDecimal(clientHelper, source, "numberLength"));

    model.setNumberFormat(ConverterHelper.deserializeString(clientHelper, source, "numberFormat"));

    model.setNumberFormatFiller(ConverterHelper.deserializeString(clientHelper, source, "numberFormatFiller"));

    model.setNumberPrefix(ConverterHelper.deserializeString(clientHelper, source, "numberPrefix"));

    model.setNumberSuffix(ConverterHelper.deserializeString(clientHelper, source, "numberSuffix"));

    model.setFixedNumberLength(ConverterHelper.deserializeBoolean(clientHelper, source, "fixedNumberLength", model.isFixedNumberLength()));

    // Both parts come from strings, with empty strings becoming null before the id is parsed.
    model.setPlan(ConverterHelper.deserializeString(clientHelper, source, "planType"),
        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, source, "planId")));

    return model;
  }

  @Override
  public JsonObject serialize(OrmNumerator model) {
    JsonObject source = super.serialize(model);

    ConverterHelper.serializeLocalizedString(source, "name", model.getName());

    ConverterHelper.serializeLocalizedString(source, "description", model.getDescription());

    // intValue truncates the decimal, so a priority of 2.7 is written as 2; getPriority must not
    // be null.
    source.addProperty("priority", model.getPriority().intValue());

    if (model.getNumberType() != null) {
      source.addProperty("numberTypeId", model.getNumberType().getId());
    }

    source.addProperty("independent", model.isIndependent());

    source.addProperty("shared", model.isShared());

    // An empty array is always written, even when the model's list is null.
    JsonArray modelList = new JsonArray();
    if (model.getModelList() != null && model.getModelList().length > 0) {
      for (String modelName : model.getModelList()) {
        modelList.add(modelName);
      }
    }
    source.add("modelList", modelList);

    source.addProperty("controlOfUniqueness", model.isControlOfUniqueness());

    if (model.getNumberPeriodicity() != null) {
      source.addProperty("numberPeriodicityId", model.getNumberPeriodicity().getId());
    }

    // Truncates like priority, so a numberLength of 6.0 is written as 6.
    source.addProperty("numberLength", model.getNumberLength().intValue());

    source.addProperty("numberFormat", model.getNumberFormat());

    source.addProperty("numberFormatFiller", model.getNumberFormatFiller());

    source.addProperty("numberPrefix", model.getNumberPrefix());

    source.addProperty("numberSuffix", model.getNumberSuffix());

    source.addProperty("fixedNumberLength", model.isFixedNumberLength());

    source.addProperty("planType", model.getPlanType());
    source.addProperty("planId", StringHelper.toString(model.getPlanId()));

    return source;
  }

}
