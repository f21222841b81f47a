/*
 * Names one relation to include with a query and, optionally, a nested LBFilter scope applied to
 * that relation, so includes can nest filters to any depth. It is Parcelable for passing between
 * Android components, writing the relation string and then the scope, which the Parcel constructor
 * reads back in that same order.
 */
package com.elderen.android.sdk.core.network.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.Serializable;

public class LBFilterInclude implements Parcelable, Serializable {

    private String relation;
    private LBFilter scope;

    public LBFilterInclude(String relation) {
        this.relation = relation;
    }

    public LBFilterInclude(String relation, LBFilter scope) {
        this.relation = relation;
        this.scope = scope;
    }

    public LBFilterInclude(Parcel in) {
        this.relation = ParcelableHelper.readString(in);
        // The scope is read with LBFilter's class loader; since an LBFilter holds its own include
        // list, this can recurse into deeper scopes.
        this.scope = ParcelableHelper.readParcelable(in, LBFilter.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, this.relation);
        ParcelableHelper.write(dest, this.scope, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LBFilterInclude> CREATOR = new Creator<LBFilterInclude>() {
        @Override
        public LBFilterInclude createFromParcel(Parcel source) {
            return new LBFilterInclude(source);
        }

        @Override
        public LBFilterInclude[] newArray(int size) {
            return new LBFilterInclude[size];
        }
    };

    public String getRelation() {
        return this.relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public LBFilter getScope() {
        return this.scope;
    }

    public void setScope(LBFilter scope) {
        this.scope = scope;
    }
}
