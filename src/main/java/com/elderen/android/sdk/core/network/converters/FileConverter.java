/*
 * Adds file-specific fields to catalog conversion of OrmFile, but only for entries whose element
 * type is ELEMENT; other entries get only the catalog fields. Reading sets each field only when
 * its key is present and not null, and writing emits the same keys.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.enums.OrmFileType;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Converts {@link OrmFile}
 */
public class FileConverter extends OrmCatalogConverter<OrmFile> {

  public FileConverter(ClientHelper clientHelper) {
    super(clientHelper, OrmFile.class);
  }

  @Override
  public OrmFile deserialize(JsonObject source) {
    OrmFile file = super.deserialize(source);

    // Calling equals on getElementType() means the catalog step must leave a non-null element
    // type.
    if (file.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

      JsonElement element = source.get("resourceName");
      if (element != null && !element.isJsonNull()) {
        file.setResourceName(element.getAsString());
      }

      element = source.get("size");
      if (element != null && !element.isJsonNull()) {
        // A non-numeric size makes getAsInt throw.
        file.setSize(element.getAsInt());
      }

      element = source.get("format");
      if (element != null && !element.isJsonNull()) {
        file.setFormat(element.getAsString());
      }

      element = source.get("mimeType");
      if (element != null && !element.isJsonNull()) {
        file.setMimeType(element.getAsString());
      }

      element = source.get("typeId");
      // An empty typeId is skipped instead of being looked up.
      if (element != null && !element.isJsonNull() && !element.getAsString().isEmpty()) {
        file.setType(OrmEnumeration.enumById(OrmFileType.class, element.getAsString()));
      }

      element = source.get("sourceFileId");
      if (element != null && !element.isJsonNull()) {
        // The source file is an unsaved stub carrying only its id; no further fields are loaded.
        OrmFile sourceFile = new OrmFile();
        sourceFile.setId(element.getAsString());
        file.setSourceFile(sourceFile);
      }

      element = source.get("description");
      if (element != null && !element.isJsonNull()) {
        file.setDescription(element.getAsString());
      }
    }

    return file;
  }

  @Override
  public JsonObject serialize(OrmFile file) {
    JsonObject source = super.serialize(file);

    if (file.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

      // Gson's addProperty writes a null string as JSON null, so the string fields are always
      // present in the output.
      source.addProperty("resourceName", file.getResourceName());

      source.addProperty("size", file.getSize());

      source.addProperty("format", file.getFormat());

      source.addProperty("mimeType", file.getMimeType());

      // typeId is omitted entirely when no type is set, unlike the other keys.
      if (file.getType() != null) {
        source.addProperty("typeId", file.getType().getId());
      }

      source.addProperty("sourceFileId", OrmHelper.extractStringId(file.getSourceFile()));

      source.addProperty("description", file.getDescription());
    }

    return source;
  }

}
