/*
 * Assembles a plain SELECT of all columns for one table. The constructor fixes the query type and
 * the table, and addWhereCondition may set a condition. build checks both, then joins the text.
 * Select is the only query type that build accepts.
 */
package sync.kony.com.syncv2library.Android.Database;

import com.wellato.sdkcommons.Database.QueryBuilder.KNYBasePreparedStatementBuilder;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import sync.kony.com.syncv2library.Android.Utils.CommonUtils;

/**
 * Builds the text of a SELECT of all columns on a table, with an optional where condition.
 */
public class KSQueryBuilder {

    private final KSSQLQueryType queryType;
    private final String tableName;
    /**
     * Stays null until addWhereCondition is called. A null or empty value leaves the WHERE out.
     */
    private String whereCondition;

    /**
     * @param tableName The table's name as it goes into the SQL.
     */
    public KSQueryBuilder(KSSQLQueryType queryType, String tableName) {
        this.queryType = queryType;
        this.tableName = tableName;
    }

    public KSQueryBuilder addWhereCondition(String whereCondition) {
        this.whereCondition = whereCondition;
        return this;
    }

    public String build() throws KNYDatabaseException {
        // Rejects any other query type, and a null or empty table name, before any text is built.
        if (queryType != KSSQLQueryType.Select || CommonUtils.isNullOrEmptyString(tableName)) {
            throw new KNYDatabaseException(KNYBasePreparedStatementBuilder.ERROR_CODE_INVALID_STATEMENT,
                    KNYBasePreparedStatementBuilder.DOMAIN, "Cannot build a " + queryType + " query on table '" + tableName + "'");
        }
        String query = "SELECT * FROM " + tableName;
        if (!CommonUtils.isNullOrEmptyString(whereCondition)) {
            query += " WHERE " + whereCondition;
        }
        // For table T and condition a = 1, the result is SELECT * FROM T WHERE a = 1;
        return query + ";";
    }
}
