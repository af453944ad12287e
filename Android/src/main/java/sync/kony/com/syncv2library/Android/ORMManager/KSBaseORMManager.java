/*
 * Supplies the shared steps of the ORM operations that subclasses implement through perform,
 * performDBOperation and the history statement builder. The option checks reject wrongly typed
 * values. setCriteriaInOptions stores how rows are chosen and must run before getRecordsByCriteria
 * or getExistingRecordsFromMainTable, which read that choice. The record checks reject unknown
 * fields, foreign keys with no parent row and records already deferred from upload. The statement
 * builders produce the original-table insert, for a record's first change only, and the sync
 * columns of a history row. A history row's replay sequence number comes from a counter that all
 * managers share.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Database.QueryBuilder.CRUDConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.MetadataParser.KSQueryGenerator;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.MarkForUploadUtils;

/**
 * The base of the ORM operations on an object's main, original and history tables: option checks, row
 * reads and the statements that an operation writes.
 */
public abstract class KSBaseORMManager {

    private static final String DOMAIN = "OfflineObjectsError";
    /**
     * Shared across all managers. Before each new number is handed out, it is raised to the
     * highest replay sequence number found in any history table. Numbers therefore keep rising
     * within one process, even after rows leave the tables.
     */
    private static int lastReplaySequenceNumber;

