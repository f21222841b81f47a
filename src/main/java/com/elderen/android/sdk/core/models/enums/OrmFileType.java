/*
 * Defines the seven predefined file-type values as static constants of an OrmEnumeration subclass,
 * each built with the protected constructor and passed through register while the class
 * initializes. Every value carries a name, a dotted key under "file_types." and two display
 * strings, which are identical for all seven. Unparceling goes through CREATOR and the Parcel
 * constructor, both of which hand the work entirely to the base class, so this class adds no
 * parcel fields of its own.
 */
package com.elderen.android.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

/**
 * Тип файла
 * <p>
 * Перечисление: Изображение, Документ, Архив, Код, Видео, Аудио, Другое
 * <p>
 * Предопределенные
 * <p>
 * 7 записей
 */
public final class OrmFileType extends OrmEnumeration {

    /**
     * Android finds this public static field by name when unparceling; createFromParcel always
     * returns a new object built from the Parcel, never one of the registered constants below.
     */
    public static final Parcelable.Creator<OrmFileType> CREATOR = new Parcelable.Creator<OrmFileType>() {
        public OrmFileType createFromParcel(Parcel source) {
            return new OrmFileType(source);
        }

        public OrmFileType[] newArray(int size) {
            return new OrmFileType[size];
        }
    };
    /**
     * Имя предопределенного значения: Image
     */
    public static final OrmFileType Image = register(new OrmFileType("Image",
            "file_types.image",
            "Изображение",
            "Изображение"));

    /**
     * Имя предопределенного значения: Document
     */
    public static final OrmFileType Document = register(new OrmFileType("Document",
            "file_types.document",
            "Документ",
            "Документ"));

    /**
     * Имя предопределенного значения: Archive
     */
    public static final OrmFileType Archive = register(new OrmFileType("Archive",
            "file_types.archive",
            "Архив",
            "Архив"));

    /**
     * Имя предопределенного значения: Code
     */
    public static final OrmFileType Code = register(new OrmFileType("Code",
            "file_types.code",
            "Код",
            "Код"));

    /**
     * Имя предопределенного значения: Video
     */
    public static final OrmFileType Video = register(new OrmFileType("Video",
            "file_types.video",
            "Видео",
            "Видео"));

    /**
     * Имя предопределенного значения: Audio
     */
    public static final OrmFileType Audio = register(new OrmFileType("Audio",
            "file_types.audio",
            "Аудио",
            "Аудио"));

    /**
     * Имя предопределенного значения: Other
     */
    public static final OrmFileType Other = register(new OrmFileType("Other",
            "file_types.other",
            "Другое",
            "Другое"));

    /**
     * Protected on a final class, so only this class and its package can create values; each key
     * is the name in snake case under "file_types.", for example Image gives "file_types.image".
     */
    protected OrmFileType(String name, String key, String displayValue, String displayValueShort) {
        super(name, key, displayValue, displayValueShort);
    }

    public OrmFileType(Parcel in) {
        super(in);
    }
}
