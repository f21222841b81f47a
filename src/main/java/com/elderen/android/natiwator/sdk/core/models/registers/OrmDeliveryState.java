/*
 * An ORMLite-mapped information-register record holding the delivery status of a document. It
 * references that document loosely by a model-name string plus a UUID rather than a foreign key,
 * so it can point at any OrmDocument subclass. getDocument loads the document lazily through the
 * DAO that ProjectHelper returns for the model name, and caches the result in a non-persisted
 * field. Both setDocument variants update type and id together and notify changes to both columns.
 * The cached document, if present, is also written into the Parcel, and reading it back uses the
 * class loader of the model class resolved from the stored type name.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.DeliveryStateDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmDeliveryStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(tableName = "delivery_state", daoClass = DeliveryStateDao.class)
public class OrmDeliveryState extends OrmInformationRegister {

	public static final Parcelable.Creator<OrmDeliveryState> CREATOR = new Parcelable.Creator<OrmDeliveryState>() {
		@Override
		public OrmDeliveryState createFromParcel(Parcel source) {
			return new OrmDeliveryState(source);
		}

		@Override
		public OrmDeliveryState[] newArray(int size) {
			return new OrmDeliveryState[size];
		}
	};

    public static final String FIELD_DOCUMENT_TYPE = "document_type";

    /**
     * setDocument(T) fills this with the document's simple class name. getDocument and the Parcel
     * constructor pass it to ProjectHelper.parseModelName to find the model class.
     */
    @DatabaseField(columnName = FIELD_DOCUMENT_TYPE, index = true)
    private String documentType;

    public static final String FIELD_DOCUMENT_ID = "document_id";

    @DatabaseField(columnName = FIELD_DOCUMENT_ID, dataType = DataType.UUID, index = true)
    @Property(dimension = true)
    private UUID documentId;

    private OrmDocument document;

    public static final String FIELD_STATUS = "status";

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmDeliveryStatus status = OrmDeliveryStatus.Created;

	public OrmDeliveryState(){
	}

	/**
	 * documentType must be read before the document, because the class loader for the document is
	 * chosen from it.
	 */
	public OrmDeliveryState(Parcel source) {
		super(source);
        this.documentType = ParcelableHelper.readString(source);
        this.documentId = ParcelableHelper.readUuid(source);
        // the document is read with the class loader of its model class, if known
        Class modelClass;
        ClassLoader classLoader;
        // Falls back to a null class loader when there is no type or the name does not resolve to
        // a model class.
        if (this.documentType != null && (modelClass = ProjectHelper.instance().parseModelName(this.documentType)) != null) {
            classLoader = modelClass.getClassLoader();
        } else {
            classLoader = null;
        }
        this.document = ParcelableHelper.readParcelable(source, classLoader);
        this.status = ParcelableHelper.readParcelable(source, OrmDeliveryStatus.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.documentType);
        ParcelableHelper.write(dest, this.documentId);
        ParcelableHelper.write(dest, this.document, flags);
        ParcelableHelper.write(dest, this.status, flags);
	}


    public String getDocumentType() {
        return documentType;
    }

    public UUID getDocumentId() {
        return documentId;
    }

    /**
     * Queries only when nothing is cached and both type and id are set. If the model class or DAO
     * cannot be found, or no row matches, it returns null and tries again on the next call. A
     * SQLException from queryForId propagates. The cast to T is unchecked, so a caller expecting
     * the wrong subclass gets a ClassCastException at its own assignment.
     */
    public <T extends OrmDocument> T getDocument() throws SQLException {
        if (this.document == null
            && this.documentType != null
            && this.documentId != null) {

            Class modelClass = ProjectHelper.instance().parseModelName(this.documentType);
            if (modelClass != null) {
                Dao dao = ProjectHelper.instance().getDao(modelClass);
                if (dao != null) {
                    this.document = (OrmDocument)dao.queryForId(this.documentId);
                }
            }
        }
        return (T)this.document;
    }

    /**
     * Derives type and id from the document itself, and null clears both. Only the two persisted
     * columns are reported; the cached object is not.
     */
    public <T extends OrmDocument> void setDocument(T value) {
        UUID oldDocumentId = this.documentId;
        String oldDocumentType = this.documentType;
        this.document = value;
        if (this.document != null) {
            this.documentType = this.document.getClass().getSimpleName();
            this.documentId = this.document.getId();
        } else {
            this.documentType = null;
            this.documentId = null;
        }
        this.notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, this.documentType);
        this.notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, this.documentId);
    }

    /**
     * Clears the cache so the next getDocument call loads the record for the new pair. Neither
     * argument is validated.
     */
    public void setDocument(String modelName, UUID id) {
        UUID oldDocumentId = this.documentId;
        String oldDocumentType = this.documentType;
        this.document = null;
        this.documentType = modelName;
        this.documentId = id;
        this.notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, this.documentType);
        this.notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, this.documentId);
    }

    public OrmDeliveryStatus getStatus() {
        return status;
    }

    public void setStatus(OrmDeliveryStatus value) {
        OrmDeliveryStatus oldValue = this.status;
        this.status = value;
        this.notifyFieldChanged(FIELD_STATUS, oldValue, value);
    }

	@Override
	public String getCanonicalName() {
		// Requires ElderenPlatform to hold a context, because names come from string resources.
		return ElderenPlatform.instance().getContext().getString(R.string.register_delivery_state);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.register_delivery_state_plural);
	}

}
