/*
 * Collects a table name, a statement kind, column-value maps and where conditions, then build
 * turns them into one KNYCUDPreparedStatement. The statement's values list matches its ?
 * placeholders one for one and in order. Column values always come first in that list and where
 * values after them, because build fills the list from the columns before whereClause appends to
 * it. Every adder accumulates and returns the builder for chaining. addInsertValuesMap and
 * addUpdateColumnsMap fill the same list.
 */
package com.wellato.sdkcommons.Database.QueryBuilder;

import android.util.Pair;

import com.wellato.sdkcommons.Database.KNYCUDPreparedStatement;
import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSQLType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an INSERT, INSERT OR REPLACE, UPDATE or DELETE statement on one table, every value a ? parameter.
 * Column values and where conditions come as ordered key-value pairs.
 */
public class KNYBasePreparedStatementBuilder {

    public static final int ERROR_CODE_INVALID_STATEMENT = 1001;
    public static final String DOMAIN = "DatabaseError";

    private final String tableName;
    private final KNYPreparedStatementBuilderType type;
    private final List<LinkedHashMap<String, Object>> columnValues = new ArrayList<>();
    private final List<LinkedHashMap<String, Object>> whereValues = new ArrayList<>();
    /**
     * A later call to addWhereConditionAsAString replaces an earlier condition rather than adding
     * to it.
     */
    private String whereCondition;

    KNYBasePreparedStatementBuilder(String tableName, KNYPreparedStatementBuilderType type) {
        this.tableName = tableName;
        this.type = type;
    }

    public KNYBasePreparedStatementBuilder addInsertValuesMap(List<LinkedHashMap<String, Object>> values) {
        columnValues.addAll(values);
        return this;
    }

    public KNYBasePreparedStatementBuilder addUpdateColumnsMap(List<LinkedHashMap<String, Object>> values) {
        columnValues.addAll(values);
        return this;
    }

    public KNYBasePreparedStatementBuilder addWhereConditionMap(List<LinkedHashMap<String, Object>> values) {
        whereValues.addAll(values);
        return this;
    }

    /**
     * @param condition A where condition in SQL; null adds none.
     */
    public KNYBasePreparedStatementBuilder addWhereConditionAsAString(String condition) {
        whereCondition = condition;
        return this;
    }

    public KNYPreparedStatement build() throws KNYDatabaseException {
        ArrayList<Pair<KNYSQLType, Object>> values = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        // Maps are read in list order and each LinkedHashMap in its insertion order; a key present
        // in two maps becomes two columns.
        for (Map<String, Object> pairs : columnValues) {
            for (Map.Entry<String, Object> pair : pairs.entrySet()) {
                // columns and placeholders grow together, so the length of one decides the
                // separator for both. For example, {name:"a", age:3} gives "[name], [age]" and "?,
                // ?".
                String separator = columns.length() == 0 ? "" : ", ";
                columns.append(separator).append('[').append(pair.getKey()).append(']');
                // Placeholders are built for every kind, but only the two INSERT forms use them.
                placeholders.append(separator).append('?');
                if (type == KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeUpdate) {
                    columns.append(" = ?");
                }
                // sqlTypeOf gives SQLTEXT for a null value, since instanceof is false for null.
                values.add(Pair.create(sqlTypeOf(pair.getValue()), pair.getValue()));
            }
        }
        // Delete alone may have no columns; an INSERT or UPDATE with nothing to write is rejected
        // before any SQL is built.
        if (columns.length() == 0 && type != KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeDelete) {
            throw new KNYDatabaseException(ERROR_CODE_INVALID_STATEMENT, DOMAIN,
                    "No column values to write to table " + tableName);
        }
        // For example, table users becomes [users].
        String table = "[" + tableName + "]";
        String query;
        switch (type) {
            case KSPreparedStatementBuilderTypeCreate:
                query = "INSERT INTO " + table + " (" + columns + ") VALUES (" + placeholders + ")";
                break;
            case KSPreparedStatementBuilderTypeInsertOrReplace:
                query = "INSERT OR REPLACE INTO " + table + " (" + columns + ") VALUES (" + placeholders + ")";
                break;
            case KSPreparedStatementBuilderTypeUpdate:
                // For example, {a:1} with a where map {id:5} gives "UPDATE [t] SET [a] = ? WHERE
                // [id] = ?;" with values [1, 5].
                query = "UPDATE " + table + " SET " + columns + whereClause(values);
                break;
            default:
                // Covers Delete; with no where maps and no condition this gives "DELETE FROM
                // [t];", which removes every row.
                query = "DELETE FROM " + table + whereClause(values);
                break;
        }
        return new KNYCUDPreparedStatement(query + ";", values);
    }

    /**
     * Appends each where value to the caller's list as a side effect. Each key becomes "[key] = ?"
     * and the parts are joined with AND. The free-text condition goes last, in parentheses, so an
     * OR inside it cannot bind with the ANDs. For example, {id:5} and "a = 1 OR b = 2" give "
     * WHERE [id] = ? AND (a = 1 OR b = 2)".
     */
    private String whereClause(ArrayList<Pair<KNYSQLType, Object>> values) {
        StringBuilder clause = new StringBuilder();
        for (Map<String, Object> pairs : whereValues) {
            for (Map.Entry<String, Object> pair : pairs.entrySet()) {
                clause.append(clause.length() == 0 ? " WHERE " : " AND ").append('[').append(pair.getKey()).append("] = ?");
                values.add(Pair.create(sqlTypeOf(pair.getValue()), pair.getValue()));
            }
        }
        if (whereCondition != null) {
            clause.append(clause.length() == 0 ? " WHERE " : " AND ").append('(').append(whereCondition).append(')');
        }
        return clause.toString();
    }

    /**
     * Double and Float are tested first because they are Numbers too; any other Number and Boolean
     * give SQLINT, byte[] gives SQLBLOB, and everything else, String and null included, gives
     * SQLTEXT.
     */
    private static KNYSQLType sqlTypeOf(Object value) {
        if (value instanceof Double || value instanceof Float) {
            return KNYSQLType.SQLREAL;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return KNYSQLType.SQLINT;
        }
        return value instanceof byte[] ? KNYSQLType.SQLBLOB : KNYSQLType.SQLTEXT;
    }
}
