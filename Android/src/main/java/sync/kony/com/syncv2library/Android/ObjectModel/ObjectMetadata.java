/*
 * Describes an offline object: its fully qualified name, which names its tables, its action, its
 * primary key and its ordered attributes, plus the relationships that link it to parent and child
 * objects. The constructor copies the attribute list into a map keyed by name, in column order. A
 * later attribute with an existing name replaces the earlier value but keeps the earlier position.
 * The relationship lists start empty and are filled through the lists that the getters return.
 */
package sync.kony.com.syncv2library.Android.ObjectModel;

import com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import sync.kony.com.syncv2library.Android.MetadataParser.Constants.Action;
import sync.kony.com.syncv2library.Android.MetadataParser.Keys.PrimaryKey;

/**
 * An offline object's metadata. Its relationships are added to the lists that
 * getParentRelationships and getChildRelationships give.
 */
public class ObjectMetadata {

    private final String fullyQualifiedName;
    private final Action action;
    private final PrimaryKey primaryKey;
    /**
     * Keyed by attribute name; isRecordDataValid uses these keys to reject unknown fields.
     */
    private final LinkedHashMap<String, ObjectAttribute> attributes = new LinkedHashMap<>();
    private final List<Relationship> parentRelationships = new ArrayList<>();
    private final List<Relationship> childRelationships = new ArrayList<>();

    /**
     * @param fullyQualifiedName The object's name, after its namespace and a dot if it has one; it names the tables.
     * @param attributes         The attributes in column order.
     */
    public ObjectMetadata(String fullyQualifiedName, Action action, PrimaryKey primaryKey, List<ObjectAttribute> attributes) {
        this.fullyQualifiedName = fullyQualifiedName;
        this.action = action;
        this.primaryKey = primaryKey;
        for (ObjectAttribute attribute : attributes) {
            this.attributes.put(attribute.getName(), attribute);
        }
    }

    public String getName() {
        // Drops everything up to the last dot, so "ns.Customer" gives "Customer". A name without a
        // dot comes back whole, because lastIndexOf returns -1.
        return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public Action getAction() {
        return action;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public LinkedHashMap<String, ObjectAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Builds a new map on each call, so changes to it don't reach the metadata. The map is a plain
     * HashMap and doesn't keep column order.
     */
    public HashMap<String, ObjectAttribute> getBinaryAttributes() {
        HashMap<String, ObjectAttribute> binaryAttributes = new HashMap<>();
        for (ObjectAttribute attribute : attributes.values()) {
            if (attribute.getDataType() == ObjectAttributeDataType.BLOB || attribute.getDataType() == ObjectAttributeDataType.BINARY) {
                binaryAttributes.put(attribute.getName(), attribute);
            }
        }
        return binaryAttributes;
    }

    /**
     * Returns the live list, so adding to it changes the metadata. isReferentialIntegrityValid
     * walks these relationships.
     */
    public List<Relationship> getParentRelationships() {
        return parentRelationships;
    }

    public List<Relationship> getChildRelationships() {
        return childRelationships;
    }
}
