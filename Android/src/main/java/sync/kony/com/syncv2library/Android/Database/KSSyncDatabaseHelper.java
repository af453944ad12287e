/*
 * Holds one static SQLite handle that openDatabase sets and that every other method uses, so
 * openDatabase must run first. Writes go through executePreparedStatementsAsTransaction, which
 * compiles each statement, binds its typed values by position and commits all of them or none.
 * Reads go through executeSelectQuery, which turns each cursor row into a map keyed by column
 * name. getRecords and getNumberOfRecordsInTableByWhereClause build their SQL and then call
 * executeSelectQuery.
 */
package sync.kony.com.syncv2library.Android.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSQLType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.MetadataParser.KSQueryGenerator;

/**
 * The offline objects' SQLite database: writes prepared statements in transactions and reads rows as maps
 * of column name to value (Long, Double, String, byte[] or null).
 */
public class KSSyncDatabaseHelper {

    /**
     * Shared by all methods. It is null until openDatabase runs, and each call to openDatabase
     * replaces it.
     */
    private static SQLiteDatabase database;

    /**
     * Opens (or creates) the app's offline objects database, with the tables that hold the sync
     * properties and each object's delta context.
     */
    public static SQLiteDatabase openDatabase(Context context, String databaseName) {
        database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        // Both tables are created only if absent, so opening an existing database keeps their
        // rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS [konysyncPROPERTIES] ([key] TEXT PRIMARY KEY, [value] TEXT);");
        database.execSQL("CREATE TABLE IF NOT EXISTS [konysyncOBJECTDELTACONTEXT] ([objectname] TEXT PRIMARY KEY, [deltacontext] TEXT);");
        return database;
    }

    /**
     * Runs the statements in one transaction: all of them or, when one fails, none. A null statement is skipped.
     *
     * @throws OfflineObjectsException 2308 when a statement fails.
     */
    public static void executePreparedStatementsAsTransaction(List<KNYPreparedStatement> statements) throws OfflineObjectsException {
        // Every statement shares this transaction. endTransaction in the finally block commits
        // only when setTransactionSuccessful was reached, so a failure midway also rolls back the
        // earlier statements.
        database.beginTransaction();
        try {
            for (KNYPreparedStatement statement : statements) {
                if (statement == null) {
                    continue;
                }
                // Try-with-resources closes each compiled statement, even when execute throws.
                try (SQLiteStatement compiled = database.compileStatement(statement.getQuery())) {
                    ArrayList<Pair<KNYSQLType, Object>> values = statement.getValues();
                    for (int i = 0; i < values.size(); i++) {
                        // SQLite parameters are numbered from 1, so value i binds to index i + 1.
                        bind(compiled, i + 1, values.get(i));
                    }
                    compiled.execute();
                }
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new OfflineObjectsException(2308, "OfflineObjectsError",
                    String.format("%s: %s", "An error occurred in the database operation", e.getMessage()), e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Picks the binder from the runtime value first and the declared type second. Null values and
     * byte arrays are bound by value, and a declared SQLTEXT type forces a string. Other values
     * are bound by their Java class: Boolean true becomes 1, Float 2.5f binds as the double 2.5,
     * and Integer 7 binds as the long 7. Anything else binds as its string form.
     */
    private static void bind(SQLiteStatement statement, int index, Pair<KNYSQLType, Object> value) {
        Object data = value.second;
        if (data == null) {
            statement.bindNull(index);
        } else if (data instanceof byte[]) {
            statement.bindBlob(index, (byte[]) data);
        } else if (value.first == KNYSQLType.SQLTEXT) {
            statement.bindString(index, String.valueOf(data));
        } else if (data instanceof Boolean) {
            statement.bindLong(index, (Boolean) data ? 1 : 0);
        } else if (data instanceof Double || data instanceof Float) {
            statement.bindDouble(index, ((Number) data).doubleValue());
        } else if (data instanceof Number) {
            statement.bindLong(index, ((Number) data).longValue());
        } else {
            statement.bindString(index, String.valueOf(data));
        }
    }

    /**
     * @param tableName   The table's name, without brackets.
     * @param whereClause A where condition, or null to count all rows.
     */
    public static int getNumberOfRecordsInTableByWhereClause(String tableName, String whereClause) {
        // Reads the recordCount column of the single returned row, which the generated query must
        // supply. The Long from executeSelectQuery is narrowed to int.
        String query = KSQueryGenerator.getQueryForGettingTheNumberOfRowsInATable(KSQueryGenerator.formattedTableName(tableName), whereClause);
        return ((Number) executeSelectQuery(query).get(0).get("recordCount")).intValue();
    }

    /**
     * @param tableName      The table's name, without brackets.
     * @param columnValues   Columns that the rows must equal these values, each a ? parameter; null for none.
     * @param whereCondition A further where condition, or null.
     */
    public static ArrayList<HashMap<String, Object>> getRecords(String tableName, Map<String, ?> columnValues, String whereCondition) {
        // Each column becomes [name] = ?, joined by AND, and the extra condition follows in
        // parentheses. For {id: 5} and condition x > 1, the query is SELECT * FROM <formatted
        // table> WHERE [id] = ? AND (x > 1), with the argument "5".
        StringBuilder where = new StringBuilder();
        ArrayList<String> arguments = new ArrayList<>();
        if (columnValues != null) {
            for (Map.Entry<String, ?> column : columnValues.entrySet()) {
                where.append(where.length() == 0 ? "" : " AND ").append('[').append(column.getKey()).append("] = ?");
                // Each value is passed as its String.valueOf text, in the same order as the ?
                // marks that the loop appends.
                arguments.add(String.valueOf(column.getValue()));
            }
        }
        if (whereCondition != null) {
            where.append(where.length() == 0 ? "" : " AND ").append('(').append(whereCondition).append(')');
        }
        // With neither columns nor a condition, no WHERE is added and every row is returned.
        String query = "SELECT * FROM " + KSQueryGenerator.formattedTableName(tableName) + (where.length() == 0 ? "" : " WHERE " + where);
        return executeSelectQuery(query, arguments.toArray(new String[0]));
    }

    /**
     * Returns one map per row, in cursor order, and an empty list when no row matches. The
     * arguments fill the query's ? marks in order.
     */
    public static ArrayList<HashMap<String, Object>> executeSelectQuery(String query, String... arguments) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Try-with-resources closes the cursor after the last row, or when reading fails.
        try (Cursor cursor = database.rawQuery(query, arguments)) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each value keeps its SQLite storage class: integers become Long, reals
                    // Double, text String and blobs byte[]. A NULL value falls to the default case
                    // and is stored as a null entry, so its key is still present in the map.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(cursor.getColumnName(i), cursor.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            row.put(cursor.getColumnName(i), null);
                            break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
