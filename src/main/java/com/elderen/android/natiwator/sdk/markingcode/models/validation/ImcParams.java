/*
 * A Parcelable document item that carries the settings for checking one marking code: the code
 * itself, a processing mode, a type, a barcode, an estimated status and a fractional amount.
 * Parcel data is written and read in one fixed order: the base OrmDocumentItem part first, then
 * the six fields. The display names come from string resources through the platform context.
 */
package com.elderen.android.natiwator.sdk.markingcode.models.validation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public class ImcParams extends OrmDocumentItem {
	private String imc;
	/**
	 * These defaults stay in place only with the no-arg constructor. The Parcel constructor
	 * replaces them with whatever values were written.
	 */
	private int imcModeProcessing = 0;
	private String imcType = "auto";
	private String imcBarcode;
	private String itemEstimatedStatus;
	private String itemFractionalAmount;

	public ImcParams() {
		super();
	}

	/**
	 * The read order must match writeToParcel exactly, with the base fields from super first and
	 * then imc, mode, type, barcode, status and amount. Adding or moving a field on one side only
	 * shifts every later read.
	 */
	public ImcParams(Parcel in) {
		super(in);
		imc = ParcelableHelper.readString(in);
		imcModeProcessing = ParcelableHelper.readInt(in);
		imcType = ParcelableHelper.readString(in);
		imcBarcode = ParcelableHelper.readString(in);
		itemEstimatedStatus = ParcelableHelper.readString(in);
		itemFractionalAmount = ParcelableHelper.readString(in);
	}

	/**
	 * Android uses this to rebuild instances from a Parcel. createFromParcel hands the work to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ImcParams> CREATOR = new Parcelable.Creator<ImcParams>() {
		@Override
		public ImcParams createFromParcel(Parcel in) {
			return new ImcParams(in);
		}

		@Override
		public ImcParams[] newArray(int size) {
			return new ImcParams[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base part is written first, so this class's fields come after it in the same order
		// the Parcel constructor reads them.
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, imc);
		ParcelableHelper.write(dest, imcModeProcessing);
		ParcelableHelper.write(dest, imcType);
		ParcelableHelper.write(dest, imcBarcode);
		ParcelableHelper.write(dest, itemEstimatedStatus);
		ParcelableHelper.write(dest, itemFractionalAmount);
	}

	public String getImc() {
		return imc;
	}

	public void setImc(String imc) {
		this.imc = imc;
	}

	public int getImcModeProcessing() {
		return imcModeProcessing;
	}

	public void setImcModeProcessing(int imcModeProcessing) {
		this.imcModeProcessing = imcModeProcessing;
	}

	public String getImcType() {
		return imcType;
	}

	public void setImcType(String imcType) {
		this.imcType = imcType;
	}

	public String getImcBarcode() {
		return imcBarcode;
	}

	public void setImcBarcode(String imcBarcode) {
		this.imcBarcode = imcBarcode;
	}

	public String getItemEstimatedStatus() {
		return itemEstimatedStatus;
	}

	public void setItemEstimatedStatus(String itemEstimatedStatus) {
		this.itemEstimatedStatus = itemEstimatedStatus;
	}

	public String getItemFractionalAmount() {
		return itemFractionalAmount;
	}

	public void setItemFractionalAmount(String itemFractionalAmount) {
		this.itemFractionalAmount = itemFractionalAmount;
	}

	/**
	 * Looks up the resource on every call through the platform context, so ElderenPlatform must
	 * already be initialised.
	 */
	@Override
	public String getCanonicalName() {
		return ElderenPlatform.instance().getContext().getString(R.string.model_imc_params);
	}

	@Override
	public String getCanonicalPluralName() {
		// Uses the same platform-context lookup as getCanonicalName, but with the plural string
		// resource.
		return ElderenPlatform.instance().getContext().getString(R.string.model_imc_params_plural);
	}
}
