/*
 * Catalog entry holding a template text, the model codes it targets and an internal flag, stored
 * in the print_template table through ORMLite. Each setter keeps the old value and passes old and
 * new values to notifyFieldChanged under the matching column name. The object also travels as a
 * Parcelable: the Parcel constructor reads its three fields in the order writeToParcel writes
 * them, after the OrmCatalog part.
 */
package com.elderen.tradeagent.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.core.database.dao.PrintTemplateDao;

/**
 * @description Шаблон печати: текст шаблона Mustache, который PrintTemplateDao заполняет данными
 * документа или отчета.
 */
@DatabaseTable(daoClass = PrintTemplateDao.class, tableName = "print_template")
public class OrmPrintTemplate extends OrmCatalog
{
	/**
	 * The same constants name the database columns and the keys of the change notifications, so a
	 * field's column and its notification share one name.
	 */
	public static final String						FIELD_INTERNAL					= "internal";
	public static final String						FIELD_TARGET_MODEL_LIST			= "target_model_list";
	public static final String						FIELD_TEMPLATE					= "template";

	/**
	 * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel,
	 * so it must keep that name.
	 */
	public static final Parcelable.Creator<OrmPrintTemplate>	CREATOR				= new Parcelable.Creator<OrmPrintTemplate>()
	{
		@Override
		public OrmPrintTemplate createFromParcel(Parcel p)
		{
			return new OrmPrintTemplate(p);
		}

		@Override
		public OrmPrintTemplate[] newArray(int s)
		{
			return new OrmPrintTemplate[s];
		}
	};

	/**
	 * This column is indexed so that lookups by target model list can use the index.
	 */
	@DatabaseField(columnName = FIELD_TARGET_MODEL_LIST, index = true)
	private String[]								targetModelList;
	@DatabaseField(columnName = FIELD_TEMPLATE)
	private String									template;
	@DatabaseField(columnName = FIELD_INTERNAL)
	private boolean									internal;

	public OrmPrintTemplate()
	{
	}

	public OrmPrintTemplate(Parcel p)
	{
		// The superclass part is read first, then the target list, the template and the flag. This
		// is exactly the order writeToParcel writes them, and any mismatch would misread the
		// parcel.
		super(p);

		targetModelList = ParcelableHelper.readStringArray(p);
		template = ParcelableHelper.readString(p);
		internal = ParcelableHelper.readBoolean(p);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Any field added here must be read at the same position in the Parcel constructor.
		super.writeToParcel(dest, flags);

		ParcelableHelper.write(dest, targetModelList);
		ParcelableHelper.write(dest, template);
		ParcelableHelper.write(dest, internal);
	}

	/**
	 * @return Список кодов моделей, к которым применяется шаблон
	 */
	public String[] getTargetModelList()
	{
		return targetModelList;
	}

	public void setTargetModelList(String[] targetModelList)
	{
		String[] old = this.targetModelList;
		this.targetModelList = targetModelList;
		notifyFieldChanged(FIELD_TARGET_MODEL_LIST, old, this.targetModelList);
	}

	/**
	 * @return Текст шаблона
	 */
	public String getTemplate()
	{
		return template;
	}

	public void setTemplate(String template)
	{
		String old = this.template;
		this.template = template;
		notifyFieldChanged(FIELD_TEMPLATE, old, this.template);
	}

	/**
	 * @return Признак создания шаблона в приложении
	 */
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		boolean old = this.internal;
		this.internal = internal;
		notifyFieldChanged(FIELD_INTERNAL, old, this.internal);
	}

	@Override
	public String getCanonicalName()
	{
		// The name resolves through the platform context, so ElderenPlatform must be initialised,
		// and the text follows the current locale.
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_print_template);
	}

	@Override
	public String getCanonicalPluralName()
	{
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_print_template_plural);
	}
}
