/*
 * Models a stored answer to a form: a document row linked to a form, to a participant kept as a
 * type-name string plus a UUID, and to a lazily loaded collection of per-field answer items. The
 * participant object itself has no column. getParticipant resolves it on demand by turning the
 * stored type name into a model class through ProjectHelper, querying that class's DAO by id and
 * caching the result. Both the document and its nested item type round-trip through Parcel, so
 * each Parcel constructor must read fields in exactly the order writeToParcel writes them. The
 * form, participant and item setters report old and new values through notifyFieldChanged.
 */
package com.elderen.android.natiwator.sdk.core.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.FormAnswerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.FormAnswerFieldItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(
        daoClass = FormAnswerDao.class,
        tableName = "form_answer"
)
public class OrmFormAnswer extends OrmDocument {

    public static final String FIELD_FORM = "form";
    public static final String FIELD_PARTICIPANT_TYPE = "participant_type";
    public static final String FIELD_PARTICIPANT_ID = "participant_id";

    @DatabaseField(
            columnName = FIELD_FORM,
            foreign = true,
            foreignAutoRefresh = true
    )
    private OrmForm form;

    @DatabaseField(
            columnName = FIELD_PARTICIPANT_TYPE,
            index = true
    )
    private String participantType;

    @DatabaseField(
            columnName = FIELD_PARTICIPANT_ID,
            dataType = DataType.UUID,
            index = true
    )
    private UUID participantId;
    /**
     * In-memory cache of the participant, never stored as a column; only participantType and
     * participantId persist it.
     */
    private OrmModel participant;

    /**
     * Stays null until getFieldItemList loads it or setFieldItemList assigns it.
     */
    @DatabaseRelation(
            relationClass = OrmFieldItem.class,
            persist = true
    )
    private OrmCollection<OrmFieldItem> fieldItemList;

    /**
     * Empty constructor for the ORM to instantiate rows before filling the annotated fields.
     */
    public OrmFormAnswer() {
    }

    public OrmFormAnswer(Parcel in) {
        super(in);
        form = ParcelableHelper.readParcelable(in, OrmForm.class.getClassLoader());
        participantType = ParcelableHelper.readString(in);
        participantId = ParcelableHelper.readUuid(in);

        // The loader stays null when the type is missing or ProjectHelper cannot map it to a
        // class.
        ClassLoader participantClassLoader = null;
        if (participantType != null) {
            Class<?> participantClass = ProjectHelper.instance().parseModelName(participantType);
            if (participantClass != null) {
                participantClassLoader = participantClass.getClassLoader();
            }
        }
        // Must come after participantType is read, because the loader depends on it; it matches
        // the participant write in writeToParcel.
        this.participant = ParcelableHelper.readParcelable(in, participantClassLoader);

        fieldItemList = ParcelableHelper.readParcelableList(in, OrmFieldItem.class.getClassLoader(), this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, and the order below (form, type, id, participant, items) is
        // the order the Parcel constructor reads back.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, form, flags);
        ParcelableHelper.write(dest, participantType);
        ParcelableHelper.write(dest, participantId);
        ParcelableHelper.write(dest, participant, flags);
        ParcelableHelper.write(dest, fieldItemList, flags);
    }

    public static final Parcelable.Creator<OrmFormAnswer> CREATOR = new Parcelable.Creator<OrmFormAnswer>() {
        @Override
        public OrmFormAnswer createFromParcel(Parcel in) {
            return new OrmFormAnswer(in);
        }

        @Override
        public OrmFormAnswer[] newArray(int size) {
            return new OrmFormAnswer[size];
        }
    };

    public OrmForm getForm() {
        return form;
    }

    public void setForm(OrmForm form) {
        OrmForm oldForm = this.form;
        this.form = form;

        notifyFieldChanged(FIELD_FORM, oldForm, form);
    }

    public String getParticipantType() {
        return participantType;
    }

    public UUID getParticipantId() {
        return participantId;
    }

    /**
     * The cast to T is unchecked, so a caller that picks the wrong T gets a ClassCastException
     * where the result is assigned, not here.
     */
    public <T extends OrmModel> T getParticipant() throws SQLException {
        if (this.participant == null) {
            if (this.participantType != null && this.participantId != null) {
                Class<?> participantClass = ProjectHelper.instance().parseModelName(this.participantType);
                if (participantClass != null) {
                    // The DAO is raw because the class is known only at runtime from the stored
                    // type name.
                    Dao participantDao = ProjectHelper.instance().getDao(participantClass);
                    if (participantDao != null) {
                        participant = (OrmModel) participantDao.queryForId(this.participantId);
                    }
                }
            }
        }

        // Returns null when the type or id is missing, the class or DAO cannot be resolved, or no
        // row exists; a null is not cached, so the next call queries again.
        return (T) participant;
    }

    public <T extends OrmModel> void setParticipant(T participant) {
        String oldParticipantType = this.participantType;
        UUID oldParticipantId = this.participantId;

        this.participant = participant;
        if (participant != null) {
            // The stored type is the runtime simple class name, for example "OrmUser" for a
            // participant of class com.example.OrmUser, and getParticipant later parses this name
            // back into a class.
            this.participantType = participant.getClass().getSimpleName();
            this.participantId = participant.getId();
        } else {
            this.participantType = null;
            this.participantId = null;
        }

        // Type is reported before id; both are reported even when unchanged, including when the
        // participant is cleared to null.
        notifyFieldChanged(FIELD_PARTICIPANT_TYPE, oldParticipantType, this.participantType);
        notifyFieldChanged(FIELD_PARTICIPANT_ID, oldParticipantId, this.participantId);
    }

    public void setParticipant(String participantType, UUID participantId) {
        String oldParticipantType = this.participantType;
        UUID oldParticipantId = this.participantId;

        // Dropping the cached object forces the next getParticipant to reload it using the new
        // type and id.
        this.participant = null;
        this.participantType = participantType;
        this.participantId = participantId;

        notifyFieldChanged(FIELD_PARTICIPANT_TYPE, oldParticipantType, participantType);
        notifyFieldChanged(FIELD_PARTICIPANT_ID, oldParticipantId, participantId);
    }

    /**
     * Never returns null. Items are queried only for a document that already has an id. A query
     * failure returns an empty collection that is not cached, so later calls
     * query again.
     */
    public OrmCollection<OrmFieldItem> getFieldItemList() {
        if (fieldItemList == null) {
            // populate fields from db
            if (getId() != null) {
                try {
                    ObjectItemDao objectItemDao = ProjectHelper.instance().getDao(OrmFieldItem.class);
                    fieldItemList = new OrmCollection<>(objectItemDao.queryByObject(this));
                } catch (SQLException e) {
                    e.printStackTrace();
                    return new OrmCollection<>();
                }
            }
        }

        if (fieldItemList == null) {
            fieldItemList = new OrmCollection<>();
        }
        return fieldItemList;
    }

    /**
     * Sends no change notification; passing null makes the next getFieldItemList query the
     * database again.
     */
    public void setFieldItemList(OrmCollection<OrmFieldItem> fieldItemList) {
        this.fieldItemList = fieldItemList;
    }

    @Override
    public String getCanonicalName() {
        // The localized display name comes from app resources through the platform context, so it
        // needs the platform to be initialized.
        return ElderenPlatform.instance().getContext().getString(R.string.document_form_answer);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.document_form_answer_plural);
    }


