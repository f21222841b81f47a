/*
 * Binds OrmTenantClient to CatalogRepository and adds five POST operations to the route contract
 * inherited from the base class. createContract registers the extra paths, and each operation has
 * a blocking form that returns the reply as a JsonObject or throws IOException, plus a form that
 * reports through an Adapter.JsonObjectCallback. The nested Result classes are Parcelable holders
 * for reply fields; each writes its fields to a Parcel and reads them back in one fixed order, so
 * the two methods of each class must change together.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.repositories.CatalogRepository;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.IOException;

/**
 * The TenantClient repository class.
 */
public class TenantClientRepository extends CatalogRepository<OrmTenantClient> {

    /**
     * Constructors only forward to CatalogRepository; the first two supply OrmTenantClient.class
     * themselves, while the third takes the entity class from the caller and passes it first.
     */
    public TenantClientRepository(String name) {
        super(name, OrmTenantClient.class);
    }

    public TenantClientRepository(String name, String restUrlName) {
        super(name, restUrlName, OrmTenantClient.class);
    }

    public TenantClientRepository(Class<OrmTenantClient> entityClass, String name) {
        super(entityClass, name);
    }

    /**
     * Starts from the contract built by the base class and adds to it, so whatever that contract
     * already holds is kept; each added item is keyed by the class name, a dot and the operation
     * name.
     */
    public RestContract createContract() {
        RestContract contract = super.createContract();

        // Read once and reused as the prefix of all five keys.
        String className = getClassName();
        // Path is a slash, the REST name and the operation name: if getNameForRestUrl returned
        // "tenantClients", this gives "/tenantClients/loginTenantClient" under key className +
        // ".loginTenantClient". The part after the dot repeats the name loginTenantClient passes
        // to invokeStaticMethod, so keep the two in step when renaming.
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/loginTenantClient", "POST"), className + ".loginTenantClient");
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/logoutTenantClient", "POST"), className + ".logoutTenantClient");
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/registerTenantClient", "POST"), className + ".registerTenantClient");
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/resetPasswordTenantClient", "POST"), className + ".resetPasswordTenantClient");
        // Registered as POST like the other four, even though the operation only checks
        // availability; its key suffix matches the name used by both
        // checkTenantClientDeployAvailability methods.
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/checkTenantClientDeployAvailability", "POST"), className + ".checkTenantClientDeployAvailability");

        return contract;
    }

    /**
     * Method for loginTenantClient rest call.
     *
     * @param filter The request object.
     * @return The result.
     * @throws IOException Exception.
     */
    public JsonObject loginTenantClient(JsonObject filter) throws IOException {
        // Blocking form: hands the operation name, null and the filter to invokeStaticMethod with
        // a fresh JsonObjectResponseHandler and returns the JsonObject that yields. Because the
        // reply is returned directly, the calling thread waits for it, so on Android keep this off
        // the main thread.
        return invokeStaticMethod("loginTenantClient", null, filter, new Adapter.JsonObjectResponseHandler());
    }

    /**
     * Method for loginTenantClient rest call.
     *
     * @param filter        The request object.
     * @param callback      The network response callback handler.
     */
    public void loginTenantClient(JsonObject filter, Adapter.JsonObjectCallback callback) {
        // Same operation name as the blocking form, but the outcome goes to callback instead of
        // being returned or thrown as IOException.
        invokeStaticMethod("loginTenantClient", null, filter, callback);
    }

    /**
     * Method for logoutTenantClient rest call.
     *
     * @param filter The request object.
     * @return The result.
     * @throws IOException Exception.
     */
    public JsonObject logoutTenantClient(JsonObject filter) throws IOException {
        // Follows the login pattern exactly; only the operation name differs, and it must match
        // the logoutTenantClient key added in createContract.
        return invokeStaticMethod("logoutTenantClient", null, filter, new Adapter.JsonObjectResponseHandler());
    }

    /**
     * Method for logoutTenantClient rest call.
     *
     * @param filter        The request object.
     * @param callback      The network response callback handler.
     */
    public void logoutTenantClient(JsonObject filter, Adapter.JsonObjectCallback callback) {
        // Callback variant of logout; nothing in this method reads or alters the filter before
        // passing it on.
        invokeStaticMethod("logoutTenantClient", null, filter, callback);
    }

    /**
     * Method for registerTenantClient rest call.
     *
     * @param filter The request object.
     * @return The result.
     * @throws IOException Exception.
     */
    public JsonObject registerTenantClient(JsonObject filter) throws IOException {
        // Blocking register call; the filter is passed as given, and the reply comes back as a raw
        // JsonObject rather than a ResultRegisterTenantClient.
        return invokeStaticMethod("registerTenantClient", null, filter, new Adapter.JsonObjectResponseHandler());
    }

