/*
 * Turns a polymorphic property into text by looking up a formatter for its value type in a map
 * filled in the constructor, then handing it the property's unwrapped value. View, raw and empty
 * checks share this shape: a null property, an unmapped type or a SQLException from reading the
 * value drops to a plain string conversion. Parsing writes into the property given to the
 * constructor and returns that same instance, so every parse changes shared state.
 */
package com.elderen.android.sdk.shared.views.formatters;

import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.models.enums.OrmValueMetadataType;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.HashMap;

public class OrmPolymorphicPropertyFormatter extends OrmValueFormatter<OrmPolymorphicProperty>
{
    /**
     * Relation and Array both use the object formatter, and a type missing from this map makes the
     * lookup return null, which sends the call to the fallback path.
     */
    private HashMap<OrmValueMetadataType, OrmValueFormatter<?>> formatterByType = new HashMap<>();
    private OrmPolymorphicProperty polymorphicProperty;

    public OrmPolymorphicPropertyFormatter(OrmPolymorphicProperty polymorphicProperty) {
        this.polymorphicProperty = polymorphicProperty;
        this.formatterByType.put(OrmValueMetadataType.Relation, new OrmObjectFormatter());
        this.formatterByType.put(OrmValueMetadataType.String, new OrmStringFormatter());
        this.formatterByType.put(OrmValueMetadataType.Number, new OrmNumberFormatter());
        this.formatterByType.put(OrmValueMetadataType.Boolean, new OrmBooleanFormatter());
        this.formatterByType.put(OrmValueMetadataType.Array, new OrmObjectFormatter());
        this.formatterByType.put(OrmValueMetadataType.Date, new OrmDateTimeFormatter());
    }

    @Override
    public String viewFormat(OrmPolymorphicProperty value) {
        // The raw formatter type lets the Object from getValue be passed without a cast; a null
        // property skips the lookup entirely.
        OrmValueFormatter formatter = value != null ? this.formatterByType.get(value.getValueType()) : null;
        if (formatter != null) try {
            return formatter.viewFormat(value.getValue());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached when no formatter applies or the formatter path threw; if reading the value
        // fails again, the empty string is converted instead.
        Object valObj = null;
        try {
            valObj = value != null ? value.getValue() : null;
        } catch (SQLException e) {
            e.printStackTrace();
            valObj = "";
        }
        return StringHelper.toString(valObj, null);
    }

    @Override
    public String rawFormat(OrmPolymorphicProperty value) {
        OrmValueFormatter formatter = value != null ? this.formatterByType.get(value.getValueType()) : null;
        if (formatter != null) try {
            return formatter.rawFormat(value.getValue());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Object valObj = null;
        try {
            valObj = value != null ? value.getValue() : null;
        } catch (SQLException e) {
            e.printStackTrace();
            valObj = "";
        }
        return StringHelper.toString(valObj, null);
    }

    @Override
    public OrmPolymorphicProperty parse(String value) {
        // The type comes from the constructor's property, not from the text; null text leaves the
        // formatter null, so the property's value is set to null.
        OrmValueFormatter formatter = value != null ? this.formatterByType.get(polymorphicProperty.getValueType()) : null;
        if (formatter != null) {
            polymorphicProperty.setValue(formatter.parse(value));
        } else {
            polymorphicProperty.setValue(value);
        }
        // The same instance comes back on each call, so an earlier result also shows the newest
        // parsed value.
        return polymorphicProperty;
    }

    @Override
    public boolean isEmpty(OrmPolymorphicProperty value) {
        OrmValueFormatter formatter = value != null ? this.formatterByType.get(value.getValueType()) : null;
        if (formatter != null) try {
            return formatter.isEmpty(value.getValue());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Without a working formatter, emptiness depends only on whether the property itself is
        // null.
        return value == null;
    }
}
