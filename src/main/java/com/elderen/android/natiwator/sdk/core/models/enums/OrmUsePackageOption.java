/*
 * Declares three package-usage options as instances of the shared enumeration base: not used,
 * shared by a package set, and individual per product. They are registered at class
 * initialization, and the Parcelable members rebuild them from a Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmUsePackageOption extends OrmEnumeration {
    
    /**
     * NotUsed and UseByProduct reuse the same code strings as in OrmUseFeatureOption but carry the
     * use_package_options. key prefix instead.
     */
    public static final OrmUsePackageOption NotUsed = register(new OrmUsePackageOption("NotUsed", "use_package_options.not_used", "НеИспользуется", "Не используется"));    public static final OrmUsePackageOption UseByPackageSet = register(new OrmUsePackageOption("UseByPackageSet", "use_package_options.use_by_package_set", "ОбщиеДляНабораУпаковок", "Общие для набора упаковок"));    public static final OrmUsePackageOption UseByProduct = register(new OrmUsePackageOption("UseByProduct", "use_package_options.use_by_product", "ИндивидуальныеДляНоменклатуры", "Индивидуальные для номенклатуры"));    
    protected OrmUsePackageOption(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmUsePackageOption(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmUsePackageOption> CREATOR = new Parcelable.Creator<OrmUsePackageOption>() {
        @Override public OrmUsePackageOption createFromParcel(Parcel parcel) {return new OrmUsePackageOption(parcel);}
        @Override public OrmUsePackageOption[] newArray(int size) {return new OrmUsePackageOption[size];}
    };

}