    /**
     * Method for registerTenantClient rest call.
     *
     * @param filter        The request object.
     * @param callback      The network response callback handler.
     */
    public void registerTenantClient(JsonObject filter, Adapter.JsonObjectCallback callback) {
        // Callback variant of register; as with the others, null is passed in the same argument
        // position as in the blocking form.
        invokeStaticMethod("registerTenantClient", null, filter, callback);
    }

    /**
     * Method for resetPasswordTenantClient rest call.
     *
     * @param filter The request object.
     * @return The result.
     * @throws IOException Exception.
     */
    public JsonObject resetPasswordTenantClient(JsonObject filter) throws IOException {
        // Blocking reset-password call; a failure surfaces as IOException, per the signature,
        // instead of through a callback.
        return invokeStaticMethod("resetPasswordTenantClient", null, filter, new Adapter.JsonObjectResponseHandler());
    }

    /**
     * Method for resetPasswordTenantClient rest call.
     *
     * @param filter        The request object.
     * @param callback      The network response callback handler.
     */
    public void resetPasswordTenantClient(JsonObject filter, Adapter.JsonObjectCallback callback) {
        // Callback variant of reset-password, using the same operation name as the blocking form.
        invokeStaticMethod("resetPasswordTenantClient", null, filter, callback);
    }

    /**
     * Method for checkTenantClientDeployAvailability rest call.
     *
     * @param filter The request object.
     * @return The result.
     * @throws IOException Exception.
     */
    public JsonObject checkTenantClientDeployAvailability(JsonObject filter) throws IOException {
        // Blocking availability check; the name string must stay identical to the one registered
        // in createContract.
        return invokeStaticMethod("checkTenantClientDeployAvailability", null, filter, new Adapter.JsonObjectResponseHandler());
    }

    /**
     * Method for checkTenantClientDeployAvailability rest call.
     *
     * @param filter        The request object.
     * @param callback      The network response callback handler.
     */
    public void checkTenantClientDeployAvailability(JsonObject filter, Adapter.JsonObjectCallback callback) {
        // Callback variant of the availability check, the last of the five paired operations.
        invokeStaticMethod("checkTenantClientDeployAvailability", null, filter, callback);
    }

    /**
     * The TenantClient result loginTenantClient object.
     */
    public static class ResultLoginTenantClient implements Parcelable {

        /**
         * Parcel order for this class is the declaration order: three strings, two access tokens,
         * then the flag; the Parcel constructor and writeToParcel both follow it.
         */
        private String tenantServerUrl;
        private String tenantClientId;
        private String tenantClientRealm;
        /**
         * Stored as nested Parcelables, so writeToParcel passes flags on to them and the reader
         * needs OrmAccessToken's class loader.
         */
        private OrmAccessToken masterAccessToken;
        private OrmAccessToken tenantAccessToken;
        /**
         * Primitive, so an instance made with the no-argument constructor holds false until set.
         */
        private boolean testMode;

        /**
         * Default constructor.
         */
        public ResultLoginTenantClient() { }

        /**
         * Parcel constructor.
         *
         * @param in Parcel object.
         */
        public ResultLoginTenantClient(Parcel in) {
            // Reads must mirror writeToParcel one for one; reading a field out of order would take
            // its neighbour's bytes and shift every later field.
            tenantServerUrl = ParcelableHelper.readString(in);
            tenantClientId = ParcelableHelper.readString(in);
            tenantClientRealm = ParcelableHelper.readString(in);
            // Both token reads use OrmAccessToken's class loader so the nested objects can be
            // rebuilt as that type.
            masterAccessToken = ParcelableHelper.readParcelable(in, OrmAccessToken.class.getClassLoader());
            tenantAccessToken = ParcelableHelper.readParcelable(in, OrmAccessToken.class.getClassLoader());
            testMode = ParcelableHelper.readBoolean(in);
        }

        /**
         * Write object to parcel.
         *
         * @param destination Parcel object.
         * @param flags       Flags.
         */
        public void writeToParcel(Parcel destination, int flags) {
            // Writes in the same sequence the Parcel constructor reads; flags is forwarded only to
            // the two nested tokens, as primitives and strings take none.
            ParcelableHelper.write(destination, tenantServerUrl);
            ParcelableHelper.write(destination, tenantClientId);
            ParcelableHelper.write(destination, tenantClientRealm);
            ParcelableHelper.write(destination, masterAccessToken, flags);
            ParcelableHelper.write(destination, tenantAccessToken, flags);
            ParcelableHelper.write(destination, testMode);
        }

        public String getTenantServerUrl() {
            return tenantServerUrl;
        }

