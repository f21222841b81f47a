package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseSlotType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Warehouse slot identified by the columns:
 * <br>
 * <code>section</code> section name.
 * <br>
 * <code>line</code> line name.
 * <br>
 * <code>rack</code> rack name.
 * <br>
 * <code>tier</code> tier name.
 * <br>
 * <code>position</code> position name.
 */
@DatabaseTable(daoClass = WarehouseSlotDao.class, tableName = "warehouse_slot")
public class OrmWarehouseSlot
    extends OrmCatalog {
    /**
     * Column of {@link #traversalOrder}, the order in which slots are traversed.
     */
    public static final  String                        FIELD_TRAVERSAL_ORDER          = "traversal_order";
    /**
     * Choice member of {@link OrmWarehouseSlotType}.
     */
    public static final  String                        FIELD_TYPE       = "type";
    /**
     * Section of slot.
     */
    public static final  String                        FIELD_SECTION    = "section";
    /**
     * Line of slot.
     */
    public static final  String                        FIELD_LINE       = "line";
    /**
     * Rack of slot.
     */
    public static final  String                        FIELD_RACK       = "rack";
    /**
     * Tier of slot.
     */
    public static final  String                        FIELD_TIER       = "tier";
    /**
     * Position of slot.
     */
    public static final  String                        FIELD_POSITION   = "position";
    /**
     * Separator for fields <code>section</code>, <code>line</code>, <code>rack</code>,
     * <code>tier</code>, <code>position</code>.
     */
    public static final  String                        FIELD_SEPARATOR  = "separator";
    /**
     * Android rebuilds instances from a parcel through this static CREATOR. newArray returns an
     * array of nulls.
     */
    public static final  Parcelable.Creator<OrmWarehouseSlot>     CREATOR          =
        new Parcelable.Creator<OrmWarehouseSlot>() {
            public OrmWarehouseSlot createFromParcel(Parcel parcel) {
                return new OrmWarehouseSlot(parcel);
            }

            public OrmWarehouseSlot[] newArray(int size) {
                return new OrmWarehouseSlot[size];
            }
        };
    /**
     * Order in which slots are traversed.
     */
    @DatabaseField(columnName = FIELD_TRAVERSAL_ORDER)
    private OrmDecimal       traversalOrder;
    /**
     * Separator for fields <code>section</code>, <code>line</code>, <code>rack</code>,
     * <code>tier</code>, <code>position</code>.
     */
    @DatabaseField(columnName = FIELD_SEPARATOR)
    private String           separator;
    /**
     * Position of slot.
     */
    @DatabaseField(columnName = FIELD_POSITION)
    private String           position;
    /**
     * Tier of slot.
     */
    @DatabaseField(columnName = FIELD_TIER)
    private String           tier;
    /**
     * Rack of slot.
     */
    @DatabaseField(columnName = FIELD_RACK)
    private String           rack;
    /**
     * Line of slot.
     */
    @DatabaseField(columnName = FIELD_LINE)
    private String           line;
    /**
     * Section of slot.
     */
    @DatabaseField(columnName = FIELD_SECTION)
    private String           section;
    /**
     * Choice member of {@link OrmWarehouseSlotType}.
     */
    @DatabaseField(columnName = FIELD_TYPE)
    private OrmWarehouseSlotType type;

    /**
     * No-argument constructor for ORMLite. traversalOrder has no initializer, so it stays null
     * until set or loaded.
     */
    public OrmWarehouseSlot()
    {

    }

    /**
     * Reads by position in the order writeToParcel writes: type, section, line, rack, tier,
     * position, separator, traversal order. Changing the order on one side only misassigns every
     * later field.
     */
    public OrmWarehouseSlot(Parcel parcel)
    {
        super(parcel);

        // The slot type is read back as a parcelable object, matching the write that passes flags.
        type = ParcelableHelper.readParcelable(parcel,
                                                 OrmWarehouseSlotType.class.getClassLoader());
        section = ParcelableHelper.readString(parcel);
        line = ParcelableHelper.readString(parcel);
        rack = ParcelableHelper.readString(parcel);
        tier = ParcelableHelper.readString(parcel);
        position = ParcelableHelper.readString(parcel);
        // The separator is stored on its own, and this class never joins the five name parts with
        // it.
        separator = ParcelableHelper.readString(parcel);
        traversalOrder = ParcelableHelper.readDecimal(parcel);
    }

    /**
     * Superclass block first, then the fields in the order the parcel constructor reads them.
     */
    public void writeToParcel(Parcel parcel,
                              int flags)
    {
        super.writeToParcel(parcel, flags);

        ParcelableHelper.write(parcel, type, flags);
        ParcelableHelper.write(parcel, section);
        ParcelableHelper.write(parcel, line);
        ParcelableHelper.write(parcel, rack);
        ParcelableHelper.write(parcel, tier);
        ParcelableHelper.write(parcel, position);
        ParcelableHelper.write(parcel, separator);
        ParcelableHelper.write(parcel, traversalOrder);
    }

    /**
     * Gets the value of {@link #type}.
     *
     * @return Value of {@link #type}
     */
    public OrmWarehouseSlotType getType()
    {
        return type;
    }

    /**
     * Sets the value of {@link #type}.
     *
     * @param type New value of {@link #type}
     */
    public void setType(OrmWarehouseSlotType type)
    {
        final OrmWarehouseSlotType oldType = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldType, type);
    }

    /**
     * Gets the value of {@link #section}.
     *
     * @return Value of {@link #section}
     */
    public String getSection()
    {
        return section;
    }

    /**
     * Sets the value of {@link #section}.
     *
     * @param section New value of {@link #section}
     */
    public void setSection(String section)
    {
        // Each name part is set on its own, and no combined slot name is rebuilt, so the other
        // parts stay as they are.
        final String oldSection = this.section;
        this.section = section;
        notifyFieldChanged(FIELD_SECTION, oldSection, section);
    }

    /**
     * Gets the value of {@link #line}.
     *
     * @return Value of {@link #line}
     */
    public String getLine()
    {
        return line;
    }

    /**
     * Sets the value of {@link #line}.
     *
     * @param line New value of {@link #line}
     */
    public void setLine(String line)
    {
        final String oldLine = this.line;
        this.line = line;
        notifyFieldChanged(FIELD_LINE, oldLine, line);
    }

    /**
     * Gets the value of {@link #rack}.
     *
     * @return Value of {@link #rack}
     */
    public String getRack()
    {
        return rack;
    }

    /**
     * Sets the value of {@link #rack}.
     *
     * @param rack New value of {@link #rack}
     */
    public void setRack(String rack)
    {
        final String oldRack = this.rack;
        this.rack = rack;
        notifyFieldChanged(FIELD_RACK, oldRack, rack);
    }

    /**
     * Gets the value of {@link #tier}.
     *
     * @return Value of {@link #tier}
     */
    public String getTier()
    {
        return tier;
    }

    /**
     * Sets the value of {@link #tier}.
     *
     * @param tier New value of {@link #tier}
     */
    public void setTier(String tier)
    {
        final String oldTier = this.tier;
        this.tier = tier;
        notifyFieldChanged(FIELD_TIER, oldTier, tier);
    }

    /**
     * Gets the value of {@link #position}.
     *
     * @return Value of {@link #position}
     */
    public String getPosition()
    {
        return position;
    }

    /**
     * Sets the value of {@link #position}.
     *
     * @param position New value of {@link #position}
     */
    public void setPosition(String position)
    {
        final String oldPosition = this.position;
        this.position = position;
        notifyFieldChanged(FIELD_POSITION, oldPosition, position);
    }

    /**
     * Gets the value of {@link #separator}.
     *
     * @return Value of {@link #separator}
     */
    public String getSeparator()
    {
        return separator;
    }

    /**
     * Sets the value of {@link #separator}.
     *
     * @param separator New value of {@link #separator}
     */
    public void setSeparator(String separator)
    {
        // Changing the separator does not rewrite section, line, rack, tier or position.
        final String oldSeparator = this.separator;
        this.separator = separator;
        notifyFieldChanged(FIELD_SEPARATOR, oldSeparator, separator);
    }

    /**
     * Gets the value of {@link #traversalOrder}.
     *
     * @return Value of {@link #traversalOrder}
     */
    public OrmDecimal getTraversalOrder()
    {
        return traversalOrder;
    }

    /**
     * Sets the value of {@link #traversalOrder}.
     *
     * @param traversalOrder New value of {@link #traversalOrder}
     */
    public void setTraversalOrder(OrmDecimal traversalOrder)
    {
        // Any decimal, including null, is accepted. Uniqueness of the order across slots is not
        // checked here.
        final OrmDecimal oldTraversalOrder = this.traversalOrder;
        this.traversalOrder = traversalOrder;
        notifyFieldChanged(FIELD_TRAVERSAL_ORDER, oldTraversalOrder, traversalOrder);
    }

    @Override
    public String getCanonicalName()
    {
        // Resolved on each call through the platform context, which must already be set.
        return ElderenPlatform.instance()
                             .getContext()
                             .getString(R.string.catalog_warehouse_slot);
    }

    @Override
    public String getCanonicalPluralName()
    {
        return ElderenPlatform.instance()
                             .getContext()
                             .getString(R.string.catalog_warehouse_slot_plural);
    }
}
