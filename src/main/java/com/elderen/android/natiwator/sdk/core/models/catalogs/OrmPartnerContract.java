/*
 * Maps each row of the partner_contract table, through ORMLite and PartnerContractDao, to a
 * contract between one of our organizations and a partner. The contract carries a price type,
 * currency, status, type, dates, a number, and limits on manual discounts, mark-ups and deferred
 * settlement. Objects are created by ORMLite through the no-argument constructor, or rebuilt from
 * an Android Parcel. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, each after the OrmCatalog part. Every setter keeps the previous value and passes it
 * with the new one to the inherited notifyFieldChanged, keyed by the field's column name.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerContractStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerContractType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

/**
 * Договор партнера
 */
@DatabaseTable(daoClass = PartnerContractDao.class, tableName = "partner_contract")
public class OrmPartnerContract extends OrmCatalog {
	/**
	 * Each FIELD_ constant is used twice: as the ORMLite column name in the annotations below and
	 * as the key each setter passes to notifyFieldChanged. Renaming one changes both the table
	 * schema and that key.
	 */
	public final static String FIELD_TYPE = "type";
	public final static String FIELD_ORGANIZATION = "organization";
	public final static String FIELD_PARTNER = "partner";
	public final static String FIELD_PRICE_TYPE = "price_type";
	public final static String FIELD_CONTRACT = "contract";
	public final static String FIELD_CURRENCY = "currency";
	public final static String FIELD_STATUS = "status";
	public final static String FIELD_ACCOUNTING_METHOD = "accounting_method";
	public final static String FIELD_STANDART = "standart";
	public final static String FIELD_CONTRACT_DATE = "contract_date";
	public final static String FIELD_CONTRACT_NUMBER = "contract_number";
	public final static String FIELD_STARTED_AT = "started_at";
	public final static String FIELD_EXPIRED_AT = "expired_at";
	public final static String FIELD_LIMIT_MANUAL_DISCOUNT = "limit_manual_discount";
	public final static String FIELD_MANUAL_DISCOUNT_LIMIT = "manual_discount_limit";
	public final static String FIELD_MANUAL_MARK_UP_LIMIT = "manual_mark_up_limit";
	public final static String FIELD_CONTROL_SETTLEMENT_AMOUNT = "control_settlement_amount";
	public final static String FIELD_SETTLEMENT_AMOUNT_LIMIT = "settlement_amount_limit";
	public final static String FIELD_CONTROL_SETTLEMENT_NUMBER_OF_DAYS = "control_settlement_number_of_days";
	public final static String FIELD_SETTLEMENT_NUMBER_OF_DAYS_LIMIT = "settlement_number_of_days_limit";

	/**
	 * Наша организация
	 */
	@DatabaseField(columnName = FIELD_ORGANIZATION, foreign = true, foreignAutoRefresh = true, index = true)
	private OrmOrganization organization;

	/**
	 * Партнер
	 */
	@DatabaseField(columnName = FIELD_PARTNER, foreign = true, foreignAutoRefresh = true, index = true)
	private OrmPartner partner;

	/**
	 * Тип цен
	 */
	@DatabaseField(columnName = FIELD_PRICE_TYPE, foreign = true, foreignAutoRefresh = true)
	private OrmPriceType priceType;

	/**
	 * Связанный договор
	 */
	@DatabaseField(columnName = FIELD_CONTRACT, foreign = true, foreignAutoRefresh = true)
	private OrmPartnerContract contract;

	/**
	 * Валюта
	 */
	@DatabaseField(columnName = FIELD_CURRENCY, foreign = true, foreignAutoRefresh = true)
	private OrmCurrency currency;

	/**
	 * Статус данного договора
	 */
	@DatabaseField(columnName = FIELD_STATUS)
	private OrmPartnerContractStatus status;

	/**
	 * Тип договора
	 */
	@DatabaseField(columnName = FIELD_TYPE)
	private OrmPartnerContractType type;

