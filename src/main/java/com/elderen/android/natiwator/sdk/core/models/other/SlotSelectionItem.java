/*
 * Virtual selection model for warehouse slots. It maps onto the same "warehouse_slot" table as
 * OrmWarehouseSlot and is loaded through SlotSelectionItemDao, but declares no fields of its own.
 * Parcel handling passes straight to the parent, so the parcel layout is the parent's, and only
 * the display names, read from Android string resources, differ.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.other.SlotSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;

/**
 * Пункт выбора складской ячейки (Вирт.)
 */
@DatabaseTable(tableName = "warehouse_slot", daoClass = SlotSelectionItemDao.class)
@ModelConfig(virtual = true)
public class SlotSelectionItem
        extends OrmWarehouseSlot {


    /**
     * CREATOR is redeclared here so that unparcelling yields a SlotSelectionItem rather than the
     * parent type.
     */
    public static final Parcelable.Creator<SlotSelectionItem> CREATOR = new Parcelable.Creator<SlotSelectionItem>() {
        @Override
        public SlotSelectionItem createFromParcel(Parcel in) {
            return new SlotSelectionItem(in);
        }

        @Override
        public SlotSelectionItem[] newArray(int size) {
            return new SlotSelectionItem[size];
        }
    };

    public SlotSelectionItem() {
        super();
    }

    /**
     * Adds nothing to the parent's read, so it stays in step with writeToParcel below, which also
     * only delegates.
     */
    public SlotSelectionItem(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Needs the ElderenPlatform instance to be set up, since the name is read through its context.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance()
                .getContext()
                .getString(R.string.model_slot_selection_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance()
                .getContext()
                .getString(R.string.model_slot_selection_item_plural);
    }
}
