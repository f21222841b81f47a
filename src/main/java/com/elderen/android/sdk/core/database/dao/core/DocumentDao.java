/*
 * Saves documents and keeps their item lists and owned register records in step with each save.
 * makePosted drives a save inside one transaction. It notifies document observers, validates,
 * saves the document row and replaces each item list. It then deletes the register rows the
 * document owns, and on POST asks the subclass's handleMakePost to fill a PostContext whose
 * RegisterRecordsHolder lists are written afterwards. An observer registered by both constructors
 * stamps posting times and assigns a sequence number from a numerator on create, while bulkUpsert
 * replays loaded documents through makePosted without notification.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.controllers.core.AccumulationRegisterController;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.database.validators.ValidationException;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.models.core.OrmRegister;
import com.elderen.android.sdk.core.models.enums.OrmNumeratorNumberType;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.core.types.OrmNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * Base document DAO
 *
 * @param <T> a type parameter
 */
public abstract class DocumentDao<T extends OrmDocument> extends ObjectDao<T> {

    /**
     * Registers the observer that fills posting times and sequence numbers; both constructors call
     * this once, so each DAO instance carries one such observer from this class.
     */
    private void init() {
        registerObserver(new OrmDocumentObserver<T>() {

            @Override
            public void beforeCreate(final T instance) throws SQLException {

                // A posted document gets postedAt and periodAt set to the current time only while
                // they are still null, so times already present are kept; an unposted one always
                // has postedAt cleared, while periodAt is left as is.
                if (instance.isPosted()) {
                    if (instance.getPostedAt() == null) instance.setPostedAt(DateTime.now());
                    if (instance.getPeriodAt() == null) instance.setPeriodAt(DateTime.now());
                } else {
                    instance.setPostedAt(null);
                }

                // A number is generated only when none is set, so a preset sequence number
                // survives the create; without a ProjectHelper instance the number stays null.
                if (instance.getSequenceNumber() == null) {

                    ProjectHelper helper = ProjectHelper.instance();
                    if (helper != null) {

                        NumeratorDao numeratorDao = (NumeratorDao) helper.getDao(OrmNumerator.class);
                        QueryBuilder<OrmNumerator, UUID> builder = numeratorDao.queryBuilder();
                        // Candidates are numerators not marked deleted and not independent; the
                        // lowest priority value comes first, and ties go to the earliest
                        // created_at because both orderings are ascending.
                        Where<OrmNumerator, UUID> where = builder.where();
                        where
                                .eq("deleted", false)
                                .and()
                                .eq("independent", false);
                        builder.orderBy("priority", true);
                        builder.orderBy("created_at", true);
                        List<OrmNumerator> numerators = builder.query();

                        // keep numerators that apply to this document class or one of its superclasses
                        numerators = new ArrayList<>(Collections2.filter(numerators, numerator -> {

                            // A numerator with no model list, or one containing "*", applies to
                            // every document type. Otherwise the data class and each superclass
                            // are checked by simple name: for a data class InvoiceDoc extending
                            // OrmDocument, a list {"OrmDocument"} matches on the second step of
                            // the walk.
                            if (numerator == null) return false;
                            if (numerator.getModelList() == null || numerator.getModelList().length == 0)
                                return true;
                            if (Arrays.asList(numerator.getModelList()).contains("*")) return true;
                            Class<?> instanceClass = getDataClass();
                            while (instanceClass != null) {

                                if (Arrays.asList(numerator.getModelList()).contains(instanceClass.getSimpleName()))
                                    return true;
                                instanceClass = instanceClass.getSuperclass();

                            }
                            return false;

                        }));

                        // The filter keeps the query order, so the first survivor is the
                        // best-priority numerator that applies.
                        OrmNumerator numerator = numerators.isEmpty() ? null : numerators.get(0);

                        String prefix = helper.getPrefix();

                        // When nothing applies, a default numerator is built for the current
                        // account with string numbers of length 11, filler "0" and the helper
                        // prefix. Its model list {"OrmDocument"} matches every data class this DAO
                        // can hold, so later creates select it unless a better-priority numerator
                        // applies.
                        if (numerator == null) {

                            OrmAccount account = helper.getAccount();
                            UUID plan = account.getId();

                            numerator = new OrmNumerator();
                            numerator.setName(String.format(Locale.getDefault(), "Нумератор для пользователя \"%s\"", account));
                            numerator.setDescription(String.format(Locale.getDefault(), "Пользователь \"%s\"", account));
                            numerator.setPriority(OrmDecimal.ZERO);
                            numerator.setNumberType(OrmNumeratorNumberType.String);
                            numerator.setIndependent(false);
                            numerator.setShared(false);
                            numerator.setModelList(new String[]{"OrmDocument"});
                            numerator.setControlOfUniqueness(true);
                            numerator.setNumberPeriodicity(null);
                            numerator.setNumberLength(OrmDecimal.valueOf(Integer.valueOf(11)));
                            numerator.setNumberFormat(null);
                            numerator.setNumberFormatFiller("0");
                            numerator.setNumberPrefix(prefix);
                            numerator.setNumberSuffix(null);
                            numerator.setFixedNumberLength(false);
                            numerator.setPlan("OrmReplicationChangePlan", plan);

                            // The new numerator is saved and then queued for synchronisation;
                            // observer methods may only throw SQLException, so a scheduling
                            // failure is wrapped and aborts the create.
                            numeratorDao.create(numerator);
                            try {
                                SyncJob.schedule(new OrmNumerator[]{numerator});
                            } catch (Exception e) {
                                throw new SQLException(e);
                            }
                        }

                        // Objects.equal treats two nulls as equal, so the numerator is rewritten
                        // and re-synced only when the prefix really differs: helper prefix "B"
                        // against a stored "A" causes one update, "A" against "A" causes none.
                        if (!Objects.equal(prefix, numerator.getNumberPrefix())) {

                            numerator.setNumberPrefix(prefix);
                            numeratorDao.update(numerator);
                            try {
                                SyncJob.schedule(new OrmNumerator[]{numerator});
                            } catch (Exception e) {
                                throw new SQLException(e);
                            }

                        }

                        // The number is drawn from the chosen numerator with the document passed
                        // along, and stored on the instance before its row is inserted.
                        String number = numeratorDao.nextNumber(numerator, instance);
                        instance.setSequenceNumber(number);

                    }
                }
            }

            @Override
            public void beforeUpdate(final T instance) throws SQLException {

                // Same stamping rule as on create, so a document that becomes posted through an
                // ordinary update also receives its times.
                if (instance.isPosted()) {
                    if (instance.getPostedAt() == null) instance.setPostedAt(DateTime.now());
                    if (instance.getPeriodAt() == null) instance.setPeriodAt(DateTime.now());
                } else {
                    instance.setPostedAt(null);
                }

            }

            @Override
            public void beforeUpdateId(final T instance, final UUID newId) throws SQLException {
            }

            @Override
            public void beforeDelete(T instance) throws SQLException {
            }

            @Override
            public void afterUpdate(final T instance) throws SQLException {
            }

            @Override
            public void afterUpdateId(final T instance, final UUID oldId) throws SQLException {
            }

            @Override
            public void afterDelete(T instance) throws SQLException {
            }

            @Override
            public void afterCreate(T instance) throws SQLException {
                // Once the row exists, a numerator sequence recorded in the hook context is queued
                // for synchronisation, but only when the context also carries the numerator;
                // otherwise nothing is scheduled.
                OrmModel.HookContext hookContext = instance.getHookContext();
                if (hookContext != null) {
                    OrmNumerator numerator = hookContext.getNumerator();
                    OrmNumeratorSequence sequence = hookContext.getNumeratorSequence();
                    if (numerator != null && sequence != null) {
                        try {
                            SyncJob.schedule(new OrmNumeratorSequence[]{sequence});
                        } catch (Exception e) {
                            throw new SQLException(e);
                        }
                    }
                }
            }

            @Override
            public void beforeMakeWrite(T instance) throws SQLException {
            }

            @Override
            public void beforeMakePost(T instance) throws SQLException {
            }

            @Override
            public void beforeMakeUnpost(T instance) throws SQLException {
            }

            @Override
            public void afterMakeWrite(T instance) throws SQLException {
                // A write, post or unpost that reaches its after-hooks ends with the instance's
                // dirty state reset; a null instance is ignored.
                if (instance != null) instance.resetDirty();
            }

            @Override
            public void afterMakePost(T instance) throws SQLException {
                if (instance != null) instance.resetDirty();
            }

            @Override
            public void afterMakeUnpost(T instance) throws SQLException {
                if (instance != null) instance.resetDirty();
            }
        });
    }

