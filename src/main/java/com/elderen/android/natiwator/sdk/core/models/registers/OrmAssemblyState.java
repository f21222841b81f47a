/*
 * Information register row recording assembly status: an author, a warehouse slot, a document and
 * an OrmAssemblyStatus that starts at Created. The document is stored in the database only as a
 * type name and a UUID. The document object itself is a non-column cache that getDocument fills
 * lazily through the DAO that ProjectHelper resolves, and the two setDocument overloads keep the
 * cache, type and id in step. Parcelling also writes the cached document, so the reader has to
 * restore documentType first to choose the class loader for it.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(tableName = "assembly_state", daoClass = AssemblyStateDao.class)
public class OrmAssemblyState
        extends OrmInformationRegister {

    public static final String FIELD_AUTHOR = "author";

    public static final String FIELD_SLOT = "slot";

    public static final String FIELD_DOCUMENT_TYPE = "document_type";

    public static final String FIELD_DOCUMENT_ID = "document_id";

    public static final String FIELD_STATUS = "status";


    /**
     * Author and slot are indexed foreign references that ORMLite refreshes when the row is
     * loaded.
     */
    @DatabaseField(columnName = FIELD_AUTHOR, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmEmployee author;

    @DatabaseField(columnName = FIELD_SLOT, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouseSlot slot;

    /**
     * Holds the simple class name that setDocument(T) stores, for example "OrmCheck" for an
     * OrmCheck document. ProjectHelper.parseModelName maps it back to a class.
     */
    @DatabaseField(columnName = FIELD_DOCUMENT_TYPE, index = true)
    private String documentType;

    /**
     * Only the id is marked as a register dimension; the type column is indexed but is not a
     * dimension.
     */
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_DOCUMENT_ID, dataType = DataType.UUID, index = true)
    private UUID documentId;

    private OrmDocument document;

    @DatabaseField(columnName = FIELD_STATUS)
    private OrmAssemblyStatus status = OrmAssemblyStatus.Created;


    public static final Parcelable.Creator<OrmAssemblyState> CREATOR = new Parcelable.Creator<OrmAssemblyState>() {
        @Override
        public OrmAssemblyState createFromParcel(Parcel in) {
            return new OrmAssemblyState(in);
        }

        @Override
        public OrmAssemblyState[] newArray(int size) {
            return new OrmAssemblyState[size];
        }
    };

    public OrmAssemblyState() {
        super();
    }

    /**
     * Reads in the order writeToParcel writes: author, slot, type, id, document, status.
     */
    public OrmAssemblyState(Parcel in) {
        super(in);

        author = ParcelableHelper.readParcelable(in, OrmEmployee.class.getClassLoader());
        slot = ParcelableHelper.readParcelable(in, OrmWarehouseSlot.class.getClassLoader());

        documentType = ParcelableHelper.readString(in);
        documentId = ParcelableHelper.readUuid(in);

        // The document is read with the class loader of its model type, if known
        ClassLoader documentClassLoader = null;
        // With no type, or a type that parseModelName cannot resolve, the loader stays null and is
        // passed to readParcelable as is.
        if (documentType != null) {
            Class documentClass =
                    ProjectHelper.instance().parseModelName(documentType);

            if (documentClass != null) {
                documentClassLoader = documentClass.getClassLoader();
            }
        }
        // This read must come after documentType, because the class loader depends on it.
        document = ParcelableHelper.readParcelable(in, documentClassLoader);

        status = ParcelableHelper.readParcelable(in, OrmAssemblyStatus.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, author, flags);
        ParcelableHelper.write(dest, slot, flags);

        ParcelableHelper.write(dest, documentType);
        ParcelableHelper.write(dest, documentId);

        ParcelableHelper.write(dest, document, flags);

        ParcelableHelper.write(dest, status, flags);
    }

    public OrmEmployee getAuthor() {
        return author;
    }

    public void setAuthor(OrmEmployee author) {
        OrmEmployee oldAuthor = this.author;
        this.author = author;
        notifyFieldChanged(FIELD_AUTHOR, oldAuthor, author);
    }

    public OrmWarehouseSlot getSlot() {
        return slot;
    }

    public void setSlot(OrmWarehouseSlot slot) {
        OrmWarehouseSlot oldSlot = this.slot;
        this.slot = slot;
        notifyFieldChanged(FIELD_SLOT, oldSlot, slot);
    }

    public String getDocumentType() {
        return documentType;
    }

    public UUID getDocumentId() {
        return documentId;
    }

    /**
     * Returns the referenced document, loading it lazily through the DAO of its model type.
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmDocument> T getDocument()
            throws SQLException {
        // Loads only when nothing is cached and both type and id are set. An unresolvable type or
        // a missing DAO leaves the result null, and a document that is found is cached so later
        // calls skip the query.
        if (document == null && documentType != null && documentId != null) {
            Class documentClass =
                    ProjectHelper.instance().parseModelName(documentType);

            if (documentClass != null) {
                Dao documentDao = ProjectHelper.instance().getDao(documentClass);

                if (documentDao != null) {
                    // ORMLite's queryForId returns null when no row has that id, so the cache
                    // stays empty and the query runs again on the next call.
                    document = (OrmDocument) documentDao.queryForId(documentId);
                }
            }
        }

        // Unchecked cast: a caller asking for the wrong subtype gets a ClassCastException at its
        // own assignment, not here.
        return (T) document;
    }

    /**
     * Takes the type and id from the document, or clears both for null. Notifications go out for
     * the two columns only, not for the cached object.
     */
    public <T extends OrmDocument> void setDocument(T document) {
        UUID oldDocumentId = documentId;
        final String oldDocumentType = documentType;

        this.document = document;
        if (document != null) {
            documentType = document.getClass().getSimpleName();
            documentId = document.getId();
        } else {
            documentType = null;
            documentId = null;
        }

        notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, documentType);
        notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, documentId);
    }

    /**
     * Drops the cached document so the next getDocument reloads it by the new type and id. For
     * example, setDocument("OrmCheck", id) followed by getDocument queries the DAO for the class
     * that parseModelName returns for "OrmCheck".
     */
    public void setDocument(String type, UUID id) {
        final UUID oldDocumentId = documentId;
        final String oldDocumentType = documentType;

        document = null;
        documentType = type;
        documentId = id;

        notifyFieldChanged(FIELD_DOCUMENT_TYPE, oldDocumentType, type);
        notifyFieldChanged(FIELD_DOCUMENT_ID, oldDocumentId, id);
    }

    public OrmAssemblyStatus getStatus() {
        return status;
    }

    /**
     * The status is parcelled as a Parcelable and stored in its own column; a change notifies
     * under FIELD_STATUS.
     */
    public void setStatus(OrmAssemblyStatus status) {
        OrmAssemblyStatus oldStatus = this.status;
        this.status = status;
        notifyFieldChanged(FIELD_STATUS, oldStatus, status);
    }

    /**
     * Both name methods read Android string resources through the platform context, which must
     * already be available.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance()
                .getContext()
                .getString(R.string.register_assembly_state);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance()
                .getContext()
                .getString(R.string.register_assembly_state_plural);
    }
}