    /**
     * One row per answered form field, stored in its own table and holding the field definition it
     * answers plus the answer value.
     */
    @DatabaseTable(
            daoClass = FormAnswerFieldItemDao.class,
            tableName = "form_answer.field_item"
    )
    public static class OrmFieldItem extends OrmDocumentItem {

        public static final String FIELD_FIELD_ITEM = "field_item";
        public static final String FIELD_ANSWER = "answer";

        /**
         * Points at the form's own field definition rather than copying it; the index supports
         * looking up answers for a given field.
         */
        @DatabaseField(
                columnName = FIELD_FIELD_ITEM,
                index = true,
                foreign = true,
                foreignAutoRefresh = true
        )
        private OrmForm.OrmFieldItem fieldItem;

        /**
         * Holds the answer value, whatever its type, in a single column.
         */
        @DatabaseField(
                columnName = FIELD_ANSWER
        )
        private OrmPolymorphicProperty answer;

        public OrmFieldItem() {
        }

        public OrmFieldItem(Parcel in) {
            super(in);
            // The read order (super, fieldItem, answer) must mirror writeToParcel below.
            fieldItem = ParcelableHelper.readParcelable(in,
                    OrmForm.OrmFieldItem.class.getClassLoader());
            answer = ParcelableHelper.readParcelable(in,
                    OrmPolymorphicProperty.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Kept in the same order the Parcel constructor reads.
            super.writeToParcel(dest, flags);
            ParcelableHelper.write(dest, fieldItem, flags);
            ParcelableHelper.write(dest, answer, flags);
        }

        public static final Parcelable.Creator<OrmFieldItem> CREATOR = new Parcelable.Creator<OrmFieldItem>() {
            @Override
            public OrmFieldItem createFromParcel(Parcel in) {
                return new OrmFieldItem(in);
            }

            @Override
            public OrmFieldItem[] newArray(int size) {
                return new OrmFieldItem[size];
            }
        };

        public OrmForm.OrmFieldItem getFieldItem() {
            return fieldItem;
        }

        public void setFieldItem(OrmForm.OrmFieldItem fieldItem) {
            OrmForm.OrmFieldItem oldFieldItem = this.fieldItem;
            this.fieldItem = fieldItem;

            // Reports the change even when the same definition is assigned again.
            notifyFieldChanged(FIELD_FIELD_ITEM, oldFieldItem, fieldItem);
        }

        public OrmPolymorphicProperty getAnswer() {
            return answer;
        }

        public void setAnswer(OrmPolymorphicProperty answer) {
            OrmPolymorphicProperty oldAnswer = this.answer;
            this.answer = answer;

            // Old and new values are passed so listeners can compare the previous answer.
            notifyFieldChanged(FIELD_ANSWER, oldAnswer, answer);
        }

        @Override
        public String getCanonicalName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_form_answer_field_item);
        }

        @Override
        public String getCanonicalPluralName() {
            return ElderenPlatform.instance().getContext().getString(R.string.document_form_answer_field_item_plural);
        }

        @Override
        public String toString() {
            // Uses the field definition's name as the label, falling back to the superclass text
            // when no definition is linked.
            if (fieldItem != null) {
                return fieldItem.getName();
            } else {
                return super.toString();
            }
        }
    }
}