    @Override
    public boolean canEdit(T instance) {
        return super.canEdit(instance);
    }

    /**
     * Make posted
     *
     * @param instance instance
     * @return posted instance
     * @throws Exception an exception
     */
    public T makePosted(T instance) throws Exception {
        // Saves without posting, with observer notification on.
        return makePosted(instance, PostMode.WRITE);
    }

    /**
     * Make posted
     *
     * @param instance instance
     * @param postMode post mode
     * @return posted instance
     * @throws Exception an exception
     */
    public T makePosted(T instance, PostMode postMode) throws Exception {
        // Same as the three-argument form with notification switched on.
        return makePosted(instance, postMode, true);
    }

    /**
     * Make posted
     *
     * @param instance instance
     * @param postMode post mode
     * @param notify   whether to notify observers
     * @return posted instance
     * @throws Exception an exception
     */
    public T makePosted(T instance, PostMode postMode, boolean notify) throws Exception {

        // The old flag is kept so the catch block can put it back if the transaction fails.
        final boolean posted = instance.isPosted();
        final boolean post = postMode.equals(PostMode.POST);

        // Unposting a document that is not posted is refused before anything changes, unless the
        // hook context marks the instance as being loaded.
        if (!(instance.getHookContext() != null && instance.getHookContext().isLoad()) &&
                !instance.isPosted() && postMode.equals(PostMode.UNPOST)) {
            throw new SQLException("Запрещено повторно отменять проведение документа");
        }

        // UNPOST and WRITE both leave the flag false; only POST sets it true. It is set before the
        // transaction so observers, validation and the save all see the new state. It is restored
        // in the catch below if the transaction fails.
        instance.setPosted(post);

        try {

            TransactionManager.callInTransaction(getConnectionSource(), (Callable<Boolean>) () -> {

                // Before-hooks run inside the transaction, so an SQLException from an observer
                // rolls back everything after it.
                if (notify) {
                    notifyObservers(observer -> {
                        if (observer instanceof OrmDocumentObserver) {
                            OrmDocumentObserver<T> documentObserver = (OrmDocumentObserver<T>) observer;
                            switch (postMode) {

                                case WRITE:
                                    documentObserver.beforeMakeWrite(instance);
                                    break;
                                case POST:
                                    documentObserver.beforeMakePost(instance);
                                    break;
                                case UNPOST:
                                    documentObserver.beforeMakeUnpost(instance);
                                    break;
                            }
                        }
                    });
                }

                // Loaded instances skip validation; for others a failed result aborts the
                // transaction with the validator's reason.
                if (!(instance.getHookContext() != null && instance.getHookContext().isLoad())) {
                    OrmValueValidator.ValidationResult validationResult = validate(instance);
                    if (!validationResult.isSuccess()) {
                        throw new ValidationException(validationResult.getReason());
                    }
                }

                // Item lists are read from the instance before the document row is saved. The row
                // is saved first so the items can take it as owner, and the lists are set back on
                // the instance after the save.
                Map<Field, OrmCollection<? extends OrmModel>> itemListMap = new HashMap<>();
                // For the inherited collectionItemFieldList, findGetMethod with false returns null
                // instead of throwing when a field has no getter, and such fields are left out.
                for (Field field : collectionItemFieldList) {

                    Method getMethod = DatabaseFieldConfig.findGetMethod(field, getConnectionSource().getDatabaseType(), false);
                    if (getMethod != null) {
                        OrmCollection<? extends OrmModel> value = (OrmCollection<? extends OrmModel>) getMethod.invoke(instance);
                        itemListMap.put(field, value);
                    }

                }

                // The document row is inserted or updated first so its id exists before the items
                // name it as owner.
                createOrUpdate(instance);

                if (!itemListMap.isEmpty()) {

                    for (Map.Entry<Field, OrmCollection<? extends OrmModel>> entry : itemListMap.entrySet()) {

                        Field field = entry.getKey();
                        OrmCollection<? extends OrmModel> itemList = entry.getValue();
                        // Null or empty lists are skipped entirely, so items already stored for
                        // such a field are neither deleted nor replaced.
                        if (itemList == null || itemList.isEmpty()) {
                            continue;
                        }

                        // The DAO is chosen from the class of the first item and used for the
                        // whole list; when no DAO is registered for that class the list is not
                        // saved.
                        Class<? extends OrmModel> modelClass = itemList.get(0).getClass();
                        ModelDao dao = (ModelDao) ProjectHelper.instance().getDao(modelClass);
                        if (dao != null) {

                            if (OrmObjectItem.class.isAssignableFrom(modelClass)) {
                                for (OrmModel item : itemList) {
                                    ((OrmObjectItem) item).setOwner(instance);
                                }
                            }
                            // Line numbers are list positions counted from zero: the third item
                            // gets 2.
                            if (OrmDocumentItem.class.isAssignableFrom(modelClass)) {
                                for (int i = 0; i < itemList.size(); i++) {
                                    ((OrmDocumentItem) itemList.get(i)).setLineNumber(i);
                                }
                            }

                            // For document-item DAOs the stored items of this document are removed
                            // before the current list is inserted, so saving replaces the item set
                            // rather than appending to it.
                            if (DocumentItemDao.class.isAssignableFrom(dao.getClass())) {
                                ((DocumentItemDao) dao).deleteByObject(instance);
                            }

                            dao.create(itemList);

                            // The saved list is set back on the instance through the field's
                            // setter when one exists.
                            Method setMethod = DatabaseFieldConfig.findSetMethod(field, getConnectionSource().getDatabaseType(), false);
                            if (setMethod != null) {
                                setMethod.invoke(instance, itemList);
                            }

                        }
                    }
                }

                // The context captures the instance, the mode and the current time, and builds an
                // empty record list for each subordinate register owned by the document's class.
                final PostContext<T> postContext = new PostContext<>(instance, postMode);

                // Existing register rows of the document are deleted in every mode
                // (destroyRegisterRecords decides which accumulation rows), and only POST writes
                // new ones.
                destroyRegisterRecords(postContext);

                // Only POST asks the subclass for movements; a rejection set in the context throws
                // with its reason, which rolls back the document save and the deletions above.
                if (postMode.equals(PostMode.POST)) {
                    handleMakePost(postContext);
                    if (postContext.isRejected()) {
                        throw new SQLException(postContext.getRejectReason());
                    }
                    createRegisterRecords(postContext);
                }

                if (notify) {
                    notifyObservers(observer -> {
                        if (observer instanceof OrmDocumentObserver) {
                            OrmDocumentObserver<T> documentObserver = (OrmDocumentObserver<T>) observer;
                            switch (postMode) {

                                case WRITE:
                                    documentObserver.afterMakeWrite(instance);
                                    break;
                                case POST:
                                    documentObserver.afterMakePost(instance);
                                    break;
                                case UNPOST:
                                    documentObserver.afterMakeUnpost(instance);
                                    break;
                            }
                        }
                    });
                }

                // After-hooks run last, still inside the transaction, once items and register
                // records are written.
                return true;
            });

            return instance;

        } catch (SQLException e) {
            // Restores the flag from before the call. A failure that carries a cause is rethrown
            // as that cause, so an exception wrapped on its way out of the transaction reaches the
            // caller in its own type; a rejection without a cause is rethrown as is.
            instance.setPosted(posted);
            throw e.getCause() != null ? (Exception) e.getCause() : e;
        }
    }