	/**
	 * Метод учета взаиморасчетов
	 */
	@DatabaseField(columnName = FIELD_ACCOUNTING_METHOD)
	private OrmPartnerSettlementAccountingMethod accountingMethod;

	/**
	 * По умолчанию
	 */
	@DatabaseField(columnName = FIELD_STANDART)
	private boolean standart;

	/**
	 * Дата договора
	 */
	@DatabaseField(columnName = FIELD_CONTRACT_DATE)
	private DateTime contractDate;

	/**
	 * Номер договора
	 */
	@DatabaseField(columnName = FIELD_CONTRACT_NUMBER)
	private String contractNumber;

	/**
	 * Действует с
	 */
	@DatabaseField(columnName = FIELD_STARTED_AT)
	private DateTime startedAt;

	/**
	 * Действует по
	 */
	@DatabaseField(columnName = FIELD_EXPIRED_AT)
	private DateTime expiredAt;

	/**
	 * Лимит ручной скидки
	 */
	@DatabaseField(columnName = FIELD_MANUAL_DISCOUNT_LIMIT)
	private OrmDecimal manualDiscountLimit = OrmDecimal.ZERO;

	/**
	 * Лимит ручной наценки
	 */
	@DatabaseField(columnName = FIELD_MANUAL_MARK_UP_LIMIT)
	private OrmDecimal manualMarkUpLimit = OrmDecimal.ZERO;

	/**
	 * Ограничивать ручную скидку
	 */
	@DatabaseField(columnName = FIELD_LIMIT_MANUAL_DISCOUNT)
	private boolean limitManualDiscount;

	/**
	 * Контролировать сумму отсрочки
	 */
	@DatabaseField(columnName = FIELD_CONTROL_SETTLEMENT_AMOUNT)
	private boolean controlSettlementAmount;

	/**
	 * Лимит суммы отсрочки
	 */
	@DatabaseField(columnName = FIELD_SETTLEMENT_AMOUNT_LIMIT)
	private OrmCurrencyNumber settlementAmountLimit = OrmCurrencyNumber.ZERO;

	/**
	 * Контролировать срок отсрочки
	 */
	@DatabaseField(columnName = FIELD_CONTROL_SETTLEMENT_NUMBER_OF_DAYS)
	private boolean controlSettlementNumberOfDays;

	/**
	 * Лимит срока отсрочки
	 */
	@DatabaseField(columnName = FIELD_SETTLEMENT_NUMBER_OF_DAYS_LIMIT)
	private OrmDecimal settlementNumberOfDaysLimit = OrmDecimal.ZERO;

	/**
	 * Конструктор для инициализации из БД
	 */
	public OrmPartnerContract() {
		// ORMLite needs a no-argument constructor to build rows by reflection. Field initializers
		// still run, so a contract created in code starts with the two decimal limits, the days
		// limit and the amount limit at ZERO, the flags false and the references null.
		super();
	}

