/*
 * A Parcelable document item that holds the outcome of a marking-code check as five boolean flags.
 * They cover the stand-alone flag, whether a check was made, its result, whether the estimated
 * status was correct, and a status-info flag. The Parcel constructor and writeToParcel handle the
 * base OrmDocumentItem part first and then the flags in one fixed order. Display names are
 * resolved from string resources through the platform context.
 */
package com.elderen.android.natiwator.sdk.markingcode.models.validation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

public class InfoCheckResult extends OrmDocumentItem {
	/**
	 * All five flags start false when the object is built with the no-arg constructor.
	 */
	private boolean ecrStandAloneFlag;
	private boolean imcCheckFlag;
	private boolean imcCheckResult;
	private boolean imcEstimatedStatusCorrect;
	private boolean imcStatusInfo;

	public InfoCheckResult() {
		super();
	}

	/**
	 * The flags are read in the same order that writeToParcel writes them. Reordering one side
	 * makes each later flag take its neighbour's value.
	 */
	public InfoCheckResult(Parcel in) {
		super(in);
		ecrStandAloneFlag = ParcelableHelper.readBoolean(in);
		imcCheckFlag = ParcelableHelper.readBoolean(in);
		imcCheckResult = ParcelableHelper.readBoolean(in);
		imcEstimatedStatusCorrect = ParcelableHelper.readBoolean(in);
		imcStatusInfo = ParcelableHelper.readBoolean(in);
	}

	/**
	 * Android uses this creator to rebuild instances from a Parcel, through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<InfoCheckResult> CREATOR = new Parcelable.Creator<InfoCheckResult>() {
		@Override
		public InfoCheckResult createFromParcel(Parcel in) {
			return new InfoCheckResult(in);
		}

		@Override
		public InfoCheckResult[] newArray(int size) {
			return new InfoCheckResult[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base part is written first so the read side can take it back with super(in) before
		// the flags.
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, ecrStandAloneFlag);
		ParcelableHelper.write(dest, imcCheckFlag);
		ParcelableHelper.write(dest, imcCheckResult);
		ParcelableHelper.write(dest, imcEstimatedStatusCorrect);
		ParcelableHelper.write(dest, imcStatusInfo);
	}

	public boolean isEcrStandAloneFlag() {
		return ecrStandAloneFlag;
	}

	public void setEcrStandAloneFlag(boolean ecrStandAloneFlag) {
		this.ecrStandAloneFlag = ecrStandAloneFlag;
	}

	public boolean isImcCheckFlag() {
		return imcCheckFlag;
	}

	public void setImcCheckFlag(boolean imcCheckFlag) {
		this.imcCheckFlag = imcCheckFlag;
	}

	public boolean isImcCheckResult() {
		return imcCheckResult;
	}

	public void setImcCheckResult(boolean imcCheckResult) {
		this.imcCheckResult = imcCheckResult;
	}

	public boolean isImcEstimatedStatusCorrect() {
		return imcEstimatedStatusCorrect;
	}

	public void setImcEstimatedStatusCorrect(boolean imcEstimatedStatusCorrect) {
		this.imcEstimatedStatusCorrect = imcEstimatedStatusCorrect;
	}

	public boolean isImcStatusInfo() {
		return imcStatusInfo;
	}

	public void setImcStatusInfo(boolean imcStatusInfo) {
		this.imcStatusInfo = imcStatusInfo;
	}

	/**
	 * Resolves the name from resources via the platform context on each call, so this needs an
	 * initialised ElderenPlatform.
	 */
	@Override
	public String getCanonicalName() {
		return ElderenPlatform.instance().getContext().getString(R.string.model_info_check_result);
	}

	@Override
	public String getCanonicalPluralName() {
		// Same lookup as getCanonicalName, using the plural resource, so it also needs the
		// platform to be initialised.
		return ElderenPlatform.instance().getContext().getString(R.string.model_info_check_result_plural);
	}
}