    @Override
    public int refresh(T instance) throws SQLException {

        // After the row is reloaded, every item-list field with a setter is set to null, so the
        // instance keeps no lists from before the refresh.
        int result = super.refresh(instance);

        try {

            for (Field field : collectionItemFieldList) {

                Method setMethod = DatabaseFieldConfig.findSetMethod(field, getConnectionSource().getDatabaseType(), false);
                if (setMethod != null) {
                    setMethod.invoke(instance, (Object) null);
                }

            }

        } catch (Exception e) {
            // Reflection failures become SQLException, carrying the underlying cause when there is
            // one; for an InvocationTargetException that is what the setter threw.
            throw e.getCause() != null ? new SQLException(e.getCause()) : new SQLException(e);
        }

        return result;
    }

    @Override
    public List<T> bulkUpsert(List<T> sourceList) throws Exception {

        // Null or empty input is returned unchanged without opening a transaction.
        if (sourceList == null || sourceList.isEmpty()) return sourceList;

        List<T> resultList = new ArrayList<>(sourceList.size());
        for (T instance : sourceList) {

            // Each instance is marked as loaded, reusing its hook context or attaching a new one;
            // the mark skips validation and the unpost check in makePosted and stays on the
            // instance afterwards.
            OrmModel.HookContext hookContext = instance.getHookContext();
            if (hookContext == null) {
                hookContext = new OrmModel.HookContext();
                instance.setHookContext(hookContext);
            }

            hookContext.setLoad(true);

            // The stored posted flag picks the mode: posted documents are re-posted so their
            // register records are rebuilt, the rest are written, and observers are not notified
            // in either case.
            if (instance.isPosted()) {
                resultList.add(makePosted(instance, PostMode.POST, false));
            } else {
                resultList.add(makePosted(instance, PostMode.WRITE, false));
            }

        }

        return resultList;
    }

