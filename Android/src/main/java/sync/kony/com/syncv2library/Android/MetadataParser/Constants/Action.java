/*
 * Lists the create, delete and update actions that an object's metadata can carry.
 */
package sync.kony.com.syncv2library.Android.MetadataParser.Constants;

public enum Action {
    CREATE, DELETE, UPDATE
}
