/*
 * Finds the relationship that links two objects by name, in one direction only.
 */
package sync.kony.com.syncv2library.Android.Setup.Utils;

import java.util.List;

import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;

public class MetadataUtils {

    /**
     * @return The relationship from the parent object (its source) to the child object (its target), or null.
     */
    public static Relationship getRelationshipObjectBetweenObjectsByName(List<Relationship> relationships,
                                                                        String parentObjectName, String childObjectName) {
        // A linear scan in list order, where the first match wins. An empty list returns null, and
        // a null list throws.
        for (Relationship relationship : relationships) {
            // Only the source side is compared with the parent name and only the target side with
            // the child name. A relationship stored from child to parent therefore never matches.
            // A null parentObjectName cannot match, because equals(null) is false.
            if (relationship.getSourceObject().getName().equals(parentObjectName)
                    && relationship.getTargetObject().getName().equals(childObjectName)) {
                return relationship;
            }
        }
        return null;
    }
}
