/*
 * The builder's constructor is package-private, so code outside this package can get a builder
 * only through getPreparedStatementForTableName.
 */
package com.wellato.sdkcommons.Database.QueryBuilder;

public class KNYPreparedStatementBuilderFactory {

    /**
     * @param tableName The table's name, without brackets.
     * @param type      The kind of statement to build.
     */
    public static KNYBasePreparedStatementBuilder getPreparedStatementForTableName(String tableName, KNYPreparedStatementBuilderType type) {
        return new KNYBasePreparedStatementBuilder(tableName, type);
    }
}