	/**
	 * Rebuilds a contract from a Parcel produced by writeToParcel. super(in) must come first
	 * because the OrmCatalog fields are written first. Each read then consumes exactly the value
	 * written at the same position. Adding, removing or reordering a read without the same change
	 * in writeToParcel shifts every later read onto the wrong data.
	 */
	public OrmPartnerContract(Parcel in) {
		super(in);

		// Each reference and enum is read with the class loader of its own declared type, so the
		// nested Parcelable can be instantiated.
		this.organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
		this.partner = ParcelableHelper.readParcelable(in, OrmPartner.class.getClassLoader());
		this.priceType = ParcelableHelper.readParcelable(in, OrmPriceType.class.getClassLoader());
		this.contract = ParcelableHelper.readParcelable(in, OrmPartnerContract.class.getClassLoader());
		this.currency = ParcelableHelper.readParcelable(in, OrmCurrency.class.getClassLoader());
		this.status = ParcelableHelper.readParcelable(in, OrmPartnerContractStatus.class.getClassLoader());
		this.type = ParcelableHelper.readParcelable(in, OrmPartnerContractType.class.getClassLoader());
		this.accountingMethod = ParcelableHelper.readParcelable(in, OrmPartnerSettlementAccountingMethod.class.getClassLoader());
		this.standart = ParcelableHelper.readBoolean(in);
		this.contractDate = ParcelableHelper.readDate(in);
		this.contractNumber = ParcelableHelper.readString(in);
		this.startedAt = ParcelableHelper.readDate(in);
		this.expiredAt = ParcelableHelper.readDate(in);
		this.manualDiscountLimit = ParcelableHelper.readDecimal(in);
		this.manualMarkUpLimit = ParcelableHelper.readDecimal(in);
		this.limitManualDiscount = ParcelableHelper.readBoolean(in);
		// The amount limit is the only OrmCurrencyNumber and uses readCurrency, while the other
		// two limits use readDecimal. Each reader must match the writer used at that position in
		// writeToParcel.
		this.settlementAmountLimit = ParcelableHelper.readCurrency(in);
		this.settlementNumberOfDaysLimit = ParcelableHelper.readDecimal(in);
		// Both control flags come after both limits, unlike the declaration order. The wire order
		// is fixed by writeToParcel, not by the order of the fields in the class.
		this.controlSettlementAmount = ParcelableHelper.readBoolean(in);
		this.controlSettlementNumberOfDays = ParcelableHelper.readBoolean(in);
	}

	/**
	 * Writes the OrmCatalog part first, then this class's fields in exactly the order the Parcel
	 * constructor reads them. flags is forwarded only to the reference and enum writes, since the
	 * other overloads take none.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, this.organization, flags);
		ParcelableHelper.write(dest, this.partner, flags);
		ParcelableHelper.write(dest, this.priceType, flags);
		ParcelableHelper.write(dest, this.contract, flags);
		ParcelableHelper.write(dest, this.currency, flags);
		ParcelableHelper.write(dest, this.status, flags);
		ParcelableHelper.write(dest, this.type, flags);
		ParcelableHelper.write(dest, this.accountingMethod, flags);
		// From here on, Java picks the ParcelableHelper.write overload by the static type of each
		// field: boolean, DateTime, String, OrmDecimal or OrmCurrencyNumber. Changing a field's
		// type therefore changes which writer runs, and the matching reader in the constructor
		// must change with it.
		ParcelableHelper.write(dest, this.standart);
		ParcelableHelper.write(dest, this.contractDate);
		ParcelableHelper.write(dest, this.contractNumber);
		ParcelableHelper.write(dest, this.startedAt);
		ParcelableHelper.write(dest, this.expiredAt);
		ParcelableHelper.write(dest, this.manualDiscountLimit);
		ParcelableHelper.write(dest, this.manualMarkUpLimit);
		ParcelableHelper.write(dest, this.limitManualDiscount);
		ParcelableHelper.write(dest, this.settlementAmountLimit);
		ParcelableHelper.write(dest, this.settlementNumberOfDaysLimit);
		ParcelableHelper.write(dest, this.controlSettlementAmount);
		ParcelableHelper.write(dest, this.controlSettlementNumberOfDays);
	}

	/**
	 * Android finds this static field named CREATOR by reflection when unparceling.
	 * createFromParcel delegates to the Parcel constructor, and newArray returns a typed array of
	 * the requested size filled with nulls.
	 */
	public static final Parcelable.Creator<OrmPartnerContract> CREATOR = new Parcelable.Creator<OrmPartnerContract>() {
		public OrmPartnerContract createFromParcel(Parcel source) {
			return new OrmPartnerContract(source);
		}

		public OrmPartnerContract[] newArray(int size) {
			return new OrmPartnerContract[size];
		}
	};

	public OrmOrganization getOrganization() {
		return organization;
	}

