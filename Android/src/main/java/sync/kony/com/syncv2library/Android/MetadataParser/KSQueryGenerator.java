/*
 * Builds the SQLite statements and prepared statements that the offline sync layer uses to create,
 * fill, prune and query the per-object tables. Each object has a main table plus suffixed tables
 * for the other table types, and every name comes from getTableNameforSql. The DDL fragment, the
 * insert placeholders, the column lists and the metadata values all add the same sync columns in
 * the same order, so these helpers must change together. Record values are either bound through
 * ordered KNYCUDPreparedStatement value lists or inlined as single-quoted literals after
 * escapedValueFor doubles their quotes. The history-table readers build correlated subqueries over
 * replay sequence numbers to choose which pending changes go into an upload batch.
 */
package sync.kony.com.syncv2library.Android.MetadataParser;

import android.util.Pair;
import android.util.SparseBooleanArray;

import com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType;
import com.wellato.sdkcommons.Database.KNYCUDPreparedStatement;
import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSQLType;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYBasePreparedStatementBuilder;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSQueryBuilder;
import sync.kony.com.syncv2library.Android.Database.KSSQLQueryType;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecordMetadata;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.Action;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;
import sync.kony.com.syncv2library.Android.MetadataParser.Keys.PrimaryKey;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;
import sync.kony.com.syncv2library.Android.RequestResponseMetadata.UploadBatchParams;
import sync.kony.com.syncv2library.Android.Setup.Utils.MetadataUtils;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.MarkForUploadUtils;

/**
 * Holds only static helpers and a log tag, so callers never create an instance and no state is
 * kept between calls.
 */
public class KSQueryGenerator {
    /**
     * Used as the tag for every SyncLogger call in this class.
     */
    private static final String TAG = KSQueryGenerator.class.getName();


    /**
     * The statement kind follows the metadata's action. CREATE yields "CREATE TABLE IF NOT EXISTS
     * [name] (attribute columns, sync columns[, PRIMARY KEY(...)]);". DELETE yields "DELETE FROM
     * [name];" with no WHERE clause, so it removes every row. UPDATE throws here, and any other
     * action throws inside getQueryType.
     */
    public static String getSqlQuery(ObjectMetadata objectMetadata, TableType tableType) {
        String sqlStatement = "";
        String queryType = getQueryType(objectMetadata.getAction());
        sqlStatement += queryType;

        sqlStatement += getTableNameforSql(objectMetadata, tableType);

        // These comparisons match the exact strings returned by getQueryType, so changing a
        // keyword there means changing it here too.
        if (queryType.equalsIgnoreCase("CREATE TABLE IF NOT EXISTS ")) {
            sqlStatement += " (";
            sqlStatement += getAllAttributesFragmentForDDL(objectMetadata, tableType);
            // The sync fragment starts with a comma, so it expects the attribute fragment before
            // it to be non-empty. It throws for any table type other than Main, Original and
            // History.
            sqlStatement += generateSyncSpecificAttributesFragment(tableType);
            // The history table gets no primary key, so it can hold several rows for one record
            // key, one for each recorded change.
            if (tableType == TableType.Main || tableType == TableType.Original) {
                sqlStatement += getPrimaryKeyClause(objectMetadata);
            }
            sqlStatement += ");";

        } else if (queryType.equalsIgnoreCase("DELETE FROM ")) {
            sqlStatement += ";";
        } else if (queryType.equalsIgnoreCase("UPDATE ")) {
            throw new UnsupportedOperationException("UPDATE is unsupported operation in DDL Queries");
        }
        return sqlStatement;
    }

    //********************************************************************************************************
    //Used in SQL Queries
    //********************************************************************************************************

    public static String getTableNameforSql(ObjectMetadata objectMetadata, TableType tableType) {
        // The square brackets quote the whole name as one identifier. The main table uses the bare
        // fully qualified name, and every other type adds "_" plus its suffix, for example "[X]"
        // versus "[X_<suffix>]".
        String formattedTableName = "[" + objectMetadata.getFullyQualifiedName();
        if (tableType != TableType.Main) {
            formattedTableName += '_' + CommonUtils.getSuffixForTableType(tableType);
        }
        formattedTableName += "]";
        return formattedTableName;
    }


    /**
     * Returns one "?" per attribute plus one for each sync column of the table type. With two
     * columns, Main or Original gives "?,?,?,?,?" (2+3), History gives 2+5 = 7 placeholders, and
     * any other type gives "?,?" after the trailing comma is cut.
     */
    public static String getPlaceholdersForInsert(List<String> columnNames, TableType tableType) {

        StringBuilder placeHolderString = new StringBuilder("");
        for (int i = 0; i < columnNames.size(); i++) {
            placeHolderString.append("?,");
        }
        // The counts 3 and 5 must match the sync columns declared in
        // generateSyncSpecificAttributesFragment for the same table type.
        if (tableType == TableType.Main || tableType == TableType.Original) {
            placeHolderString.append("?,?,?");
        } else if (tableType == TableType.History) {
            placeHolderString.append("?,?,?,?,?");
        } else {
            // Only this branch removes the trailing comma, because the other branches finish the
            // list with their own sync placeholders. The length check keeps an empty column list
            // from causing a delete on an empty builder.
            if (placeHolderString.length() > 0) {
                placeHolderString.delete(placeHolderString.length() - 1, placeHolderString.length());
            }
        }

        return placeHolderString.toString();
    }

    /**
     * Converts the {@link SDKObjectRecord} into a {@link List} which is an ordered collection of values in
     * the record. The ordering is the order of column names passed in the {@code columnNames} parameter.
     *
     * @param record      An instance of SDKObjectRecord whose values are to be returned.
     * @param columnNames A list of column names with the order in which they should appear in the returned list.
     * @return An ordered list of values of the given {@link SDKObjectRecord} with the order given by the
     * column names.
     * @see SDKObjectRecord
     */
    public static ArrayList<Pair<KNYSQLType, Object>> getArrayOfValues(SDKObjectRecord record, List<String> columnNames) {
        ArrayList<Pair<KNYSQLType, Object>> values = new ArrayList<>(32);
        ObjectMetadata metadata = record.getParentObject().getMetadata();

        // The values follow the order of columnNames exactly, because callers bind them by
        // position against the placeholders they generated from the same list.
        for (String columnName : columnNames) {
            // A missing value stays null and is still added, so the number of binds always equals
            // the number of column names.
            Object value = record.objectForKey(columnName);
            // The SQL type comes from the attribute's declared data type, not from the runtime
            // value. Every column name must therefore be a key in the attribute map of the
            // record's parent object.
            KNYSQLType type = convertObjectAttributeDataTypeToSQLType(metadata.getAttributes().get(columnName).getDataType());
            values.add(Pair.create(type, value));
        }

        return values;
    }

    /**
     * Gets the Sync specific values of the given {@link SDKObjectRecord}. For the main and original tables
     * these are the values of {@code konysyncchangetype, uploadsessionno, konysynchashsum}; for other
     * table types an empty list is returned.
     *
     * @param record    An instance of SDKObjectRecord whose values are to be returned.
     * @param tableType An instance of TableType containing the type of the table for which the Sync metadata values are required.
     * @return An array of the Sync specific attributes with value depending upon the provided table type.
     */
    public static ArrayList<Pair<KNYSQLType, Object>> getMetaInfoValues(SDKObjectRecord record, TableType tableType) {
        ArrayList<Pair<KNYSQLType, Object>> values = new ArrayList<>(32);
        SDKObjectRecordMetadata recordMetadata = record.getRecordMetadata();
        switch (tableType) {

            case Main:
            case Original:
                // The order must match the sync column order for Main and Original
                // (konysyncchangetype, uploadsessionno, konysynchashsum). The action name is
                // stored as upper-case text, and uploadsessionno is always bound as 0 here.
                values.add(new Pair<KNYSQLType, Object>(KNYSQLType.SQLTEXT, record.getAction().toString().toUpperCase()));
                values.add(new Pair<KNYSQLType, Object>(KNYSQLType.SQLINT, 0));
                values.add(new Pair<KNYSQLType, Object>(KNYSQLType.SQLTEXT, recordMetadata.getCheckSum()));
                break;

            // Other table types add nothing, so callers can append this result without checking
            // the type.
            default:
                break;
        }
        return values;
    }


