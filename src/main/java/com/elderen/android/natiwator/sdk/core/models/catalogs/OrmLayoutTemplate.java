/*
 * Describes a layout template stored in the layout_template table through LayoutTemplateDao and
 * passable as a Parcelable. It holds the codes of the models the template may be applied to, a
 * foreign reference to the OrmFile holding the template, and a flag marking templates created in
 * the app. The Parcel constructor and writeToParcel must handle targetModelList, templateFile and
 * internal in the same order. Each setter reports its old and new value to notifyFieldChanged
 * under the matching column constant.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LayoutTemplateDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * @description Шаблон отображения
 */

@DatabaseTable(daoClass = LayoutTemplateDao.class, tableName = "layout_template")
public class OrmLayoutTemplate extends OrmCatalog
{
	public static final String						FIELD_INTERNAL					= "internal";
	public static final String						FIELD_TARGET_MODEL_LIST			= "target_model_list";
	public static final String						FIELD_TEMPLATE_FILE				= "template_file";

	public static final Parcelable.Creator<OrmLayoutTemplate>	CREATOR				= new Parcelable.Creator<OrmLayoutTemplate>()
	                                                                                {
		                                                                                @Override
		                                                                                public OrmLayoutTemplate createFromParcel(
		                                                                                        Parcel p)
		                                                                                {
			                                                                                return new OrmLayoutTemplate(
			                                                                                        p);
		                                                                                }

		                                                                                @Override
		                                                                                public OrmLayoutTemplate[] newArray(
		                                                                                        int s)
		                                                                                {
			                                                                                return new OrmLayoutTemplate[s];
		                                                                                }
	                                                                                };

	/**
	 * Indexed column holding the list of model codes this template targets.
	 */
	@DatabaseField(columnName = FIELD_TARGET_MODEL_LIST, index = true)
	private String[]								targetModelList;
	/**
	 * The column holds the OrmFile row's id. foreignAutoRefresh makes ORMLite load the file's own
	 * fields whenever this template is read, which costs an extra query per row.
	 */
	@DatabaseField(columnName = FIELD_TEMPLATE_FILE, foreign = true, foreignAutoRefresh = true)
	private OrmFile									templateFile;
	@DatabaseField(columnName = FIELD_INTERNAL)
	private boolean									internal;

	public OrmLayoutTemplate()
	{
	}

	/**
	 * Read order mirrors writeToParcel: array, file, then flag. The OrmFile class loader is passed
	 * so the nested file object can be rebuilt.
	 */
	public OrmLayoutTemplate(Parcel p)
	{
		super(p);

		targetModelList = ParcelableHelper.readStringArray(p);
		templateFile = ParcelableHelper.readParcelable(p, OrmFile.class.getClassLoader());
		internal = ParcelableHelper.readBoolean(p);
	}

	/**
	 * Writes after the superclass part, in the order the Parcel constructor reads. templateFile
	 * receives the caller's flags because it is written as a nested Parcelable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, targetModelList);
		ParcelableHelper.write(dest, templateFile, flags);
		ParcelableHelper.write(dest, internal);
	}

	/**
	 * @return Список кодов моделей к которой возможно применение шаблона
	 */
	public String[] getTargetModelList()
	{
		return targetModelList;
	}

	/**
	 * @param targetModelList
	 *            Список кодов моделей к которой возможно применение шаблона
	 */
	public void setTargetModelList(String[] targetModelList)
	{
		// Only replacing the array through this setter reports a change. The getter returns the
		// stored array itself, so editing its elements in place is not reported.
		String[] old = this.targetModelList;
		this.targetModelList = targetModelList;
		notifyFieldChanged(FIELD_TARGET_MODEL_LIST, old, this.targetModelList);
	}

	/**
	 * @return Файл шаблона отображения
	 */
	public OrmFile getTemplateFile()
	{
		return templateFile;
	}

	/**
	 * @param templateFile
	 *            Файл шаблона отображения
	 */
	public void setTemplateFile(OrmFile templateFile)
	{
		OrmFile old = this.templateFile;
		this.templateFile = templateFile;
		notifyFieldChanged(FIELD_TEMPLATE_FILE, old, this.templateFile);
	}

	/**
	 * @return Признак создания шаблона в приложении
	 */
	public boolean isInternal()
	{
		// Defaults to false for a new instance until a setter, the database or a parcel sets it.
		return internal;
	}

	/**
	 * @param internal
	 *            Признак создания шаблона в приложении
	 */
	public void setInternal(boolean internal)
	{
		boolean old = this.internal;
		this.internal = internal;
		notifyFieldChanged(FIELD_INTERNAL, old, this.internal);
	}

	/**
	 * Needs ElderenPlatform to hold a context, because the name comes from string resources.
	 */
	@Override
	public String getCanonicalName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_layout_template);
	}

	@Override
	public String getCanonicalPluralName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_layout_template_plural);
	}
}