        public void setTenantServerUrl(String value) {
            tenantServerUrl = value;
        }

        public String getTenantClientId() {
            return tenantClientId;
        }

        public void setTenantClientId(String value) {
            tenantClientId = value;
        }

        public String getTenantClientRealm() {
            return tenantClientRealm;
        }

        public void setTenantClientRealm(String value) {
            tenantClientRealm = value;
        }

        public OrmAccessToken getMasterAccessToken() {
            return masterAccessToken;
        }

        public void setMasterAccessToken(OrmAccessToken value) {
            masterAccessToken = value;
        }

        public OrmAccessToken getTenantAccessToken() {
            return tenantAccessToken;
        }

        public void setTenantAccessToken(OrmAccessToken value) {
            tenantAccessToken = value;
        }

        /**
         * Boolean getter with the is-prefix; returns whatever the parcel or setTestMode last
         * supplied.
         */
        public boolean isTestMode() {
            return testMode;
        }

        public void setTestMode(boolean value) {
            testMode = value;
        }

        /**
         * Parcelable.Creator instance.
         */
        public static final Parcelable.Creator<ResultLoginTenantClient> CREATOR = new Parcelable.Creator<ResultLoginTenantClient>() {

            // Android's Parcelable contract looks up this public static CREATOR field; it
            // delegates to the Parcel constructor, so field order is kept in one place.
            public ResultLoginTenantClient createFromParcel(Parcel source) {
                return new ResultLoginTenantClient(source);
            }

            // Returns an array of the requested length whose slots are all null.
            public ResultLoginTenantClient[] newArray(int size) {
                return new ResultLoginTenantClient[size];
            }
        };

        /**
         * Zero declares that the parcel carries no special objects such as file descriptors.
         */
        public int describeContents() {
            return 0;
        }
    }

    /**
     * The TenantClient result logoutTenantClient object.
     */
    public static class ResultLogoutTenantClient implements Parcelable {

        /**
         * The single field is the whole parcel payload, written and read as one boolean.
         */
        private boolean result;

        /**
         * Default constructor.
         */
        public ResultLogoutTenantClient() { }

        /**
         * Parcel constructor.
         *
         * @param in Parcel object.
         */
        public ResultLogoutTenantClient(Parcel in) {
            // The only read, matching the single write in writeToParcel.
            result = ParcelableHelper.readBoolean(in);
        }

        /**
         * Write object to parcel.
         *
         * @param destination Parcel object.
         * @param flags       Flags.
         */
        public void writeToParcel(Parcel destination, int flags) {
            ParcelableHelper.write(destination, result);
        }

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean value) {
            result = value;
        }

        /**
         * Parcelable.Creator instance.
         */
        public static final Parcelable.Creator<ResultLogoutTenantClient> CREATOR = new Parcelable.Creator<ResultLogoutTenantClient>() {

            // Delegates to the Parcel constructor, which reads the one boolean.
            public ResultLogoutTenantClient createFromParcel(Parcel source) {
                return new ResultLogoutTenantClient(source);
            }

            public ResultLogoutTenantClient[] newArray(int size) {
                return new ResultLogoutTenantClient[size];
            }
        };

