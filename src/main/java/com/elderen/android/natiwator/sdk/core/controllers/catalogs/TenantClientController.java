/*
 * Runs the tenant-client account flows against the server: login, registration, logout, password
 * reset and a deploy-availability check. Each flow builds a JSON parameter object, sends it
 * through this controller's TenantClientRepository, and maps the reply with Gson, adding
 * converters where the reply carries tokens or users. Login and registration save the tenant
 * client, user, access token and a new tenant account through DAOs of the PlatformHelper
 * controllers. Login also makes the account current, and logout unsets it after deleting the local
 * tokens and the account. Login and registration results are returned as parcelable holders.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.controllers.other.AccessTokenController;
import com.elderen.android.natiwator.sdk.core.controllers.other.UserController;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.TenantAccountDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLocale;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.natiwator.sdk.core.network.converters.other.AccessTokenConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.UserConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.TenantClientRepository;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.UUID;

public class TenantClientController extends CatalogController<OrmTenantClient> {

  ////////////////////////////
  // CONSTRUCTORS
  ////////////////////////////
  public TenantClientController(ClientHelper clientHelper, Class<OrmTenantClient> ormClass, CatalogDao<OrmTenantClient> dao, CatalogRepository<OrmTenantClient> repository) {
    super(clientHelper, ormClass, dao, repository);
  }

  ////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////
  public ResultLoginTenantClient loginTenantClient(String login, String password)
    throws Exception {
    // The controllers come from the PlatformHelper singleton, and every save below goes through
    // their DAOs. Only the repository comes from this instance.
    PlatformHelper platformHelper = PlatformHelper.instance();
    TenantClientController tenantClientCtr = platformHelper.getController(OrmTenantClient.class);
    UserController userCtr = platformHelper.getController(OrmUser.class);
    AccessTokenController accessTokenCtr = platformHelper.getController(OrmAccessToken.class);
    TenantAccountController tenantAccountCtr = platformHelper.getController(OrmTenantAccount.class);
    TenantClientRepository repository = this.getRepository();
    // Only the access-token converter is registered here. The master and tenant tokens in the
    // reply are read through it, and their getUser() values are used below.
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(OrmAccessToken.class, new AccessTokenConverter(getClientHelper()))
      .create();

    // Выполняем вход
    JsonObject params = new JsonObject();
    params.addProperty("login", login);
    params.addProperty("password", password);

    // Login and password go to the server as plain JSON properties. The reply is mapped onto the
    // repository's login result type.
    JsonObject jsonData = repository.loginTenantClient(params);
    TenantClientRepository.ResultLoginTenantClient responseResult = gson.fromJson(jsonData, TenantClientRepository.ResultLoginTenantClient.class);

    // The tenant client takes the server's id, realm and test flag, but its name is the login the
    // caller typed.
    OrmTenantClient tenantClient = new OrmTenantClient();
    tenantClient.setId(responseResult.getTenantClientId());
    tenantClient.setRealm(responseResult.getTenantClientRealm());
    tenantClient.setName(login);
    tenantClient.setTestMode(responseResult.isTestMode());
    tenantClientCtr.getDao().createOrUpdate(tenantClient);

    // user stays null when the reply has no master token. The tenant account then links no user,
    // and logout checks for that before clearing tokens.
    OrmUser user = null;
    OrmAccessToken masterAccessToken = responseResult.getMasterAccessToken();
    if (masterAccessToken != null) {
      // A master token that is present must carry a user, because its username is set without a
      // check.
      user = masterAccessToken.getUser();
      user.setUsername(login);
      userCtr.getDao().createOrUpdate(user);
      accessTokenCtr.getDao().createOrUpdate(masterAccessToken);
    }

    // Создаем учетную запись
    OrmTenantAccount tenantAccount = new OrmTenantAccount();
    // The account id starts as a random UUID. It is replaced by the tenant token's user id only
    // when both the token and its user are present. So with no tenant token, each login creates an
    // account under a fresh id.
    UUID userId = UUID.randomUUID();
    OrmAccessToken accessToken = responseResult.getTenantAccessToken();
    if (accessToken != null) {
      OrmUser tenantUser = accessToken.getUser();
      if (tenantUser != null) {
        userId = tenantUser.getId();
      }
    }
    tenantAccount.setId(userId);
    tenantAccount.setName(login);
    // The per-account database file name comes from the id. For example, an id whose string form
    // is X gives the file X.sqlite.
    tenantAccount.setDatabaseFilename(StringHelper.toString(userId) + ".sqlite");
    // The account links the master-token user, not the tenant-token user whose id it took.
    tenantAccount.setUser(user);
    tenantAccount.setTenantServerUrl(responseResult.getTenantServerUrl());
    tenantAccount.setTenantClient(tenantClient);
    tenantAccountCtr.getDao().createOrUpdate(tenantAccount);

    // Регистрируем учетную запись
    platformHelper.setAccount(tenantAccount);

    // The returned user is a new object holding just the account id and the login. It is not the
    // stored master user and is not saved.
    OrmUser tenantUser = new OrmUser();
    tenantUser.setId(userId);
    tenantUser.setUsername(login);

    ResultLoginTenantClient result = new ResultLoginTenantClient();
    result.setTenantAccount(tenantAccount);
    result.setUser(tenantUser);
    // The tenant token is returned as received and may be null. Unlike the master token, it is
    // never saved locally.
    result.setAccessToken(accessToken);
    result.setTestMode(responseResult.isTestMode());

    return result;
  }

  /**
   * Logs the current account out on the server. Only after the server confirms does it remove the
   * local tokens and the account and unset it from PlatformHelper. It returns false when no
   * account is current, when the reply is null, or when the result flag is false.
   */
  public boolean logoutTenantClient()
    throws Exception {
    PlatformHelper platformHelper = PlatformHelper.instance();
    // Two token stores are involved. The platform store is cleared per user below. The project
    // store, reached through ProjectHelper, supplies the token sent to the server and is emptied
    // entirely.
    AccessTokenDao platformAccessTokenDao = (AccessTokenDao) ((AccessTokenController) platformHelper.getController(OrmAccessToken.class)).getDao();
    TenantAccountDao tenantAccountDao = (TenantAccountDao) ((TenantAccountController) platformHelper.getController(OrmTenantAccount.class)).getDao();
    AccessTokenDao projectAccessTokenDao = (AccessTokenDao) ((AccessTokenController) ProjectHelper.instance().getController(OrmAccessToken.class)).getDao();
    TenantClientRepository repository = this.getRepository();
    Gson gson = new GsonBuilder().create();

    // The cast assumes the platform's current account is a tenant account, as set by login.
    OrmTenantAccount tenantAccount = (OrmTenantAccount) platformHelper.getAccount();
    if (tenantAccount == null) {
      return false;
    }
    OrmAccessToken accessToken = projectAccessTokenDao.fetchAccessToken();

    // Выполняем выход
    JsonObject params = new JsonObject();
    // tenantClientId is always sent. The token id is sent only when the project store returns a
    // token.
    params.addProperty("tenantClientId", OrmHelper.extractStringId(tenantAccount.getTenantClient()));
    if (accessToken != null)
      params.addProperty("tenantAccessTokenId", accessToken.getToken());

    JsonObject jsonData = repository.logoutTenantClient(params);
    TenantClientRepository.ResultLogoutTenantClient responseResult = gson.fromJson(jsonData, TenantClientRepository.ResultLogoutTenantClient.class);
    // A null reply or a false result returns here, before any local data is touched. Local state
    // therefore stays intact when the server refuses.
    if (responseResult == null || !responseResult.isResult()) {
      return false;
    }

    // Удаляем локальные данные перед выходом
    if (tenantAccount.getUser() != null) {
      // Tokens are cleared only for the linked user. That user is null when login received no
      // master token.
      platformAccessTokenDao.clearUserAccessTokens(tenantAccount.getUser());
    }
    tenantAccountDao.delete(tenantAccount);
    // Every row in the project's access-token table is deleted, not just the token sent to the
    // server.
    projectAccessTokenDao.deleteBuilder().delete();

    // Отменяем регистрацию учетной записи
    platformHelper.setAccount(null);
    // The result flag is known to be true here, so this line returns true.
    return responseResult.isResult();
  }

  /**
   * Registers a new tenant client from contact details and stores the reply's token, its user, and
   * a new tenant account. Unlike login, it does not make the account current on PlatformHelper and
   * sets no tenant server URL.
   */
  public ResultRegisterTenantClient registerTenantClient(String email
    , String firstName
    , String lastName
    , String fullName
    , String phone
    , OrmLocale locale)
    throws Exception {
    PlatformHelper platformHelper = PlatformHelper.instance();
    TenantClientController tenantClientCtr = platformHelper.getController(OrmTenantClient.class);
    UserController userCtr = platformHelper.getController(OrmUser.class);
    AccessTokenController accessTokenCtr = platformHelper.getController(OrmAccessToken.class);
    TenantAccountController tenantAccountCtr = platformHelper.getController(OrmTenantAccount.class);
    TenantClientRepository repository = this.getRepository();
    // Both user and access-token converters are registered because the reply's token carries a
    // user that is saved below.
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(OrmUser.class, new UserConverter(getClientHelper()))
      .registerTypeAdapter(OrmAccessToken.class, new AccessTokenConverter(getClientHelper()))
      .create();

    // Выполняем регистрацию
    JsonObject params = new JsonObject();
    // email is added unconditionally, even when null or empty. The other text fields are added
    // only when non-empty, so a phone of "" is dropped from the request.
    params.addProperty("email", email);
    if (firstName != null && !firstName.isEmpty())
      params.addProperty("firstName", firstName);
    if (lastName != null && !lastName.isEmpty())
      params.addProperty("lastName", lastName);
    if (fullName != null && !fullName.isEmpty())
      params.addProperty("fullName", fullName);
    if (phone != null && !phone.isEmpty())
      params.addProperty("phone", phone);
    // The locale is sent as its id only.
    if (locale != null)
      params.addProperty("localeId", OrmHelper.extractStringId(locale));
    
    JsonObject jsonData = repository.registerTenantClient(params);
    TenantClientRepository.ResultRegisterTenantClient responseResult = gson.fromJson(jsonData, TenantClientRepository.ResultRegisterTenantClient.class);

    // The admin name is built from the realm, so a realm of acme gives admin@acme. It names the
    // tenant client, the user, and the account.
    String adminName = "admin@" + responseResult.getTenantClientRealm();
    OrmTenantClient tenantClient = new OrmTenantClient();
    tenantClient.setId(responseResult.getTenantClientId());
    tenantClient.setRealm(responseResult.getTenantClientRealm());
    tenantClient.setName(adminName);
    tenantClientCtr.getDao().createOrUpdate(tenantClient);

    // The reply must carry an access token with a user, because both are dereferenced without
    // checks.
    OrmAccessToken accessToken = responseResult.getAccessToken();
    OrmUser user = accessToken.getUser();
    user.setUsername(adminName);
    userCtr.getDao().createOrUpdate(user);
    accessTokenCtr.getDao().createOrUpdate(accessToken);

    // Создаем учетную запись
    OrmTenantAccount tenantAccount = new OrmTenantAccount();
    // As in login, the account id and database file come from the user id, giving id.sqlite. Here
    // the account's linked user is that same user.
    tenantAccount.setId(user.getId());
    tenantAccount.setName(adminName);
    tenantAccount.setDatabaseFilename(StringHelper.toString(user.getId()) + ".sqlite");
    tenantAccount.setUser(user);
    tenantAccount.setTenantClient(tenantClient);
    tenantAccountCtr.getDao().createOrUpdate(tenantAccount);

    // The returned user is a fresh object with the same id and admin name, separate from the saved
    // user.
    OrmUser tenantUser = new OrmUser();
    tenantUser.setId(user.getId());
    tenantUser.setUsername(adminName);

    ResultRegisterTenantClient result = new ResultRegisterTenantClient();
    result.setTenantAccount(tenantAccount);
    result.setUser(tenantUser);
    result.setAccessToken(accessToken);

    return result;
  }

  /**
   * Asks the server to start a password reset for the login. callbackUrl is sent only when
   * non-empty. Returns the server's flag, and a null reply counts as false.
   */
  public boolean resetPasswordTenantClient(String login, String callbackUrl)
    throws Exception {
    Gson gson = new GsonBuilder().create();
    TenantClientRepository repository = this.getRepository();

    // Выполняем сброс пароля клиента
    JsonObject params = new JsonObject();
    params.addProperty("login", login);
    if (callbackUrl != null && !callbackUrl.isEmpty())
      params.addProperty("callbackUrl", callbackUrl);

    JsonObject jsonData = repository.resetPasswordTenantClient(params);
    TenantClientRepository.ResultResetPasswordTenantClient responseResult = gson.fromJson(jsonData, TenantClientRepository.ResultResetPasswordTenantClient.class);
    if (responseResult == null || !responseResult.isResult()) {
      return false;
    }

    return responseResult.isResult();
  }

  /**
   * Returns false without any request when tenantAccount is null. Otherwise it sends the id of the
   * account's tenant client and returns the server's flag, with a null reply counting as false.
   */
  public boolean checkTenantClientDeployAvailability(OrmTenantAccount tenantAccount)
    throws Exception {
    if (tenantAccount == null) {
      return false;
    }

    Gson gson = new GsonBuilder().create();
    TenantClientRepository repository = this.getRepository();
    OrmTenantClient tenantClient = tenantAccount.getTenantClient();

    // Проверка возможности развертывания клиента
    JsonObject params = new JsonObject();
    params.addProperty("tenantClientId", OrmHelper.extractStringId(tenantClient));

    JsonObject jsonData = repository.checkTenantClientDeployAvailability(params);
    TenantClientRepository.ResultCheckTenantClientDeployAvailability responseResult = gson.fromJson(jsonData, TenantClientRepository.ResultCheckTenantClientDeployAvailability.class);
    if (responseResult == null || !responseResult.isResult()) {
      return false;
    }

    return responseResult.isResult();
  }

  ////////////////////////////
  // OTHER CLASSES
  ////////////////////////////
  public static class ResultLoginTenantClient implements Parcelable {
    /**
     * Login result fields are read and written in this order (account, user, token, test flag) by
     * the parcel constructor and writeToParcel, and the two must stay in step.
     */
    private OrmTenantAccount tenantAccount;
    private OrmUser user;
    private OrmAccessToken accessToken;
    /**
     * testMode stays false unless login copies the server's flag into it.
     */
    private boolean testMode = false;

    public ResultLoginTenantClient() {}

    /**
     * Reads entries in exactly the order writeToParcel writes them. Reordering either side would
     * assign values to the wrong fields.
     */
    public ResultLoginTenantClient(Parcel in) {
      tenantAccount = (OrmTenantAccount) ParcelableHelper.readParcelable(in, OrmTenantAccount.class.getClassLoader());
      user = (OrmUser) ParcelableHelper.readParcelable(in, OrmUser.class.getClassLoader());
      accessToken = (OrmAccessToken) ParcelableHelper.readParcelable(in, OrmAccessToken.class.getClassLoader());
      testMode = ParcelableHelper.readBoolean(in);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      ParcelableHelper.write(dest, tenantAccount, flags);
      ParcelableHelper.write(dest, user, flags);
      ParcelableHelper.write(dest, accessToken, flags);
      ParcelableHelper.write(dest, testMode);
    }

    /**
     * Android finds this static CREATOR field to rebuild the object from a parcel, both singly and
     * as arrays.
     */
    public static final Creator<ResultLoginTenantClient> CREATOR = new Creator<ResultLoginTenantClient>() {
      @Override
      public ResultLoginTenantClient createFromParcel(Parcel in) {
        return new ResultLoginTenantClient(in);
      }

      @Override
      public ResultLoginTenantClient[] newArray(int size) {
        return new ResultLoginTenantClient[size];
      }
    };

    public OrmTenantAccount getTenantAccount() {
      return tenantAccount;
    }

    public void setTenantAccount(OrmTenantAccount tenantAccount) {
      this.tenantAccount = tenantAccount;
    }

    public OrmUser getUser() {
      return user;
    }

    public void setUser(OrmUser user) {
      this.user = user;
    }

    public OrmAccessToken getAccessToken() {
      return accessToken;
    }

    public void setAccessToken(OrmAccessToken accessToken) {
      this.accessToken = accessToken;
    }

    public boolean isTestMode() {
      return testMode;
    }

    public void setTestMode(boolean testMode) {
      this.testMode = testMode;
    }
  }

  public static class ResultRegisterTenantClient implements Parcelable {
    /**
     * The same layout as the login result but without the test flag, so the parcel holds three
     * entries in account, user, token order.
     */
    private OrmTenantAccount tenantAccount;
    private OrmUser user;
    private OrmAccessToken accessToken;

    public ResultRegisterTenantClient() {}

    /**
     * Must read in the same order that writeToParcel below writes.
     */
    public ResultRegisterTenantClient(Parcel in) {
      tenantAccount = (OrmTenantAccount) ParcelableHelper.readParcelable(in, OrmTenantAccount.class.getClassLoader());
      user = (OrmUser) ParcelableHelper.readParcelable(in, OrmUser.class.getClassLoader());
      accessToken = (OrmAccessToken) ParcelableHelper.readParcelable(in, OrmAccessToken.class.getClassLoader());
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      ParcelableHelper.write(dest, tenantAccount, flags);
      ParcelableHelper.write(dest, user, flags);
      ParcelableHelper.write(dest, accessToken, flags);
    }

    /**
     * This is the static field Android needs to recreate registration results from a parcel.
     */
    public static final Creator<ResultRegisterTenantClient> CREATOR = new Creator<ResultRegisterTenantClient>() {
      @Override
      public ResultRegisterTenantClient createFromParcel(Parcel in) {
        return new ResultRegisterTenantClient(in);
      }

      @Override
      public ResultRegisterTenantClient[] newArray(int size) {
        return new ResultRegisterTenantClient[size];
      }
    };

    public OrmTenantAccount getTenantAccount() {
      return tenantAccount;
    }

    public void setTenantAccount(OrmTenantAccount tenantAccount) {
      this.tenantAccount = tenantAccount;
    }

    public OrmUser getUser() {
      return user;
    }

    public void setUser(OrmUser user) {
      this.user = user;
    }

    public OrmAccessToken getAccessToken() {
      return accessToken;
    }

    public void setAccessToken(OrmAccessToken accessToken) {
      this.accessToken = accessToken;
    }
  }

}