    public abstract Object perform(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException;

    protected abstract Object performDBOperation(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException;

    abstract KNYPreparedStatement buildPreparedStatementForHistoryTable(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException;

    /**
     * @throws OfflineObjectsException 2304 when trackChanges, trackIntermediateUpdates or syncLatestObjectSnapshot is not a boolean.
     */
    protected boolean areChangeTrackingOptionsValid(Map<String, Object> options) throws OfflineObjectsException {
        // A missing or null option passes; only a present value that is not a Boolean fails.
        for (String key : new String[]{"trackChanges", "trackIntermediateUpdates", "syncLatestObjectSnapshot"}) {
            checkOptionType(options, key, Boolean.class);
        }
        return true;
    }

    /**
     * @throws OfflineObjectsException 2304 when primaryKeys or whereCondition is not a map, or whereConditionAsAString not a string.
     */
    protected boolean areOptionsValid(Map<String, Object> options) throws OfflineObjectsException {
        // A map given as whereConditionAsAString, or a string given as primaryKeys, fails here
        // with 2304.
        checkOptionType(options, "primaryKeys", Map.class);
        checkOptionType(options, "whereCondition", Map.class);
        checkOptionType(options, "whereConditionAsAString", String.class);
        return true;
    }

    private static void checkOptionType(Map<String, Object> options, String key, Class<?> type) throws OfflineObjectsException {
        Object value = options.get(key);
        // isInstance accepts subclasses, so any Map implementation, such as a HashMap, passes the
        // Map check.
        if (value != null && !type.isInstance(value)) {
            throw new OfflineObjectsException(2304, DOMAIN,
                    String.format("%s: %s", "Invalid options", key + " must be a " + type.getSimpleName()));
        }
    }

    /**
     * Priority goes to primaryKeys, then a whereCondition map, then whereConditionAsAString. With
     * none present, the criteria is NONE and every row is selected. Options that hold both
     * primaryKeys and whereCondition use only the primary keys. The options map must be mutable,
     * because the result is put back into it.
     */
    protected void setCriteriaInOptions(Map<String, Object> options) {
        CRUDConstants.Criteria criteria = CRUDConstants.Criteria.NONE;
        if (options.get("primaryKeys") != null) {
            criteria = CRUDConstants.Criteria.PRIMARY_KEYS;
        } else if (options.get("whereCondition") instanceof Map) {
            criteria = CRUDConstants.Criteria.WHERE_CONDITION_AS_A_MAP;
        } else if (options.get("whereConditionAsAString") != null) {
            criteria = CRUDConstants.Criteria.WHERE_CONDITION_AS_A_STRING;
        }
        options.put("criteria", criteria);
    }

    /**
     * Only an explicit Boolean false defers the upload; a missing option or true uploads normally.
     */
    protected boolean isSDKRecordToBeDeferredFromUpload(Map<String, Object> options) {
        return Boolean.FALSE.equals(options.get("markForUpload"));
    }

    protected void markSDKRecordAsDeferredFromUpload(SDKObjectRecord sdkRecord) {
        // Only update becomes deferredupdate; other actions are left as they are.
        if (sdkRecord.getAction() == SDKObjectRecordAction.update) {
            sdkRecord.setAction(SDKObjectRecordAction.deferredupdate);
        }
    }

    /**
     * @param tableName The table's name, without brackets.
     * @return The rows of the table that the options' criteria select.
     */
    protected ArrayList<HashMap<String, Object>> getRecordsByCriteria(Map<String, Object> options, ObjectMetadata metadata, String tableName) {
        // Unboxes the criteria put there by setCriteriaInOptions. Without that value, the switch
        // on null throws NullPointerException, so setCriteriaInOptions must run first.
        switch ((CRUDConstants.Criteria) options.get("criteria")) {
            case PRIMARY_KEYS:
                // Map entries become equality conditions on the columns of the same names.
                return KSSyncDatabaseHelper.getRecords(tableName, (Map<String, ?>) options.get("primaryKeys"), null);
            case WHERE_CONDITION_AS_A_MAP:
                return KSSyncDatabaseHelper.getRecords(tableName, (Map<String, ?>) options.get("whereCondition"), null);
            case WHERE_CONDITION_AS_A_STRING:
                return KSSyncDatabaseHelper.getRecords(tableName, null, (String) options.get("whereConditionAsAString"));
            default:
                return KSSyncDatabaseHelper.getRecords(tableName, null, null);
        }
    }

    /**
     * @throws OfflineObjectsException 2301 when the criteria select no row of the main table.
     */
    protected List<HashMap<String, Object>> getExistingRecordsFromMainTable(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException {
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        // The main table is named by the fully qualified name itself, without a table-type suffix.
        List<HashMap<String, Object>> records = getRecordsByCriteria(options, metadata, metadata.getFullyQualifiedName());
        if (records.isEmpty()) {
            throw new OfflineObjectsException(2301, DOMAIN,
                    "No record found in the database for given columns values or where condition");
        }
        return records;
    }

    protected HashMap<String, Object> getPrimaryKeyValuesFromDBRecord(ObjectMetadata metadata, HashMap<String, Object> dbRecord) {
        // Wraps the row in a record with no object only to reuse the key extraction. The key names
        // come from the metadata, and a key missing from the row maps to null.
        return new SDKObjectRecord(dbRecord, null).getPrimaryKeyValueMapOfRecord(metadata.getPrimaryKey().getPrimaryKeyNamesList());
    }

    protected SDKObjectRecord addPrimaryKeysToSDKRecord(SDKObjectRecord sdkRecord, Map<String, Object> options) {
        // The primaryKeys option is applied after the record's data, so a key given in the options
        // overrides the same field in the data. The options must hold a primaryKeys map, because
        // putAll on null throws.
        return createSDKRecordFromDataMaps(Arrays.asList(sdkRecord.getData(), (Map<String, Object>) options.get("primaryKeys")),
                sdkRecord.getParentObject());
    }

    /**
     * @return A record of the maps' entries, a later map's value winning over an earlier one's.
     */
    protected SDKObjectRecord createSDKRecordFromDataMaps(List<Map<String, Object>> dataMaps, SDKObject sdkObject) {
        // For example, {a:1, b:2} followed by {b:3} gives {a:1, b:3}. The result is a new map, so
        // the input maps are not changed.
        HashMap<String, Object> data = new HashMap<>();
        for (Map<String, Object> dataMap : dataMaps) {
            data.putAll(dataMap);
        }
        return new SDKObjectRecord(data, sdkObject);
    }

    /**
     * @throws OfflineObjectsException 2305 when the record has a field that the object doesn't have.
     */
    protected boolean isRecordDataValid(SDKObjectRecord sdkRecord) throws OfflineObjectsException {
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        // Only the record's own keys are checked; attributes that the record leaves out are not
        // required here.
        for (String field : sdkRecord.getData().keySet()) {
            if (!metadata.getAttributes().containsKey(field)) {
                throw new OfflineObjectsException(2305, DOMAIN, String.format("%s: %s", "Invalid field in the record",
                        field + " is not an attribute of " + metadata.getFullyQualifiedName()));
            }
        }
        return true;
    }

    /**
     * @throws OfflineObjectsException 2302 when a foreign key that the record changes names no row of the parent's main table.
     */
    protected boolean isReferentialIntegrityValid(SDKObjectRecord newRecord, SDKObjectRecord existingRecord) throws OfflineObjectsException {
        SDKObject sdkObject = newRecord.getParentObject();
        // A parent relationship is checked only when the record's data has a key named like one of
        // the relationship's target attributes.
        for (Relationship relationship : sdkObject.getMetadata().getParentRelationships()) {
            if (areForeignKeyValuesUpdated(newRecord, relationship.getTargetAttributes())) {
                // The new values are laid over the existing row, so a partial update that changes
                // one of several key columns is checked with the other columns' stored values. For
                // example, existing {a:1, b:2} and new {b:5} give {a:1, b:5}.
                SDKObjectRecord updatedRecord = createSDKRecordFromDataMaps(Arrays.asList(existingRecord.getData(), newRecord.getData()), sdkObject);
                String query = KSQueryGenerator.getQueryForReadingRelatedParentRecordsFromMainTable(updatedRecord, sdkObject,
                        new SDKObject(relationship.getSourceObject()), TableType.Main);
                // An empty result means that no row in the parent's main table matches, which
                // fails with 2302; any match passes.
                if (KSSyncDatabaseHelper.executeSelectQuery(query).isEmpty()) {
                    throw new OfflineObjectsException(2302, DOMAIN, String.format("%s: %s", "Foreign key constraint violation error",
                            "No record of " + relationship.getSourceObject().getFullyQualifiedName() + " has the record's foreign key values"));
                }
            }
        }
        return true;
    }

    /**
     * @return false when the record has no deferred rows in the history table.
     * @throws OfflineObjectsException 2306 when it has.
     */
    protected boolean checkIfRecordIsAlreadyDeferredFromUpload(SDKObjectRecord sdkRecord) throws OfflineObjectsException {
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        // The codes text from MarkForUploadUtils is placed between single quotes to form the IN
        // list.
        String deferredActions = "konysyncchangetype IN ('" + MarkForUploadUtils.getDeferredActionCodesAsString() + "')";
        // Looks for history rows with the record's primary key values and one of the deferred
        // change types. Any such row fails with 2306, so the method only ever returns false.
        if (!KSSyncDatabaseHelper.getRecords(CommonUtils.getSQLTableName(metadata.getFullyQualifiedName(), TableType.History),
                sdkRecord.getPrimaryKeyValueMapOfRecord(metadata.getPrimaryKey().getPrimaryKeyNamesList()), deferredActions).isEmpty()) {
            throw new OfflineObjectsException(2306, DOMAIN, String.format("%s: %s", "The record is deferred from upload",
                    "its earlier changes were made with markForUpload false"));
        }
        return false;
    }

    /**
     * An attribute counts as updated when the record's data has its name as a key, even when the
     * value is unchanged or null. An empty set gives false.
     */
    protected boolean areForeignKeyValuesUpdated(SDKObjectRecord sdkRecord, Set<ObjectAttribute> attributes) {
        for (ObjectAttribute attribute : attributes) {
            if (sdkRecord.getData().containsKey(attribute.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The rows of the target object's main table whose target attributes equal the record's
     * values of the source attributes, pairwise in order.
     */
    protected ArrayList<HashMap<String, Object>> getRelatedRecordsForGivenRecord(SDKObjectRecord sdkRecord, ObjectMetadata targetMetadata,
                                                                              Set<ObjectAttribute> targetAttributes, Set<ObjectAttribute> sourceAttributes) {
        // Pairs the two sets by iteration order: the n-th target attribute takes the value of the
        // n-th source attribute. The source set needs at least as many elements as the target set,
        // or next throws NoSuchElementException. The LinkedHashMap keeps the pairs in this order
        // for the query's ? marks.
        LinkedHashMap<String, Object> criteria = new LinkedHashMap<>();
        Iterator<ObjectAttribute> sources = sourceAttributes.iterator();
        for (ObjectAttribute target : targetAttributes) {
            criteria.put(target.getName(), sdkRecord.objectForKey(sources.next().getName()));
        }
        return KSSyncDatabaseHelper.getRecords(targetMetadata.getFullyQualifiedName(), criteria, null);
    }

    /**
     * @return An insert of the record, a row as it was before its first offline change, into the original
     * table; null when the original table has that row already.
     */
    protected KNYPreparedStatement buildPreparedStatementForOriginalTable(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException {
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        String tableName = CommonUtils.getSQLTableName(metadata.getFullyQualifiedName(), TableType.Original);
        // A row with the same primary key values in the original table means an earlier offline
        // change already saved the pre-change row, so nothing is inserted. The caller gets null,
        // which the transaction helper skips.
        if (!KSSyncDatabaseHelper.getRecords(tableName,
                sdkRecord.getPrimaryKeyValueMapOfRecord(metadata.getPrimaryKey().getPrimaryKeyNamesList()), null).isEmpty()) {
            return null;
        }
        return getInsertPreparedStatement(sdkRecord, tableName);
    }

    /**
     * @return The history row's sync columns: the action's code, the next replay sequence number, the
     * change time in milliseconds, and upload session 0, as the change is not uploaded yet.
     */
    protected HashMap<String, Object> getCommonMetaInfo(SDKObjectRecord sdkRecord) {
        HashMap<String, Object> metaInfo = new HashMap<>();
        // Reads the action's code, so setAction must have run first; a null action throws
        // NullPointerException.
        metaInfo.put("konysyncchangetype", sdkRecord.getAction().getActionCode());
        // Each call takes a new number, so calling this method twice for one change uses two
        // numbers.
        metaInfo.put("replaysequencenumber", getNextReplaySequenceNumber());
        metaInfo.put("konysyncchangetime", System.currentTimeMillis());
        metaInfo.put("uploadsessionno", 0);
        return metaInfo;
    }

    /**
     * @return A replay sequence number above those of every history table and every one given before.
     */
    private static synchronized int getNextReplaySequenceNumber() {
        // History tables are recognised by their names ending in an underscore followed by the
        // history suffix.
        String historySuffix = "_" + CommonUtils.getSuffixForTableType(TableType.History);
        for (HashMap<String, Object> table : KSSyncDatabaseHelper.executeSelectQuery(KSQueryGenerator.getSQLQueryForListingAllTables())) {
            String tableName = (String) table.get("name");
            if (tableName.endsWith(historySuffix)) {
                Object highest = KSSyncDatabaseHelper.executeSelectQuery("SELECT MAX(replaysequencenumber) AS rsn FROM "
                        + KSQueryGenerator.formattedTableName(tableName)).get(0).get("rsn");
                // MAX over an empty table yields NULL, which is skipped.
                if (highest != null) {
                    lastReplaySequenceNumber = Math.max(lastReplaySequenceNumber, ((Number) highest).intValue());
                }
            }
        }
        return ++lastReplaySequenceNumber;
    }

    /**
     * @param tableName The table's name, without brackets.
     */
    protected KNYPreparedStatement getInsertPreparedStatement(SDKObjectRecord sdkRecord, String tableName) throws OfflineObjectsException {
        // Column values are ordered by the object's metadata before they reach the insert builder.
        try {
            return KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(tableName, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeCreate)
                    .addInsertValuesMap(CommonUtils.convertToOrderedKeyValuePairs(sdkRecord.getData(), sdkRecord.getParentObject().getMetadata()))
                    .build();
        } catch (KNYDatabaseException e) {
            // Keeps the database layer's code, domain and message, with the original exception as
            // the cause.
            throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
        }
    }
}
