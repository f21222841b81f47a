/*
 * Defines a product feature catalog entry that ORMLite stores in the product_feature table through
 * ProductFeatureDao and that Android can pass as a Parcelable. It adds no columns of its own, so
 * both its stored data and its parcel content come from OrmCatalog. What it adds is its concrete
 * type and its display names, which come from string resources.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductFeatureDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;

@DatabaseTable(daoClass = ProductFeatureDao.class, tableName = "product_feature")
public class OrmProductFeature extends OrmCatalog {

    /**
     * Lets Android rebuild the parcel as an OrmProductFeature rather than as its base class.
     */
    public static final Parcelable.Creator<OrmProductFeature> CREATOR = new Parcelable.Creator<OrmProductFeature>() {
        @Override
        public OrmProductFeature createFromParcel(Parcel in) {
            return new OrmProductFeature(in);
        }

        @Override
        public OrmProductFeature[] newArray(int size) {
            return new OrmProductFeature[size];
        }
    };

    public OrmProductFeature() {
    }

    public OrmProductFeature(Parcel in) {
        super(in);
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(
                R.string.catalog_product_feature);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(
                R.string.catalog_product_feature_plural);
    }

    /**
     * Writes only the base-class state. This matches the Parcel constructor, which reads only
     * through super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
