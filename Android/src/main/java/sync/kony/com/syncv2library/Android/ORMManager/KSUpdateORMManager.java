/*
 * Updates records of an offline object: it checks the caller's options and the new data against
 * the rows already stored, then runs one transaction that updates the main table and writes
 * per-row statements for the original and history tables. perform runs the checks unless
 * skipValidation is set, then hands off to performDBOperation, which fetches the matching rows
 * again and throws when there are none. The options map carries shared state:
 * getUpdatePreparedStatement switches on its "criteria" entry, and when the update is not by
 * primary key each row's keys are written into "primaryKeys". Both the validation path and the
 * statement-building path work on copies of options, so those per-row entries never reach the
 * caller's map.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYBasePreparedStatementBuilder;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Database.QueryBuilder.CRUDConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;
import sync.kony.com.syncv2library.Android.MetadataParser.KSQueryGenerator;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;

public class KSUpdateORMManager extends KSBaseORMManager {

    /**
     * Prefix for every log tag in this class, so log lines can be traced back to the update
     * manager.
     */
    private final String TAG = KSUpdateORMManager.class.getName();

    /**
     * Private so the only instance is the one held by SingletonHelper and returned by getInstance.
     */
    private KSUpdateORMManager() {
        super();
    }

    /**
     * Returns the shared instance; the holder class is loaded on the first call, and JVM class
     * initialisation makes sure only one instance is created.
     */
    public static KSUpdateORMManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Validates and then applies an update. None of the checks wrapped in an if statement stops
     * the update by returning false: the result only decides whether a success message is logged.
     * Rejection has to come from an exception thrown inside the check. When skipValidation is set,
     * everything except the change-tracking check and the criteria setup is bypassed and control
     * goes straight to performDBOperation.
     */
    @Override
    public Object perform(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+ " : perform", "Start.");
        //validate the changes tracking options sent by the developer, rejects the operation, if there is an error
        if(areChangeTrackingOptionsValid(options)){
            SyncLogger.getSharedInstance().logInfo(TAG+ " : perform","Change Tracking options validation is successful");
        }
        // Runs before any step that reads the "criteria" option, because the fetches and
        // getUpdatePreparedStatement pick their where clause from it.
        setCriteriaInOptions(options);

        if(!OptionsHelper.skipValidation(options)){
            //validate the options send by the developer
            boolean isUpdateByPK = (boolean) options.get("isUpdateByPK");
            // Worked out before the record checks, because isSDKRecordValid skips the
            // deferred-history check for a record that is itself being deferred.
            boolean isRecordToBeDeferred = isSDKRecordToBeDeferredFromUpload(options);
            if(isUpdateByPK){
               if(OptionsHelper.arePrimaryKeysSentInOptionsValid(options)){
                    SyncLogger.getSharedInstance().logInfo(TAG+":perform", "Options validation for updateBYPK is successful");
                }
            } else if(areOptionsValid(options)){
                SyncLogger.getSharedInstance().logInfo(TAG+":perform", "Options validation for update is successful");
            }
            //will get the existing records for this record to perform cache policy related validations
            //criteria will be involved in the fetch
            List<HashMap<String, Object>> recordsFromMainTable = getExistingRecordsFromMainTable(sdkRecord, options);
            //validate the update on primary key column, reject it if they are sent as part of update
            checkAndRejectUpdateToPrimaryKeys(sdkRecord, recordsFromMainTable);
            //Validate the record to be updated
            HashMap<String, Object> optionsForValidation = new HashMap<>(options);
            if(isSDKRecordValid(sdkRecord,optionsForValidation,recordsFromMainTable,isRecordToBeDeferred,isUpdateByPK)){
                SyncLogger.getSharedInstance().logInfo(TAG+":perform", "Record validation is successful");
            }
            //mark the record for update deferral
            if(isRecordToBeDeferred){
                markSDKRecordAsDeferredFromUpload(sdkRecord);
            }
        }
        // The database step runs whether or not validation ran.
        return performDBOperation(sdkRecord,options);
    }

    /**
     * Returns the number of main-table rows the criteria matched, boxed as an Integer. For
     * example, criteria matching 3 rows produce one main-table update plus per-row original and
     * history statements, all committed together, and then return 3. A null or empty result throws
     * error 2301 before any statement is built.
     */
    @Override
    protected Object performDBOperation(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+ " : performDBOperation", "Start.");
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        //fetch the records in the main table matching the criteria in the options map
        List<HashMap<String, Object>> recordsFromMainTable =
                getRecordsByCriteria(options, metadata, metadata.getFullyQualifiedName());
        if(recordsFromMainTable!=null && recordsFromMainTable.size()>0) {
            ArrayList<KNYPreparedStatement> statements = buildPreparedStatements(sdkRecord, options, recordsFromMainTable);
            // Committing everything as one transaction keeps the main, original and history tables
            // consistent: a failure in any statement leaves none of them changed.
            KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
        } else {
            SyncLogger.getSharedInstance().logError((TAG+" : performDBOperation"), "Error in fetching record from main table!");
            throw new OfflineObjectsException(2301, "OfflineObjectsError",
                    "No record found in the database for given columns values or where condition");
        }
        return recordsFromMainTable.size();
    }

    /**
     * Stops the update from changing key columns. The rule differs by how many rows matched. With
     * several rows, any primary key present in the new data is rejected, even with an unchanged
     * value, since one value cannot stand for several rows' keys. With exactly one row, a key is
     * rejected only when it is non-null and compareValues finds it different from the stored
     * value. For example, stored id=5 with data id=5 passes, while data id=6 throws 2303.
     */
    private void checkAndRejectUpdateToPrimaryKeys(SDKObjectRecord sdkRecord, List<HashMap<String, Object>> recordsFromMainTable) throws OfflineObjectsException {
        int noOfRecords = recordsFromMainTable.size();
        HashMap<String, Object> data = sdkRecord.getData();
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        if(noOfRecords > 1) {
            List<String> primaryKeys = metadata.getPrimaryKey().getPrimaryKeyNamesList();
            for (String key : primaryKeys) {
                if (data.containsKey(key)) {
                    String errorMessage = "Primary Key " + key + "=" + data.get(key) + " is sent for update. Updating primary keys is not allowed";
                    SyncLogger.getSharedInstance().logError((TAG+" : checkAndRejectUpdateToPrimaryKeys"), errorMessage);
                    throw new OfflineObjectsException(2303,
                            "OfflineObjectsError", String.format("%s: %s", "Updating values for primary key(s) of a record is not allowed", errorMessage));
                }
            }
        }else {
            // The single-row branch reads element 0, so it relies on the caller having found at
            // least one row.
            Map<String, Object> primaryKeyValuePair = getPrimaryKeyValuesFromDBRecord(metadata, recordsFromMainTable.get(0));
            for(Map.Entry<String, Object> pkEntry : primaryKeyValuePair.entrySet()){
                // A null or absent key in the new data is treated as "not being updated" and
                // skipped.
                if(data.get(pkEntry.getKey()) != null){
                   LinkedHashMap<String, ObjectAttribute> attributeMetadata = metadata.getAttributes();
                   ObjectAttribute primaryKeyMetadata = attributeMetadata.get(pkEntry.getKey());
                   // compareValues gets the attribute metadata so the stored and supplied values
                   // can be compared by the column's type, not only by Java equality.
                   boolean areValid = CommonUtils.compareValues(primaryKeyMetadata,
                           data.get(pkEntry.getKey()), pkEntry.getValue());
                   if(!areValid) {
                       String errorMessage = "Primary Key " + primaryKeyValuePair + " is sent for update. Updating primary keys is not allowed";
                       SyncLogger.getSharedInstance().logError((TAG + " : checkAndRejectUpdateToPrimaryKeys"), errorMessage);
                       throw new OfflineObjectsException(2303,
                               "OfflineObjectsError", String.format("%s: %s", "Updating values for primary key(s) of a record is not allowed", errorMessage));
                   }
               }
            }
        }
    }

    /**
     * Checks the new data against every matched row. Empty or null data throws 2307. Otherwise it
     * validates the data once, then for each row runs the referential-integrity, child-association
     * and deferred-history checks. It returns true or throws; it never returns false.
     */
    private boolean isSDKRecordValid(SDKObjectRecord sdkRecord, Map<String, Object> options, List<HashMap<String, Object>> recordsFromMainTable,
                                    boolean isRecordToBeDeferred, boolean isUpdateByPK) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+" : isSDKRecordValid", "Start.");
        HashMap<String, Object> data = sdkRecord.getData();
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        if (data != null && data.size() > 0) {

            if (isRecordDataValid(sdkRecord)) {
                SyncLogger.getSharedInstance().logInfo(TAG+" : isSDKRecordValid", "Record's Data validation is successful");
            }
            for(HashMap<String, Object> recordInMainTable: recordsFromMainTable) {
                if( !isUpdateByPK ) {
                    // When the update is not by primary key, the current row's keys are placed in
                    // options, so addPrimaryKeysToSDKRecord builds a record identifying that row.
                    // The entry is overwritten on each iteration.
                    HashMap<String, Object> primaryKeyValueMap = getPrimaryKeyValuesFromDBRecord(metadata, recordInMainTable);
                    options.put("primaryKeys", primaryKeyValueMap) ;
                }

                //first add the primary keys
                SDKObjectRecord recordForValidation = addPrimaryKeysToSDKRecord(sdkRecord, options);

                // Wraps the stored row so the checks can compare old values with the new ones.
                SDKObjectRecord existingRecord = new SDKObjectRecord(recordInMainTable,sdkRecord.getParentObject());

                // Foreign-key checks run only for objects that declare parent relationships; other
                // objects skip them.
                if (metadata.getParentRelationships() != null && metadata.getParentRelationships().size() > 0) {
                    if (isReferentialIntegrityValid(recordForValidation, existingRecord)) {
                        SyncLogger.getSharedInstance().logInfo(TAG+" : isSDKRecordValid", "ForeignKey Constraints are satisfied");
                    }
                }
                if(metadata.getChildRelationships() != null && metadata.getChildRelationships().size() > 0) {
                    // The called method returns false whenever it returns normally, so this
                    // message is logged on every pass. A violation is reported only by its
                    // exception.
                    if(!doExistingParentRecordHaveAssociatedChildRecords(recordForValidation, existingRecord)){
                        SyncLogger.getSharedInstance().logInfo(TAG+" : isSDKRecordValid", "The given record don't have associated Child records.");
                    }
                }

                // A record being deferred now skips the history check, thanks to short-circuit
                // evaluation. Otherwise the record's previous deferred actions are checked.
                if ((!isRecordToBeDeferred) && (!checkIfRecordIsAlreadyDeferredFromUpload(recordForValidation))) {
                    SyncLogger.getSharedInstance().logInfo(TAG+" : isSDKRecordValid", "Record doesnt have any previous deferred action history. Hence valid");
                }
            }
            return true;
        } else {
            String errorMessage = "SDK object record is null or empty";
            SyncLogger.getSharedInstance().logError(TAG+" : isSDKRecordValid", errorMessage);
            throw new OfflineObjectsException(2307,
                    "OfflineObjectsError", "Cannot perform ORM operations on null or empty record");
        }
    }

    /**
     * Rejects changes to key columns that existing related records still point to. For each child
     * relationship, it picks the object that holds the foreign keys. It then queries for related
     * records only if the new data actually changes the linking attributes. Any match throws 2302.
     * Reaching the end means no conflict, and it returns false.
     */
    private boolean doExistingParentRecordHaveAssociatedChildRecords(SDKObjectRecord newRecord, SDKObjectRecord existingRecord) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+" : doExistingParentRecordHaveAssociatedChildRecords", "Start.");
        ObjectMetadata metadata = newRecord.getParentObject().getMetadata();
        SyncLogger.getSharedInstance().logDebug(TAG+" : doExistingParentRecordHaveAssociatedChildRecords", "Validating SDK object record " + newRecord.getData());
        List<Relationship> relationships = metadata.getChildRelationships();
        SyncLogger.getSharedInstance().logInfo(TAG+" : doExistingParentRecordHaveAssociatedChildRecords", "child relationships count " + relationships.size());
        LinkedHashSet<ObjectAttribute> targetObjectAttributes = null;
        LinkedHashSet<ObjectAttribute> sourceObjectAttributes = null;
        ObjectMetadata targetObjectMetaData = null;
        for (int i = 0; i < relationships.size(); i++) {

            Relationship relationship = relationships.get(i);
            // For OneToMany the foreign keys live in the target object. For ManyToOne they live in
            // the source object, so source and target are swapped to keep the query shape the
            // same.
            if (relationship.getType() == RelationshipType.OneToMany) {
                //ForeignKey are in child object (targetObject)
                targetObjectMetaData = relationship.getTargetObject();
                targetObjectAttributes = relationship.getTargetAttributes();
                sourceObjectAttributes = relationship.getSourceAttributes();
            } else if (relationship.getType() == RelationshipType.ManyToOne) {
                //ForeignKey are in parent object (sourceObject)
                targetObjectMetaData = relationship.getSourceObject();
                targetObjectAttributes = relationship.getSourceAttributes();
                sourceObjectAttributes = relationship.getTargetAttributes();
            }

            //check if parent attributes have foreign keys values, otherwise don't check for associated records in child
            boolean areForeignKeyValuesUpdated = areForeignKeyValuesUpdated(newRecord, sourceObjectAttributes);
            if(areForeignKeyValuesUpdated) {

                //check if given record has associated child records
                ArrayList<HashMap<String,Object>> results = getRelatedRecordsForGivenRecord(existingRecord, targetObjectMetaData, targetObjectAttributes, sourceObjectAttributes);

                if (results.size() != 0) {
                    String errorMessage = "This record has associated child records, updating foreign key column is not allowed. Related child object:" + (targetObjectMetaData != null ? targetObjectMetaData.getFullyQualifiedName() : "");
                    SyncLogger.getSharedInstance().logError(TAG+" : doExistingParentRecordHaveAssociatedChildRecords", errorMessage);
                    throw new OfflineObjectsException(2302,
                            "OfflineObjectsError", String.format("%s: %s", "Foreign key constraint violation error", errorMessage));
                } else {
                    SyncLogger.getSharedInstance().logDebug(TAG+" : doExistingParentRecordHaveAssociatedChildRecords", "The given record have no associated child records for child : " + (targetObjectMetaData != null ? targetObjectMetaData.getFullyQualifiedName() : ""));
                }
            }
        }
        return false;
    }

    /**
     * Collects the statements for one transaction. The main-table update comes first, followed by
     * the original and history statements for each matched row. options is copied because the
     * per-row pass writes "primaryKeys" into it.
     */
    private ArrayList<KNYPreparedStatement> buildPreparedStatements(SDKObjectRecord sdkRecord, Map<String, Object> options,
                                                List<HashMap<String, Object>> recordsInMainTable) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+ " : buildPreparedStatements", "Start.");
        ArrayList<KNYPreparedStatement> statements = new ArrayList<>(32);
        HashMap<String, Object> optionsForBuilder = new HashMap<>(options);

        // One update covers every matched main-table row, because it uses the same criteria that
        // selected them.
        statements.add(buildPreparedStatementForMainTable(sdkRecord, optionsForBuilder));

        buildPreparedStatementsForOriginalAndHistory(sdkRecord, optionsForBuilder, recordsInMainTable, statements);
        return statements;
    }

    private KNYPreparedStatement buildPreparedStatementForMainTable(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+ " : buildPreparedStatementForMainTable", "Start.");
        return getUpdatePreparedStatement(sdkRecord, options, sdkRecord.getParentObject().getMetadata().getFullyQualifiedName());
    }

    /**
     * Adds, for each matched row, a statement for the original table and, when tracking is on, one
     * for the history table. The statements are appended to the given list.
     */
    private void buildPreparedStatementsForOriginalAndHistory(SDKObjectRecord sdkRecord, Map<String, Object> options,
              List<HashMap<String, Object>> recordsInMainTable, ArrayList<KNYPreparedStatement> statements) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+ " : buildPreparedStatementsForOriginalAndHistory", "Start.");
        ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
        // Going through String.valueOf turns a missing option into "null", which Boolean.valueOf
        // reads as false, so this never fails on an absent flag.
        boolean isUpdateByPK = Boolean.valueOf(String.valueOf(options.get("isUpdateByPK")));
        boolean trackChanges = false;
        for(HashMap<String, Object> record : recordsInMainTable) {
            Map<String, Object> changeTypeMap = new HashMap<>(32);
            // The original-table record carries the stored row plus a change type derived from the
            // record's action code.
            changeTypeMap.put("konysyncchangetype",
                    CommonUtils.getBaseORMActionFromRecordActionCode(sdkRecord.getAction().getActionCode()));
            if (!isUpdateByPK) {
                HashMap<String, Object> primaryKeyValueMap = getPrimaryKeyValuesFromDBRecord(metadata, record);
                // Written into the builder copy of options, so each row's original and history
                // statements target that row's own keys.
                options.put("primaryKeys", primaryKeyValueMap) ;
            }
            List<Map<String, Object>> listOfDataMaps = new ArrayList<>(4);
            listOfDataMaps.add(record);
            listOfDataMaps.add(changeTypeMap);
            SDKObjectRecord sdkRecordForOriginal = createSDKRecordFromDataMaps(listOfDataMaps, sdkRecord.getParentObject());
            KNYPreparedStatement statement = buildPreparedStatementForOriginalTable(sdkRecordForOriginal, options);
            // A null statement means no original-table write is needed for this row, so nothing is
            // added.
            if( statement != null ) {
                statements.add(statement);
            }

            // Change tracking defaults to true when the option is missing. It is read again for
            // each row from the same options.
            trackChanges = OptionsHelper.getOptionValueOrDefaultForGivenKey(options,
                    "trackChanges",
                    true);
            if (trackChanges) {
                HashMap<String, Object> metaInfo = getCommonMetaInfo(sdkRecord);
                listOfDataMaps.clear();
                // The history record combines three maps in order: the stored row, the new data,
                // and the common meta info.
                listOfDataMaps.add(record);
                listOfDataMaps.add(sdkRecord.getData());
                listOfDataMaps.add(metaInfo);
                SDKObjectRecord sdkRecordForHistory = createSDKRecordFromDataMaps(listOfDataMaps, sdkRecord.getParentObject());
                // The history record takes the caller's action, because
                // buildPreparedStatementForHistoryTable decides how to write it from that action.
                sdkRecordForHistory.setAction(sdkRecord.getAction());
                statements.add(buildPreparedStatementForHistoryTable(sdkRecordForHistory, options));
            }
        }

    }

    @Override
    KNYPreparedStatement buildPreparedStatementForHistoryTable(SDKObjectRecord sdkRecord, Map<String, Object> options) throws OfflineObjectsException {
        SyncLogger.getSharedInstance().logTrace(TAG+ " : buildPreparedStatementForHistoryTable", "Start.");
        SDKObjectRecord sdkRecordForBuilder = sdkRecord;
        KNYPreparedStatement statement = null;
        String tableName = CommonUtils.getSQLTableName(sdkRecord.getParentObject().getMetadata().getFullyQualifiedName(), TableType.History);

        //remove blob IDs of the binary columns
        HashMap<String, ObjectAttribute> binaryColumnsMap=sdkRecord.getParentObject().getMetadata().getBinaryAttributes();
        for (String binaryColumn : binaryColumnsMap.keySet()) {
            // Changes the passed record's own data map, so the blob IDs are gone for any later use
            // of that record.
            sdkRecord.getData().remove("konyBlobId_"+binaryColumn);
        }
        //if the options has "trackIntermediateUpdates" set to false do the following
        if (!OptionsHelper.getOptionValueOrDefaultForGivenKey(options, "trackIntermediateUpdates", true)) {
            // Action codes are compared as numbers, so a deferred update keeps its deferred status
            // while switching to the mode without intermediate tracking.
            if (sdkRecord.getAction().getActionCode() == SDKObjectRecordAction.deferredupdate.getActionCode()) {
                //dont track intermediate updates on deferred action
                sdkRecord.setAction(SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates);
            } else {
                //dont track intermediate updates
                sdkRecord.setAction(SDKObjectRecordAction.dontTrackIntermediateUpdates);
            }
            Map<String, Object> changeTypeMap = new HashMap<>(32);
            changeTypeMap.put("konysyncchangetype", sdkRecord.getAction().getActionCode());
            List<Map<String, Object>> listOfDataMaps = new ArrayList<>(8);
            listOfDataMaps.add(sdkRecord.getData());
            listOfDataMaps.add(changeTypeMap);
            // Rebuilt so the change-type column matches the new action code.
            sdkRecordForBuilder = createSDKRecordFromDataMaps(listOfDataMaps, sdkRecord.getParentObject());
        }

        //check if a record with action type = 80 is present in the history table
        String whereCondition = KSQueryGenerator.whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(options);
        int count = KSSyncDatabaseHelper.getNumberOfRecordsInTableByWhereClause(tableName, whereCondition);

        // No "don't track intermediate updates" row exists yet, so the choice depends on the
        // snapshot option.
        if (count == 0) { //there is no record in history table with action type=80
            if (options.containsKey("syncLatestObjectSnapshot")) {
                //sync latest object snapshot is set
                 if((boolean)options.get("syncLatestObjectSnapshot")){
                     whereCondition = KSQueryGenerator.whereConditionToGetRecordFromHistoryTable(options);
                     HashMap<String, Object> optionsForBuilder = new HashMap<>(options);
                     optionsForBuilder.put("criteria",
                             CRUDConstants.Criteria.WHERE_CONDITION_AS_A_STRING);
                     optionsForBuilder.put("whereConditionAsAString", whereCondition);
                     // When intermediate updates are being tracked, sdkRecordForBuilder is the
                     // same object the caller passed in, so this put changes the caller's record.
                     sdkRecordForBuilder.getData().put("konysyncchangetype", SDKObjectRecordAction.create.getActionCode());
                     statement = getUpdatePreparedStatement(sdkRecordForBuilder, optionsForBuilder, tableName);
                 }
            } else {
                statement = getInsertPreparedStatement(sdkRecordForBuilder, tableName);
            }
        } else if (count == 1) {
            HashMap<String, Object> optionsForBuilder = new HashMap<>(options);
            optionsForBuilder.put("criteria",
                    CRUDConstants.Criteria.WHERE_CONDITION_AS_A_STRING);
            optionsForBuilder.put("whereConditionAsAString", KSQueryGenerator.whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(options));
            statement = getUpdatePreparedStatement(sdkRecordForBuilder, optionsForBuilder, tableName);
        } else {
            //more than one record with action type=80 present in table , which is not expected
            String errMsg = "Expected to have only one record with action type = 80 in history table.";
            SyncLogger.getSharedInstance().logTrace(TAG+ " : buildPreparedStatementForHistoryTable", errMsg);
            throw new OfflineObjectsException(2300,
                    "OfflineObjectsError", String.format("%s: %s", "An error occurred in the ORM operation", errMsg));
        }
        return statement;
    }

    /**
     * Builds an UPDATE for the given table. The SET columns come from the record's data, ordered
     * using the metadata. The WHERE part depends on the "criteria" option. NONE adds no condition,
     * so every row of the table is targeted. PRIMARY_KEYS and WHERE_CONDITION_AS_A_MAP turn a map
     * from options into ordered conditions. WHERE_CONDITION_AS_A_STRING passes the raw clause. Any
     * other value returns null.
     */
    private KNYPreparedStatement getUpdatePreparedStatement(SDKObjectRecord sdkRecord, Map<String, Object> options, String tableName) throws OfflineObjectsException {
        try {
            ObjectMetadata metadata = sdkRecord.getParentObject().getMetadata();
            KNYBasePreparedStatementBuilder statementBuilder = KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(tableName,
                    KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeUpdate);
            KNYPreparedStatement statement = null;
            List<LinkedHashMap<String, Object>> updateColumnMap = CommonUtils.convertToOrderedKeyValuePairs(sdkRecord.getData(), metadata);
            // Unboxing in the switch needs "criteria" to be present. perform's earlier setup is
            // what provides it.
            switch ((CRUDConstants.Criteria)options.get("criteria")) {
                case NONE:
                    statement = statementBuilder.addUpdateColumnsMap(updateColumnMap)
                            .build();
                    break;
                case PRIMARY_KEYS: {
                    List<LinkedHashMap<String, Object>> criteria = CommonUtils.convertToOrderedKeyValuePairs((Map) options.get("primaryKeys"),
                            metadata);
                    statement = statementBuilder.addUpdateColumnsMap(updateColumnMap).addWhereConditionMap(criteria)
                            .build();
                    break;
                }
                case WHERE_CONDITION_AS_A_MAP: {
                    List<LinkedHashMap<String, Object>> criteria = CommonUtils.convertToOrderedKeyValuePairs((Map) options.get("whereCondition"),
                            metadata);
                    statement = statementBuilder.addUpdateColumnsMap(updateColumnMap)
                            .addWhereConditionMap(criteria)
                            .build();
                    break;
                }
                case WHERE_CONDITION_AS_A_STRING: {
                    Object condition = options.get("whereConditionAsAString");
                    // A missing condition stays null instead of becoming the text "null", which
                    // String.valueOf would produce for a null Object.
                    String whereConditionAsAString = condition == null ? null : String.valueOf(condition);
                    statement = statementBuilder.addUpdateColumnsMap(updateColumnMap)
                            .addWhereConditionAsAString(whereConditionAsAString)
                            .build();
                    break;
                }
                default:
                    break;
            }
            return statement;
        } catch (KNYDatabaseException e) {
            SyncLogger.getSharedInstance().logError((TAG + " : getUpdatePreparedStatement"), "Error in building update prepared statement"+e.getMessage());
            throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
        }
    }

    /**
     * Holder class for the lazily created singleton; it is initialised only when getInstance first
     * touches INSTANCE.
     */
    private static class SingletonHelper {
        private static final KSUpdateORMManager INSTANCE = new KSUpdateORMManager();
    }
}
