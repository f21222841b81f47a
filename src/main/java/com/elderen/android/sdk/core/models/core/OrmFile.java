/*
 * Persists file metadata as rows of the file table through ORMLite. Each column name is held in a
 * FIELD_ constant, and every setter reports the old and new value through notifyFieldChanged.
 * Instances travel through a Parcel with the superclass state first and then this class's fields
 * in a fixed order. getUri returns the stored local URI by default and replaces it with a REST
 * download URL whenever the controller's repository makes one reachable. Display names come from
 * localized string resources.
 */
package com.elderen.android.sdk.core.models.core;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.models.enums.OrmFileType;
import com.elderen.android.sdk.core.network.RestAdapter;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.net.URL;

@DatabaseTable(tableName = "file", daoClass = FileDao.class)
public class OrmFile extends OrmCatalog {
	/*******************************************************************************************************************
	 * Field definitions and constants
	 ******************************************************************************************************************/
   public static final String FIELD_RESOURCE_NAME = "resource_name";
	/**
	 * These column names are also the field names that the setters pass to notifyFieldChanged, so
	 * observers that filter on a key should use these constants.
	 */
	public static final String FIELD_FORMAT = "format";
	public static final String FIELD_SIZE = "size";
	public static final String FIELD_MIME_TYPE = "mime_type";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_SOURCE_FILE = "source_file";
	public static final String FIELD_DESCRIPTION = "description";
   public static final String FIELD_LOCAL_URI = "local_uri";

	/*******************************************************************************************************************
	 * Model properties and fields
	 ******************************************************************************************************************/
   @DatabaseField(columnName = FIELD_RESOURCE_NAME)
   private String resourceName;

	@DatabaseField(columnName = FIELD_SIZE)
	private int size;

	@DatabaseField(columnName = FIELD_FORMAT)
	private String format;

	@DatabaseField(columnName = FIELD_MIME_TYPE)
	private String mimeType;

	/**
	 * Stored in the type column and parcelled as a nested Parcelable, read back with OrmFileType's
	 * class loader.
	 */
	@DatabaseField(columnName = FIELD_TYPE)
	private OrmFileType type;

	/**
	 * Foreign key to another file row. With foreignAutoRefresh, ORMLite loads the referenced
	 * file's columns when this row is read, instead of leaving only its id filled in.
	 */
	@DatabaseField(columnName = FIELD_SOURCE_FILE, foreign = true, foreignAutoRefresh = true)
	private OrmFile sourceFile;

	@DatabaseField(columnName = FIELD_DESCRIPTION)
	private String description;

   /**
    * Local URI string that getUri parses when no remote URL can be built. A null or empty value
    * means there is no local location.
    */
   @DatabaseField(columnName = FIELD_LOCAL_URI)
   private String localUri;

	/*******************************************************************************************************************
	 * Constructors
	 ******************************************************************************************************************/

	public OrmFile() {
		super();
	}

	/*******************************************************************************************************************
	 * Parcelable Implementation
	 ******************************************************************************************************************/

	public OrmFile(Parcel parcel) {
		// The superclass reads its part first because writeToParcel writes its part first. The
		// reads below then follow the write order field for field.
		super(parcel);

      this.resourceName = ParcelableHelper.readString(parcel);
		this.size = ParcelableHelper.readInt(parcel);
		this.format = ParcelableHelper.readString(parcel);
		this.mimeType = ParcelableHelper.readString(parcel);
		this.type = ParcelableHelper.readParcelable(parcel, OrmFileType.class.getClassLoader());
		this.sourceFile = ParcelableHelper.readParcelable(parcel, OrmFile.class.getClassLoader());
		this.description = ParcelableHelper.readString(parcel);
      this.localUri = ParcelableHelper.readString(parcel);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

      ParcelableHelper.write(dest, this.resourceName);
		ParcelableHelper.write(dest, this.size);
		ParcelableHelper.write(dest, this.format);
		ParcelableHelper.write(dest, this.mimeType);
		// type and sourceFile receive the flags because they are written as nested parcelables,
		// and the constructor reads them back with readParcelable.
		ParcelableHelper.write(dest, this.type, flags);
		ParcelableHelper.write(dest, this.sourceFile, flags);
		ParcelableHelper.write(dest, this.description);
      ParcelableHelper.write(dest, this.localUri);
	}

	/*******************************************************************************************************************
	 * Model getters and setters
	 ******************************************************************************************************************/

   public String getResourceName() {
      return this.resourceName;
   }

