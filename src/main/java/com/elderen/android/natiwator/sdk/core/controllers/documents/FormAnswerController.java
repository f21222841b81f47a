/*
 * Controls form answer documents and replaces the inherited processing with a call that serializes
 * the answer and sends it through the form answer repository.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.FormAnswerConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.FormAnswerRepository;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class FormAnswerController extends DocumentController<OrmFormAnswer> {

    public FormAnswerController(ClientHelper clientHelper,
                                Class<OrmFormAnswer> documentClass,
                                DocumentDao<OrmFormAnswer> documentDao,
                                DocumentRepository<OrmFormAnswer> documentRepository) {
        super(clientHelper, documentClass, documentDao, documentRepository);
    }

    /**
     * Depends on the injected repository being a FormAnswerRepository whose converter is a
     * FormAnswerConverter, since both casts throw ClassCastException otherwise. The returned
     * document is whatever the repository's process call gives back, and exceptions from that call
     * propagate.
     */
    @Override
    public OrmFormAnswer process(OrmFormAnswer document) throws Exception {
        FormAnswerRepository documentRepository = (FormAnswerRepository)getRepository();
        FormAnswerConverter converter = (FormAnswerConverter)documentRepository.getConverter();
        return documentRepository.process(converter.serialize(document));
    }
}
