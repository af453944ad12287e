/*
 * Pairs a record's data map with its object and an action. The record's metadata is derived once,
 * at construction, from the data's checksum entry. The ORM managers read primary key values from
 * the record and set its action before building history rows.
 */
package sync.kony.com.syncv2library.Android.GenericObject;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;

/**
 * A record of an offline object: its values by attribute name, and the action to apply.
 */
public class SDKObjectRecord {

    /**
     * Held by reference, not copied, so later changes to the caller's map show through getData and
     * objectForKey.
     */
    private final HashMap<String, Object> data;
    private final SDKObject parentObject;
    private final SDKObjectRecordMetadata recordMetadata;
    /**
     * Null until setAction is called. getCommonMetaInfo reads it for the history row's change
     * type.
     */
    private SDKObjectRecordAction action;

    /**
     * @param data The record's values; a "konysynchashsum" value, as a stored row has, is its checksum.
     */
    public SDKObjectRecord(HashMap<String, Object> data, SDKObject parentObject) {
        this.data = data;
        this.parentObject = parentObject;
        // A null data map or a missing checksum gives a null checksum. A checksum that is not a
        // string is kept as its toString text.
        this.recordMetadata = new SDKObjectRecordMetadata(data == null ? null : Objects.toString(data.get("konysynchashsum"), null));
    }

    public SDKObject getParentObject() {
        return parentObject;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public Object objectForKey(String key) {
        return data.get(key);
    }

    public SDKObjectRecordMetadata getRecordMetadata() {
        return recordMetadata;
    }

    public SDKObjectRecordAction getAction() {
        return action;
    }

    public void setAction(SDKObjectRecordAction action) {
        this.action = action;
    }

    /**
     * A name missing from the data maps to null instead of being left out, so the result always
     * has one entry per primary key name.
     */
    public HashMap<String, Object> getPrimaryKeyValueMapOfRecord(List<String> primaryKeyNames) {
        HashMap<String, Object> primaryKeyValues = new HashMap<>();
        for (String name : primaryKeyNames) {
            primaryKeyValues.put(name, data.get(name));
        }
        return primaryKeyValues;
    }
}