        /**
         * Zero because only a boolean is parcelled, with no file descriptors.
         */
        public int describeContents() {
            return 0;
        }
    }

    /**
     * The TenantClient result registerTenantClient object.
     */
    public static class ResultRegisterTenantClient implements Parcelable {

        /**
         * Parcel order: the two strings, then the user, then the access token.
         */
        private String tenantClientId;
        private String tenantClientRealm;
        private OrmUser user;
        private OrmAccessToken accessToken;

        /**
         * Default constructor.
         */
        public ResultRegisterTenantClient() { }

        /**
         * Parcel constructor.
         *
         * @param in Parcel object.
         */
        public ResultRegisterTenantClient(Parcel in) {
            tenantClientId = ParcelableHelper.readString(in);
            tenantClientRealm = ParcelableHelper.readString(in);
            // User and token are each read with their own class's loader, whereas the login result
            // reads two tokens with one loader.
            user = ParcelableHelper.readParcelable(in, OrmUser.class.getClassLoader());
            accessToken = ParcelableHelper.readParcelable(in, OrmAccessToken.class.getClassLoader());
        }

        /**
         * Write object to parcel.
         *
         * @param destination Parcel object.
         * @param flags       Flags.
         */
        public void writeToParcel(Parcel destination, int flags) {
            ParcelableHelper.write(destination, tenantClientId);
            ParcelableHelper.write(destination, tenantClientRealm);
            // flags is forwarded to both nested Parcelables, as in the login result.
            ParcelableHelper.write(destination, user, flags);
            ParcelableHelper.write(destination, accessToken, flags);
        }

        public String getTenantClientId() {
            return tenantClientId;
        }

        public void setTenantClientId(String value) {
            tenantClientId = value;
        }

        public String getTenantClientRealm() {
            return tenantClientRealm;
        }

        public void setTenantClientRealm(String value) {
            tenantClientRealm = value;
        }

        public OrmUser getUser() {
            return user;
        }

        public void setUser(OrmUser value) {
            user = value;
        }

        public OrmAccessToken getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(OrmAccessToken value) {
            accessToken = value;
        }

        /**
         * Parcelable.Creator instance.
         */
        public static final Parcelable.Creator<ResultRegisterTenantClient> CREATOR = new Parcelable.Creator<ResultRegisterTenantClient>() {

            // Used by Android when unparceling; goes through the Parcel constructor so reads stay
            // in write order.
            public ResultRegisterTenantClient createFromParcel(Parcel source) {
                return new ResultRegisterTenantClient(source);
            }

            public ResultRegisterTenantClient[] newArray(int size) {
                return new ResultRegisterTenantClient[size];
            }
        };

        public int describeContents() {
            return 0;
        }
    }

    /**
     * The TenantClient result resetPasswordTenantClient object.
     */
    public static class ResultResetPasswordTenantClient implements Parcelable {

        /**
         * Same one-boolean payload as the logout result; the two classes are laid out alike but
         * are separate types.
         */
        private boolean result;

        /**
         * Default constructor.
         */
        public ResultResetPasswordTenantClient() { }

        /**
         * Parcel constructor.
         *
         * @param in Parcel object.
         */
        public ResultResetPasswordTenantClient(Parcel in) {
            // Single read, matching the single write below.
            result = ParcelableHelper.readBoolean(in);
        }

        /**
         * Write object to parcel.
         *
         * @param destination Parcel object.
         * @param flags       Flags.
         */
        public void writeToParcel(Parcel destination, int flags) {
            ParcelableHelper.write(destination, result);
        }

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean value) {
            result = value;
        }

        /**
         * Parcelable.Creator instance.
         */
        public static final Parcelable.Creator<ResultResetPasswordTenantClient> CREATOR = new Parcelable.Creator<ResultResetPasswordTenantClient>() {

            // Delegates to the Parcel constructor, which reads the lone boolean.
            public ResultResetPasswordTenantClient createFromParcel(Parcel source) {
                return new ResultResetPasswordTenantClient(source);
            }

            public ResultResetPasswordTenantClient[] newArray(int size) {
                return new ResultResetPasswordTenantClient[size];
            }
        };

        public int describeContents() {
            return 0;
        }
    }

    /**
     * The TenantClient result checkTenantClientDeployAvailability object.
     */
    public static class ResultCheckTenantClientDeployAvailability implements Parcelable {

        /**
         * Written as a boolean and then a double; the Parcel constructor reads them in that same
         * order.
         */
        private boolean result;
        /**
         * Held as a double; nothing here applies a unit or range to it.
         */
        private double uptime;

        /**
         * Default constructor.
         */
        public ResultCheckTenantClientDeployAvailability() { }

        /**
         * Parcel constructor.
         *
         * @param in Parcel object.
         */
        public ResultCheckTenantClientDeployAvailability(Parcel in) {
            result = ParcelableHelper.readBoolean(in);
            // Must come after the boolean read, because writeToParcel writes the boolean first.
            uptime = ParcelableHelper.readDouble(in);
        }

        /**
         * Write object to parcel.
         *
         * @param destination Parcel object.
         * @param flags       Flags.
         */
        public void writeToParcel(Parcel destination, int flags) {
            ParcelableHelper.write(destination, result);
            // Second and last value written, after the boolean.
            ParcelableHelper.write(destination, uptime);
        }

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean value) {
            result = value;
        }

        public double getUptime() {
            return uptime;
        }

        public void setUptime(double value) {
            uptime = value;
        }

        /**
         * Parcelable.Creator instance.
         */
        public static final Parcelable.Creator<ResultCheckTenantClientDeployAvailability> CREATOR = new Parcelable.Creator<ResultCheckTenantClientDeployAvailability>() {

            // Delegates to the Parcel constructor, which reads the boolean and then the double.
            public ResultCheckTenantClientDeployAvailability createFromParcel(Parcel source) {
                return new ResultCheckTenantClientDeployAvailability(source);
            }

            // Array slots start null; the framework fills them.
            public ResultCheckTenantClientDeployAvailability[] newArray(int size) {
                return new ResultCheckTenantClientDeployAvailability[size];
            }
        };

        /**
         * Zero because the payload is only a boolean and a double.
         */
        public int describeContents() {
            return 0;
        }
    }
}