    /**
     * Create document for another document
     *
     * @param document document
     * @param <K>      type parameter
     * @return created instance; null by default
     */
    public <K extends OrmDocument> T createFor(K document) throws Exception {
        // Returns null here, so no document is created from the given one.
        return null;
    }

    /**
     * Make posting
     *
     * @param context post context
     */
    public abstract void handleMakePost(final PostContext<T> context) throws SQLException;

    /**
     * Create register records
     *
     * @param context post context
     * @throws SQLException an exception
     */
    @SuppressWarnings("unchecked")
    void createRegisterRecords(final PostContext<T> context) throws SQLException {

        // Walks every register list in the context; lists left null or empty by handleMakePost are
        // skipped.
        final ProjectHelper helper = ProjectHelper.instance();
        final DateTime time = new DateTime();
        final T instance = context.getInstance();

        for (Map.Entry<Class<? extends OrmRegister>, List<? extends OrmRegister>> entry : context.getRegisterRecords().holder.entrySet()) {

            Class<? extends OrmRegister> recordKey = entry.getKey();
            List<OrmRegister> records = (List<OrmRegister>) entry.getValue();

            if (records == null || records.isEmpty()) continue;

            // Each record is tied to the document and gets a period from its own value, then the
            // document's periodAt, postedAt and createdAt, passed in that order of preference.
            for (OrmRegister record : records) {
                record.setOwner(instance);
                record.setPeriod(Utils.firstNonNull(new DateTime[]{record.getPeriod(), instance.getPeriodAt(),
                        instance.getPostedAt(), instance.getCreatedAt()}));
            }

            // All records of one register class are created in one call on that register's DAO.
            RegisterDao registerDao = (RegisterDao) helper.getDao(recordKey);
            registerDao.create(records);

            // Accumulation registers may also get mirror records, which requires a controller that
            // allows sync; without one only the mirror is skipped.
            if (OrmAccumulationRegister.class.isAssignableFrom(recordKey)) {

                AccumulationRegisterController controller = (AccumulationRegisterController) helper.getController(recordKey);
                // Skipping here affects only the mirror; the ordinary records were already created
                // just above.
                if (controller == null || !controller.canPerformSync()) continue;

                AccumulationRegisterDao accumulationRegisterDao = (AccumulationRegisterDao) controller.getDao();

                OrmModel.HookContext hookContext = instance.getHookContext();

                // The cutoff is the end of the day daysCount days before the last full sync time
                // stored in preferences under this DAO's class name, or before now when none is
                // stored (default -1). With daysCount 3 and no stored time on the 10th, the cutoff
                // is the 7th at 23:59:59: a document dated the 5th qualifies, one dated the 9th
                // does not. A daysCount of zero or less always qualifies.
                int daysCount = accumulationRegisterDao.getNumberOfDaysOfStorageRecordsByOwner();
                long lastFullSyncAt = helper.getPreferences().getLong(getDataClass().getSimpleName() + ".lastFullSyncAt", -1);

                DateTime cutoffDate = lastFullSyncAt > 0 ?
                        new DateTime(lastFullSyncAt).minusDays(daysCount).withTime(23, 59, 59, 0) :
                        time.minusDays(daysCount).withTime(23, 59, 59, 0);

                if (daysCount <= 0 || !cutoffDate.isBefore(instance.getPeriodAt())) {

                    // Mirror records are written only while the hook context marks
                    // synchronisation.
                    if (hookContext != null && hookContext.isSynchronization()) {

                        // mirror records with negated resources, marked as specified
                        OrmCollection<OrmAccumulationRegister> accumulationRegisters = new OrmCollection<>();
                        // Each register record gets a SPECIFIED counterpart with the same owner
                        // and period. Every field not marked standard, including unannotated ones,
                        // is copied from the original, and resource values are negated: Integer 7
                        // becomes -7, BigDecimal 2.5 becomes -2.5. Byte and Short are negated as
                        // int and cast back, so their minimum values wrap to themselves; resources
                        // of other types are copied unchanged.
                        for (OrmRegister registerRecord : records) {
                            OrmAccumulationRegister accumulationRegisterRecord =
                                    (OrmAccumulationRegister) accumulationRegisterDao.createObjectInstance();
                            accumulationRegisterRecord.setRecordType(
                                    OrmAccumulationRegister.RecordType.SPECIFIED);
                            accumulationRegisterRecord.setOwner(instance);
                            accumulationRegisterRecord.setPeriod(Utils.firstNonNull(new DateTime[]{registerRecord.getPeriod(),
                                    instance.getPeriodAt(), instance.getPostedAt(), instance.getCreatedAt()}));
                            FieldType[] fieldTypes = accumulationRegisterDao.getTableInfo().getFieldTypes();
                            if (fieldTypes != null && fieldTypes.length > 0) {
                                for (FieldType fieldType : fieldTypes) {
                                    Property property = fieldType.getField().getAnnotation(Property.class);
                                    if (property == null || !property.standart()) {
                                        Object fieldValue = fieldType.extractJavaFieldValue(registerRecord);
                                        if (property != null && property.resource() && fieldValue != null) {
                                            if (OrmNumber.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = ((OrmNumber) fieldValue).negate();
                                            } else if (Byte.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = (byte) -((Byte) fieldValue);
                                            } else if (Double.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = -((Double) fieldValue);
                                            } else if (Float.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = -((Float) fieldValue);
                                            } else if (Integer.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = -((Integer) fieldValue);
                                            } else if (Short.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = (short) -((Short) fieldValue);
                                            } else if (Long.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = -((Long) fieldValue);
                                            } else if (BigDecimal.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = ((BigDecimal) fieldValue).negate();
                                            } else if (BigInteger.class.isAssignableFrom(fieldValue.getClass())) {
                                                fieldValue = ((BigInteger) fieldValue).negate();
                                            }
                                        }
                                        fieldType.assignField(getConnectionSource(), accumulationRegisterRecord, fieldValue, false, null);
                                    }
                                }
                            }
                            accumulationRegisters.add(accumulationRegisterRecord);
                        }

                        // The mirrors of one register are inserted in a single call.
                        accumulationRegisterDao.create(accumulationRegisters);

                    }
                }
            }
        }
    }

