/*
 * Names the three tables that each object keeps. CommonUtils.getSQLTableName uses it to pick an
 * object's table.
 */
package sync.kony.com.syncv2library.Android.Constants;

/**
 * The tables of an object: Main holds its records, Original (_o) a record as it was before its first
 * offline change, History (_h) the offline changes pending upload.
 */
public enum TableType {
    Main, Original, History
}
