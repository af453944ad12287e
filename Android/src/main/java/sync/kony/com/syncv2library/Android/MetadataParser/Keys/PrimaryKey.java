/*
 * Holds an object's primary key column names in the given order. Records use it to pick out their
 * key values.
 */
package sync.kony.com.syncv2library.Android.MetadataParser.Keys;

import java.util.List;

public class PrimaryKey {

    private final List<String> primaryKeyNames;

    public PrimaryKey(List<String> primaryKeyNames) {
        this.primaryKeyNames = primaryKeyNames;
    }

    public List<String> getPrimaryKeyNamesList() {
        return primaryKeyNames;
    }
}
