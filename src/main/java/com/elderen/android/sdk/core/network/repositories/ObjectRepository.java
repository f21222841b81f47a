/*
 * Adds six server calls to the model repository for OrmObject types: processing raw JSON input,
 * bulk upsert and bulk destroy of typed items, a paged view list, and a server-side fill. Each
 * call builds a JSON body, serializing items through the repository's converter where it needs to.
 * It then sends the body through invokeStaticMethod under a method name that createContract
 * registers, and decodes the reply with an Adapter handler. process, bulkUpsert and bulkDestroy
 * notify observers before and after the request, but only those that implement OrmObjectObserver.
 * The nested ViewListResult pairs a decoded page of items with its count metadata.
 */
package com.elderen.android.sdk.core.network.repositories;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.core.types.OrmCollection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public abstract class ObjectRepository<T extends OrmObject> extends ModelRepository<T> {

    /**
     * Each constructor only forwards its arguments unchanged to the ModelRepository constructor of
     * the same shape.
     */
    public ObjectRepository(
            String dataClass
    ) {
        super(dataClass);
    }

    public ObjectRepository(
            String dataClass,
            Class<T> dataType
    ) {
        super(dataClass, dataType);
    }

    public ObjectRepository(
            String dataClass,
            String accessToken,
            Class<T> dataType
    ) {
        super(dataClass, accessToken, dataType);
    }

    public ObjectRepository(
            Class<T> clazz,
            String dataClass
    ) {
        super(
                clazz,
                dataClass
        );
    }

    /**
     * Starts from the base contract and adds six routes under the repository's REST name, each
     * keyed as className.method, where the part after the dot matches the name passed to
     * invokeStaticMethod below. For example, with a REST name of items, the key for process points
     * at POST /items/process.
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
        contract.addItem(
                new RestContractItem("/" + this.getNameForRestUrl() + "/process", "POST"),
                this.getClassName() + ".process"
        );
        contract.addItem(
                new RestContractItem("/" + this.getNameForRestUrl() + "/view", "GET"),
                this.getClassName() + ".view"
        );
        contract.addItem(
                new RestContractItem("/" + this.getNameForRestUrl() + "/viewList", "GET"),
                this.getClassName() + ".viewList"
        );
        contract.addItem(
                new RestContractItem("/" + this.getNameForRestUrl() + "/fill", "POST"),
                this.getClassName() + ".fill"
        );

        return contract;
    }

    /**
     * Sends the raw JSON input to the process endpoint and decodes the reply into one model.
     * Observers see the unmodified input before the request and the decoded result after it; if
     * the request throws IOException, the after notification is never sent.
     */
    public T process(JsonObject input) throws IOException {
        notifyObservers(observer -> {
            if (observer instanceof OrmObjectObserver) {
                ((OrmObjectObserver<T>)observer).beforeProcess(input);
            }
        });

        // ModelObjectResponseHandler is built with this repository, so it can turn the reply
        // object into a T.
        T result = this.invokeStaticMethod(
                "process",
                null,
                input,
                new Adapter.ModelObjectResponseHandler<>(this)
        );

        notifyObservers(observer -> {
            if (observer instanceof OrmObjectObserver) {
                ((OrmObjectObserver<T>)observer).afterProcess(result);
            }
        });

        return result;
    }

    /**
     * Upserts a whole batch in one POST. When no converter is set, it returns null without any
     * request or notification.
     */
    public List<T> bulkUpsert(List<T> input) throws IOException {
        OrmModelConverter<T> converter = (OrmModelConverter<T>) this.getConverter();
        if (converter == null) {
            return null;
        }

        notifyObservers(observer -> {
            if (observer instanceof OrmObjectObserver) {
                OrmObjectObserver<T> objectObserver = (OrmObjectObserver<T>)observer;

                // beforeUpsert goes to each input item, while afterUpsert below goes to each item
                // the server returned, so the two passes can differ in count and in identity.
                for (T item : input) {
                    objectObserver.beforeUpsert(item);
                }
            }
        });

        // Items are serialized in list order into a JSON array body; an empty input list sends an
        // empty array.
        JsonArray body = new JsonArray();
        for (T item : input) {
            body.add(converter.serialize(item));
        }

        List<T> result = this.invokeStaticMethod(
                "bulkUpsert",
                null,
                body,
                new Adapter.ModelArrayResponseHandler<>(this)
        );

        notifyObservers(observer -> {
            if (observer instanceof OrmObjectObserver) {
                OrmObjectObserver<T> objectObserver = (OrmObjectObserver<T>)observer;

                for (T item : result) {
                    objectObserver.afterUpsert(item);
                }
            }
        });

        return result;
    }

    /**
     * Deletes a batch in one POST and returns the count the server reports. When no converter is
     * set, it returns 0 with no request and no notifications.
     */
    public int bulkDestroy(List<T> input) throws IOException {
        OrmModelConverter<T> converter = (OrmModelConverter<T>) this.getConverter();
        if (converter == null) {
            return 0;
        }

        notifyObservers(observer -> {
            if (observer instanceof OrmObjectObserver) {
                OrmObjectObserver<T> objectObserver = (OrmObjectObserver<T>)observer;

                for (T item : input) {
                    objectObserver.beforeDestroy(item);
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

        // The count stays 0 unless the reply is a JSON object with a primitive count field; for
        // example, a reply of {"count": 3} returns 3, and a reply without count returns 0.
        int count = 0;
        if (response != null && !response.isJsonNull() && response.isJsonObject()) {
            JsonElement countNode = response.getAsJsonObject().getAsJsonPrimitive("count");
            if (countNode != null && countNode.isJsonPrimitive()) {
                count = countNode.getAsInt();
            }
        }

        notifyObservers(observer -> {
            if (observer instanceof OrmObjectObserver) {
                OrmObjectObserver<T> objectObserver = (OrmObjectObserver<T>)observer;

                // afterDestroy walks the input list, so every submitted item is reported, whatever
                // count the server returned.
                for (T item : input) {
                    objectObserver.afterDestroy(item);
                }
            }
        });

        return count;
    }

    /**
     * Fetches the view list with no request body.
     */
    public ViewListResult<T> viewList() throws IOException {
        return this.viewList(null);
    }

    /**
     * Fetches one page from the viewList endpoint. outputInfo supplies count and totalCount, and
     * each defaults to 0 when it is absent or JSON null.
     */
    public ViewListResult<T> viewList(JsonObject data) throws IOException {
        JsonObject response = this.invokeStaticMethod(
                "viewList",
                null,
                data,
                new Adapter.JsonObjectResponseHandler()
        );

        int count = 0;
        int totalCount = 0;
        JsonElement outputInfoNode = response.get("outputInfo");
        if (outputInfoNode != null && !outputInfoNode.isJsonNull()) {
            JsonObject outputInfo = outputInfoNode.getAsJsonObject();

            JsonElement countNode = outputInfo.get("count");
            if (countNode != null && !countNode.isJsonNull()) {
                count = countNode.getAsInt();
            }

            JsonElement totalCountNode = outputInfo.get("totalCount");
            if (totalCountNode != null && !totalCountNode.isJsonNull()) {
                totalCount = totalCountNode.getAsInt();
            }
        }

        // Each object in the output array is deserialized through the converter in reply order; a
        // reply without output yields an empty collection rather than null.
        OrmCollection<T> result = new OrmCollection<>();

        JsonElement outputNode = response.get("output");
        if (outputNode != null && !outputNode.isJsonNull()) {
            JsonArray output = outputNode.getAsJsonArray();
            for (JsonElement e : output) {
                result.add(
                        (T) this.getConverter().deserialize(e.getAsJsonObject())
                );
            }
        }

        ViewListResult.ViewListOutputInfoResult outputInfo = new ViewListResult.ViewListOutputInfoResult(count, totalCount);
        return new ViewListResult<T>(outputInfo, result);
    }

    public void viewList(JsonObject data, ViewListResult<T> dest) {
        this.invokeStaticMethod(
                "viewList",
                null,
                data,
                new Adapter.JsonObjectCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }
        );
    }

    /**
     * Returns null without a request when no converter is set, and notifies no observers.
     */
    public T fill(T data, JsonObject actions) throws IOException {
        OrmModelConverter<T> converter = (OrmModelConverter<T>) this.getConverter();
        if (converter == null) {
            return null;
        }

        // The body carries the serialized model under data, which is left out when data is null,
        // and the actions object under fillData; the server's reply is decoded into the returned
        // model.
        JsonObject body = new JsonObject();
        if (data != null) {
            body.add("data", converter.serialize(data));
        }
        body.add("fillData", actions);

        return this.invokeStaticMethod(
                "fill",
                null,
                body,
                new Adapter.ModelObjectResponseHandler<>(this)
        );
    }

    /**
     * Read-only holder, with no setters, for one page of items and its count metadata, as built by
     * viewList.
     */
    public static class ViewListResult<T> {
        private List<T> output;
        private ViewListOutputInfoResult outputInfo;

        public ViewListResult(ViewListOutputInfoResult outputInfo, List<T> output) {
            this.outputInfo = outputInfo;
            this.output = output;
        }

        public ViewListOutputInfoResult getOutputInfo() {
            return outputInfo;
        }

        public List<T> getOutput() {
            return output;
        }

        /**
         * count and totalCount as read from outputInfo; 0 stands for a value that was missing or
         * null.
         */
        public static class ViewListOutputInfoResult {
            private int count;
            private int totalCount;

            public ViewListOutputInfoResult(int count, int totalCount) {
                this.count = count;
                this.totalCount = totalCount;
            }

            public int getCount() {
                return count;
            }

            public int getTotalCount() {
                return totalCount;
            }
        }
    }

    /**
     * Only observers that implement this interface receive these hooks; the instanceof checks
     * above skip every other OrmModelObserver. beforeProcess receives the raw JSON input, and
     * every other hook receives a typed item.
     */
    public interface OrmObjectObserver<K extends OrmModel> extends OrmModelObserver<K> {
        void beforeProcess(JsonObject item) throws SQLException;
        void afterProcess(K item) throws SQLException;
        void beforeUpsert(K item) throws SQLException;
        void afterUpsert(K item) throws SQLException;
        void beforeDestroy(K item) throws SQLException;
        void afterDestroy(K item) throws SQLException;
    }

}
