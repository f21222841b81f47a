/*
 * Maps one fiscal operation record to a row of the "fiscal_operation" table through ORMLite and
 * lets it pass between Android components as a Parcelable. The base document and the operation
 * object are not ORMLite foreign columns. Each is held as a pair of a model name string and a
 * UUID, so any document or catalog class can be referenced. The object itself sits in a field with
 * no column, filled by a setter, by the parcel, or on demand through ProjectHelper from the name
 * and id. Every setter reports the old and new value through notifyFieldChanged, and the parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Регистр сведений "Фискальные операции".
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = FiscalOperationDao.class, tableName = "fiscal_operation")
@ModelConfig(owners = { OrmCheck.class, OrmSalesReport.class, OrmCashRegisterShift.class })
public class OrmFiscalOperation extends OrmInformationRegister {

	// Column names, also passed to notifyFieldChanged as the field keys by the setters below, so a
	// rename changes both the table schema and the key that listeners receive.
	public static final String FIELD_RECORD_ID = "record_id";
	public static final String FIELD_ORGANIZATION = "organization";
	public static final String FIELD_TAXATION_TYPE = "taxation_type";
	public static final String FIELD_FISCAL_DOCUMENT_NUMBER = "fiscal_document_number";
	public static final String FIELD_FISCAL_DOCUMENT_SIGN = "fiscal_document_sign";
	public static final String FIELD_FISCAL_DOCUMENT_DATE_TIME = "fiscal_document_date_time";
	public static final String FIELD_FISCAL_RECEIPT_NUMBER = "fiscal_receipt_number";
	public static final String FIELD_SHIFT_NUMBER = "shift_number";
	public static final String FIELD_FN_NUMBER = "fn_number";
	public static final String FIELD_REGISTRATION_NUMBER = "registration_number";
	public static final String FIELD_FNS_URL = "fns_url";
	public static final String FIELD_DOCUMENT_BASE_TYPE = "document_base_type";
	public static final String FIELD_DOCUMENT_BASE_ID = "document_base_id";
	public static final String FIELD_OPERATION_OBJECT_TYPE = "operation_object_type";
	public static final String FIELD_OPERATION_OBJECT_ID = "operation_object_id";
	public static final String FIELD_TOTAL = "total";

	// Android builds instances from a parcel through this creator, which delegates to the parcel
	// constructor.
	public static final Parcelable.Creator<OrmFiscalOperation> CREATOR = new Parcelable.Creator<OrmFiscalOperation>() {

		@Override
		public OrmFiscalOperation createFromParcel(Parcel source) {
			return new OrmFiscalOperation(source);
		}

		@Override
		public OrmFiscalOperation[] newArray(int size) {
			return new OrmFiscalOperation[size];
		}

	};

	// recordId, documentBaseId and operationObjectId are the three fields marked as register
	// dimensions, and each is an indexed UUID column.
	@DatabaseField(columnName = FIELD_RECORD_ID, index = true, dataType = DataType.UUID)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private UUID recordId;
	// Holds the simple class name written by setDocumentBase(T), and ProjectHelper.parseModelName
	// turns it back into a class, so a value set by hand must be a name that lookup accepts.
	@DatabaseField(columnName = FIELD_DOCUMENT_BASE_TYPE, index = true)
	private String documentBaseType;
	@DatabaseField(columnName = FIELD_DOCUMENT_BASE_ID, index = true, dataType = DataType.UUID)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private UUID documentBaseId;
	// Has no @DatabaseField, so it is never stored; it only caches the object that
	// documentBaseType and documentBaseId point to.
	private OrmDocument documentBase;
	@DatabaseField(columnName = FIELD_OPERATION_OBJECT_TYPE, index = true)
	private String operationObjectType;
	@DatabaseField(columnName = FIELD_OPERATION_OBJECT_ID, index = true, dataType = DataType.UUID)
	@com.elderen.android.sdk.core.database.annotations.Property(dimension = true)
	private UUID operationObjectId;
	// Not a column either; it caches the catalog object named by operationObjectType and
	// operationObjectId, the same way documentBase does.
	private OrmCatalog operationObject;
	// Stored as a foreign key, and foreignAutoRefresh makes ORMLite load the organization row
	// whenever this record is read.
	@DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true)
	private OrmOrganization organization;
	@DatabaseField(columnName = FIELD_TAXATION_TYPE)
	private OrmTaxationType taxationType;
	@DatabaseField(columnName = FIELD_FISCAL_DOCUMENT_NUMBER)
	private long fiscalDocumentNumber;
	@DatabaseField(columnName = FIELD_FISCAL_DOCUMENT_SIGN)
	private String fiscalDocumentSign;
	@DatabaseField(columnName = FIELD_FISCAL_DOCUMENT_DATE_TIME)
	private DateTime fiscalDocumentDateTime;
	@DatabaseField(columnName = FIELD_FISCAL_RECEIPT_NUMBER)
	private long fiscalReceiptNumber;
	@DatabaseField(columnName = FIELD_SHIFT_NUMBER)
	private long shiftNumber;
	@DatabaseField(columnName = FIELD_FN_NUMBER)
	private String fnNumber;
	@DatabaseField(columnName = FIELD_REGISTRATION_NUMBER)
	private String registrationNumber;
	@DatabaseField(columnName = FIELD_FNS_URL)
	private String fnsUrl;
	// Starts at ZERO so a new record never has a null total before setTotal is called.
	@DatabaseField(columnName = FIELD_TOTAL)
	private OrmCurrencyNumber total = OrmCurrencyNumber.ZERO;

	public OrmFiscalOperation() {
		super();
	}

	// Superclass state is read first, then each field in the same sequence that writeToParcel
	// uses; any mismatch shifts every later read.
	public OrmFiscalOperation(Parcel source) {
		super(source);
		documentBaseType = ParcelableHelper.readString(source);
		documentBaseId = ParcelableHelper.readUuid(source);
		// The declared type OrmDocument does not say which concrete class was written, so the
		// stored type name (read just before) is resolved to a class to get its class loader. A
		// null or unknown name leaves the loader null.
		ClassLoader documentBaseClassLoader = null;
		if (documentBaseType != null) {
			Class<?> documentBaseClass = ProjectHelper.instance().parseModelName(documentBaseType);
			if (documentBaseClass != null) {
				documentBaseClassLoader = documentBaseClass.getClassLoader();
			}
		}
		documentBase = ParcelableHelper.readParcelable(source, documentBaseClassLoader);
		operationObjectType = ParcelableHelper.readString(source);
		operationObjectId = ParcelableHelper.readUuid(source);
		// Same class loader lookup as for documentBase, driven by operationObjectType.
		ClassLoader operationObjectClassLoader = null;
		if (operationObjectType != null) {
			Class<?> operationObjectClass = ProjectHelper.instance().parseModelName(operationObjectType);
			if (operationObjectClass != null) {
				operationObjectClassLoader = operationObjectClass.getClassLoader();
			}
		}
		operationObject = ParcelableHelper.readParcelable(source, operationObjectClassLoader);
		recordId = ParcelableHelper.readUuid(source);
		organization = ParcelableHelper.readParcelable(source, OrmOrganization.class.getClassLoader());
		taxationType = ParcelableHelper.readParcelable(source, OrmTaxationType.class.getClassLoader());
		fiscalDocumentNumber = ParcelableHelper.readLong(source);
		fiscalDocumentSign = ParcelableHelper.readString(source);
		fiscalDocumentDateTime = ParcelableHelper.readDate(source);
		fiscalReceiptNumber = ParcelableHelper.readLong(source);
		shiftNumber = ParcelableHelper.readLong(source);
		fnNumber = ParcelableHelper.readString(source);
		registrationNumber = ParcelableHelper.readString(source);
		fnsUrl = ParcelableHelper.readString(source);
		total = ParcelableHelper.readCurrency(source);
	}

	// Each type name is written before its object so that the parcel constructor can pick a class
	// loader before it unparcels that object. A new field must go at the same position here and in
	// the constructor.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, documentBaseType);
		ParcelableHelper.write(dest, documentBaseId);
		ParcelableHelper.write(dest, documentBase, flags);
		ParcelableHelper.write(dest, operationObjectType);
		ParcelableHelper.write(dest, operationObjectId);
		ParcelableHelper.write(dest, operationObject, flags);
		ParcelableHelper.write(dest, recordId);
		ParcelableHelper.write(dest, organization, flags);
		ParcelableHelper.write(dest, taxationType, flags);
		ParcelableHelper.write(dest, fiscalDocumentNumber);
		ParcelableHelper.write(dest, fiscalDocumentSign);
		ParcelableHelper.write(dest, fiscalDocumentDateTime);
		ParcelableHelper.write(dest, fiscalReceiptNumber);
		ParcelableHelper.write(dest, shiftNumber);
		ParcelableHelper.write(dest, fnNumber);
		ParcelableHelper.write(dest, registrationNumber);
		ParcelableHelper.write(dest, fnsUrl);
		ParcelableHelper.write(dest, total);
	}

	public String getDocumentBaseType() {
		return documentBaseType;
	}

	public UUID getDocumentBaseId() {
		return documentBaseId;
	}

	// Returns the cached object if there is one. Otherwise, when both type and id are set, it
	// resolves the class by name, asks ProjectHelper for its DAO, loads the row by id and caches
	// it. It returns null if the type or id is null, the class or DAO is not found, or no row
	// matches; a null result is not cached, so the next call queries again. T is chosen by the
	// caller and the cast is unchecked, so a wrong T fails only where the caller uses the result.
	// SQLException from the query propagates.
	@SuppressWarnings("unchecked")
	public <T extends OrmDocument> T getDocumentBase() throws SQLException {
		if (documentBase == null) {
			if (documentBaseType != null && documentBaseId != null) {
				Class<T> documentBaseClass = ProjectHelper.instance().parseModelName(documentBaseType);
				if (documentBaseClass != null) {
					Dao<T, UUID> dao = ProjectHelper.instance().getDao(documentBaseClass);
					if (dao != null) {
						documentBase = dao.queryForId(documentBaseId);
					}
				}
			}
		}
		return (T) documentBase;
	}

	// Keeps the cache, type and id consistent by taking the type and id from the object itself.
	// For example, an OrmCheck with id X sets the type to "OrmCheck" and the id to X, and null
	// clears all three. The old values are captured first so that both notifications carry them.
	public <T extends OrmDocument> void setDocumentBase(T documentBase) {
		UUID oldDocumentBaseId = this.documentBaseId;
		String oldDocumentBaseType = this.documentBaseType;
		this.documentBase = documentBase;
		if (documentBase != null) {
			documentBaseType = documentBase.getClass().getSimpleName();
			documentBaseId = documentBase.getId();
		} else {
			documentBaseType = null;
			documentBaseId = null;
		}
		notifyFieldChanged(FIELD_DOCUMENT_BASE_TYPE, oldDocumentBaseType, documentBaseType);
		notifyFieldChanged(FIELD_DOCUMENT_BASE_ID, oldDocumentBaseId, documentBaseId);
	}

	// Drops the cached object so that the next getDocumentBase loads the row for the new pair.
	// Neither argument is checked here; a name that does not resolve only shows up later as a null
	// from the getter.
	public void setDocumentBase(String documentBaseType, UUID documentBaseId) {
		UUID oldDocumentBaseId = this.documentBaseId;
		String oldDocumentBaseType = this.documentBaseType;
		this.documentBase = null;
		this.documentBaseType = documentBaseType;
		this.documentBaseId = documentBaseId;
		notifyFieldChanged(FIELD_DOCUMENT_BASE_TYPE, oldDocumentBaseType, documentBaseType);
		notifyFieldChanged(FIELD_DOCUMENT_BASE_ID, oldDocumentBaseId, documentBaseId);
	}

	public String getOperationObjectType() {
		return operationObjectType;
	}

	public UUID getOperationObjectId() {
		return operationObjectId;
	}

	// Lazy loader with the same steps and null cases as getDocumentBase, but for a catalog object
	// resolved from operationObjectType and operationObjectId.
	@SuppressWarnings("unchecked")
	public <T extends OrmCatalog> T getOperationObject() throws SQLException {
		if (operationObject == null) {
			if (operationObjectType != null && operationObjectId != null) {
				Class<T> operationObjectClass = ProjectHelper.instance().parseModelName(operationObjectType);
				if (operationObjectClass != null) {
					Dao<T, UUID> dao = ProjectHelper.instance().getDao(operationObjectClass);
					if (dao != null) {
						operationObject = dao.queryForId(operationObjectId);
					}
				}
			}
		}
		return (T) operationObject;
	}

	// Sets the type to the object's simple class name and the id to its id, or clears both along
	// with the cache on null, then notifies with the values captured before the change.
	public <T extends OrmCatalog> void setOperationObject(T operationObject) {
		UUID oldOperationObjectId = this.operationObjectId;
		String oldOperationObjectType = this.operationObjectType;
		this.operationObject = operationObject;
		if (operationObject != null) {
			operationObjectType = operationObject.getClass().getSimpleName();
			operationObjectId = operationObject.getId();
		} else {
			operationObjectType = null;
			operationObjectId = null;
		}
		notifyFieldChanged(FIELD_OPERATION_OBJECT_TYPE, oldOperationObjectType, operationObjectType);
		notifyFieldChanged(FIELD_OPERATION_OBJECT_ID, oldOperationObjectId, operationObjectId);
	}

	// Clears the cached catalog object so the next getOperationObject reloads it from the new type
	// and id.
	public void setOperationObject(String operationObjectType, UUID operationObjectId) {
		UUID oldOperationObjectId = this.operationObjectId;
		String oldOperationObjectType = this.operationObjectType;
		this.operationObject = null;
		this.operationObjectType = operationObjectType;
		this.operationObjectId = operationObjectId;
		notifyFieldChanged(FIELD_OPERATION_OBJECT_TYPE, oldOperationObjectType, operationObjectType);
		notifyFieldChanged(FIELD_OPERATION_OBJECT_ID, oldOperationObjectId, operationObjectId);
	}

	public UUID getRecordId() {
		return recordId;
	}

	public void setRecordId(UUID value) {
		UUID oldValue = recordId;
		recordId = value;
		notifyFieldChanged(FIELD_RECORD_ID, oldValue, value);
	}

	public OrmOrganization getOrganization() {
		return organization;
	}

	public void setOrganization(OrmOrganization value) {
		OrmOrganization oldValue = organization;
		organization = value;
		notifyFieldChanged(FIELD_ORGANIZATION, oldValue, value);
	}

	public OrmTaxationType getTaxationType() {
		return taxationType;
	}

	public void setTaxationType(OrmTaxationType value) {
		OrmTaxationType oldValue = taxationType;
		taxationType = value;
		notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, value);
	}

	public long getFiscalDocumentNumber() {
		return fiscalDocumentNumber;
	}

	public void setFiscalDocumentNumber(long value) {
		long oldValue = fiscalDocumentNumber;
		fiscalDocumentNumber = value;
		notifyFieldChanged(FIELD_FISCAL_DOCUMENT_NUMBER, oldValue, value);
	}

	public String getFiscalDocumentSign() {
		return fiscalDocumentSign;
	}

	public void setFiscalDocumentSign(String value) {
		String oldValue = fiscalDocumentSign;
		fiscalDocumentSign = value;
		notifyFieldChanged(FIELD_FISCAL_DOCUMENT_SIGN, oldValue, value);
	}

	public DateTime getFiscalDocumentDateTime() {
		return fiscalDocumentDateTime;
	}

	public void setFiscalDocumentDateTime(DateTime value) {
		DateTime oldValue = fiscalDocumentDateTime;
		fiscalDocumentDateTime = value;
		notifyFieldChanged(FIELD_FISCAL_DOCUMENT_DATE_TIME, oldValue, value);
	}

	public long getFiscalReceiptNumber() {
		return fiscalReceiptNumber;
	}

	public void setFiscalReceiptNumber(long value) {
		long oldValue = fiscalReceiptNumber;
		fiscalReceiptNumber = value;
		notifyFieldChanged(FIELD_FISCAL_RECEIPT_NUMBER, oldValue, value);
	}

	public long getShiftNumber() {
		return shiftNumber;
	}

	public void setShiftNumber(long value) {
		long oldValue = shiftNumber;
		shiftNumber = value;
		notifyFieldChanged(FIELD_SHIFT_NUMBER, oldValue, value);
	}

	public String getFnNumber() {
		return fnNumber;
	}

	public void setFnNumber(String value) {
		String oldValue = fnNumber;
		fnNumber = value;
		notifyFieldChanged(FIELD_FN_NUMBER, oldValue, value);
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public void setRegistrationNumber(String value) {
		String oldValue = registrationNumber;
		registrationNumber = value;
		notifyFieldChanged(FIELD_REGISTRATION_NUMBER, oldValue, value);
	}

	public String getFnsUrl() {
		return fnsUrl;
	}

	public void setFnsUrl(String value) {
		String oldValue = fnsUrl;
		fnsUrl = value;
		notifyFieldChanged(FIELD_FNS_URL, oldValue, value);
	}

	public OrmCurrencyNumber getTotal() {
		return total;
	}

	// Stores the result of trim() on the value, while the notification carries the argument as
	// passed. A null argument throws NullPointerException at the trim call.
	public void setTotal(OrmCurrencyNumber value) {
		OrmCurrencyNumber oldValue = total;
		total = value.trim();
		notifyFieldChanged(FIELD_TOTAL, oldValue, value);
	}

	/**
	 * Получить представление объекта в строковом формате.
	 * 
	 * @return Строка, содержащая представление объекта.
	 */
	@Override
	public String toString() {
		// Formats as the localized register name, a space, and the fiscal document number, using
		// the default locale.
		return String.format(Locale.getDefault(), "%s %s", getCanonicalName(), fiscalDocumentNumber);
	}

	/**
	 * Получить каноническое имя объекта.
	 * 
	 * @return Каноническое имя объекта.
	 */
	@Override
	public String getCanonicalName() {
		// The localized name is read from the platform context's resources on every call rather
		// than cached.
		return ElderenPlatform.instance().getContext().getString(R.string.register_fiscal_operation);
	}

	/**
	 * Получить множественное каноническое имя объекта.
	 * 
	 * @return Каноническое имя объекта.
	 */
	@Override
	public String getCanonicalPluralName() {
		// Plural form, read from the resources on each call just like the singular form.
		return ElderenPlatform.instance().getContext().getString(R.string.register_fiscal_operation_plural);
	}

}
