/*
 * Defines four ways a feature setting can apply as registered instances of the shared enumeration
 * base: not used, shared within a kind, shared with another kind, or individual per product.
 * Values are created once at class initialization through the protected constructor. The Parcel
 * constructor and CREATOR restore them from an Android Parcel.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

public final class OrmUseFeatureOption extends OrmEnumeration {
    
    /**
     * The key suffix is the code in snake case, so UseByAnotherKind gives
     * use_feature_options.use_by_another_kind.
     */
    public static final OrmUseFeatureOption NotUsed = register(new OrmUseFeatureOption("NotUsed", "use_feature_options.not_used", "НеИспользуется", "Не используется"));    public static final OrmUseFeatureOption UseByKind = register(new OrmUseFeatureOption("UseByKind", "use_feature_options.use_by_kind", "ОбщиеДляВидаНоменклатуры", "Общий для вида номенклатуры"));    public static final OrmUseFeatureOption UseByAnotherKind = register(new OrmUseFeatureOption("UseByAnotherKind", "use_feature_options.use_by_another_kind", "ОбщиеСДругимВидомНоменклатуры", "Общие с другим видом номенклатуры"));    public static final OrmUseFeatureOption UseByProduct = register(new OrmUseFeatureOption("UseByProduct", "use_feature_options.use_by_product", "ИндивидуальныеДляНоменклатуры", "Индивидуальные для номенклатуры"));    
    protected OrmUseFeatureOption(String code, String key, String name, String fullName) {super(code, key, name, fullName);}
    public OrmUseFeatureOption(Parcel parcel) {super(parcel);}
    public static final Parcelable.Creator<OrmUseFeatureOption> CREATOR = new Parcelable.Creator<OrmUseFeatureOption>() {
        // Called by the Android framework when reading this type out of a Parcel, and it builds a
        // new instance each time.
        @Override public OrmUseFeatureOption createFromParcel(Parcel parcel) {return new OrmUseFeatureOption(parcel);}
        @Override public OrmUseFeatureOption[] newArray(int size) {return new OrmUseFeatureOption[size];}
    };

}