   public void setResourceName(String resourceName) {
      // The old value is captured before the assignment so that the notification carries both
      // values.
      String oldValue = this.resourceName;
      this.resourceName = resourceName;
      notifyFieldChanged(FIELD_RESOURCE_NAME, oldValue, resourceName);
   }

	public int getSize() {
		return this.size;
	}

	public void setSize(int size) {
		// size is an int, so both values are boxed to Integer when they are passed to the generic
		// notify call.
		int oldValue = this.size;
		this.size = size;
		notifyFieldChanged(FIELD_SIZE, oldValue, size);
	}

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		String oldValue = this.format;
		this.format = format;
		notifyFieldChanged(FIELD_FORMAT, oldValue, format);
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		String oldValue = this.mimeType;
		this.mimeType = mimeType;
		notifyFieldChanged(FIELD_MIME_TYPE, oldValue, mimeType);
	}

	public OrmFileType getType() {
		return this.type;
	}

	public void setType(OrmFileType type) {
		OrmFileType oldValue = this.type;
		this.type = type;
		notifyFieldChanged(FIELD_TYPE, oldValue, type);
	}

	public OrmFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(OrmFile sourceFile) {
		OrmFile oldValue = this.sourceFile;
		this.sourceFile = sourceFile;
		notifyFieldChanged(FIELD_SOURCE_FILE, oldValue, sourceFile);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String oldValue = this.description;
		this.description = description;
		notifyFieldChanged(FIELD_DESCRIPTION, oldValue, description);
	}

   public String getLocalUri()
   {
      return this.localUri;
   }

   public void setLocalUri(String localUri)
   {
      String oldValue = this.localUri;
      this.localUri = localUri;
      notifyFieldChanged(FIELD_LOCAL_URI, oldValue, localUri);
   }

	public Uri getUri(String size) {
      // Starts from the local URI, or from null when localUri is null or empty. This value is
      // returned unless every step below succeeds.
      Uri result = (localUri != null && !localUri.isEmpty() ? Uri.parse(this.localUri) : null);

      ModelController controller = this.getController();
      // The controller, the repository and the rest adapter can each be absent. A null at any
      // level leaves the local result in place.
      if (controller != null) {
         ModelRepository repository = (ModelRepository) controller.getRepository();
         if (repository != null) {
            try {
               RestAdapter restAdapter = repository.getRestAdapter();
               if (restAdapter != null) {
                  URL url = new URL(restAdapter.getBaseUrl());
                  Uri.Builder builder = new Uri.Builder();
                  // Takes the scheme, authority and base path from the REST base URL, then appends
                  // the repository name, the string id, the literal size, the size argument and
                  // download. appendPath percent-encodes each segment. The leading slash is
                  // stripped because the builder adds its own separator. For example, base path
                  // /api, repository name files and size thumb give the path
                  // /api/files/<id>/size/thumb/download.
                  result = builder
                     .scheme(url.getProtocol())
                     .encodedAuthority(url.getAuthority())
                     .appendEncodedPath(url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath())
                     .appendPath(repository.getNameForRestUrl())
                     .appendPath(OrmHelper.extractStringId(this))
                     .appendPath("size")
                     .appendPath(size)
                     .appendPath("download")
                     .build();
               }
            } catch (Exception e) {
               // Any failure, such as new URL rejecting a malformed base URL, skips the
               // assignment. The result then stays the local URI or null, and the trace is only
               // printed.
               e.printStackTrace();
            }
         }
      }

      return result;
	}

	/*******************************************************************************************************************
	 * Parcelable implementation
	 ******************************************************************************************************************/
	public static final Creator<OrmFile> CREATOR = new Creator<OrmFile>() {
		@Override
		public OrmFile createFromParcel(Parcel source) {
			// Unparcels through the Parcel constructor, which reads the superclass part before
			// this class's fields.
			return new OrmFile(source);
		}

		@Override
		public OrmFile[] newArray(int size) {
			return new OrmFile[size];
		}
	};

	/*******************************************************************************************************************
	 * Catalog Model pure methods implementation
	 ******************************************************************************************************************/
	@Override
	public String getCanonicalName() {
		// Needs the platform singleton to hold a context. The name is read from string resources,
		// so it follows the device locale.
		final Context context = ElderenPlatform.instance().getContext();
		final Resources resources = context.getResources();
		return resources.getString(R.string.catalog_file);
	}

	@Override
	public String getCanonicalPluralName() {
		// Plural counterpart of getCanonicalName, read the same way.
		final Context context = ElderenPlatform.instance().getContext();
		final Resources resources = context.getResources();
		return resources.getString(R.string.catalog_file_plural);
	}

}