    /**
     * Converts {@link SDKObjectRecord} objects to prepared statements to be used to write data to
     * the Sync specific main table. The prepared statements provide convenience and security from the
     * perspective that it makes the SQL statement safe from SQL injection attacks.
     * <p>Prepares statements of the form "INSERT OR REPLACE INTO tablename VALUES (?,...,?);"</p>
     *
     * @param records Records to be converted to prepared statements
     * @return A list with one prepared statement per record.
     */
    public static ArrayList<KNYPreparedStatement> createPreparedStatementsForInitialGetUpdateAction(List<SDKObjectRecord> records) {
        ArrayList<KNYPreparedStatement> preparedStatements = new ArrayList<>(32);

        if (records != null && records.size() > 0) {
            // The metadata, and so the SQL text, comes from the first record only. All records in
            // the list must belong to the same object. A null or empty list returns an empty list.
            ObjectMetadata metadata = records.get(0).getParentObject().getMetadata();
            // The INSERT has no column list, so values bind by position against the table's
            // physical column order. That works only while the attribute map iterates in the same
            // order getAllAttributesFragmentForDDL used when it created the table, followed by the
            // three sync columns.
            List<String> columnNames = new ArrayList<>(metadata.getAttributes().keySet());
            String tableName = getTableNameforSql(metadata, TableType.Main);
            String query = "INSERT OR REPLACE INTO ";
            query += tableName;
            query += " VALUES (";
            // With two attributes the text is "INSERT OR REPLACE INTO [X] VALUES (?,?,?,?,?);",
            // which takes two attribute values and then three metadata values.
            query += getPlaceholdersForInsert(columnNames, TableType.Main);
            query += ");";

            // Every record gets its own statement with the same SQL text. OR REPLACE overwrites a
            // row that conflicts on the main table's primary key.
            for (SDKObjectRecord record : records) {

                ArrayList<Pair<KNYSQLType, Object>> values = getArrayOfValues(record, columnNames);
                values.addAll(getMetaInfoValues(record, TableType.Main));
                KNYPreparedStatement preparedStatement = new KNYCUDPreparedStatement(query, values);

                preparedStatements.add(preparedStatement);
            }
        }

        return preparedStatements;
    }


    /**
     * Makes two statements per record, first for the main table and then for the original table.
     * Each deletes the row with the record's primary key only when the history table has no row
     * for that key, so rows with changes still waiting to upload are kept. Unlike the initial-get
     * variant, this method calls size() directly, so it needs a non-null list.
     */
    public static ArrayList<KNYPreparedStatement> createPreparedStatementsForIncrementalGetDeleteAction(List<SDKObjectRecord> records) {
        ArrayList<KNYPreparedStatement> preparedStatements = new ArrayList<>(32);

        if (records.size() > 0) {
            ObjectMetadata metadata = records.get(0).getParentObject().getMetadata();
            String queryForMainTable = getMainTableDeleteSQLQueryForIncrementalGet(metadata);
            String queryOriginalTable = getOriginalTableDeleteSQLQueryForIncrementalGet(metadata);

            for (SDKObjectRecord record : records) {
                List<String> primarykeys = metadata.getPrimaryKey().getPrimaryKeyNamesList();
                // Each record's key values are read in the metadata's primary key order, which is
                // the same order used to build the WHERE clauses of both queries.
                List<String> primaryKeyColumnNames = copyOfPrimaryKeys(primarykeys);

                ArrayList<Pair<KNYSQLType, Object>> values = getArrayOfValues(record, primaryKeyColumnNames);
                // Each query repeats the primary key WHERE clause, once in the outer DELETE and
                // once in the COUNT subquery, so the key values are bound twice. A key id=5 gives
                // binds [5, 5], and a key (a, b) gives [a, b, a, b].
                ArrayList<Pair<KNYSQLType, Object>> valuesCopy = new ArrayList<>(values);
                values.addAll(valuesCopy);
                // Clearing the copy leaves values unchanged, because addAll already copied the
                // element references into values.
                valuesCopy.clear();
                // Both statements share one values list. This works because the main and original
                // delete queries have the same placeholder layout.
                KNYPreparedStatement statementForMainTable = new KNYCUDPreparedStatement(queryForMainTable, values);
                KNYPreparedStatement statementForOriginalTable = new KNYCUDPreparedStatement(queryOriginalTable, values);
                preparedStatements.add(statementForMainTable);
                preparedStatements.add(statementForOriginalTable);
            }
        }

        return preparedStatements;
    }

    /**
     * Upserts each record into the main table only when the history table has no row for its key.
     * The binds are all attribute values in attribute-map order, then the three metadata values,
     * then the primary key values for the history WHERE clause. Three attributes and a one-column
     * key give 3+3+1 = 7 binds. The list must be non-null.
     */
    public static ArrayList<KNYPreparedStatement> createPreparedStatementsForIncrementalGetUpdateAction(List<SDKObjectRecord> records) {
        ArrayList<KNYPreparedStatement> preparedStatements = new ArrayList<>(32);

        if (records.size() > 0) {
            ObjectMetadata metadata = records.get(0).getParentObject().getMetadata();
            List<String> columnNames = new ArrayList<>(metadata.getAttributes().keySet());
            String updateQuery = getUpdateSQLQueryForIncrementalGet(metadata);
            for (SDKObjectRecord record : records) {
                List<String> primarykeys = metadata.getPrimaryKey().getPrimaryKeyNamesList();
                List<String> primaryKeyColumnNames = copyOfPrimaryKeys(primarykeys);
                ArrayList<Pair<KNYSQLType, Object>> values = getArrayOfValues(record, columnNames);
                values.addAll(getMetaInfoValues(record, TableType.Main));
                // The key values come last because the history WHERE clause in
                // getUpdateSQLQueryForIncrementalGet follows the SELECT placeholder list.
                values.addAll(getArrayOfValues(record, primaryKeyColumnNames));
                KNYPreparedStatement preparedStatement = new KNYCUDPreparedStatement(updateQuery, values);
                preparedStatements.add(preparedStatement);
            }
        }

        return preparedStatements;
    }

    /**
     * Returns a new ArrayList with the same key names in the same order, separate from the list
     * held by the metadata.
     */
    private static List<String> copyOfPrimaryKeys(List<String> primaryKeys) {
        List<String> result = new ArrayList<>(32);
        result.addAll(primaryKeys);
        return result;
    }

    /*
    Query Format
    "DELETE FROM tableName_o WHERE modifiedCol = ? AND dateCOl = ? AND strCol = ?" +
                            " AND 0 = (SELECT COUNT (*) FROM tableName_h WHERE modifiedCol = ? AND dateCOl = ? AND strCol = ?);"

     */
    public static String getOriginalTableDeleteSQLQueryForIncrementalGet(ObjectMetadata metadata) {
        // The WHERE string from getWhereClauseForPreparedStatement ends with a space, which is why
        // the next fragment can start directly with "AND". The same clause is used in both places,
        // so the bind list holds the key values twice.
        List<String> primaryKeys = metadata.getPrimaryKey().getPrimaryKeyNamesList();
        String whereClause = getWhereClauseForPreparedStatement(primaryKeys);
        String originalTableName = getTableNameforSql(metadata, TableType.Original);
        String historyTableName = getTableNameforSql(metadata, TableType.History);
        String query = "DELETE FROM ";
        query += originalTableName;
        query += whereClause;
        query += "AND 0 = (SELECT COUNT (*) FROM ";
        query += historyTableName;
        query += whereClause;
        query += ");";
        return query;
    }

    /**
     * Built the same way as the original-table query, only against the main table. This shared
     * shape lets one bind list serve both statements.
     */
    public static String getMainTableDeleteSQLQueryForIncrementalGet(ObjectMetadata metadata) {
        List<String> primaryKeys = metadata.getPrimaryKey().getPrimaryKeyNamesList();
        String whereClause = getWhereClauseForPreparedStatement(primaryKeys);
        String mainTableName = getTableNameforSql(metadata, TableType.Main);
        String historyTableName = getTableNameforSql(metadata, TableType.History);
        String query = "DELETE FROM ";
        query += mainTableName;
        query += whereClause;
        query += "AND 0 = (SELECT COUNT (*) FROM ";
        query += historyTableName;
        query += whereClause;
        query += ");";

        return query;
    }

