/*
 * Extends the generic information-register repository for OrmAssemblyState with four extra POST
 * operations, fetchAssemblyDocumentList, bulkBind, bulkUnbind and bulkAssembled, and defines the
 * Parcelable request and response shapes that go with them. createContract registers each route
 * under the repository's REST name. Each operation has a blocking overload that returns a
 * JsonObject and a callback overload, and both send the caller's JsonObject through
 * invokeStaticMethod. Because the operations take and return raw JsonObject, the nested classes
 * must be turned into and out of JSON outside these methods. Every Parcelable class reads its
 * fields in the same order its writeToParcel writes them, and ResponseDocumentItem can load its
 * document from the local ORM store when only the type and id are known.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.j256.ormlite.dao.Dao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Репозиторий состояния сборки.
 */
public class AssemblyStateRepository
    extends InformationRegisterRepository<OrmAssemblyState>
{
                                        
    /**
     * Takes only the class name and fixes the model class to OrmAssemblyState for the base
     * repository.
     */
    public AssemblyStateRepository(String className)
    {
        super(className, OrmAssemblyState.class);
    }

    
    /**
     * Lets the caller pass the model class explicitly; the class is still typed as
     * OrmAssemblyState.
     */
    public AssemblyStateRepository(Class<OrmAssemblyState> clazz, String className)
    {
        super(clazz, className);
    }
    
    
    /**
     * Variant that also supplies the plural class name, with the model class fixed to
     * OrmAssemblyState.
     */
    public AssemblyStateRepository(String className, String classNamePlural)
    {
        super(className, classNamePlural, OrmAssemblyState.class);
    }
    
                
    /**
     * Adds the four custom routes to the base contract. Each key is the class name joined by a dot
     * to the same operation name that the methods below pass to invokeStaticMethod, so a route
     * name and its method string should be changed together. Example: for REST name R and class
     * name C, bulkBind is registered as POST /R/bulkBind under key C.bulkBind.
     */
    @Override
    public RestContract createContract()
    {
        // Starting from the base contract keeps any routes it already defines; the custom items
        // are appended to the same object, which is then returned.
        RestContract result = super.createContract();
        
        String className = getClassName();
        
        result.addItem(
            new RestContractItem("/" + getNameForRestUrl() + "/fetchAssemblyDocumentList", "POST"), 
            className + ".fetchAssemblyDocumentList"
        );
        result.addItem(
            new RestContractItem("/" + getNameForRestUrl() + "/bulkBind", "POST"), 
            className + ".bulkBind"
        );
        result.addItem(
            new RestContractItem("/" + getNameForRestUrl() + "/bulkUnbind", "POST"), 
            className + ".bulkUnbind"
        );
        result.addItem(
            new RestContractItem("/" + getNameForRestUrl() + "/bulkAssembled", "POST"), 
            className + ".bulkAssembled"
        );
              
        return result;
    }
    
    
    /**
     * Blocking form: sends data to fetchAssemblyDocumentList, with null as the second argument,
     * and waits for the JsonObject reply that the response handler produces; transport failures
     * surface as IOException.
     */
    public JsonObject fetchAssemblyDocumentList(JsonObject data) throws IOException
    {
        return invokeStaticMethod("fetchAssemblyDocumentList", null, data, new Adapter.JsonObjectResponseHandler());
    }
    
    
    /**
     * Non-blocking twin of the overload above: same operation name and arguments, but the reply or
     * the error goes to callback and nothing is returned.
     */
    public void fetchAssemblyDocumentList(final JsonObject data, final Adapter.JsonObjectCallback callback)
    {
        invokeStaticMethod("fetchAssemblyDocumentList", null, data, callback);
    }
    
        
    /**
     * Blocking call to bulkBind; data is passed through unchanged, and the reply comes back as a
     * JsonObject or an IOException.
     */
    public JsonObject bulkBind(JsonObject data) throws IOException
    {
        return invokeStaticMethod("bulkBind", null, data, new Adapter.JsonObjectResponseHandler());
    }
    
    
    /**
     * Callback form of bulkBind, with the same arguments as the blocking overload.
     */
    public void bulkBind(final JsonObject data, final Adapter.JsonObjectCallback callback)
    {
        invokeStaticMethod("bulkBind", null, data, callback);
    }
    
        
    /**
     * Blocking call to bulkUnbind, built the same way as bulkBind.
     */
    public JsonObject bulkUnbind(JsonObject data) throws IOException
    {
        return invokeStaticMethod("bulkUnbind", null, data, new Adapter.JsonObjectResponseHandler());
    }
        
    
    /**
     * Callback form of bulkUnbind.
     */
    public void bulkUnbind(final JsonObject data, final Adapter.JsonObjectCallback callback)
    {
        invokeStaticMethod("bulkUnbind", null, data, callback);
    }
    
        
    /**
     * Blocking call to bulkAssembled, built the same way as the other bulk operations.
     */
    public JsonObject bulkAssembled(JsonObject data) throws IOException
    {
        return invokeStaticMethod("bulkAssembled", null, data, new Adapter.JsonObjectResponseHandler());
    }
    
        
    /**
     * Callback form of bulkAssembled; the result is delivered through callback only.
     */
    public void bulkAssembled(final JsonObject data, final Adapter.JsonObjectCallback callback)
    {
        invokeStaticMethod("bulkAssembled", null, data, callback);
    }
    
        
    /**
     * Request shape for fetchAssemblyDocumentList: a target status, sort order, free-text search,
     * paging values, a period range, a not-assembled switch and an optional list of specific
     * documents. After the no-arg constructor every field is null except showOnlyNotAssembled,
     * which is false.
     */
    public static class RequestFetchAssemblyDocumentList
        implements Parcelable    
    {
        private OrmAssemblyStatus targetStatus;
        private LBFilterOrder order = null;
        private String search = null;
        /**
         * skip and limit are OrmDecimal rather than int, and they stay null unless they are set.
         */
        private OrmDecimal skip;
        private OrmDecimal limit;
        private DateTime fromPeriodAt;
        private DateTime toPeriodAt;
        private boolean showOnlyNotAssembled = false;
        /**
         * Optional narrowing to specific documents; it may be null, and the reference is stored
         * without copying.
         */
        private List<RequestDocumentItem> documentItemList;
        
        
        public RequestFetchAssemblyDocumentList()
        {
        }
        
        
        /**
         * Stores each argument as given, nulls included; the list is kept by reference, so later
         * changes to it show up in this request.
         */
        public RequestFetchAssemblyDocumentList(
            OrmAssemblyStatus targetStatus,
            LBFilterOrder order, 
            String search,
            OrmDecimal skip,
            OrmDecimal limit,
            DateTime fromPeriodAt,
            DateTime toPeriodAt,
            boolean showOnlyNotAssembled,
            List<RequestDocumentItem> documentItemList
        )
        {
            this.targetStatus = targetStatus;
            this.order = order;
            this.search = search;
            this.skip = skip;
            this.limit = limit;
            
            this.fromPeriodAt = fromPeriodAt;
            this.toPeriodAt = toPeriodAt;
            
            this.showOnlyNotAssembled = showOnlyNotAssembled;
            this.documentItemList = documentItemList;
        }
        
        
        /**
         * Reads in exactly the order writeToParcel writes: status, order, search, skip, limit, the
         * two dates, the flag, then the list. A field added to or moved in one method must be
         * mirrored in the other, or every later field is read from the wrong position.
         */
        public RequestFetchAssemblyDocumentList(Parcel source)
        {
            targetStatus = ParcelableHelper.readParcelable(source, OrmAssemblyStatus.class.getClassLoader());
            order = ParcelableHelper.readParcelable(source, LBFilterOrder.class.getClassLoader());
            search = ParcelableHelper.readString(source);
            skip = ParcelableHelper.readDecimal(source);
            limit = ParcelableHelper.readDecimal(source);
            
            fromPeriodAt = ParcelableHelper.readDate(source);
            toPeriodAt = ParcelableHelper.readDate(source);
            
            showOnlyNotAssembled = ParcelableHelper.readBoolean(source);
            // The list read back is wrapped by OrmCollection.fromParcelable, so after a round trip
            // it is a new collection, not the instance that was written.
            documentItemList = OrmCollection.<RequestDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, RequestDocumentItem.class.getClassLoader()));
        }
        
        
        /**
         * Status, order and the list are Parcelables and are written with flags; the string,
         * decimals, dates and boolean use the plain write overloads.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, targetStatus, flags);
            ParcelableHelper.write(dest, order, flags);
            ParcelableHelper.write(dest, search);
            ParcelableHelper.write(dest, skip);
            ParcelableHelper.write(dest, limit);
            
            ParcelableHelper.write(dest, fromPeriodAt);
            ParcelableHelper.write(dest, toPeriodAt);
            
            ParcelableHelper.write(dest, showOnlyNotAssembled);
            ParcelableHelper.write(dest, documentItemList, flags);
        }

        
        public OrmAssemblyStatus getTargetStatus()
        {
            return targetStatus;
        }

        
        public void setTargetStatus(OrmAssemblyStatus targetStatus)
        {
            this.targetStatus = targetStatus;
        }
        
        
        public LBFilterOrder getOrder()
        {
            return order;
        }

        
        public void setOrder(LBFilterOrder order)
        {
            this.order = order;
        }

        
        public String getSearch()
        {
            return search;
        }

        
        public void setSearch(String search)
        {
            this.search = search;
        }

        
        public OrmDecimal getSkip()
        {
            return skip;
        }

        
        public void setSkip(OrmDecimal skip)
        {
            this.skip = skip;
        }

        
        public OrmDecimal getLimit()
        {
            return limit;
        }

        
        public void setLimit(OrmDecimal limit)
        {
            this.limit = limit;
        }

        
        public DateTime getFromPeriodAt()
        {
            return fromPeriodAt;
        }

        
        public void setFromPeriodAt(DateTime fromPeriodAt)
        {
            this.fromPeriodAt = fromPeriodAt;
        }

        
        public DateTime getToPeriodAt()
        {
            return toPeriodAt;
        }

        
        public void setToPeriodAt(DateTime toPeriodAt)
        {
            this.toPeriodAt = toPeriodAt;
        }
        
        
        public boolean isShowOnlyNotAssembled()
        {
            return showOnlyNotAssembled;
        }

        
        public void setShowOnlyNotAssembled(boolean showOnlyNotAssembled)
        {
            this.showOnlyNotAssembled = showOnlyNotAssembled;
        }
        
        
        public List<RequestDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }

        
        public void setDocumentItemList(List<RequestDocumentItem> documentItemList)
        {
            this.documentItemList = documentItemList;
        }
        
            
        /**
         * No file descriptors are written, so no content flags are reported.
         */
        @Override
        public int describeContents()
        {
            return 0;
        }

        
        /**
         * Android rebuilds instances through this CREATOR; it delegates to the Parcel constructor
         * and so depends on that constructor's field order.
         */
        public static final Creator<RequestFetchAssemblyDocumentList> CREATOR = new Creator<RequestFetchAssemblyDocumentList>()
        {
            @Override
            public RequestFetchAssemblyDocumentList createFromParcel(Parcel source)
            {
                return new RequestFetchAssemblyDocumentList(source);
            }

            
            @Override
            public RequestFetchAssemblyDocumentList[] newArray(int size)
            {
                return new RequestFetchAssemblyDocumentList[size];
            }
        };
    }
    
    
    /**
     * Reply shape for fetchAssemblyDocumentList: one list of document items plus an OutputInfo
     * with two counts. Unlike the other classes here, it has no no-argument constructor.
     */
    public static class ResponseFetchAssemblyDocumentList
        implements Parcelable
    {
        
        /**
         * Holds two ints, count and totalCount, which travel through the parcel in that order.
         */
        public static class OutputInfo
            implements Parcelable
        {
            private int count;
            private int totalCount;

            
            public OutputInfo(int count, int totalCount)
            {
                this.count = count;
                this.totalCount = totalCount;
            }
            
            
            /**
             * Reads count, then totalCount, mirroring writeToParcel below.
             */
            public OutputInfo(Parcel source)
            {
                count = ParcelableHelper.readInt(source);
                totalCount = ParcelableHelper.readInt(source);
            }
            
            
            @Override
            public void writeToParcel(Parcel dest, int flags)
            {
                ParcelableHelper.write(dest, count);
                ParcelableHelper.write(dest, totalCount);
            }

            
            public int getCount()
            {
                return count;
            }

            
            public void setCount(int count)
            {
                this.count = count;
            }

            
            public int getTotalCount()
            {
                return totalCount;
            }

            
            public void setTotalCount(int totalCount)
            {
                this.totalCount = totalCount;
            }
          
            
            @Override
            public int describeContents()
            {
                return 0;
            }
                    
            
            public static final Creator<OutputInfo> CREATOR = new Creator<OutputInfo>()
            {
                @Override
                public OutputInfo createFromParcel(Parcel source)
                {
                    return new OutputInfo(source);
                }

                
                @Override
                public OutputInfo[] newArray(int size)
                {
                    return new OutputInfo[size];
                }
            };
        }
        
       
        private List<ResponseDocumentItem> output;
        private OutputInfo outputInfo;
        
        
        /**
         * Argument order is outputInfo first, while the fields are declared output first; both are
         * stored by reference.
         */
        public ResponseFetchAssemblyDocumentList(OutputInfo outputInfo, List<ResponseDocumentItem> output)
        {
            this.outputInfo = outputInfo;
            this.output = output;
        }
        
        
        /**
         * outputInfo is read before output, matching writeToParcel. Unlike the bulk responses, the
         * list is taken directly from readParcelableList, without OrmCollection wrapping.
         */
        public ResponseFetchAssemblyDocumentList(Parcel source)
        {
            outputInfo = ParcelableHelper.readParcelable(source, OutputInfo.class.getClassLoader());
            output = ParcelableHelper.<ResponseDocumentItem>readParcelableList(source, ResponseDocumentItem.class.getClassLoader());
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, outputInfo, flags);
            ParcelableHelper.write(dest, output, flags);
        }

        
        public OutputInfo getOutputInfo()
        {
            return outputInfo;
        }

        
        public void setOutputInfo(OutputInfo outputInfo)
        {
            this.outputInfo = outputInfo;
        }

        
        public List<ResponseDocumentItem> getOutput()
        {
            return output;
        }

        
        public void setOutput(List<ResponseDocumentItem> output)
        {
            this.output = output;
        }

        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        
        public static final Creator<ResponseFetchAssemblyDocumentList> CREATOR = new Creator<ResponseFetchAssemblyDocumentList>()
        {
            @Override
            public ResponseFetchAssemblyDocumentList createFromParcel(Parcel source)
            {
                return new ResponseFetchAssemblyDocumentList(source);
            }

            
            @Override
            public ResponseFetchAssemblyDocumentList[] newArray(int size)
            {
                return new ResponseFetchAssemblyDocumentList[size];
            }
        };
    }
    
    
    /**
     * One document entry in a reply: the document's model type name and id, the document itself
     * when it came inline, and its assembly state. It extends OrmModel but reports null canonical
     * names, and its hash depends only on type and id.
     */
    public static class ResponseDocumentItem
        extends OrmModel
        implements Parcelable
    {
        private String documentType;
        private UUID documentId;
        /**
         * Stays null when the reply held only type and id; getDocument then tries to fill it from
         * the local store and caches what it finds.
         */
        private OrmDocument document;
        private OrmAssemblyState assemblyState;
        
        
        public ResponseDocumentItem()
        {
        }
        
        
        /**
         * Field order matches writeToParcel: type, id, document, state. The type has to be read
         * before the document because it chooses the class loader used to unparcel the document.
         */
        public ResponseDocumentItem(Parcel source)
        {
            documentType = ParcelableHelper.readString(source);
            documentId = ParcelableHelper.readUuid(source);
            
            // The document's class loader is resolved from its model name
            Class<?> documentClass = documentType != null ? ProjectHelper.instance().parseModelName(documentType) : null;
            // When documentType is null or parseModelName returns no class, the helper is given a
            // null class loader.
            document = ParcelableHelper.readParcelable(source, documentClass != null ? documentClass.getClassLoader() : null);
            assemblyState = ParcelableHelper.readParcelable(source, OrmAssemblyState.class.getClassLoader());
        }
        
        
        /**
         * Type and id are written first so that the reading side has the type in hand before it
         * reaches the document.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, documentType);
            ParcelableHelper.write(dest, documentId);            
            ParcelableHelper.write(dest, document, flags);
            ParcelableHelper.write(dest, assemblyState, flags);
        }

        
        public String getDocumentType()
        {
            return documentType;
        }

        
        public UUID getDocumentId()
        {
            return documentId;
        }
        
        
        /**
         * Returns the inline document if there is one. Otherwise, when both type and id are known,
         * it resolves the model class from the type name, queries that class's DAO by id and
         * caches the result in document. A query that finds nothing leaves document null, so the
         * next call queries again. The return is an unchecked cast to T, so asking for the wrong
         * document subclass fails with ClassCastException where the caller assigns the result.
         */
        public <T extends OrmDocument> T getDocument()
        {
            // A missing type or id skips the lookup entirely and returns the current value, which
            // is null.
            if (document == null && documentType != null && documentId != null)
            { 
                Class<? extends OrmModel> clazz = ProjectHelper.instance().parseModelName(documentType);
                
                if (clazz != null)
                {
                    try
                    {
                        // If no DAO comes back, no query runs and the method falls through to
                        // return the still-null document.
                        Dao dao = ProjectHelper.instance().getDao(clazz);
                        
                        if (dao != null)
                            document = (OrmDocument) dao.queryForId(documentId);
                    } catch (SQLException ex)
                    {
                        // A database error returns null and caches nothing, so a later call tries
                        // the query again.
                        return null; 
                    }
                }
            }
            
            return (T) document;
        }

        
        public OrmAssemblyState getAssemblyState()
        {
            return assemblyState;
        }

        
        public void setAssemblyState(OrmAssemblyState assemblyState)
        {
            this.assemblyState = assemblyState;
        }
                
        
        /**
         * Both canonical names are null for this wrapper type.
         */
        @Override
        public String getCanonicalName()
        {
            return null;
        }

        
        @Override
        public String getCanonicalPluralName()
        {
            return null;
        }
        
                      
        /**
         * Only documentType and documentId feed the hash. Example: two items with the same type
         * and id, one with a loaded document and a state and one without either, hash the same.
         */
        @Override
        public int hashCode()
        {
            return Objects.hashCode(documentType, documentId);
        }
        

        @Override
        public int describeContents()
        {
            return 0;
        }
        
        
        /**
         * Gson deserializer that builds a ResponseDocumentItem field by field from a JSON object,
         * doing every conversion through ConverterHelper with the given ClientHelper. It writes
         * straight to the private fields, because documentType and documentId have no setters.
         */
        public static class Deserializer
            implements JsonDeserializer<ResponseDocumentItem> 
        {
            private final ClientHelper clientHelper;
            
            
            public Deserializer(ClientHelper clientHelper)
            {
                this.clientHelper = clientHelper;
            }
        
            
            @Override
            public ResponseDocumentItem deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) throws JsonParseException
            { 
                ResponseDocumentItem item = new ResponseDocumentItem();
                
                // Gson's getAsJsonObject throws IllegalStateException if the element is not a JSON
                // object, so a malformed item stops deserialization here.
                JsonObject obj = json.getAsJsonObject();
                
                // The nested document goes through the polymorphic converter because its declared
                // type is only OrmDocument.
                OrmDocument document = ConverterHelper.deserializePolymorphic(clientHelper, obj, "document");
                
                // When the JSON has no document, the field stays null and getDocument can load it
                // later from the type and id read below.
                if (document != null)
                    item.document = document;
                
                item.documentType = ConverterHelper.deserializeString(clientHelper, obj, "documentType");
                // The id arrives as a string and becomes a UUID through OrmHelper.idFromString.
                item.documentId = OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, obj, "documentId"));
                item.assemblyState = ConverterHelper.deserializeModel(clientHelper, obj, "assemblyState", OrmAssemblyState.class);
                
                return item;
            }
        }
        
        
        public static final Creator<ResponseDocumentItem> CREATOR = new Creator<ResponseDocumentItem>()
        {
            @Override
            public ResponseDocumentItem createFromParcel(Parcel source)
            {
                return new ResponseDocumentItem(source);
            }

            
            @Override
            public ResponseDocumentItem[] newArray(int size)
            {
                return new ResponseDocumentItem[size];
            }
        };
    }
    
    
    /**
     * Reference to one document in a request: its type name, its id and an optional filter. There
     * are no setters, so the values are fixed once a constructor has run.
     */
    public static class RequestDocumentItem
        implements Parcelable
    {
        private String documentType;
        private UUID documentId;
        /**
         * Optional; the create helpers in the bulk request classes always set it to null.
         */
        private LBFilter filter;
        
        
        public RequestDocumentItem()
        {
        }
        
        
        public RequestDocumentItem(String documentType, UUID documentId, LBFilter filter)
        {
            this.documentType = documentType;
            this.documentId = documentId;
            this.filter = filter;
        }

        
        /**
         * Reads type, id and filter in the same order writeToParcel writes them.
         */
        public RequestDocumentItem(Parcel source)
        {
            documentType = ParcelableHelper.readString(source);
            documentId = ParcelableHelper.readUuid(source);
            filter = ParcelableHelper.readParcelable(source, LBFilter.class.getClassLoader());
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, documentType);
            ParcelableHelper.write(dest, documentId);
            ParcelableHelper.write(dest, filter);
        }

        
        public String getDocumentType()
        {
            return documentType;
        }

        
        public UUID getDocumentId()
        {
            return documentId;
        }

        
        public LBFilter getFilter()
        {
            return filter;
        }

        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        
        public static final Creator<RequestDocumentItem> CREATOR = new Creator<RequestDocumentItem>()
        {
            @Override
            public RequestDocumentItem createFromParcel(Parcel source)
            {
                return new RequestDocumentItem(source);
            }

            
            @Override
            public RequestDocumentItem[] newArray(int size)
            {
                return new RequestDocumentItem[size];
            }
        };
    }
    
    
    /**
     * Request body for bulkBind: a list of document references and a warehouse slot. The no-arg
     * constructor leaves both null until the setters or create fill them.
     */
    public static class RequestBulkBind
        implements Parcelable    
    {
        private List<RequestDocumentItem> documentItemList;
        private OrmWarehouseSlot slot;
        
        
        public RequestBulkBind()
        {
        }
        
        
        public RequestBulkBind(List<RequestDocumentItem> documentItemList, OrmWarehouseSlot slot)
        {
            this.documentItemList = documentItemList;
            this.slot = slot;
        }
        
        
        /**
         * The list is read first and the slot second, matching writeToParcel; the list comes back
         * wrapped by OrmCollection.fromParcelable.
         */
        public RequestBulkBind(Parcel source)
        {
            documentItemList = OrmCollection.<RequestDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, RequestDocumentItem.class.getClassLoader()));
            slot = ParcelableHelper.readParcelable(source, OrmWarehouseSlot.class.getClassLoader());
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, documentItemList, flags);
            ParcelableHelper.write(dest, slot, flags);
        }

        
        public List<RequestDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }

        
        public void setDocumentItemList(List<RequestDocumentItem> documentItemList)
        {
            this.documentItemList = documentItemList;
        }

        
        public OrmWarehouseSlot getSlot()
        {
            return slot;
        }

        
        public void setSlot(OrmWarehouseSlot slot)
        {
            this.slot = slot;
        }
        
        
        /**
         * Builds a request from ORM documents. Each document becomes an item whose type is its
         * runtime class's simple name and whose id comes from OrmHelper.extractId, with no filter.
         * A null or empty documentList gives an empty item list, never a null one. Example: two
         * documents of one class give two items that share that simple name, in list order.
         */
        public static RequestBulkBind create(List<? extends OrmDocument> documentList, OrmWarehouseSlot slot)
        {
            RequestBulkBind result = new RequestBulkBind();
            List<RequestDocumentItem> items = new ArrayList<RequestDocumentItem>();
            
            if (documentList != null && !documentList.isEmpty())
            {
                // A null element in documentList throws NullPointerException at getClass, so
                // callers should pass only non-null documents.
                for (OrmDocument document: documentList)
                {
                    items.add(
                        new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), OrmHelper.extractId(document), null)
                    );
                }
            }
            
            result.setDocumentItemList(items);
            result.setSlot(slot);
            
            return result;
        }
            
        
        @Override
        public int describeContents()
        {
            return 0;
        }

        
        public static final Creator<RequestBulkBind> CREATOR = new Creator<RequestBulkBind>()
        {
            @Override
            public RequestBulkBind createFromParcel(Parcel source)
            {
                return new RequestBulkBind(source);
            }

            
            @Override
            public RequestBulkBind[] newArray(int size)
            {
                return new RequestBulkBind[size];
            }
        };
    }
    
    
    /**
     * Reply to bulkBind: a boolean result and a list of per-document items. The no-arg constructor
     * leaves result false and the list null.
     */
    public static class ResponseBulkBind
        implements Parcelable
    {
        private boolean result;
        private List<ResponseDocumentItem> documentItemList;
        
        
        public ResponseBulkBind()
        {
        }
        
        
        public ResponseBulkBind(boolean result, List<ResponseDocumentItem> documentItemList)
        {
            this.result = result;
            this.documentItemList = documentItemList;
        }
        
        
        /**
         * Reads the boolean, then the list, mirroring writeToParcel; the list is wrapped by
         * OrmCollection.fromParcelable.
         */
        public ResponseBulkBind(Parcel source)
        {
            result = ParcelableHelper.readBoolean(source);
            documentItemList = OrmCollection.<ResponseDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, ResponseDocumentItem.class.getClassLoader()));
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, result);            
            ParcelableHelper.write(dest, documentItemList, flags);
        }

        
        public boolean isResult()
        {
            return result;
        }

        
        public List<ResponseDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }        
        
        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        
        public static final Creator<ResponseBulkBind> CREATOR = new Creator<ResponseBulkBind>()
        {
            @Override
            public ResponseBulkBind createFromParcel(Parcel source)
            {
                return new ResponseBulkBind(source);
            }

            
            @Override
            public ResponseBulkBind[] newArray(int size)
            {
                return new ResponseBulkBind[size];
            }
        };
    }
    
    
    /**
     * Request body for bulkUnbind, with the same fields and parcel layout as RequestBulkBind but
     * no setters, so only the constructors and create fill it.
     */
    public static class RequestBulkUnbind
        implements Parcelable    
    {
        private List<RequestDocumentItem> documentItemList;
        private OrmWarehouseSlot slot;
        
        
        public RequestBulkUnbind()
        {
        }
        
        
        public RequestBulkUnbind(List<RequestDocumentItem> documentItemList, OrmWarehouseSlot slot)
        {
            this.documentItemList = documentItemList;
            this.slot = slot;
        }
        
        
        public RequestBulkUnbind(Parcel source)
        {
            documentItemList = OrmCollection.<RequestDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, RequestDocumentItem.class.getClassLoader()));
            slot = ParcelableHelper.readParcelable(source, OrmWarehouseSlot.class.getClassLoader());
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, documentItemList, flags);
            ParcelableHelper.write(dest, slot, flags);
        }

        
        public List<RequestDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }
        
        
        public OrmWarehouseSlot getSlot()
        {
            return slot;
        }
        
        
        /**
         * Same mapping as RequestBulkBind.create: simple class name, extracted id, null filter,
         * and an empty list for null or empty input.
         */
        public static RequestBulkUnbind create(List<? extends OrmDocument> documentList, OrmWarehouseSlot slot)
        {
            RequestBulkUnbind result = new RequestBulkUnbind();
            List<RequestDocumentItem> items = new ArrayList<RequestDocumentItem>();
            
            if (documentList != null && !documentList.isEmpty())
            {
                for (OrmDocument document: documentList)
                {
                    items.add(
                        new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), OrmHelper.extractId(document), null)
                    );
                }
            }
            
            // The fields are assigned directly because this class has no setters.
            result.documentItemList = items;            
            result.slot = slot;
            
            return result;
        }
            
        
        @Override
        public int describeContents()
        {
            return 0;
        }

        
        public static final Creator<RequestBulkUnbind> CREATOR = new Creator<RequestBulkUnbind>()
        {
            @Override
            public RequestBulkUnbind createFromParcel(Parcel source)
            {
                return new RequestBulkUnbind(source);
            }

            
            @Override
            public RequestBulkUnbind[] newArray(int size)
            {
                return new RequestBulkUnbind[size];
            }
        };
    }
    
    
    /**
     * Reply to bulkUnbind; its parcel layout is a boolean followed by a list of items, the same as
     * the other bulk responses.
     */
    public static class ResponseBulkUnbind
        implements Parcelable
    {
        private boolean result;
        private List<ResponseDocumentItem> documentItemList;
        
        
        public ResponseBulkUnbind()
        {
        }
        
        
        public ResponseBulkUnbind(boolean result, List<ResponseDocumentItem> documentItemList)
        {
            this.result = result;
            this.documentItemList = documentItemList;
        }
        
        
        /**
         * The boolean is read before the list; changing the order here without changing
         * writeToParcel would misread both.
         */
        public ResponseBulkUnbind(Parcel source)
        {
            result = ParcelableHelper.readBoolean(source);
            documentItemList = OrmCollection.<ResponseDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, ResponseDocumentItem.class.getClassLoader()));
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, result);            
            ParcelableHelper.write(dest, documentItemList, flags);
        }

        
        public boolean isResult()
        {
            return result;
        }

        
        public List<ResponseDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }        
        
        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        
        public static final Creator<ResponseBulkUnbind> CREATOR = new Creator<ResponseBulkUnbind>()
        {
            @Override
            public ResponseBulkUnbind createFromParcel(Parcel source)
            {
                return new ResponseBulkUnbind(source);
            }

            
            @Override
            public ResponseBulkUnbind[] newArray(int size)
            {
                return new ResponseBulkUnbind[size];
            }
        };
    }
    
    
    /**
     * Request body for bulkAssembled, with the same fields, parcel order and lack of setters as
     * RequestBulkUnbind.
     */
    public static class RequestBulkAssembled
        implements Parcelable
    {
        private List<RequestDocumentItem> documentItemList;
        private OrmWarehouseSlot slot;
        
        
        public RequestBulkAssembled()
        {
        }
        
        
        public RequestBulkAssembled(List<RequestDocumentItem> documentItemList, OrmWarehouseSlot slot)
        {
            this.documentItemList = documentItemList;
            this.slot = slot;
        }
        
        
        public RequestBulkAssembled(Parcel source)
        {
            documentItemList = OrmCollection.<RequestDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, RequestDocumentItem.class.getClassLoader()));
            slot = ParcelableHelper.readParcelable(source, OrmWarehouseSlot.class.getClassLoader());
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, documentItemList, flags);
            ParcelableHelper.write(dest, slot, flags);
        }

        
        public List<RequestDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }
        
        
        public OrmWarehouseSlot getSlot()
        {
            return slot;
        }
        
        
        /**
         * Builds items exactly as the other bulk create methods do; a null element in documentList
         * throws at getClass, and a null or empty list gives an empty item list.
         */
        public static RequestBulkAssembled create(List<? extends OrmDocument> documentList, OrmWarehouseSlot slot)
        {
            RequestBulkAssembled result = new RequestBulkAssembled();
            List<RequestDocumentItem> items = new ArrayList<RequestDocumentItem>();
            
            if (documentList != null && !documentList.isEmpty())
            {
                for (OrmDocument document: documentList)
                {
                    items.add(
                        new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), OrmHelper.extractId(document), null)
                    );
                }
            }
            
            result.documentItemList = items;            
            result.slot = slot;
            
            return result;
        }
            
        
        @Override
        public int describeContents()
        {
            return 0;
        }

        
        public static final Creator<RequestBulkAssembled> CREATOR = new Creator<RequestBulkAssembled>()
        {
            @Override
            public RequestBulkAssembled createFromParcel(Parcel source)
            {
                return new RequestBulkAssembled(source);
            }

            
            @Override
            public RequestBulkAssembled[] newArray(int size)
            {
                return new RequestBulkAssembled[size];
            }
        };
    }
    
    
    /**
     * Reply to bulkAssembled: a boolean result plus per-document items, laid out in the parcel as
     * the boolean first and then the list.
     */
    public static class ResponseBulkAssembled
        implements Parcelable
    {
        private boolean result;
        private List<ResponseDocumentItem> documentItemList;
        
        
        public ResponseBulkAssembled()
        {
        }
        
        
        public ResponseBulkAssembled(boolean result, List<ResponseDocumentItem> documentItemList)
        {
            this.result = result;
            this.documentItemList = documentItemList;
        }
        
        
        /**
         * Reads result, then the list wrapped by OrmCollection.fromParcelable, matching
         * writeToParcel.
         */
        public ResponseBulkAssembled(Parcel source)
        {
            result = ParcelableHelper.readBoolean(source);
            documentItemList = OrmCollection.<ResponseDocumentItem>fromParcelable(ParcelableHelper.readParcelableList(source, ResponseDocumentItem.class.getClassLoader()));
        }
        
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            ParcelableHelper.write(dest, result);            
            ParcelableHelper.write(dest, documentItemList, flags);
        }

        
        public boolean isResult()
        {
            return result;
        }

        
        public List<ResponseDocumentItem> getDocumentItemList()
        {
            return documentItemList;
        }        
        
        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        
        /**
         * Rebuilds instances through the Parcel constructor, so it depends on that constructor's
         * field order.
         */
        public static final Creator<ResponseBulkAssembled> CREATOR = new Creator<ResponseBulkAssembled>()
        {
            @Override
            public ResponseBulkAssembled createFromParcel(Parcel source)
            {
                return new ResponseBulkAssembled(source);
            }

            
            @Override
            public ResponseBulkAssembled[] newArray(int size)
            {
                return new ResponseBulkAssembled[size];
            }
        };
    }
}
