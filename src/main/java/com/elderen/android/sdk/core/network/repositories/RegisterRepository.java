/*
 * Adds batch upsert and batch destroy to the model repository for OrmRegister types.
 * createContract registers the two POST routes. Each call serializes the items through the
 * repository's converter into a JSON array, sends it through invokeStaticMethod and decodes the
 * reply. Registered observers that implement OrmRegisterObserver are notified before and after
 * each batch, and other observers are skipped.
 */
package com.elderen.android.sdk.core.network.repositories;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmRegister;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public abstract class RegisterRepository<T extends OrmRegister> extends ModelRepository<T> {

    /**
     * Each constructor only forwards its arguments unchanged to the ModelRepository constructor of
     * the same shape.
     */
    public RegisterRepository(
            String dataClass
    ) {
        super(dataClass);
    }

    public RegisterRepository(
            String dataClass,
            Class<T> dataType
    ) {
        super(dataClass, dataType);
    }

    public RegisterRepository(
            String dataClass,
            String accessToken,
            Class<T> dataType
    ) {
        super(dataClass, accessToken, dataType);
    }

    public RegisterRepository(
            Class<T> clazz,
            String dataClass
    ) {
        super(
                clazz,
                dataClass
        );
    }

    /**
     * Adds only the bulkUpsert and bulkDestroy routes on top of the base contract, keyed as
     * className.bulkUpsert and className.bulkDestroy to match the names passed to
     * invokeStaticMethod below.
     */
    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();

        contract.addItem(
                new RestContractItem("/" + this.getNameForRestUrl() + "/bulkUpsert", "POST"),
                this.getClassName() + ".bulkUpsert"
        );
        contract.addItem(
                new RestContractItem("/" + this.getNameForRestUrl() + "/bulkDestroy", "POST"),
                this.getClassName() + ".bulkDestroy"
        );

        return contract;
    }

    /**
     * When no converter is set, returns null with no request and no notifications. beforeUpsert
     * goes to each input item and afterUpsert to each returned item, so the server's list, not the
     * input, decides what observers see afterwards.
     */
    public List<T> bulkUpsert(List<T> input) throws IOException {
        OrmModelConverter<T> converter = (OrmModelConverter<T>) this.getConverter();
        if (converter == null) {
            return null;
        }

        notifyObservers(observer -> {
            if (observer instanceof OrmRegisterObserver) {
                OrmRegisterObserver<T> recordObserver = (OrmRegisterObserver<T>)observer;

                for (T item : input) {
                    recordObserver.beforeUpsert(item);
                }
            }
        });

        // Serialization keeps the input order; an empty list sends an empty JSON array.
        JsonArray body = new JsonArray();
        for (T item : input) {
            body.add(converter.serialize(item));
        }

        // ModelArrayResponseHandler is built with this repository, so it can decode the reply
        // array into typed items.
        List<T> result = this.invokeStaticMethod(
                "bulkUpsert",
                null,
                body,
                new Adapter.ModelArrayResponseHandler<>(this)
        );

        notifyObservers(observer -> {
            if (observer instanceof OrmRegisterObserver) {
                OrmRegisterObserver<T> recordObserver = (OrmRegisterObserver<T>)observer;

                for (T item : result) {
                    recordObserver.afterUpsert(item);
                }
            }
        });

        return result;
    }

    /**
     * Returns the count field of the reply. It returns 0 when no converter is set, in which case
     * nothing is sent or notified, and also when the reply carries no primitive count.
     */
    public int bulkDestroy(List<T> input) throws IOException {
        OrmModelConverter<T> converter = (OrmModelConverter<T>) this.getConverter();
        if (converter == null) {
            return 0;
        }

        notifyObservers(observer -> {
            if (observer instanceof OrmRegisterObserver) {
                OrmRegisterObserver<T> recordObserver = (OrmRegisterObserver<T>)observer;

                for (T item : input) {
                    recordObserver.beforeDestroy(item);
                }
            }
        });

        JsonArray body = new JsonArray();
        for (T item : input) {
            body.add(converter.serialize(item));
        }

        JsonObject response = this.invokeStaticMethod(
                "bulkDestroy",
                null,
                body,
                new Adapter.JsonObjectResponseHandler()
        );

        // For example, a reply of {"count": 2} gives 2, while a null reply or one without count
        // gives 0.
        int count = 0;
        if (response != null && !response.isJsonNull() && response.isJsonObject()) {
            JsonElement countNode = response.getAsJsonObject().getAsJsonPrimitive("count");
            if (countNode != null && countNode.isJsonPrimitive()) {
                count = countNode.getAsInt();
            }
        }

        notifyObservers(observer -> {
            if (observer instanceof OrmRegisterObserver) {
                OrmRegisterObserver<T> recordObserver = (OrmRegisterObserver<T>)observer;

                // Both notification passes walk the input list, so afterDestroy fires for every
                // submitted item regardless of the count.
                for (T item : input) {
                    recordObserver.afterDestroy(item);
                }
            }
        });

        return count;
    }

    /**
     * Batch hooks for register repositories; each may throw SQLException.
     */
    public interface OrmRegisterObserver<K extends OrmModel> extends OrmModelObserver<K> {
        void beforeUpsert(K item) throws SQLException;
        void afterUpsert(K item) throws SQLException;
        void beforeDestroy(K item) throws SQLException;
        void afterDestroy(K item) throws SQLException;
    }

}
