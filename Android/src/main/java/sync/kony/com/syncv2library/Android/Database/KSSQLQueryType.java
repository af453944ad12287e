/*
 * Lists the query types that KSQueryBuilder accepts; Select is the only one.
 */
package sync.kony.com.syncv2library.Android.Database;

public enum KSSQLQueryType {
    Select
}
