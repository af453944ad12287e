/*
 * Names the direction of a relationship between two objects: one-to-many or many-to-one.
 */
package sync.kony.com.syncv2library.Android.MetadataParser.Constants;

public enum RelationshipType {
    OneToMany, ManyToOne
}
