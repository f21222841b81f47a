/*
 * Abstract table-row model that adds a line number and a binding key to OrmObjectItem, storing
 * both as ORMLite columns and carrying them through Android parcels. Each setter keeps the old
 * value and reports the change through notifyFieldChanged under the column name. The three
 * binding-key setters differ only in how they turn their argument into a UUID.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.util.UUID;

public abstract class OrmDocumentItem extends OrmObjectItem {
    public static final String FIELD_LINE_NUMBER              = "line_number";
    public static final String FIELD_BINDING_KEY              = "binding_key";

    @DatabaseField(columnName = FIELD_LINE_NUMBER)
    @Property(standart = true)
    private long lineNumber;

    @DatabaseField(columnName = FIELD_BINDING_KEY, dataType = DataType.UUID)
    private UUID  bindingKey;

    protected OrmDocumentItem() {
        super();
    }

    public OrmDocumentItem(Parcel in) {
        super(in);

        // Reads must follow the order writeToParcel writes: parent fields first, then line number,
        // then binding key. Changing either side alone shifts every later read.
        lineNumber = ParcelableHelper.readLong(in);
        bindingKey = ParcelableHelper.readUuid(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        ParcelableHelper.write(out, lineNumber);
        ParcelableHelper.write(out, bindingKey);
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(long lineNumber) {
        long old = this.lineNumber;
        this.lineNumber = lineNumber;

        notifyFieldChanged (FIELD_LINE_NUMBER,
                            old,
                            this.lineNumber);
    }

    public UUID getBindingKey() {
        return bindingKey;
    }

    public void setBindingKey(UUID bindingKey) {
        UUID old = this.bindingKey;
        this.bindingKey = bindingKey;

        notifyFieldChanged (FIELD_BINDING_KEY,
                            old,
                            this.bindingKey);
    }

    /**
     * The text is turned into a UUID by OrmHelper.idFromString before storing, so the notification
     * carries the converted UUID, not the input string.
     */
    public void setBindingKey(String value) {
        UUID old = this.bindingKey;
        this.bindingKey = OrmHelper.idFromString(value);

        notifyFieldChanged (FIELD_BINDING_KEY,
                            old,
                            this.bindingKey);
    }

    /**
     * Stores the id that OrmHelper.extractId takes from the given item.
     */
    public <K extends OrmObjectItem> void setBindingKey(K value) {
        UUID old = this.bindingKey;
        this.bindingKey = OrmHelper.extractId(value);

        notifyFieldChanged (FIELD_BINDING_KEY,
                            old,
                            this.bindingKey);
    }
}