	/**
	 * The old value is captured before assignment so notifyFieldChanged receives both. Every
	 * setter below repeats these three steps, and none compares the old and new values before
	 * reporting.
	 */
	public void setOrganization(OrmOrganization organization) {
		OrmOrganization oldValue = this.organization;
		this.organization = organization;
		this.notifyFieldChanged(FIELD_ORGANIZATION, oldValue, organization);
	}

	public OrmPartner getPartner() {
		return partner;
	}

	public void setPartner(OrmPartner partner) {
		OrmPartner oldValue = this.partner;
		this.partner = partner;
		this.notifyFieldChanged(FIELD_PARTNER, oldValue, partner);
	}

	public OrmPriceType getPriceType() {
		return priceType;
	}

	public void setPriceType(OrmPriceType priceType) {
		OrmPriceType oldValue = this.priceType;
		this.priceType = priceType;
		this.notifyFieldChanged(FIELD_PRICE_TYPE, oldValue, priceType);
	}

	public OrmPartnerContract getContract() {
		return contract;
	}

	/**
	 * The linked contract is a row of this same table. Because the reference is declared with
	 * foreignAutoRefresh, ORMLite loads it on query too, and ORMLite caps how many levels such
	 * automatic refreshes chain.
	 */
	public void setContract(OrmPartnerContract contract) {
		OrmPartnerContract oldValue = this.contract;
		this.contract = contract;
		this.notifyFieldChanged(FIELD_CONTRACT, oldValue, contract);
	}

	public OrmCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(OrmCurrency currency) {
		OrmCurrency oldValue = this.currency;
		this.currency = currency;
		this.notifyFieldChanged(FIELD_CURRENCY, oldValue, currency);
	}

	public OrmPartnerContractStatus getStatus() {
		return status;
	}

	public void setStatus(OrmPartnerContractStatus status) {
		OrmPartnerContractStatus oldValue = this.status;
		this.status = status;
		this.notifyFieldChanged(FIELD_STATUS, oldValue, status);
	}

	public OrmPartnerContractType getType() {
		return type;
	}

	public void setType(OrmPartnerContractType type) {
		OrmPartnerContractType oldValue = this.type;
		this.type = type;
		this.notifyFieldChanged(FIELD_TYPE, oldValue, type);
	}

	public OrmPartnerSettlementAccountingMethod getAccountingMethod() {
		return accountingMethod;
	}

	public void setAccountingMethod(OrmPartnerSettlementAccountingMethod accountingMethod) {
		OrmPartnerSettlementAccountingMethod oldValue = this.accountingMethod;
		this.accountingMethod = accountingMethod;
		this.notifyFieldChanged(FIELD_ACCOUNTING_METHOD, oldValue, accountingMethod);
	}

	public boolean isStandart() {
		return standart;
	}

	public void setStandart(boolean standart) {
		boolean oldValue = this.standart;
		this.standart = standart;
		this.notifyFieldChanged(FIELD_STANDART, oldValue, standart);
	}

	public DateTime getContractDate() {
		return contractDate;
	}

	public void setContractDate(DateTime contractDate) {
		DateTime oldValue = this.contractDate;
		this.contractDate = contractDate;
		this.notifyFieldChanged(FIELD_CONTRACT_DATE, oldValue, contractDate);
	}

	public String getContractNumber() {
		return contractNumber;
	}

	public void setContractNumber(String contractNumber) {
		String oldValue = this.contractNumber;
		this.contractNumber = contractNumber;
		this.notifyFieldChanged(FIELD_CONTRACT_NUMBER, oldValue, contractNumber);
	}

	public DateTime getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(DateTime startedAt) {
		DateTime oldValue = this.startedAt;
		this.startedAt = startedAt;
		this.notifyFieldChanged(FIELD_STARTED_AT, oldValue, startedAt);
	}

	public DateTime getExpiredAt() {
		return expiredAt;
	}