    /*
Query Format
INSERT OR REPLACE INTO tableName (col1, ..., colN, konysyncchangetype, uploadsessionno, konysynchashsum )
                        SELECT ?,...,? WHERE 0 = (SELECT COUNT (*) FROM historyTable WHERE primaryKey = ? );
 */
    public static String getUpdateSQLQueryForIncrementalGet(ObjectMetadata objectMetadata) {

        // Uses INSERT ... SELECT with a WHERE filter instead of VALUES, so a row is written only
        // when the COUNT subquery finds no history row for the key. The explicit column list ties
        // the binds to named columns in attribute-map order followed by the three sync columns.
        List<String> columnNames = new ArrayList<>(objectMetadata.getAttributes().keySet());
        String mainTableName = getTableNameforSql(objectMetadata, TableType.Main);
        String historyTableName = getTableNameforSql(objectMetadata, TableType.History);
        List<String> primaryKeyAttributes = objectMetadata.getPrimaryKey().getPrimaryKeyNamesList();
        String query = "INSERT OR REPLACE INTO ";
        query += mainTableName + ' ';
        query += getColumnNamesSubstring(columnNames, TableType.Main);
        query += "SELECT ";
        query += getPlaceholdersForInsert(columnNames, TableType.Main);
        query += " WHERE 0 = (SELECT COUNT (*) FROM ";
        query += historyTableName;
        query += getWhereClauseForPreparedStatement(primaryKeyAttributes);
        query += ");";

        return query;
    }

    /**
     * Each column adds "col = ? AND ", and then the last four characters ("AND ") are removed. For
     * ["id", "ver"] the result is " WHERE id = ? AND ver = ? ", which keeps a trailing space. A
     * null or empty list gives an empty string.
     */
    public static String getWhereClauseForPreparedStatement(List<String> columnNames) {
        StringBuilder whereClause = new StringBuilder("");

        if (columnNames != null && columnNames.size() > 0) {
            whereClause.append(" WHERE ");
            for (String column : columnNames) {
                whereClause.append(column + " = ?" + " AND ");
            }
            whereClause.delete(whereClause.length() - 4, whereClause.length());
        }
        return whereClause.toString();
    }

    /**
     * For ["a", "b"] and Main the result is "(a, b, konysyncchangetype, uploadsessionno,
     * konysynchashsum ) ". A null or empty list gives an empty string even for Main, so no sync
     * columns appear then.
     */
    public static String getColumnNamesSubstring(List<String> columnNames, TableType tableType) {
        StringBuilder columnNameSubstring = new StringBuilder("");
        if (columnNames != null && columnNames.size() > 0) {
            columnNameSubstring.append('(');
            for (String columnName : columnNames) {
                columnNameSubstring.append(columnName);
                columnNameSubstring.append(", ");
            }

            switch (tableType) {

                case Original:
                    columnNameSubstring.append("konysyncchangetype, uploadsessionno, konysynchashsum ");
                    break;
                case Main:
                    columnNameSubstring.append("konysyncchangetype, uploadsessionno, konysynchashsum ");
                    break;
                case History:
                    // The history order puts uploadsessionno first, which matches the history DDL
                    // in generateSyncSpecificAttributesFragment.
                    columnNameSubstring.append("uploadsessionno, konysyncchangetype, replaysequencenumber, konysyncchangetime, konysynchashsum ");
                    break;
                default:
                    // Types with no sync columns only drop the final ", " before the closing
                    // parenthesis is added.
                    columnNameSubstring.delete(columnNameSubstring.length() - 2, columnNameSubstring.length());
                    break;
            }

            columnNameSubstring.append(") ");

        }
        return columnNameSubstring.toString();
    }


    /**
     * Binds the object name and then the delta context, both as TEXT, to the two placeholders in
     * that order. INSERT OR REPLACE replaces an existing row when the new one conflicts on a
     * unique key of that table.
     */
    public static KNYPreparedStatement getDeltaContextUpdateQueryForObject(String objectName, String deltaContextString) {
        ArrayList<Pair<KNYSQLType, Object>> values = new ArrayList<>(4);
        values.add(new Pair<KNYSQLType, Object>(KNYSQLType.SQLTEXT, objectName));
        values.add(new Pair<KNYSQLType, Object>(KNYSQLType.SQLTEXT, deltaContextString));
        String query = "INSERT OR REPLACE INTO [konysyncOBJECTDELTACONTEXT] ('objectname', 'deltacontext') VALUES (?,?);";
        return new KNYCUDPreparedStatement(query, values);
    }

    /**
     * Maps the declared attribute type to the bind type. The integer-like types, including
     * BOOLEAN, bind as SQLINT, DATE binds as text, and any type not listed falls back to SQLTEXT.
     */
    private static KNYSQLType convertObjectAttributeDataTypeToSQLType(ObjectAttributeDataType objectAttributeDataType) {
        KNYSQLType type;
        switch (objectAttributeDataType) {

            case INTEGER:
            case NUMBER:
            case BOOLEAN:
            case NUMERIC:
                type = KNYSQLType.SQLINT;
                break;
            case REAL:
                type = KNYSQLType.SQLREAL;
                break;
            case TEXT:
            case STRING:
            case DATE:
                type = KNYSQLType.SQLTEXT;
                break;
            case BLOB:
            case BINARY:
                type = KNYSQLType.SQLBLOB;
                break;
            default:
                type = KNYSQLType.SQLTEXT;
                break;
        }
        return type;
    }

    /**
     * Each fragment starts with ", " because it is appended right after the attribute columns. Its
     * column count and order must match getPlaceholdersForInsert, getColumnNamesSubstring and
     * getMetaInfoValues.
     */
    static String generateSyncSpecificAttributesFragment(TableType tableType) {
        switch (tableType) {
            case Original:
                return ", konysyncchangetype INTEGER, uploadsessionno INTEGER, konysynchashsum TEXT";
            case Main:
                return ", konysyncchangetype INTEGER, uploadsessionno INTEGER, konysynchashsum TEXT";
            case History:
                return ", uploadsessionno INTEGER, konysyncchangetype INTEGER, replaysequencenumber INTEGER, konysyncchangetime NUMERIC, konysynchashsum TEXT";
            default:
                throw new UnsupportedOperationException("Invalid table type : " + tableType);
        }
    }

    /**
     * The counter adds ", " after every attribute except the last, so there is no trailing
     * separator. The attributes are visited in map iteration order, which is the physical column
     * order that later positional inserts rely on.
     */
    private static String getAllAttributesFragmentForDDL(ObjectMetadata objectMetadata, TableType tableType) {
        int i = 0;
        StringBuilder fragment = new StringBuilder("");
        PrimaryKey primaryKey = objectMetadata.getPrimaryKey();
        List<String> primaryKeyNames = primaryKey.getPrimaryKeyNamesList();
        for (ObjectAttribute attribute : objectMetadata.getAttributes().values()) {

            fragment.append(getAttributeFragmentForDDL(attribute, primaryKeyNames));

            if (i < objectMetadata.getAttributes().size() - 1) {
                fragment.append(", ");
            }

            i++;
        }

        return fragment.toString();
    }

    /**
     * Builds "name TYPE", then adds "(length)" when the length is positive, then AUTOINCREMENT,
     * NOT NULL and DEFAULT in that order. The type text is whatever the data type's string form
     * gives.
     */
    private static String getAttributeFragmentForDDL(ObjectAttribute attribute, List<String> primaryKeyNames) {
        String fragment = attribute.getName() + ' ' + attribute.getDataType();

        if (attribute.getLength() > 0) {
            fragment += "(" + attribute.getLength() + ") ";
        }

        if (attribute.isAutoIncremented()) {
            fragment += " AUTOINCREMENT";
        }

        // NOT NULL is added only when the attribute is non-nullable and also part of the primary
        // key. Non-key attributes marked non-nullable get no constraint.
        if (!attribute.isNullable() && primaryKeyNames.contains(attribute.getName())) {
            fragment += " NOT NULL";
        }

        // The default is added word for word without quotes, so the stored value must already be a
        // valid SQL literal or expression.
        if (attribute.getDefaultValue() != null && !attribute.getDefaultValue().isEmpty()) {
            fragment += " DEFAULT " + attribute.getDefaultValue();
        }
        return fragment;
    }

    /**
     * For keys [id, ver] the result is ", PRIMARY KEY(id, ver)". The closing parenthesis is added
     * together with the last key. A null key or an empty key list gives an empty string, so the
     * table is created without a primary key clause.
     */
    private static String getPrimaryKeyClause(ObjectMetadata objectMetadata) {
        PrimaryKey primaryKey = objectMetadata.getPrimaryKey();
        if (primaryKey == null) {
            return "";
        }

        final int primaryKeyCount = primaryKey.getPrimaryKeyNamesList().size();

        if (primaryKeyCount == 0) {
            return "";
        }

        StringBuilder fragment = new StringBuilder(", PRIMARY KEY(");

        int i = 0;
        for (String key : primaryKey.getPrimaryKeyNamesList()) {
            fragment.append(key);
            if (i < primaryKeyCount - 1) {
                fragment.append(", ");
            } else {
                fragment.append(')');
            }
            i++;
        }

        return fragment.toString();
    }