    /**
     * Destroy register records
     *
     * @param context post context
     * @throws SQLException an exception
     */
    @SuppressWarnings("unchecked")
    void destroyRegisterRecords(final PostContext<T> context) throws SQLException {

        // Runs for every register the document class may move, whether or not the new post
        // produces records for it, so old rows are cleared in each.
        final ProjectHelper helper = ProjectHelper.instance();
        final T instance = context.getInstance();

        for (Map.Entry<Class<? extends OrmRegister>, List<? extends OrmRegister>> entry : context.getRegisterRecords().holder.entrySet()) {

            Class<? extends OrmRegister> recordKey = entry.getKey();

            RegisterDao registerDao = (RegisterDao) helper.getDao(recordKey);
            // The base condition matches every row owned by this document, identified by its
            // runtime simple class name and id; the branches below may narrow it before the final
            // delete.
            DeleteBuilder<? extends OrmRegister, UUID> builder = registerDao.deleteBuilder();
            Where<? extends OrmRegister, UUID> where = builder.where()
                    .eq("owner_type", instance.getClass().getSimpleName())
                    .and().eq("owner_id", instance.getId());

            if (OrmAccumulationRegister.class.isAssignableFrom(recordKey)) {

                // Same day window as in createRegisterRecords, except that without a stored sync
                // time it counts back from the context's creation time. For a period after the
                // cutoff no narrowing applies and every owned row is deleted.
                AccumulationRegisterDao accumulationRegisterDao = (AccumulationRegisterDao) helper.getDao(recordKey);

                int daysCount = accumulationRegisterDao.getNumberOfDaysOfStorageRecordsByOwner();
                long lastFullSyncAt = helper.getPreferences().getLong(getDataClass().getSimpleName() + ".lastFullSyncAt", -1);

                DateTime cutoffDate = lastFullSyncAt > 0 ?
                        new DateTime(lastFullSyncAt).minusDays(daysCount).withTime(23, 59, 59, 0) :
                        context.getContextAt().minusDays(daysCount).withTime(23, 59, 59, 0);

                if (daysCount <= 0 || !cutoffDate.isBefore(instance.getPeriodAt())) {
                    // On unpost, the document's SPECIFIED rows are applied back to the table
                    // before all its rows are deleted.
                    if (context.getPostMode().equals(PostMode.UNPOST)) {

                        final QueryBuilder<OrmAccumulationRegister, UUID> queryBuilder = accumulationRegisterDao.queryBuilder();
                        queryBuilder.where()
                                .eq("owner_type", instance.getClass().getSimpleName()).and()
                                .eq("owner_id", instance.getId()).and()
                                .eq("record_type", OrmAccumulationRegister.RecordType.SPECIFIED);
                        List<OrmAccumulationRegister> accumulationRegisterRecords = queryBuilder.query();

                        if (!accumulationRegisterRecords.isEmpty()) {

                            // Non-standard annotated columns split into dimensions, which select
                            // the rows to adjust, and resources, which are adjusted; columns
                            // marked neither are ignored.
                            List<FieldType> dimensionFields = new ArrayList<>();
                            List<FieldType> resourceFields = new ArrayList<>();

                            for (FieldType fieldType : registerDao.getTableInfo().getFieldTypes()) {

                                Property property = fieldType.getField().getAnnotation(Property.class);
                                if (property == null || property.standart()) continue;

                                if (property.dimension())
                                    dimensionFields.add(fieldType);
                                else if (property.resource()) {
                                    resourceFields.add(fieldType);
                                }

                            }

                            // add the specified resource values back to the matching register rows
                            for (OrmAccumulationRegister record : accumulationRegisterRecords) {

                                final UpdateBuilder<? extends OrmRegister, UUID> updateBuilder = registerDao.updateBuilder();
                                final Where<? extends OrmRegister, UUID> updateWhere = updateBuilder.where();
                                for (FieldType fieldType : dimensionFields) {

                                    // and() is added only once a clause is on the stack, so the
                                    // first dimension opens the condition and later ones chain
                                    // onto it. A null value matches with IS NULL, since equality
                                    // with NULL matches nothing in SQL.
                                    if (WhereClauses.getClauseStackLevel(updateWhere) > 0) {
                                        updateWhere.and();
                                    }
                                    Object argValue = fieldType.extractJavaFieldValue(record);
                                    if (argValue == null) {
                                        updateWhere.isNull(fieldType.getColumnName());
                                    } else {
                                        updateWhere.eq(fieldType.getColumnName(), new SelectArg(argValue));
                                    }

                                }
                                for (FieldType fieldType : resourceFields) {
                                    // Each resource column is set to itself plus the SPECIFIED
                                    // record's value in SQL form: a record holding -5 for column
                                    // qty produces `qty`+(-5) on every row whose dimensions match.
                                    final String currentValue = StringHelper.toString(fieldType.convertJavaFieldToSqlArgValue(fieldType.extractJavaFieldValue(record)));
                                    updateBuilder.updateColumnExpression(fieldType.getColumnName(), String.format(Locale.getDefault(),
                                            "`%1$s`+(%2$s)", fieldType.getColumnName(), currentValue));
                                }
                                updateBuilder.update();

                            }

                        }
                    } else {

                        // Otherwise only ORDINARY rows are deleted, plus SPECIFIED rows while
                        // synchronising, so SPECIFIED rows in the window survive a plain write or
                        // post.
                        List<OrmAccumulationRegister.RecordType> recordTypes = new ArrayList<>();
                        recordTypes.add(OrmAccumulationRegister.RecordType.ORDINARY);

                        OrmModel.HookContext hookContext = instance.getHookContext();
                        if (hookContext != null && hookContext.isSynchronization())
                            recordTypes.add(OrmAccumulationRegister.RecordType.SPECIFIED);

                        where.and().in("record_type", recordTypes);
                    }
                }
            }

            // Deletes with the condition the branches left: all owned rows, or only the record
            // types chosen above.
            builder.delete();
        }
    }