	public void setExpiredAt(DateTime expiredAt) {
		DateTime oldValue = this.expiredAt;
		this.expiredAt = expiredAt;
		this.notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, expiredAt);
	}

	public OrmDecimal getManualDiscountLimit() {
		return manualDiscountLimit;
	}

	public void setManualDiscountLimit(OrmDecimal manualDiscountLimit) {
		OrmDecimal oldValue = this.manualDiscountLimit;
		this.manualDiscountLimit = manualDiscountLimit;
		this.notifyFieldChanged(FIELD_MANUAL_DISCOUNT_LIMIT, oldValue, manualDiscountLimit);
	}

	public OrmDecimal getManualMarkUpLimit() {
		return manualMarkUpLimit;
	}

	public void setManualMarkUpLimit(OrmDecimal manualMarkUpLimit) {
		OrmDecimal oldValue = this.manualMarkUpLimit;
		this.manualMarkUpLimit = manualMarkUpLimit;
		this.notifyFieldChanged(FIELD_MANUAL_MARK_UP_LIMIT, oldValue, manualMarkUpLimit);
	}

	public boolean isLimitManualDiscount() {
		return limitManualDiscount;
	}

	public void setLimitManualDiscount(boolean limitManualDiscount) {
		boolean oldValue = this.limitManualDiscount;
		this.limitManualDiscount = limitManualDiscount;
		this.notifyFieldChanged(FIELD_LIMIT_MANUAL_DISCOUNT, oldValue, limitManualDiscount);
	}

	public OrmCurrencyNumber getSettlementAmountLimit() {
		return settlementAmountLimit;
	}

	/**
	 * Stores the result of OrmCurrencyNumber.trim rather than the argument itself. A null argument
	 * throws NullPointerException before the field is assigned or any change is reported.
	 */
	public void setSettlementAmountLimit(OrmCurrencyNumber settlementAmountLimit) {
		OrmCurrencyNumber oldValue = this.settlementAmountLimit;
		this.settlementAmountLimit = settlementAmountLimit.trim();
		this.notifyFieldChanged(FIELD_SETTLEMENT_AMOUNT_LIMIT, oldValue, settlementAmountLimit);
	}

	public OrmDecimal getSettlementNumberOfDaysLimit() {
		return settlementNumberOfDaysLimit;
	}

	/**
	 * The days limit is an OrmDecimal rather than an integer, and it is stored exactly as passed.
	 */
	public void setSettlementNumberOfDaysLimit(OrmDecimal settlementNumberOfDaysLimit) {
		OrmDecimal oldValue = this.settlementNumberOfDaysLimit;
		this.settlementNumberOfDaysLimit = settlementNumberOfDaysLimit;
		this.notifyFieldChanged(FIELD_SETTLEMENT_NUMBER_OF_DAYS_LIMIT, oldValue, settlementNumberOfDaysLimit);
	}

	public boolean isControlSettlementAmount() {
		return controlSettlementAmount;
	}

	public void setControlSettlementAmount(boolean controlSettlementAmount) {
		boolean oldValue = this.controlSettlementAmount;
		this.controlSettlementAmount = controlSettlementAmount;
		this.notifyFieldChanged(FIELD_CONTROL_SETTLEMENT_AMOUNT, oldValue, controlSettlementAmount);
	}

	public boolean isControlSettlementNumberOfDays() {
		return controlSettlementNumberOfDays;
	}

	public void setControlSettlementNumberOfDays(boolean controlSettlementNumberOfDays) {
		boolean oldValue = this.controlSettlementNumberOfDays;
		this.controlSettlementNumberOfDays = controlSettlementNumberOfDays;
		this.notifyFieldChanged(FIELD_CONTROL_SETTLEMENT_NUMBER_OF_DAYS, oldValue, controlSettlementNumberOfDays);
	}

	@Override
	public String getCanonicalName() {
		// The name comes from an Android string resource and follows the device locale. It is
		// looked up through ElderenPlatform's Context on every call, not cached.
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner_contract);
	}

	/**
	 * Plural counterpart of getCanonicalName, read from its own string resource through the same
	 * Context lookup on every call.
	 */
	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner_contract_plural);
	}

}
