/*
 * Describes one link between two objects' metadata: a type, a source and a target object, and two
 * ordered attribute sets whose members pair up by position. The constructor stores the given sets
 * themselves, without copying, and the getters hand back those same instances, so a caller that
 * changes a returned set changes the relationship. MetadataUtils looks relationships up by source
 * and target name, and the test fixture registers one instance in both the parent's child list and
 * the child's parent list.
 */
package sync.kony.com.syncv2library.Android.ObjectModel;

import java.util.LinkedHashSet;

import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;

/**
 * A relationship from a source object to a target object: the source attributes' values equal the
 * target attributes' values, pairwise in order.
 */
public class Relationship {

    private final RelationshipType type;
    private final ObjectMetadata sourceObject;
    private final ObjectMetadata targetObject;
    /**
     * A LinkedHashSet keeps insertion order, which is what lets the i-th source attribute pair
     * with the i-th target attribute; nothing here checks that the two sets are the same size.
     */
    private final LinkedHashSet<ObjectAttribute> sourceAttributes;
    private final LinkedHashSet<ObjectAttribute> targetAttributes;

    public Relationship(RelationshipType type, ObjectMetadata sourceObject, ObjectMetadata targetObject,
                        LinkedHashSet<ObjectAttribute> sourceAttributes, LinkedHashSet<ObjectAttribute> targetAttributes) {
        this.type = type;
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
        this.sourceAttributes = sourceAttributes;
        this.targetAttributes = targetAttributes;
    }

    public RelationshipType getType() {
        return type;
    }

    public ObjectMetadata getSourceObject() {
        return sourceObject;
    }

    public ObjectMetadata getTargetObject() {
        return targetObject;
    }

    public LinkedHashSet<ObjectAttribute> getSourceAttributes() {
        return sourceAttributes;
    }

    public LinkedHashSet<ObjectAttribute> getTargetAttributes() {
        return targetAttributes;
    }
}
