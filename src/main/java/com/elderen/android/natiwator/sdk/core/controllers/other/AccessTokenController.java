package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

/**
 * Controller for access tokens. Tokens are written locally by the login paths (UserController,
 * TenantClientController) through its AccessTokenDao; they are never uploaded in bulk.
 */
public class AccessTokenController extends ModelController<OrmAccessToken> {

    public AccessTokenController(ClientHelper clientHelper, Class<OrmAccessToken> modelClass, ModelDao<OrmAccessToken> dao, RestRepository<OrmAccessToken> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public List<OrmAccessToken> bulkUpsert(List<OrmAccessToken> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public int bulkDestroy(List<OrmAccessToken> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }
}
