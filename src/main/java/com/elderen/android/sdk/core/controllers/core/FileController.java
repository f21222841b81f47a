/*
 * Uploads a file record together with its local file and stores the server's answer in the local
 * DAO. upload serializes the record as metadata, attaches the file found at the record's local
 * URI, and saves the first record the repository returns.
 */
package com.elderen.android.sdk.core.controllers.core;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.converters.FileConverter;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.core.network.repositories.FileRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileController extends CatalogController<OrmFile> {

    public FileController(ClientHelper clientHelper,
                          Class<OrmFile> modelClass,
                          CatalogDao<OrmFile> dao,
                          CatalogRepository<OrmFile> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /**
     * Returns null without contacting the server when there is no repository or the local URI is
     * null or empty. It also returns null when the upload yields no records. The metadata JSON key
     * and the file part both use the record's resource name.
     */
    public OrmFile upload(OrmFile item) throws Exception {

        OrmFile responseModel = null;

        FileRepository repository = getRepository();
        if(repository != null) {

            FileConverter converter = ((FileConverter) repository.getConverter());

            HashMap<String, Object> values = new HashMap<>();

            JsonObject bodyJson = new JsonObject();
            JsonObject metaJson = converter.serialize(item);
            bodyJson.add(item.getResourceName(), metaJson);
            values.put("metadata", bodyJson.toString());

            String localUri = item.getLocalUri();
            if(localUri != null && !localUri.isEmpty()) {
                values.put(item.getResourceName(), new File(Uri.parse(localUri).getPath()));

                List<OrmFile> fileList = repository.upload(values);
                if(fileList != null && !fileList.isEmpty()) {

                    responseModel = fileList.get(0);

                    FileDao dao = getDao();
                    if(dao != null) dao.createOrUpdate(responseModel);
                }
            }
        }

        return responseModel;
    }
}
