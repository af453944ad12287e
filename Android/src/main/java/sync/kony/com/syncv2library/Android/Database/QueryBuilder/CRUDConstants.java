/*
 * Holds constants for the CRUD operations. setCriteriaInOptions stores a Criteria under the
 * "criteria" option, and getRecordsByCriteria reads it.
 */
package sync.kony.com.syncv2library.Android.Database.QueryBuilder;

public class CRUDConstants {

    /**
     * How the options of an ORM operation select the rows: by their "primaryKeys" map, their
     * "whereCondition" map, their "whereConditionAsAString", or all rows.
     */
    public enum Criteria {
        NONE, PRIMARY_KEYS, WHERE_CONDITION_AS_A_MAP, WHERE_CONDITION_AS_A_STRING
    }
}