    /**
     * Map from register class to the records to write, built for one document class and holding
     * only registers that accept that class as owner.
     */
    public static class RegisterRecordsHolder<T extends OrmDocument> {

        private Class<T> documentClass;
        private OrmMap<Class<? extends OrmRegister>, List<? extends OrmRegister>> holder = new OrmMap<>();

        public RegisterRecordsHolder(Class<T> documentClass) {
            this.documentClass = documentClass;
            init();
        }

        @SuppressWarnings("unchecked")
        private void init() {
            // Scans every controller for subordinate register DAOs whose owner list contains this
            // exact class; List.contains compares Class objects by equality, so a subclass not
            // listed itself gets no entry. Each match gets an empty list.
            holder = new OrmMap<>();
            ProjectHelper helper = ProjectHelper.instance();
            for (ModelController controller : helper.getControllerList()) {
                ModelDao dao = controller.getDao();
                if (dao != null && OrmRegister.class.isAssignableFrom(dao.getDataClass())) {
                    RegisterDao registerDao = (RegisterDao) dao;
                    if (registerDao.isSubordinate()) {
                        List<Class<? extends OrmDocument>> ownerList = registerDao.getOwners();
                        if (ownerList != null && ownerList.contains(documentClass)) {
                            holder.put(registerDao.getDataClass(), new OrmCollection<>());
                        }
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        public <K extends OrmRegister> List<K> get(Class<K> recordClass) {
            final List<K> records = (List<K>) holder.get(recordClass);
            if (records == null) {
                throw new RuntimeException(String.format(Locale.getDefault(), "Документ %s не делает движений по регистру %s",
                        this.documentClass.getSimpleName(), recordClass.getSimpleName()));
            }
            return records;
        }

    }

    /**
     * Post mode
     */
    public enum PostMode {

        /**
         * Write
         */
        WRITE(0),

        /**
         * Post
         */
        POST(1),

        /**
         * Unpost
         */
        UNPOST(2);

        /**
         * Numeric code of the mode, matched by parse.
         */
        final int value;

        PostMode(final int value) {
            this.value = value;
        }

        /**
         * Linear lookup by code: parse(1) gives POST, while a code with no mode, such as 5, gives
         * null.
         */
        public static PostMode parse(int value) {
            for (PostMode postMode : PostMode.values()) {
                if (postMode.value == value) {
                    return postMode;
                }
            }
            return null;
        }
    }

    /**
     * Post context
     *
     * @param <T> a type parameter
     */
    public static class PostContext<T extends OrmDocument> {

        /**
         * Set by handleMakePost to stop posting; makePosted then throws with rejectReason and the
         * transaction rolls back.
         */
        private boolean rejected;
        private String rejectReason;

        private T instance;
        private PostMode postMode;
        /**
         * Creation time of the context; destroyRegisterRecords counts the retention window back
         * from it when no full sync time is stored.
         */
        private DateTime contextAt;
        private RegisterRecordsHolder<T> registerRecords;

        PostContext(T instance, PostMode postMode) {
            this.instance = instance;
            this.postMode = postMode;
            this.contextAt = new DateTime();
            // Keyed by the instance's runtime class rather than the DAO's data class, so register
            // owner lists are matched against the concrete document class.
            this.registerRecords = new RegisterRecordsHolder<>((Class<T>) instance.getClass());
        }

        public T getInstance() {
            return instance;
        }

        public boolean isRejected() {
            return rejected;
        }

        public void setRejected(boolean rejected) {
            this.rejected = rejected;
        }

        public String getRejectReason() {
            return rejectReason;
        }

        public void setRejectReason(String reason) {
            this.rejectReason = reason;
        }

        public RegisterRecordsHolder<T> getRegisterRecords() {
            return registerRecords;
        }

        PostMode getPostMode() {
            return postMode;
        }

        public DateTime getContextAt() {
            return contextAt;
        }
    }

    /**
     * Orm document observer
     *
     * @param <K> type parameter
     */
    public interface OrmDocumentObserver<K extends OrmModel> extends OrmModelObserver<K> {

        /**
         * Hooks around makePosted: the variant for the mode runs before validation and saving, or
         * after register records are written, both inside the transaction and only when
         * notification is on.
         */
        void beforeMakeWrite(K instance) throws SQLException;

        void beforeMakePost(K instance) throws SQLException;

        void beforeMakeUnpost(K instance) throws SQLException;

        void afterMakeWrite(K instance) throws SQLException;

        void afterMakePost(K instance) throws SQLException;

        void afterMakeUnpost(K instance) throws SQLException;
    }

    /**
     * constructor
     *
     * @param dataClass dataClass
     */
    public DocumentDao(Class<T> dataClass) throws SQLException {
        // The posting observer is registered once the parent DAO is set up.
        super(dataClass);
        init();
    }

    /**
     * constructor
     *
     * @param connectionSource connectionSource
     * @param dataClass        dataClass
     */
    public DocumentDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        // Same registration as the other constructor, for DAOs bound to a given connection source.
        super(connectionSource, dataClass);
        init();
    }

}
