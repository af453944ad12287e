/*
 * build turns Create into INSERT, InsertOrReplace into INSERT OR REPLACE, Update into UPDATE, and
 * Delete into DELETE.
 */
package com.wellato.sdkcommons.Database.QueryBuilder;

public enum KNYPreparedStatementBuilderType {
    KSPreparedStatementBuilderTypeCreate,
    KSPreparedStatementBuilderTypeUpdate,
    KSPreparedStatementBuilderTypeDelete,
    KSPreparedStatementBuilderTypeInsertOrReplace
}
