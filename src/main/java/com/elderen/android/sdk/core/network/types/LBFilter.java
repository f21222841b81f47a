/*
 * Holds a query filter with selected fields, related-model includes, where conditions, sort order,
 * paging and aggregation entries, and lets it travel between Android components as a Parcelable.
 * The Parcel constructor must read the slots in exactly the order writeToParcel writes them:
 * fields, include, limit, order, skip, where, then the aggregate count and items. List and map
 * getters create an empty container on first access, so callers can add to them directly, while
 * limit and skip stay null until set.
 */
package com.elderen.android.sdk.core.network.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LBFilter implements Parcelable, Serializable {

    private LBFilterFields fields;
    private List<LBFilterInclude> include;
    /**
     * Unlike the containers, limit and skip get no lazy default, so their getters can return null.
     */
    private Long limit;
    private List<LBFilterOrder> order;
    private Long skip;
    private LBFilterWhere where;
    // Aggregation filters
    private List<LBFilterAggregate> aggregate;

    public LBFilter() {
    }

    public LBFilter(Parcel in) {
        this.fields = (LBFilterFields) ParcelableHelper.readSerializable(in);
        this.include = ParcelableHelper.readParcelableList(in, LBFilterInclude.class.getClassLoader());
        this.limit = ParcelableHelper.readLong(in);
        this.order = ParcelableHelper.readParcelableList(in, LBFilterOrder.class.getClassLoader());
        this.skip = ParcelableHelper.readLong(in);
        this.where = (LBFilterWhere) ParcelableHelper.readSerializable(in);

        // A count of zero or less, including the -1 written for a null list, leaves aggregate
        // null, so an empty list comes back as null.
        int aggregateSize = in.readInt();
        if (aggregateSize > 0) {
            this.aggregate = new ArrayList<>(aggregateSize);
            for (int i = 0; i < aggregateSize; i++) {
                // Items are read with the plain Parcel Serializable reader, matching the
                // writeSerializable calls in writeToParcel rather than the helper.
                this.aggregate.add((LBFilterAggregate) in.readSerializable());
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, (Serializable) this.fields);
        ParcelableHelper.write(dest, this.include, flags);
        ParcelableHelper.write(dest, this.limit);
        ParcelableHelper.write(dest, this.order, flags);
        ParcelableHelper.write(dest, this.skip);
        ParcelableHelper.write(dest, (Serializable) this.where);
        // -1 marks a null list; any other value is the item count the constructor loops over.
        dest.writeInt(aggregate == null ? -1 : aggregate.size());
        if (aggregate != null) {
            for (LBFilterAggregate item : aggregate) {
                dest.writeSerializable(item);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LBFilter> CREATOR = new Creator<LBFilter>() {
        @Override
        public LBFilter createFromParcel(Parcel source) {
            return new LBFilter(source);
        }

        @Override
        public LBFilter[] newArray(int size) {
            return new LBFilter[size];
        }
    };

    public LBFilterFields getFields() {
        // Creating the map here means a getter call on an unset filter both returns and stores an
        // empty LBFilterFields.
        if (this.fields == null) this.fields = new LBFilterFields();
        return this.fields;
    }

    public void setFields(LBFilterFields fields) {
        this.fields = fields;
    }

    public List<LBFilterInclude> getInclude() {
        if (this.include == null) this.include = new ArrayList<>();
        return this.include;
    }

    public void setInclude(List<LBFilterInclude> include) {
        this.include = include;
    }

    public Long getLimit() {
        return this.limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public List<LBFilterOrder> getOrder() {
        if (this.order == null) this.order = new ArrayList<>();
        return this.order;
    }

    public void setOrder(List<LBFilterOrder> order) {
        this.order = order;
    }

    public Long getSkip() {
        return this.skip;
    }

    public void setSkip(Long skip) {
        this.skip = skip;
    }

    public LBFilterWhere getWhere() {
        if (this.where == null) this.where = new LBFilterWhere();
        return this.where;
    }

    public void setWhere(LBFilterWhere where) {
        this.where = where;
    }

    public List<LBFilterAggregate> getAggregate() {
        if (this.aggregate == null) this.aggregate = new ArrayList<>();
        return this.aggregate;
    }

    public void setAggregate(List<LBFilterAggregate> aggregate) {
        this.aggregate = aggregate;
    }

}
