/*
 * KNYBasePreparedStatementBuilder.sqlTypeOf picks one of these four for each bound value.
 */
package com.wellato.sdkcommons.Database;

/**
 * SQLite storage type of a value bound to a prepared statement.
 */
public enum KNYSQLType {
    SQLTEXT, SQLINT, SQLREAL, SQLBLOB
}
