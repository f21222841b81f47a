/*
 * Defines a form catalog entry and its input fields as ORMLite-mapped models that can also travel
 * through an Android Parcel. OrmForm holds the form's display texts, a redirect URL and an indexed
 * tag, plus a list of OrmFieldItem rows kept in their own table. getFieldItemList loads that list
 * lazily through the DAO registered for the item class and caches it in the form. Every setter
 * stores the new value and then passes the old and new value, under the column name, to
 * notifyFieldChanged. Each parcel constructor reads values in exactly the order its writeToParcel
 * writes them, after the superclass state, so the two must always change together.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.FormDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.FormFieldItemDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmFormFieldType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;

import org.joda.time.DateTime;

@DatabaseTable(tableName = OrmForm.TABLE_NAME, daoClass = FormDao.class)
public class OrmForm extends OrmCatalog {

    public static final String TABLE_NAME = "form";

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_SUBTITLE = "subtitle";
    public static final String FIELD_SUBMIT_TITLE = "submit_title";
    public static final String FIELD_AFTER_SUBMIT_TITLE = "after_submit_title";
    public static final String FIELD_AFTER_SUBMIT_SUBTITLE = "after_submit_subtitle";
    public static final String FIELD_REDIRECT_URL = "redirect_url";
    public static final String FIELD_TAG = "tag";

    @DatabaseField(columnName = FIELD_TITLE)
    private String title;

    @DatabaseField(columnName = FIELD_SUBTITLE)
    private String subtitle;

    @DatabaseField(columnName = FIELD_SUBMIT_TITLE)
    private String submitTitle;

    @DatabaseField(columnName = FIELD_AFTER_SUBMIT_TITLE)
    private String afterSubmitTitle;

    @DatabaseField(columnName = FIELD_AFTER_SUBMIT_SUBTITLE)
    private String afterSubmitSubtitle;

    @DatabaseField(columnName = FIELD_REDIRECT_URL)
    private String redirectUrl;

    /**
     * index = true makes ORMLite create an index on the tag column when it builds the table, which
     * speeds up lookups that filter forms by tag.
     */
    @DatabaseField(columnName = FIELD_TAG, index = true)
    private String tag;

    /**
     * Not a column of this table: the items live in the OrmFieldItem table, and this field stays
     * null until getFieldItemList or setFieldItemList fills it, or the parcel constructor reads
     * it.
     */
    @DatabaseRelation(relationClass = OrmFieldItem.class, persist = true)
    private OrmCollection<OrmFieldItem> fieldItemList;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows; every field stays
     * null here until the row is loaded or a setter runs.
     */
    public OrmForm() {

    }

    /**
     * Reads the superclass state first, then seven strings, then the item list, mirroring
     * writeToParcel; a new field needs its read and its write added at the same position in both
     * methods.
     */
    public OrmForm(Parcel parcel) {
        super(parcel);

        title = ParcelableHelper.readString(parcel);
        subtitle = ParcelableHelper.readString(parcel);

        submitTitle = ParcelableHelper.readString(parcel);
        afterSubmitTitle = ParcelableHelper.readString(parcel);
        afterSubmitSubtitle = ParcelableHelper.readString(parcel);
        redirectUrl = ParcelableHelper.readString(parcel);
        tag = ParcelableHelper.readString(parcel);

        // OrmFieldItem's class loader is passed so its CREATOR can be found while unparcelling;
        // this form is passed along with it.
        fieldItemList = ParcelableHelper.readParcelableList(parcel, OrmFieldItem.class.getClassLoader(), this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its state first, matching the super(parcel) call that opens the
        // parcel constructor.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, title);
        ParcelableHelper.write(dest, subtitle);

        ParcelableHelper.write(dest, submitTitle);
        ParcelableHelper.write(dest, afterSubmitTitle);
        ParcelableHelper.write(dest, afterSubmitSubtitle);
        ParcelableHelper.write(dest, redirectUrl);
        ParcelableHelper.write(dest, tag);

        // The field is written directly, not through getFieldItemList, so a list that was never
        // loaded is not fetched from the database just to be parcelled.
        ParcelableHelper.write(dest, fieldItemList, flags);
    }

    public String getTitle() {

        return title;
    }

    /**
     * The old value is captured before the assignment so the notification gets both values; there
     * is no equality check, so setting the same value again still notifies.
     */
    public void setTitle(String title) {

        String oldValue = this.title;
        this.title = title;

        notifyFieldChanged(FIELD_TITLE, oldValue, title);
    }

    public String getSubtitle() {

        return subtitle;
    }

    public void setSubtitle(String subtitle) {

        String oldValue = this.subtitle;
        this.subtitle = subtitle;

        notifyFieldChanged(FIELD_SUBTITLE, oldValue, subtitle);
    }

    public String getSubmitTitle() {

        return submitTitle;
    }

    public void setSubmitTitle(String submitTitle) {

        String oldValue = this.submitTitle;
        this.submitTitle = submitTitle;

        notifyFieldChanged(FIELD_SUBMIT_TITLE, oldValue, submitTitle);
    }

    public String getAfterSubmitTitle() {

        return afterSubmitTitle;
    }

    public void setAfterSubmitTitle(String afterSubmitTitle) {

        String oldValue = this.afterSubmitTitle;
        this.afterSubmitTitle = afterSubmitTitle;

        notifyFieldChanged(FIELD_AFTER_SUBMIT_TITLE, oldValue, afterSubmitTitle);
    }

    public String getAfterSubmitSubtitle() {

        return afterSubmitSubtitle;
    }

    public void setAfterSubmitSubtitle(String afterSubmitSubtitle) {

        String oldValue = this.afterSubmitSubtitle;
        this.afterSubmitSubtitle = afterSubmitSubtitle;

        notifyFieldChanged(FIELD_AFTER_SUBMIT_SUBTITLE, oldValue, afterSubmitSubtitle);
    }

    public String getRedirectUrl() {

        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {

        String oldValue = this.redirectUrl;
        this.redirectUrl = redirectUrl;

        notifyFieldChanged(FIELD_REDIRECT_URL, oldValue, redirectUrl);
    }

    public String getTag() {

        return tag;
    }

    public void setTag(String tag) {

        String oldValue = this.tag;
        this.tag = tag;

        notifyFieldChanged(FIELD_TAG, oldValue, tag);
    }

    /**
     * Returns the cached item list, loading it on first use; the result is never null.
     */
    public OrmCollection<OrmFieldItem> getFieldItemList() {

        // Loading only happens when nothing is cached and the form has an id; a form without an id
        // has no rows that could point to it.
        if (fieldItemList == null && getId() != null) {

            try {
                // The DAO is looked up by item class, and its type is not checked.
                ObjectItemDao<OrmForm, OrmFieldItem> dao = ProjectHelper.instance().getDao(OrmFieldItem.class);

                // queryByObject(this) fetches the items that belong to this form, and the result
                // is wrapped in a new OrmCollection that becomes the cache.
                fieldItemList = new OrmCollection<OrmFieldItem>(dao.queryByObject(this));
            } catch (SQLException e) {
                // On a database error the stack trace is printed and the field stays null, so the
                // next step substitutes an empty collection instead of propagating the exception.
                e.printStackTrace();
            }
        }

        // The empty collection is cached too, so later calls never query again. For example, a new
        // form with a null id gets an empty list here, and after the form is saved this getter
        // still returns that same empty list.
        if (fieldItemList == null) {
            fieldItemList = new OrmCollection<>();
        }

        return fieldItemList;
    }

    /**
     * Replaces the cache without calling notifyFieldChanged; passing null makes the next
     * getFieldItemList call reload from the database when the form has an id.
     */
    public void setFieldItemList(OrmCollection<OrmFieldItem> value) {

        fieldItemList = value;
    }

    /**
     * Looks up the localized display name in the string resources of the platform context, so the
     * text follows the device language.
     */
    @Override
    public String getCanonicalName() {

        return ElderenPlatform.instance().getContext().getString(R.string.catalog_form);
    }

    @Override
    public String getCanonicalPluralName() {

        return ElderenPlatform.instance().getContext().getString(R.string.catalog_form_plural);
    }

    /**
     * Android finds this public static field by name to rebuild OrmForm objects from a parcel;
     * newArray only allocates a typed array of the requested size.
     */
    public static final Parcelable.Creator<OrmForm> CREATOR = new Parcelable.Creator<OrmForm>() {

        @Override
        public OrmForm createFromParcel(Parcel parcel) {

            return new OrmForm(parcel);
        }

        @Override
        public OrmForm[] newArray(int size) {

            return new OrmForm[size];
        }
    };

    /**
     * One input field of a form, stored in its own table and read through FormFieldItemDao. It
     * describes the field's type, name, hint and label together with its limits: text length
     * bounds, number bounds, date bounds, whether a date range is asked for, a fixed list of
     * answer options and whether an answer is required.
     */
    @DatabaseTable(tableName = OrmFieldItem.TABLE_NAME, daoClass = FormFieldItemDao.class)
    public static class OrmFieldItem extends OrmObjectItem {

        /**
         * Private, unlike the form's TABLE_NAME, so it is only used by the annotation on this
         * class.
         */
        private static final String TABLE_NAME = "form.field_item";

        public static final String FIELD_FIELD_TYPE = "field_type";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_HINT = "hint";
        public static final String FIELD_LABEL_TEXT = "label_text";
        public static final String FIELD_MIN_TEXT_LENGTH = "min_text_length";
        public static final String FIELD_MAX_TEXT_LENGTH = "max_text_length";
        public static final String FIELD_MIN_NUMBER = "min_number";
        public static final String FIELD_MAX_NUMBER = "max_number";
        public static final String FIELD_MIN_DATE = "min_date";
        public static final String FIELD_MAX_DATE = "max_date";
        public static final String FIELD_DATE_RANGE = "date_range";
        public static final String FIELD_ANSWER_OPTION_LIST = "answer_option_list";
        public static final String FIELD_REQUIRED = "required";

        /**
         * Indexed so queries that select items by field type can use the index.
         */
        @DatabaseField(columnName = FIELD_FIELD_TYPE, index = true)
        private OrmFormFieldType fieldType;

        @DatabaseField(columnName = FIELD_NAME)
        private String name;

        @DatabaseField(columnName = FIELD_HINT)
        private String hint;

        @DatabaseField(columnName = FIELD_LABEL_TEXT)
        private String labelText;

        /**
         * Primitive columns default to 0 (and false for the booleans) when never set, so an unset
         * limit reads as zero, not as null.
         */
        @DatabaseField(columnName = FIELD_MIN_TEXT_LENGTH)
        private int minTextLength;

        @DatabaseField(columnName = FIELD_MAX_TEXT_LENGTH)
        private int maxTextLength;

        @DatabaseField(columnName = FIELD_MIN_NUMBER)
        private long minNumber;

        @DatabaseField(columnName = FIELD_MAX_NUMBER)
        private long maxNumber;

        @DatabaseField(columnName = FIELD_MIN_DATE)
        private DateTime minDate;

        @DatabaseField(columnName = FIELD_MAX_DATE)
        private DateTime maxDate;

        @DatabaseField(columnName = FIELD_DATE_RANGE)
        private boolean dateRange;

        /**
         * DataType.SERIALIZABLE makes ORMLite store the whole array as one serialized column
         * value, not as separate rows, so the options can't be queried one by one.
         */
        @DatabaseField(columnName = FIELD_ANSWER_OPTION_LIST, dataType = DataType.SERIALIZABLE)
        private String[] answerOptionList;

        @DatabaseField(columnName = FIELD_REQUIRED)
        private boolean required;

        public OrmFieldItem() {

        }

        /**
         * The order here (superclass, type, three strings, two ints, two longs, two dates, a
         * boolean, the options, then required) must match writeToParcel exactly.
         */
        public OrmFieldItem(Parcel parcel) {
            super(parcel);

            // The field type is read with its enum's class loader, paired with the write that
            // passes flags.
            fieldType = ParcelableHelper.readParcelable(parcel, OrmFormFieldType.class.getClassLoader());
            name = ParcelableHelper.readString(parcel);
            hint = ParcelableHelper.readString(parcel);
            labelText = ParcelableHelper.readString(parcel);

            minTextLength = ParcelableHelper.readInt(parcel);
            maxTextLength = ParcelableHelper.readInt(parcel);

            minNumber = ParcelableHelper.readLong(parcel);
            maxNumber = ParcelableHelper.readLong(parcel);

            minDate = ParcelableHelper.readDate(parcel);
            maxDate = ParcelableHelper.readDate(parcel);

            dateRange = ParcelableHelper.readBoolean(parcel);

            answerOptionList = ParcelableHelper.readStringArray(parcel);

            required = ParcelableHelper.readBoolean(parcel);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Writes in the same order the parcel constructor reads; moving one line here without
            // moving its read shifts every later value.
            ParcelableHelper.write(dest, fieldType, flags);
            ParcelableHelper.write(dest, name);
            ParcelableHelper.write(dest, hint);
            ParcelableHelper.write(dest, labelText);

            ParcelableHelper.write(dest, minTextLength);
            ParcelableHelper.write(dest, maxTextLength);

            ParcelableHelper.write(dest, minNumber);
            ParcelableHelper.write(dest, maxNumber);

            ParcelableHelper.write(dest, minDate);
            ParcelableHelper.write(dest, maxDate);

            ParcelableHelper.write(dest, dateRange);

            ParcelableHelper.write(dest, answerOptionList);

            ParcelableHelper.write(dest, required);
        }

        public OrmFormFieldType getFieldType() {

            return fieldType;
        }

        public void setFieldType(OrmFormFieldType fieldType) {

            OrmFormFieldType oldValue = this.fieldType;
            this.fieldType = fieldType;

            notifyFieldChanged(FIELD_FIELD_TYPE, oldValue, fieldType);
        }

        public String getName() {

            return name;
        }

        public void setName(String name) {

            String oldValue = this.name;
            this.name = name;

            notifyFieldChanged(FIELD_NAME, oldValue, name);
        }

        public String getHint() {

            return hint;
        }

        public void setHint(String hint) {

            String oldValue = this.hint;
            this.hint = hint;

            notifyFieldChanged(FIELD_HINT, oldValue, hint);
        }

        public String getLabelText() {

            return labelText;
        }

        public void setLabelText(String labelText) {

            String oldValue = this.labelText;
            this.labelText = labelText;

            notifyFieldChanged(FIELD_LABEL_TEXT, oldValue, labelText);
        }

        public int getMinTextLength() {

            return minTextLength;
        }

        public void setMinTextLength(int minTextLength) {

            int oldValue = this.minTextLength;
            this.minTextLength = minTextLength;

            notifyFieldChanged(FIELD_MIN_TEXT_LENGTH, oldValue, minTextLength);
        }

        public int getMaxTextLength() {

            return maxTextLength;
        }

        public void setMaxTextLength(int maxTextLength) {

            int oldValue = this.maxTextLength;
            this.maxTextLength = maxTextLength;

            notifyFieldChanged(FIELD_MAX_TEXT_LENGTH, oldValue, maxTextLength);
        }

        public long getMinNumber() {

            return minNumber;
        }

        public void setMinNumber(long minNumber) {

            Long oldValue = this.minNumber;
            this.minNumber = minNumber;

            notifyFieldChanged(FIELD_MIN_NUMBER, oldValue, minNumber);
        }

        public long getMaxNumber() {

            return maxNumber;
        }

        public void setMaxNumber(long maxNumber) {

            Long oldValue = this.maxNumber;
            this.maxNumber = maxNumber;

            notifyFieldChanged(FIELD_MAX_NUMBER, oldValue, maxNumber);
        }

        public DateTime getMinDate() {

            return minDate;
        }

        public void setMinDate(DateTime minDate) {

            DateTime oldValue = this.minDate;
            this.minDate = minDate;

            notifyFieldChanged(FIELD_MIN_DATE, oldValue, minDate);
        }

        public DateTime getMaxDate() {

            return maxDate;
        }

        public void setMaxDate(DateTime maxDate) {

            DateTime oldValue = this.maxDate;
            this.maxDate = maxDate;

            notifyFieldChanged(FIELD_MAX_DATE, oldValue, maxDate);
        }

        public boolean isDateRange() {

            return dateRange;
        }

        public void setDateRange(boolean dateRange) {

            boolean oldValue = this.dateRange;
            this.dateRange = dateRange;

            notifyFieldChanged(FIELD_DATE_RANGE, oldValue, dateRange);
        }

        /**
         * Returns the stored array itself, so changing its elements alters this item directly and
         * does not go through notifyFieldChanged.
         */
        public String[] getAnswerOptionList() {

            return answerOptionList;
        }

        public void setAnswerOptionList(String[] answerOptionList) {

            String[] oldValue = this.answerOptionList;
            this.answerOptionList = answerOptionList;

            notifyFieldChanged(FIELD_ANSWER_OPTION_LIST, oldValue, answerOptionList);
        }

        public boolean isRequired() {

            return required;
        }

        public void setRequired(boolean required) {

            boolean oldValue = this.required;
            this.required = required;

            notifyFieldChanged(FIELD_REQUIRED, oldValue, required);
        }

        @Override
        public String getCanonicalName() {

            return ElderenPlatform.instance().getContext().getString(R.string.catalog_form_field_item);
        }

        @Override
        public String getCanonicalPluralName() {

            return ElderenPlatform.instance().getContext().getString(R.string.catalog_form_field_item_plural);
        }

        /**
         * Lists and string concatenation show the field's name; an item with no name gives null
         * here.
         */
        @Override
        public String toString() {

            return name;
        }

        /**
         * Lets Android rebuild OrmFieldItem objects, which includes rebuilding the parcelled item
         * list of a form.
         */
        public static final Parcelable.Creator<OrmFieldItem> CREATOR = new Parcelable.Creator<OrmFieldItem>() {

            @Override
            public OrmFieldItem createFromParcel(Parcel parcel) {

                return new OrmFieldItem(parcel);
            }

            @Override
            public OrmFieldItem[] newArray(int size) {

                return new OrmFieldItem[size];
            }
        };
    }
}
