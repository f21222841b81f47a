/*
 * Line tying a warehouse slot to a quantity and a checked quantity, on a model marked persist =
 * false. isChecked compares the two quantities. The static helpers search an OrmCollection for
 * items of a given slot by comparing slot hash codes: findSlotItem returns the most recently
 * updated match from the collection's update map, and findSlotItemList returns every match in
 * iteration order. Writing to and reading from a Parcel share one fixed order: inherited fields,
 * slot, quantity, then checked quantity.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.Map;

import org.joda.time.DateTime;

@ModelConfig(persist = false)
public class SlotItem
    extends OrmModel {

    public static final String FIELD_QUANTITY = "quantity";

    public static final String FIELD_CHECKED_QUANTITY = "checked_quantity";

    public static final String FIELD_SLOT = "slot";

    /**
     * Both quantities start at ZERO, so a new item counts as checked until its quantity is set to
     * something else.
     */
    @DatabaseField(columnName = FIELD_QUANTITY)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_CHECKED_QUANTITY)
    private OrmDecimal checkedQuantity = OrmDecimal.ZERO;

    /**
     * A foreign reference with foreignAutoRefresh, so ORMLite loads the full slot row whenever
     * this item is read through it.
     */
    @DatabaseField(columnName = FIELD_SLOT, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouseSlot slot;

    public static final Parcelable.Creator<SlotItem> CREATOR = new Parcelable.Creator<SlotItem>() {
        @Override
        public SlotItem createFromParcel(Parcel in) {
            return new SlotItem(in);
        }

        @Override
        public SlotItem[] newArray(int size) {
            return new SlotItem[size];
        }
    };

    public SlotItem() {
        super();
    }

    /**
     * The slot is read before the two quantities to match writeToParcel, using OrmWarehouseSlot's
     * class loader.
     */
    public SlotItem(Parcel in) {
        super(in);

        slot = ParcelableHelper.readParcelable(in, OrmWarehouseSlot.class.getClassLoader());

        quantity = ParcelableHelper.readDecimal(in);
        checkedQuantity = ParcelableHelper.readDecimal(in);
    }

    /**
     * Returns the most recently updated item of the collection that refers to the given slot.
     */
    public static SlotItem findSlotItem(OrmCollection<SlotItem> source, OrmWarehouseSlot slot) {
        SlotItem result = null;
        DateTime resultUpdateTime = null;

        // A null or empty collection returns null at once, before the slot argument is touched.
        if (source == null || source.isEmpty()) {
            return null;
        }

        // Iterates getUpdateMap so that each candidate comes paired with the time it was last
        // updated.
        for (Map.Entry<SlotItem, DateTime> entry : source.getUpdateMap().entrySet()) {
            SlotItem slotItem = entry.getKey();
            DateTime updateTime = entry.getValue();

            // Matching compares the hashCode of both slots, not equals, and items without a slot
            // are skipped. A null slot argument throws NullPointerException as soon as an item
            // with a slot is reached.
            if (slotItem != null && slotItem.getSlot() != null &&
                    slot.hashCode() == slotItem.getSlot().hashCode()) {
                // The strict isAfter keeps the first match on a tie. For matches updated at 10:00,
                // 10:05 and 10:05, the first item seen at 10:05 is returned.
                if (resultUpdateTime == null || updateTime.isAfter(resultUpdateTime)) {
                    resultUpdateTime = updateTime;
                    result = slotItem;
                }
            }
        }

        return result;
    }

    /**
     * Unlike findSlotItem, this iterates the collection itself and collects every matching item.
     * An empty source gives an empty collection, while a null source throws NullPointerException
     * at the loop.
     */
    public static OrmCollection<SlotItem> findSlotItemList(OrmCollection<SlotItem> source, OrmWarehouseSlot slot) {
        OrmCollection<SlotItem> result = new OrmCollection<>();

        for (SlotItem slotItem : source) {
            if (slotItem.getSlot() != null && slot.hashCode() == slotItem.getSlot().hashCode()) {
                result.add(slotItem);
            }
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The write order must mirror the Parcel constructor: slot, then quantity, then checked
        // quantity.
        ParcelableHelper.write(dest, slot, flags);

        ParcelableHelper.write(dest, quantity);
        ParcelableHelper.write(dest, checkedQuantity);
    }

    public OrmWarehouseSlot getSlot() {
        return slot;
    }

    public void setSlot(OrmWarehouseSlot slot) {
        OrmWarehouseSlot oldSlot = this.slot;
        this.slot = slot;
        notifyFieldChanged(FIELD_SLOT, oldSlot, slot);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        OrmDecimal oldQuantity = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged(FIELD_QUANTITY, oldQuantity, quantity);
    }

    public OrmDecimal getCheckedQuantity() {
        return checkedQuantity;
    }

    public void setCheckedQuantity(OrmDecimal checkedQuantity) {
        OrmDecimal oldCheckedQuantity = this.checkedQuantity;
        this.checkedQuantity = checkedQuantity;
        notifyFieldChanged(FIELD_CHECKED_QUANTITY, oldCheckedQuantity, checkedQuantity);
    }

    /**
     * Uses compareTo, so quantity 3 with checked quantity 3 gives true and checked quantity 2
     * gives false. Both fields must be non-null.
     */
    public boolean isChecked() {
        return quantity.compareTo(checkedQuantity) == 0;
    }

    @Override
    public String toString() {
        return StringHelper.toString(getSlot(), "");
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance()
            .getContext()
            .getString(R.string.model_slot_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance()
            .getContext()
            .getString(R.string.model_slot_item_plural);
    }
}