    /**
     * Makes one "DROP TABLE [name]" per entry, with no trailing semicolon. The list must be
     * non-null, and an empty list gives no queries.
     */
    public static List<String> getDropQueryForTables(List<String> tableNames) {
        List<String> queries = new ArrayList<>(32);
        if (tableNames.size() > 0) {
            for (String tablename : tableNames) {
                queries.add("DROP TABLE " + formattedTableName(tablename));
            }
        }
        return queries;

    }

    /**
     * Wraps a raw table name in square brackets as getTableNameforSql does, but adds no type
     * suffix.
     */
    public static String formattedTableName(String tablename) {
        return "[" + tablename + "]";
    }

    /**
     * Reads SQLite's schema table and keeps only entries whose type is table, so indexes and views
     * are left out.
     */
    public static String getSQLQueryForListingAllTables() {
        return "SELECT name FROM sqlite_master WHERE type='table'";
    }

    /**
     * Only CREATE, DELETE and UPDATE have a keyword. The returned strings are compared literally
     * in getSqlQuery.
     */
    private static String getQueryType(Action action) {
        switch (action) {
            case CREATE:
                return "CREATE TABLE IF NOT EXISTS ";
            case DELETE:
                return "DELETE FROM ";
            case UPDATE:
                return "UPDATE ";
            default:
                throw new UnsupportedOperationException("There is no query type for the given action : " + action);
        }
    }

    /**
     * Doubles every single quote so the value can sit inside a single-quoted SQL literal, so
     * "it's" becomes "it''s". Null is passed through, and StringBuilder.append then writes it as
     * the text "null".
     */
    private static String escapedValueFor(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a SET-style fragment such as "a='1',konysynchashsum='h' " from the listed columns
     * that have values. A record with a=1, b=null and checksum h gives exactly that string,
     * because null columns are skipped.
     */
    public static String prepareColumnValuePartOfSQLQueryByColumnNames(SDKObjectRecord record,
                                                                       List<String> columnNames) {
        StringBuilder querySubstring = new StringBuilder("");
        for (String columnName : columnNames) {
            try {

                // Columns whose value is null are left out instead of being written as 'null', so
                // the fragment never sets a column to null.
                if (record.objectForKey(columnName) != null) {
                    querySubstring.append(columnName).append("='")
                            .append(escapedValueFor(String.valueOf(record.objectForKey(columnName)))).append("',");
                }
            } catch (RuntimeException e) {
                SyncLogger.getSharedInstance().logWarning(TAG, e.toString());
            }
        }
        // The checksum entry ends with ';' instead of ','. The next deletion removes whichever
        // character ends the fragment.
        if (record.getRecordMetadata().getCheckSum() != null) {
            querySubstring.append("konysynchashsum").append("='")
                    .append(record.getRecordMetadata().getCheckSum()).append("';");
        }
        // This removes the final separator and adds a single space, so callers can append the next
        // clause directly.
        querySubstring.delete(querySubstring.length() - 1, querySubstring.length());
        querySubstring.append(' ');
        return querySubstring.toString();
    }

    public static String getQueryForCheckingIfTableExists(String tableName) {
        // The table name is compared as a quoted string value in sqlite_master, so it is not
        // bracketed here.
        return String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s';", tableName);
    }

    public static String getQueryForReadingRecordsFromHistoryTableForFlatObject(
            SDKObject sdkObject,
            List<SDKObjectRecordAction> actions,
            UploadBatchParams uploadBatchParams) {

        // The range and the batch size both come from the batch parameters, so one call reads at
        // most the free slots of the current batch.
        int lastRSNOfUploadPayload = uploadBatchParams.getLastRSNOfUploadPayload();
        int numberOfFreeSlotsInCurrentBatch = uploadBatchParams.getNumberOfFreeSlotsInCurrentBatch();
        int lastRSNOfPreviousBatch = uploadBatchParams.getLastRSNOfPreviousBatch();
        String tableName = getTableNameforSql(sdkObject.getMetadata(), TableType.History);
        StringBuilder whereCondition = new StringBuilder("konysyncchangetype IN (");
        // Action codes are joined with commas and no quotes. Codes C1 and C2 give
        // "konysyncchangetype IN (C1,C2)".
        for (int i = 0; i < actions.size(); i++) {
            whereCondition.append(actions.get(i).getActionCode());
            if (i + 1 < actions.size()) {
                whereCondition.append(',');
            }
        }
        whereCondition.append(')');

        // The range is half-open. With previous 10 and last 25 it selects replay sequence numbers
        // 11 through 25.
        whereCondition.append(" and ").append("replaysequencenumber")
                .append(" > ").append(lastRSNOfPreviousBatch).append(" and ")
                .append("replaysequencenumber")
                .append(" <= ").append(lastRSNOfUploadPayload);


        // The ascending order and the LIMIT take the oldest matching changes first. With 5 free
        // slots only the 5 lowest replay sequence numbers in the range come back.
        return new StringBuilder()
                .append("SELECT * from ")
                .append(tableName)
                .append(" where ")
                .append(whereCondition)
                .append(" ORDER BY ")
                .append("replaysequencenumber")
                .append(" ASC LIMIT ")
                .append(numberOfFreeSlotsInCurrentBatch)
                .append(';').toString();
    }

    /**
     * Reads history rows of one action for a root object and keeps the order of changes. A row is
     * eligible only if it comes before the first unpicked row with a different change type for the
     * same key, and before any unpicked history row of the parent records it refers to. With
     * shouldGetPendingRecords the comparison flips to ">=" and the parent checks are joined by
     * "or", which gives the rows that must wait instead.
     */
    public static String getQueryForReadingRecordsFromHistoryTableOfRootParentObject(SDKObject sdkObject,
                                                                                     SDKObjectRecordAction action,
                                                                                     UploadBatchParams uploadBatchParams,
                                                                                     boolean shouldGetPendingRecords) {
        SparseBooleanArray replaySequenceNumberLookUp = uploadBatchParams.getHierarchyContext().getReplaySequenceNumberLookUpMap();
        int numberOfFreeSlotsInCurrentBatch = uploadBatchParams.getNumberOfFreeSlotsInCurrentBatch();
        int lastRSNOfUploadPayload = uploadBatchParams.getLastRSNOfUploadPayload();
        // The join ties subquery rows (b) to the same primary key as the outer row (a), so the
        // minimum is computed for each record.
        String[] joinAndGroupByCondition = getJoinConditionAndGroupByCondition(sdkObject.getMetadata().getPrimaryKey().getPrimaryKeyNamesList(), "b");
        String joiningCondition = joinAndGroupByCondition[0];
        String groupByCondition = joinAndGroupByCondition[1];

        // "<" with "and" keeps rows that can go now. ">=" with "or" keeps rows blocked by at least
        // one boundary.
        String rsnCondition = "<";
        String andOrOrCondition = "and";
        if (shouldGetPendingRecords) {
            rsnCondition = ">=";
            andOrOrCondition = "or";
        }
        // The subquery looks for rows of other change types and the main query for rows of this
        // one. For update, both treat dontTrackIntermediateUpdates as the same kind.
        String subQueryChangeTypeCondition = buildWhereConditionForKonyTrackIntermediateUpdatesChangeType(action, " AND ", "!=", "b");
        String mainQueryChangeTypeCondition = buildWhereConditionForKonyTrackIntermediateUpdatesChangeType(action, " OR ", "=", "a");

        String tableName = getTableNameforSql(sdkObject.getMetadata(), TableType.History);

        // Suppose key K has a create at 3 and an update at 7. For action create, the subquery's
        // minimum non-create number is 7, so row 3 qualifies because 3 < 7. For action update, the
        // minimum non-update number is 3, so row 7 fails 7 < 3 and is left for later.
        String subQuery = new StringBuilder().append("SELECT MIN(b.replaysequencenumber) from ")
                .append(tableName)
                .append(" b WHERE ").append(joiningCondition)
                .append(" and ").append(subQueryChangeTypeCondition)
                .append(" and b.").append("replaysequencenumber").append(" <= ").append(lastRSNOfUploadPayload)
                .append(" and b.").append("replaysequencenumber").append(" NOT IN (")
                .append(commaSeparatedReplaySequenceNumber(replaySequenceNumberLookUp)).append(')')
                .append(" GROUP BY ").append(groupByCondition)
                .toString();

        // This gives one subquery for each parent relationship, each returning the earliest
        // unpicked history number of the referenced parent row.
        String[] queries = getSubQueryForGettingMinReplaySequenceNumbersOfParentRecords(sdkObject, uploadBatchParams);

        StringBuilder subQueryToCheckParentHistoryTables = new StringBuilder("");
        // Each parent check is added as " and a.replaysequencenumber< ifnull((q), MAX)" in the
        // normal case. A parent with no pending history yields NULL, which becomes Long.MAX_VALUE
        // and does not block.
        for (String query : queries) {
            subQueryToCheckParentHistoryTables.append(' ')
                    .append(andOrOrCondition).append(" a.").append("replaysequencenumber").append(rsnCondition).append(" ifnull((")
                    .append(query).append("), ").append(Long.MAX_VALUE).append(')');
        }

        // When the same-key subquery finds no row, ifnull replaces NULL with Long.MAX_VALUE. "<"
        // is then always true and ">=" always false, so a record with only one kind of change is
        // always eligible and never pending.
        return new StringBuilder()
                .append("SELECT * from ").append(tableName).append(" a where ")
                .append(mainQueryChangeTypeCondition)
                .append(" and a.").append("replaysequencenumber").append(" <= ").append(lastRSNOfUploadPayload)
                .append(" and a.").append("replaysequencenumber").append(" NOT IN (")
                .append(commaSeparatedReplaySequenceNumber(replaySequenceNumberLookUp)).append(')')
                .append(" and (a.").append("replaysequencenumber").append(' ').append(rsnCondition)
                .append(" ifnull(").append('(').append(subQuery).append("), ")
                .append(Long.MAX_VALUE).append(')')
                .append(subQueryToCheckParentHistoryTables).append(')')
                .append(" ORDER BY a.").append("replaysequencenumber").append(" ASC LIMIT ")
                .append(numberOfFreeSlotsInCurrentBatch)
                .append(';').toString();
    }

    /**
     * For create with "=" and prefix a the result is "(a.konysyncchangetype=C)". For update with
     * "!=", " AND " and prefix b it becomes "(b.konysyncchangetype!=U AND
     * b.konysyncchangetype!=D)", where D is the dontTrackIntermediateUpdates code.
     */
    private static String buildWhereConditionForKonyTrackIntermediateUpdatesChangeType(
            SDKObjectRecordAction action, final String operator, final String comparator, final String prefix) {
        StringBuilder condition = new StringBuilder();
        condition.append("(");
        condition.append(prefix).append('.').append("konysyncchangetype");
        condition.append(comparator);
        condition.append(action.getActionCode());
        if (action == SDKObjectRecordAction.update) {
            condition.append(operator);
            condition.append(prefix).append('.').append("konysyncchangetype");
            condition.append(comparator);
            condition.append(SDKObjectRecordAction.dontTrackIntermediateUpdates.getActionCode());
        }
        condition.append(")");
        return condition.toString();
    }

    public static String getQueryForReadingRelatedChildRecordsFromHistoryTable(SDKObject sdkObject,
                                                                               SDKObjectRecordAction action,
                                                                               SDKObjectRecord parentRecord,
                                                                               UploadBatchParams uploadBatchParams,
                                                                               boolean shouldGetPendingRecords)
            throws OfflineObjectsException {

        // The same exclusion list and upper bound as the root query are used, so both readers see
        // the same set of still-unpicked history rows.
        SparseBooleanArray replaySequenceNumberLookUp = uploadBatchParams.getHierarchyContext().getReplaySequenceNumberLookUpMap();
        int lastRSNOfUploadPayload = uploadBatchParams.getLastRSNOfUploadPayload();

        List<Relationship> relationships = sdkObject.getMetadata().getParentRelationships();
        // The relationship is looked up by the parent record's object name and this object's name.
        // If none is found the method fails with error 2466 instead of building a query.
        Relationship parentChildRelationShip = MetadataUtils.getRelationshipObjectBetweenObjectsByName(relationships,
                parentRecord.getParentObject().getName(), sdkObject.getName());

        if (parentChildRelationShip != null) {
            // Source and target attributes are paired by position, so the two lists must have the
            // same length. Otherwise error 2467 is thrown.
            if (parentChildRelationShip.getSourceAttributes().size() == parentChildRelationShip.getTargetAttributes().size()) {
                String[] joinAndGroupByCondition = getJoinConditionAndGroupByCondition(sdkObject.getMetadata().getPrimaryKey().getPrimaryKeyNamesList(), "b");
                String joiningCondition = joinAndGroupByCondition[0];
                String groupByCondition = joinAndGroupByCondition[1];

                String rsnCondition = "<";
                String andOrOrCondition = "and";
                if (shouldGetPendingRecords) {
                    rsnCondition = ">=";
                    andOrOrCondition = "or";
                }

                List<ObjectAttribute> sourceAttributes = new ArrayList<>(parentChildRelationShip.getSourceAttributes());
                List<ObjectAttribute> targetAttributes = new ArrayList<>(parentChildRelationShip.getTargetAttributes());

                StringBuilder sourceTargetCondition = new StringBuilder("");
                // The i-th source attribute is read from the parent record and compared with the
                // i-th target column of the child row. A parent id of 5 gives "a.[parentId]='5'".
                for (int i = 0; i < sourceAttributes.size(); i++) {
                    Object parentAttributeValue = parentRecord.objectForKey(sourceAttributes.get(i).getName());
                    sourceTargetCondition.append("a.[").append(targetAttributes.get(i).getName()).append("]='")
                            .append(escapedValueFor(parentAttributeValue.toString())).append('\'');
                    if (i + 1 < sourceAttributes.size()) {
                        sourceTargetCondition.append(" and ");
                    }
                }

                String tableName = getTableNameforSql(sdkObject.getMetadata(), TableType.History);

                String subQueryChangeTypeCondition = buildWhereConditionForKonyTrackIntermediateUpdatesChangeType(action, " AND ", "!=", "b");
                String mainQueryChangeTypeCondition = buildWhereConditionForKonyTrackIntermediateUpdatesChangeType(action, " OR ", "=", "a");


                String subQuery = new StringBuilder().append("SELECT MIN(b.replaysequencenumber) from ")
                        .append(tableName)
                        .append(" b WHERE ").append(joiningCondition)
                        .append(" and ").append(subQueryChangeTypeCondition)
                        .append(" and b.").append("replaysequencenumber").append(" <= ").append(lastRSNOfUploadPayload)
                        .append(" and b.").append("replaysequencenumber").append(" NOT IN (")
                        .append(commaSeparatedReplaySequenceNumber(replaySequenceNumberLookUp)).append(')')
                        .append(" GROUP BY ").append(groupByCondition)
                        .toString();

                String[] queries = getSubQueryForGettingMinReplaySequenceNumbersOfParentRecords(sdkObject, uploadBatchParams);

                StringBuilder subQueryToCheckParentHistoryTables = new StringBuilder("");
                for (String query : queries) {
                    subQueryToCheckParentHistoryTables.append(' ')
                            .append(andOrOrCondition).append(" a.").append("replaysequencenumber").append(rsnCondition).append(" ifnull((")
                            .append(query).append("), ").append(Long.MAX_VALUE).append(')');
                }

                // Unlike the root query there is no LIMIT, so all eligible children of this parent
                // record are returned in replay order.
                return new StringBuilder()
                        .append("SELECT * from ").append(tableName).append(" a where ")
                        .append(mainQueryChangeTypeCondition).append(" and ").append(sourceTargetCondition)
                        .append(" and a.").append("replaysequencenumber").append(" <= ").append(lastRSNOfUploadPayload)
                        .append(" and a.").append("replaysequencenumber").append(" NOT IN (")
                        .append(commaSeparatedReplaySequenceNumber(replaySequenceNumberLookUp)).append(')')
                        .append(" and (a.").append("replaysequencenumber").append(rsnCondition)
                        .append(" ifnull(").append('(').append(subQuery).append("), ")
                        .append(Long.MAX_VALUE).append(')')
                        .append(subQueryToCheckParentHistoryTables).append(')')
                        .append(" ORDER BY a.").append("replaysequencenumber").append(" ASC;")
                        .toString();
            } else {
                throw new OfflineObjectsException(2467,
                        "OfflineObjectsError",
                        "The number of source attributes and target attributes are not same in the given relationship");
            }
        } else {
            throw new OfflineObjectsException(2466,
                    "OfflineObjectsError",
                    String.format("%s: %s",
                            "No relationship between the given Offline Objects",
                            (parentRecord.getParentObject().getName() + "' and '" + sdkObject.getName())));
        }
    }

    /**
     * For keys [id, ver] and alias b it returns the join "b.[id]=a.[id] and b.[ver]=a.[ver]" at
     * index 0 and the grouping "b.[id],b.[ver]" at index 1. The outer query must use the alias a.
     */
    private static String[] getJoinConditionAndGroupByCondition(List<String> primaryKeys, String subQueryTableName) {
        StringBuilder joiningCondition = new StringBuilder("");
        StringBuilder groupByCondition = new StringBuilder("");
        for (int i = 0; i < primaryKeys.size(); i++) {
            groupByCondition.append(subQueryTableName).append(".[").append(primaryKeys.get(i)).append(']');
            joiningCondition.append(subQueryTableName).append(".[").append(primaryKeys.get(i)).append("]=")
                    .append("a.[").append(primaryKeys.get(i)).append(']');
            if (i + 1 < primaryKeys.size()) {
                joiningCondition.append(" and ");
                groupByCondition.append(',');
            }
        }
        return new String[]{joiningCondition.toString(), groupByCondition.toString()};
    }

    /**
     * Only keys whose flag is true are listed, each in single quotes. A lookup {3:true, 5:false,
     * 7:true} gives "'3','7'". An empty or all-false lookup gives an empty string, so the query
     * then contains "NOT IN ()".
     */
    private static String commaSeparatedReplaySequenceNumber(SparseBooleanArray replaySequenceNumberLookUp) {
        StringBuilder query = new StringBuilder("");
        for (int i = 0; i < replaySequenceNumberLookUp.size(); i++) {
            int key = replaySequenceNumberLookUp.keyAt(i);
            if (replaySequenceNumberLookUp.get(key)) {
                if (query.length() > 0) {
                    query.append(',');
                }
                query.append('\'').append(key).append('\'');
            }
        }
        return query.toString();
    }

    /**
     * Generates a query for reading the records of the parent object that are related to the given
     * child record, using the relationship between the parent and the child object.
     *
     * @param record       A record of the child object whose attribute values are matched against the parent.
     * @param childObject  SDKObject of the child object.
     * @param parentObject SDKObject of the parent object whose records should be read.
     * @param tableType    Table type of the parent table from which the records should be read.
     * @return The query to get the related records.
     * @throws OfflineObjectsException if the relationship given is invalid.
     */
    public static String getQueryForReadingRelatedParentRecordsFromMainTable(SDKObjectRecord record,
                                                                             SDKObject childObject,
                                                                             SDKObject parentObject,
                                                                             TableType tableType)
            throws OfflineObjectsException {

        // This builds the reverse of the child lookup: it finds the parent rows that a child
        // record points to, read from the parent table of the given type.
        List<Relationship> relationships = childObject.getMetadata().getParentRelationships();
        Relationship parentChildRelationShip = MetadataUtils.getRelationshipObjectBetweenObjectsByName(relationships,
                parentObject.getName(), childObject.getName());

        if (parentChildRelationShip != null) {
            if (parentChildRelationShip.getSourceAttributes().size() == parentChildRelationShip.getTargetAttributes().size()) {
                String whereCondition = "";
                // The target list is passed as the value source and the source list as the column
                // names. Values are therefore read from the child record's target attributes and
                // compared with the parent's source columns, for example "id='5'".
                whereCondition += sourceAttributeEqualsTargetAttributeCondition(new ArrayList<>(parentChildRelationShip.getTargetAttributes()),
                        new ArrayList<>(parentChildRelationShip.getSourceAttributes()), record);

                try {
                    return new KSQueryBuilder(KSSQLQueryType.Select, getTableNameforSql(parentObject.getMetadata(), tableType))
                            .addWhereCondition(whereCondition).build();
                } catch (KNYDatabaseException e) {
                    throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
                }
            } else {
                throw new OfflineObjectsException(2467,
                        "OfflineObjectsError",
                        "The number of source attributes and target attributes are not same in the given relationship");
            }
        } else {
            throw new OfflineObjectsException(2466,
                    "OfflineObjectsError",
                    String.format("%s: %s",
                            "No relationship between the given Offline Objects",
                            (parentObject.getName() + "' and '" + childObject.getName())));
        }
    }

    /*
     * The parameter type is assumed to be Parent. If the given parent SDKObject has foreign key relationships
     * to other tables, get the min replay sequence number of the associated parent records in the history table.
     * Note: This makes sense only if the records related to these foreign keys are pending to upload in the current
     * upload batch.
     * */
    private static String[] getSubQueryForGettingMinReplaySequenceNumbersOfParentRecords(SDKObject sdkObject, UploadBatchParams uploadBatchParams) {
        SparseBooleanArray replaySequenceNumberLookUp = uploadBatchParams.getHierarchyContext().getReplaySequenceNumberLookUpMap();
        int lastRSNOfUploadPayload = uploadBatchParams.getLastRSNOfUploadPayload();
        int queryIndex = 0;

        List<Relationship> parentRelations = sdkObject.getMetadata().getParentRelationships();
        // The array has one slot for each parent relationship, and queryIndex fills the slots in
        // relationship order.
        String[] queries = new String[parentRelations.size()];

        for (Relationship parentRelation : parentRelations) {
            // The parent history table name is also used as its own alias, so the joins below
            // refer to it by that bracketed name.
            String parentTableName = getTableNameforSql(parentRelation.getSourceObject(), TableType.History);
            List<ObjectAttribute> sourceAttributes = new ArrayList<ObjectAttribute>(parentRelation.getSourceAttributes());
            List<ObjectAttribute> targetAttributes = new ArrayList<ObjectAttribute>(parentRelation.getTargetAttributes());

            List<ObjectAttribute> parentAttributes = new ArrayList<ObjectAttribute>();
            List<ObjectAttribute> childAttributes = new ArrayList<ObjectAttribute>();
            // For OneToMany the source side is the parent. For ManyToOne the roles swap, and the
            // child columns come from the source attributes.
            if (parentRelation.getType() == RelationshipType.OneToMany) {
                parentAttributes = sourceAttributes;
                childAttributes = targetAttributes;
            } else if (parentRelation.getType() == RelationshipType.ManyToOne) {
                parentAttributes = targetAttributes;
                childAttributes = sourceAttributes;
            }

            StringBuilder joiningCondition = new StringBuilder("");
            // Each pair adds "a.[childColumn]=[ParentHistory].[parentColumn]". The two lists are
            // read by the same index, so they need the same length.
            for (int i = 0; i < parentAttributes.size(); i++) {
                ObjectAttribute parentAttribute = parentAttributes.get(i);
                ObjectAttribute childAttribute = childAttributes.get(i);
                joiningCondition.append("a.[").append(childAttribute.getName()).append("]=")
                        .append(parentTableName).append(".[").append(parentAttribute.getName()).append(']');
                if (i + 1 < parentAttributes.size()) {
                    joiningCondition.append(" and ");
                }
            }
            StringBuilder groupByCondition = new StringBuilder("");
            // Grouping uses the source object's primary key, so MIN is taken for each parent
            // record.
            List<String> parentPrimaryKeys = parentRelation.getSourceObject().getPrimaryKey().getPrimaryKeyNamesList();
            for (int j = 0; j < parentPrimaryKeys.size(); j++) {
                groupByCondition.append(parentTableName).append(".[").append(parentPrimaryKeys.get(j)).append(']');
                if (j + 1 < parentPrimaryKeys.size()) {
                    groupByCondition.append(',');
                }
            }

            String selfReferencingPkCondition = "";
            // When the object refers to itself, the row being tested is excluded from its own
            // parent lookup through the replay sequence number check.
            if (sdkObject.getName().equalsIgnoreCase(parentRelation.getSourceObject().getName())) {
                selfReferencingPkCondition = new StringBuilder().append(" and a.replaysequencenumber").append(" != ")
                        .append(parentTableName).append('.').append("replaysequencenumber").append(" and ")
                        .append(parentTableName).append('.').append("replaysequencenumber").append(" <= ")
                        .append(lastRSNOfUploadPayload).toString();
            }

            // SELECT MIN(parent.rsn) FROM parentHistoryTable parent WHERE a.fk = parent.pk AND parent.rsn <= lastRsn
            // AND parent.rsn NOT IN (already picked rsns) GROUP BY parent.pk
            String query = new StringBuilder().append("SELECT MIN(").append(parentTableName).append('.').append("replaysequencenumber").append(')')
                    .append(" from ").append(parentTableName).append(' ').append(parentTableName).append(" WHERE ")
                    .append(joiningCondition)
                    .append(" and ").append(parentTableName).append('.').append("replaysequencenumber").append(" <= ").append(lastRSNOfUploadPayload)
                    .append(" and ").append(parentTableName).append('.').append("replaysequencenumber")
                    .append(" NOT IN (").append(commaSeparatedReplaySequenceNumber(replaySequenceNumberLookUp)).append(')')
                    .append(selfReferencingPkCondition)
                    .append(" GROUP BY ").append(groupByCondition)
                    .toString();

            // The query at index i belongs to the i-th parent relationship. Callers add every
            // entry as one more bound on a.replaysequencenumber.
            queries[queryIndex++] = query;
        }
        return queries;
    }

    /**
     * Pairs the lists by index. For each pair it reads the record's value under the first list's
     * name and compares it with the second list's column, for example "id='5' and ver='2'". A
     * missing value becomes the literal text 'null', because String.valueOf turns null into
     * "null".
     */
    private static String sourceAttributeEqualsTargetAttributeCondition(List<ObjectAttribute> sourceAttributes, List<ObjectAttribute> targetAttributes, SDKObjectRecord record) {
        StringBuilder query = new StringBuilder("");

        for (int i = 0; i < sourceAttributes.size(); i++) {
            Object parentAttributeValue = record.objectForKey(sourceAttributes.get(i).getName());
            query.append(targetAttributes.get(i).getName()).append("='")
                    .append(escapedValueFor(String.valueOf(parentAttributeValue))).append('\'');
            if (i + 1 < sourceAttributes.size()) {
                query.append(" and ");
            }
        }

        return query.toString();
    }

    /**
     * Gives "pk='v'AND konysyncchangetype NOT IN ('<deferred codes>') AND replaysequencenumber"
     * followed by the operation and rowId, for example ">5". A null or empty key map gives an
     * empty string.
     */
    public static String buildWhereConditionForGivenColumnsWithRowIdAndOperationAsCriteria(Map<String, Object> primaryKeyValuePair,
                                                                                           int rowId,
                                                                                           String operation) {
        String query = "";
        if (primaryKeyValuePair != null && primaryKeyValuePair.size() > 0) {
            query = buildWhereConditionForColumnsWithDataAndJoinType(primaryKeyValuePair, "AND");
            query += "AND konysyncchangetype NOT IN ('" + MarkForUploadUtils.getDeferredActionCodesAsString() + "') AND ";
            query += "replaysequencenumber" + operation + rowId;
        }
        return query;
    }

    /**
     * Joins "col='value'" terms with the operation, in map iteration order. For {id:7,
     * name:"it's"} and "AND" it gives "id='7' AND name='it''s'".
     */
    public static String buildWhereConditionForColumnsWithDataAndJoinType(Map<String, Object> columnValueMap, String operation) {
        StringBuilder queryWithAppendingGivenOperation = new StringBuilder("");
        /**
         * Key is column name
         * Value is column value
         */
        for (Map.Entry<String, Object> stringObjectEntry : columnValueMap.entrySet()) {
            queryWithAppendingGivenOperation.append(stringObjectEntry.getKey()).append("='")
                    .append(escapedValueFor(String.valueOf(stringObjectEntry.getValue()))).append('\'')
                    .append(' ').append(operation).append(' ');
        }

        // Each term ends with a space, the operation and a space, so the trailing separator is the
        // operation's length plus 2 (5 for "AND"). It is removed only when the builder is longer
        // than that, so an empty map gives an empty string.
        int operatorLength = operation.length() + 2;
        int queryLength = queryWithAppendingGivenOperation.length();
        if (queryLength > operatorLength) {
            queryWithAppendingGivenOperation.delete(queryLength - operatorLength, queryLength);
        }
        return queryWithAppendingGivenOperation.toString();
    }

    /**
     * @param tableName   Name of the table whose rows are counted.
     * @param whereClause We can pass null also to get the number of rows in a table.
     * @return The count query.
     */
    public static String getQueryForGettingTheNumberOfRowsInATable(String tableName, String whereClause) {
        // The count column is named recordCount so callers can read it by name. The table name is
        // used exactly as given, with no brackets, so callers pass it already formatted.
        String query = "select count(*) as recordCount from " + tableName;
        if (whereClause != null) {
            query += " where " + whereClause;
        }
        query += ";";
        return query;
    }

    /**
     * Returns a KNYPreparedStatement that applies the record's action (create, update, partialupdate, delete)
     * to the main table. The given primaryKeyValuePair is used as the where condition for partial updates;
     * deletes use the primary key values of the record itself.
     */
    public static KNYPreparedStatement getPreparedStatementToPerformActionOnMainTable(SDKObjectRecord record, Map<String,
            Object> primaryKeyValuePair) throws OfflineObjectsException {

        KNYPreparedStatement preparedStatement;
        // Each supported action maps to one builder type. Update and partialupdate share one
        // helper, and any other action fails with error 2460.
        switch (record.getAction()) {
            case create:
                preparedStatement = getPreparedStatementForCreate(record);
                break;
            case delete:
                preparedStatement = getPreparedStatementForDelete(record);
                break;
            case partialupdate:
            case update:
                preparedStatement = getPreparedStatementForUpdateOrPartialUpdateForMainTable(record, primaryKeyValuePair);
                break;
            default:
                throw new OfflineObjectsException(2460,
                        "OfflineObjectsError",
                        "An error has occurred in the sync layer: Invalid action type for a record, cannot be handled");
        }

        return preparedStatement;
    }

    /**
     * Adds the record's checksum under konysynchashsum to the map returned by getData(), and
     * returns that same map, so the checksum column is written with the data.
     */
    private static HashMap<String, Object> addCheckSumForRecordData(SDKObjectRecord record) {
        HashMap<String, Object> data = record.getData();
        data.put("konysynchashsum", record.getRecordMetadata().getCheckSum());
        return data;
    }

    private static KNYPreparedStatement getPreparedStatementForCreate(SDKObjectRecord record) throws OfflineObjectsException {
        try {
            // The builder is chosen by the bare fully qualified name, so it always targets the
            // main table and never a suffixed one.
            KNYBasePreparedStatementBuilder preparedStatementBuilder =
                    KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(record.getParentObject().getMetadata().getFullyQualifiedName(), KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeCreate);
            // The map is converted through the object's metadata into ordered key-value pairs
            // before it is handed to the builder.
            ArrayList<LinkedHashMap<String, Object>> recordsForMap = CommonUtils.convertToOrderedKeyValuePairs(addCheckSumForRecordData(record), record.getParentObject().getMetadata());
            return preparedStatementBuilder.addInsertValuesMap(recordsForMap).build();
        } catch (KNYDatabaseException e) {
            throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
        }
    }

    private static KNYPreparedStatement getPreparedStatementForDelete(SDKObjectRecord record) throws OfflineObjectsException {
        try {
            KNYBasePreparedStatementBuilder preparedStatementBuilder =
                    KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(record.getParentObject().getMetadata().getFullyQualifiedName(), KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete);
            // The delete is restricted by the record's own primary key values, so only keys named
            // in the metadata's primary key list reach the WHERE condition.
            ArrayList<LinkedHashMap<String, Object>> recordsForMap = CommonUtils.convertToOrderedKeyValuePairs(record.getPrimaryKeyValueMapOfRecord(record.getParentObject().getMetadata().getPrimaryKey().getPrimaryKeyNamesList()), record.getParentObject().getMetadata());
            return preparedStatementBuilder.addWhereConditionMap(recordsForMap).build();
        } catch (KNYDatabaseException e) {
            throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
        }
    }

    private static KNYPreparedStatement getPreparedStatementForUpdateOrPartialUpdateForMainTable(SDKObjectRecord record, Map<String, Object> primaryKeyValuePair) throws OfflineObjectsException {
        try {
            ObjectMetadata metadata = record.getParentObject().getMetadata();
            String fullyQualifiedName = metadata.getFullyQualifiedName();
            ArrayList<LinkedHashMap<String, Object>> recordsForMap = CommonUtils.convertToOrderedKeyValuePairs(addCheckSumForRecordData(record), metadata);
            // Partial updates write only the given columns plus the checksum, and find the row
            // through the caller's primaryKeyValuePair.
            if (record.getAction() == SDKObjectRecordAction.partialupdate) {
                KNYBasePreparedStatementBuilder preparedStatementBuilder =
                        KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(fullyQualifiedName, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeUpdate);
                ArrayList<LinkedHashMap<String, Object>> whereConditionMap = CommonUtils.convertToOrderedKeyValuePairs(primaryKeyValuePair, metadata);
                return preparedStatementBuilder.addUpdateColumnsMap(recordsForMap).addWhereConditionMap(whereConditionMap).build();
            } else {
                // Full updates replace the whole row with INSERT OR REPLACE, so
                // primaryKeyValuePair is not used on this path.
                KNYBasePreparedStatementBuilder preparedStatementBuilder =
                        KNYPreparedStatementBuilderFactory.getPreparedStatementForTableName(fullyQualifiedName, KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeInsertOrReplace);
                return preparedStatementBuilder.addInsertValuesMap(recordsForMap).build();
            }

        } catch (KNYDatabaseException e) {
            throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
        }
    }

    /**
     * Pairs source and target tables by index and renames each source to its target, for example
     * "ALTER TABLE [A] RENAME TO [B]". targetTables must be at least as long as sourceTables.
     */
    public static List<String> getAlterQueries(List<String> sourceTables, List<String> targetTables) {
        SyncLogger.getSharedInstance().logInfo(TAG, "preparing alter queries with source tables " + sourceTables + " and target tables " + targetTables);
        List<String> alterQueries = new ArrayList<>(32);
        for (int i = 0; i < sourceTables.size(); i++) {
            String sourceTable = sourceTables.get(i);
            String targetTable = targetTables.get(i);
            // A pair with a null or empty name on either side is skipped instead of producing a
            // broken statement.
            if (!CommonUtils.isNullOrEmptyString(sourceTable) && !CommonUtils.isNullOrEmptyString(targetTable)) {
                String alterQuery = new StringBuilder().append("ALTER TABLE ")
                        .append("[").append(sourceTable).append("]")
                        .append(' ').append("RENAME TO")
                        .append(' ').append("[").append(targetTable).append("]").toString();
                alterQueries.add(alterQuery);
            }
        }

        SyncLogger.getSharedInstance().logDebug(TAG, "returning alter queries " + alterQueries);
        return alterQueries;
    }

    /**
     * This method prepares the update query on multiple rows.
     * Example :
     * UPDATE tableName SET columnName = CASE columnName
     * WHEN 'oldValueOfRow1' THEN 'newValueofRow1'
     * ...
     * WHEN 'oldValueOfRowN' THEN 'newValueofRowN'
     * END
     * WHERE columnName IN ('oldValueOfRow1', ... , 'oldValueOfRowN');
     *
     * @param tableName    Name of the table
     * @param columnName   Name of the column on which this update query should be performed.
     * @param columnValues It should contain all the values of the rows such that, we perform an update query on all the rows by giving these column values
     * @param updateValues It should contain all the values by which the corresponding columnValues will be updated.
     * @return Update query on multiple rows. Every element in argument columnValues will be updated by corresponding element in the argument updateValues.
     */
    public static String getUpdateQueryOnMultipleRows(String tableName, String columnName, List<String> columnValues, List<String> updateValues) {
        SyncLogger.getSharedInstance().logDebug(TAG, "preparing update query on multiple rows with tablename " + tableName + " column name " + columnName + " column values " + columnValues + " update values " + updateValues);
        StringBuilder updateQuery = new StringBuilder("");

        if (CommonUtils.isNullOrEmptyString(tableName)) {
            SyncLogger.getSharedInstance().logInfo(TAG, "table name " + tableName + " is empty");
            return updateQuery.toString();
        }

        if (CommonUtils.isNullOrEmptyString(columnName)) {
            SyncLogger.getSharedInstance().logInfo(TAG, "column name " + columnName + " is empty");
            return updateQuery.toString();
        }

        // A null list passes these checks. Only when both lists are non-null does the method build
        // anything, and otherwise it reaches the final empty return.
        if (columnValues != null && columnValues.size() == 0) {
            SyncLogger.getSharedInstance().logInfo(TAG, "column values " + columnValues + " are empty");
            return updateQuery.toString();
        }

        if (updateValues != null && updateValues.size() == 0) {
            SyncLogger.getSharedInstance().logInfo(TAG, "update values " + updateValues + " are empty");
            return updateQuery.toString();
        }

        if (columnValues != null && updateValues != null) {
            // Old and new values are matched by position, so lists of different sizes give an
            // empty string instead of a partial mapping.
            if (columnValues.size() != updateValues.size()) {
                SyncLogger.getSharedInstance().logInfo(TAG, "size mismatch in column values and update values : column values size " + columnValues.size() + " update values size " + updateValues.size());
                return updateQuery.toString();
            }

            StringBuilder setClause = new StringBuilder("");
            StringBuilder columnValuesAsString = new StringBuilder("");

            for (int i = 0; i < columnValues.size(); i++) {
                String columnValue = columnValues.get(i);
                String updateValue = updateValues.get(i);

                // A pair with an empty old or new value is left out of both the CASE and the IN
                // list, so that row is not changed.
                if (!CommonUtils.isNullOrEmptyString(columnValue) && !CommonUtils.isNullOrEmptyString(updateValue)) {
                    setClause.append("WHEN").append(" '").append(escapedValueFor(columnValue)).append("' ").append("THEN").append(" '").append(escapedValueFor(updateValue)).append("' ");
                    if (columnValuesAsString.length() > 0) {
                        columnValuesAsString.append(", ");
                    }
                    columnValuesAsString.append('\'').append(escapedValueFor(columnValue)).append('\'');
                }
            }

            // If every pair was skipped the result is empty. For T, c, [a, b] and [x, y] it is
            // "UPDATE T SET c = CASE c WHEN 'a' THEN 'x' WHEN 'b' THEN 'y' END WHERE c IN('a',
            // 'b');".
            if (!CommonUtils.isNullOrEmptyString(setClause.toString())) {
                // The IN list limits the update to rows whose old value is listed, so other rows
                // keep their value.
                String whereClause = new StringBuilder().append("WHERE ").append(columnName).append(' ').append("IN").toString();
                whereClause += '(' + columnValuesAsString.toString() + ");";
                String setClauseStart = new StringBuilder().append("SET ").append(columnName).append(" = ").append("CASE").append(' ').append(columnName).append(' ').toString();
                String setClauseEnd = "END ";
                updateQuery.append("UPDATE ").append(tableName).append(' ').append(setClauseStart).append(setClause).append(setClauseEnd).append(whereClause);
            }

            return updateQuery.toString();
        }

        return updateQuery.toString();
    }

    public static String getDatabaseSchemaVersionUpdateQuery(int version) {
        // Stores the version as quoted text under the key dbschemaversion. INSERT OR REPLACE
        // replaces an existing row when the new one conflicts on a unique key.
        return "INSERT OR REPLACE INTO [konysyncPROPERTIES] ('key', 'value')  VALUES  ('dbschemaversion', '" + version + "' );";
    }

    public static String whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(Map<String, Object> options) {
        Map<String, Object> criteria = new HashMap<>();
        // options must hold a "primaryKeys" map. It is copied into a HashMap, so the terms appear
        // in that map's iteration order.
        criteria.putAll((Map<String, ?>) options.get("primaryKeys"));
        String whereCondition = buildWhereConditionForColumnsWithDataAndJoinType(criteria, "AND");
        // Gives "pk='v' AND (konysyncchangetype = 'X' OR konysyncchangetype = 'Y')", where X and Y
        // are the codes for deferredAndDontTrackIntermediateUpdates and
        // dontTrackIntermediateUpdates.
        whereCondition = new StringBuilder().append(whereCondition).append(" AND (konysyncchangetype = '").append(SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates.getActionCode()).append("' OR ").append("konysyncchangetype").append(" = '").append(SDKObjectRecordAction.dontTrackIntermediateUpdates.getActionCode()).append("')").toString();
        return whereCondition;
    }

    public static String whereConditionToGetRecordFromHistoryTable(Map<String, Object> options) {
        Map<String, Object> criteria = new HashMap<>();
        criteria.putAll((Map<String, ?>) options.get("primaryKeys"));
        String whereCondition = buildWhereConditionForColumnsWithDataAndJoinType(criteria, "AND");
        // Keeps only history rows for the given key that were recorded with the create action
        // code.
        whereCondition = whereCondition + " AND (konysyncchangetype = '" + SDKObjectRecordAction.create.getActionCode() + "')";
        return whereCondition;
    }

}
