/*
 * Runs the generated SQL from KSQueryGenerator against the fixture's real Customer and Order
 * tables and checks the rows that result, not the SQL text, except where a fragment is compared
 * directly. The tests cover creating and dropping tables, applying downloaded creates, updates and
 * deletes, choosing pending history rows for an upload batch, finding related parent and child
 * records, performing record actions on the main table, and building WHERE and SET fragments.
 * Refusals are checked by their OfflineObjectsException error code.
 */
package sync.kony.com.syncv2library.Android.MetadataParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction.create;
import static sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction.deferredupdate;
import static sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction.delete;
import static sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction.partialupdate;
import static sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction.update;

import com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType;
import com.wellato.sdkcommons.Database.KNYPreparedStatement;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.Action;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;
import sync.kony.com.syncv2library.Android.MetadataParser.Keys.PrimaryKey;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;
import sync.kony.com.syncv2library.Android.OfflineObjectsFixture;
import sync.kony.com.syncv2library.Android.RequestResponseMetadata.UploadBatchParams;

public class KSQueryGeneratorTest extends OfflineObjectsFixture {

    /**
     * Runs the statements through the helper's transaction path, the same path that download in
     * the fixture uses.
     */
    private static void execute(List<KNYPreparedStatement> statements) throws Exception {
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(statements);
    }

    private static void execute(KNYPreparedStatement statement) throws Exception {
        execute(List.of(statement));
    }

    /**
     * Checks both that an OfflineObjectsException is thrown and that it carries the given code, so
     * the wrong exception type fails the test as surely as the wrong code does.
     */
    private static void assertRefused(int errorCode, ThrowingRunnable call) {
        assertEquals(errorCode, assertThrows(OfflineObjectsException.class, call).getErrorCode());
    }

    @Test
    public void createsMainOriginalAndHistoryTablesAndRunsSchemaQueries() {
        // The fixture has already created all three tables, so the existence check for the history
        // table must return exactly one row.
        assertEquals(1, rows(KSQueryGenerator.getQueryForCheckingIfTableExists("app.Customer_h")).size());
        assertTrue(column(rows(KSQueryGenerator.getSQLQueryForListingAllTables()), "name")
                .containsAll(List.of("app.Customer", "app.Customer_o", "app.Customer_h")));
        db.execSQL("INSERT INTO [app.Customer] (id) VALUES (1)");
        // The insert gives only id, so "n/a" comes from the name attribute's default value in the
        // fixture.
        assertEquals("n/a", rows("app.Customer", null).get(0).get("name"));
        // The history table refuses a NULL id.
        assertThrows(android.database.SQLException.class, () -> db.execSQL("INSERT INTO [app.Customer_h] (id) VALUES (NULL)"));
        List<String> columns = List.of("id", "code", "name");
        // The History column list and its placeholders add five columns to the three given, which
        // is why eight values are passed. The sixth value, 7, is expected to land in
        // replaysequencenumber.
        db.execSQL("INSERT INTO [app.Customer_h] " + KSQueryGenerator.getColumnNamesSubstring(columns, TableType.History) + "VALUES ("
                + KSQueryGenerator.getPlaceholdersForInsert(columns, TableType.History) + ")", new Object[]{1, "C1", "Ann", 0, 2, 7, 0, null});
        assertEquals(List.of(7L), column(rows("app.Customer_h", null), "replaysequencenumber"));

        // The DELETE action on the metadata makes getSqlQuery produce a statement that empties the
        // main table.
        ObjectMetadata deleting = new ObjectMetadata("app.Customer", Action.DELETE, customerMetadata.getPrimaryKey(), List.of());
        db.execSQL(KSQueryGenerator.getSqlQuery(deleting, TableType.Main));
        assertEquals(0, rows("app.Customer", null).size());
        ObjectMetadata updating = new ObjectMetadata("app.Customer", Action.UPDATE, customerMetadata.getPrimaryKey(), List.of());
        // Not every action is supported; UPDATE is expected to throw rather than return SQL.
        assertThrows(UnsupportedOperationException.class, () -> KSQueryGenerator.getSqlQuery(updating, TableType.Main));

        db.execSQL(KSQueryGenerator.getDatabaseSchemaVersionUpdateQuery(3));
        // The version is expected back as the text "3" under the dbschemaversion key.
        assertEquals(List.of("3"), column(rows("konysyncPROPERTIES", "key = 'dbschemaversion'"), "value"));
        // The original table is renamed to app.Customer_old and then dropped along with the
        // history table, which leaves only the main table.
        KSQueryGenerator.getAlterQueries(List.of("app.Customer_o"), List.of("app.Customer_old")).forEach(db::execSQL);
        KSQueryGenerator.getDropQueryForTables(List.of("app.Customer_old", "app.Customer_h")).forEach(db::execSQL);
        List<Object> tables = column(rows(KSQueryGenerator.getSQLQueryForListingAllTables()), "name");
        assertTrue(tables.contains("app.Customer") && !tables.contains("app.Customer_o") && !tables.contains("app.Customer_h"));
    }

    @Test
    public void appliesDownloadedRecords() throws Exception {
        execute(KSQueryGenerator.createPreparedStatementsForInitialGetUpdateAction(List.of(
                record(customer, create, "id", 1, "code", "C1", "name", "Ann", "konysynchashsum", "h1"),
                record(customer, create, "id", 2, "code", "C2", "name", "Bob"))));
        // The whole row is compared, so the initial download must store exactly these six columns,
        // with "CREATE" as text and uploadsessionno as 0.
        assertEquals(List.of(Map.of("id", 1L, "code", "C1", "name", "Ann", "konysyncchangetype", "CREATE", "uploadsessionno", 0L, "konysynchashsum", "h1")),
                rows("app.Customer", "id = 1"));

        execute(KSQueryGenerator.createPreparedStatementsForIncrementalGetUpdateAction(List.of(
                record(customer, update, "id", 1, "code", "C1", "name", "Ann A"))));
        assertEquals(List.of("Ann A"), column(rows("app.Customer", "id = 1"), "name"));
        // Record 2 gets a pending local change in the history table before the next incremental
        // download.
        history(customer, 2, 1, "id", 2);
        execute(KSQueryGenerator.createPreparedStatementsForIncrementalGetUpdateAction(List.of(
                record(customer, update, "id", 1, "code", "C1", "name", "Ann B"),
                record(customer, update, "id", 2, "code", "C2", "name", "Bob B"))));
        // Record 1 takes the downloaded name. Record 2 keeps "Bob", so a record with a pending
        // history row is expected to be left alone.
        assertEquals(List.of("Ann B", "Bob"), column(rows("SELECT name FROM [app.Customer] ORDER BY id"), "name"));

        // The original table holds copies of both records, to see whether the delete reaches it
        // too.
        db.execSQL("INSERT INTO [app.Customer_o] (id, name) VALUES (1, 'Ann'), (2, 'Bob')");
        execute(KSQueryGenerator.createPreparedStatementsForIncrementalGetDeleteAction(List.of(
                record(customer, delete, "id", 1), record(customer, delete, "id", 2))));
        // The delete removes record 1 from both the main and original tables. Record 2 survives in
        // both because of its pending history row.
        assertEquals(List.of(2L), column(rows("app.Customer", null), "id"));
        assertEquals(List.of(2L), column(rows("app.Customer_o", null), "id"));

        execute(KSQueryGenerator.getDeltaContextUpdateQueryForObject("app.Customer", "ctx1"));
        execute(KSQueryGenerator.getDeltaContextUpdateQueryForObject("app.Customer", "ctx2"));
        // A second context for the same object replaces the first, so exactly one row with ctx2
        // remains.
        assertEquals(List.of("ctx2"), column(rows("konysyncOBJECTDELTACONTEXT", null), "deltacontext"));
    }

    @Test
    public void picksPendingChangesForAnUploadBatch() throws Exception {
        history(customer, 1, 1, "id", 1);
        history(customer, 2, 2, "id", 1);
        history(customer, 80, 3, "id", 2);
        history(customer, 4, 4, "id", 3);
        // Out of history rows RSN 1 to 4, only RSN 2 is expected when the previous batch ended at
        // RSN 1 and one slot is free.
        assertEquals(List.of(2L), column(rows(KSQueryGenerator.getQueryForReadingRecordsFromHistoryTableForFlatObject(
                customer, List.of(create, update), new UploadBatchParams(1, 4, 1))), "replaysequencenumber"));

        UploadBatchParams batch = new UploadBatchParams(0, 4, 10);
        // With the same update action and batch, the flag alone changes the pick: false gives RSN
        // 3 and true gives RSN 2.
        assertEquals(List.of(3L), column(rows(KSQueryGenerator.getQueryForReadingRecordsFromHistoryTableOfRootParentObject(
                customer, update, batch, false)), "replaysequencenumber"));
        assertEquals(List.of(2L), column(rows(KSQueryGenerator.getQueryForReadingRecordsFromHistoryTableOfRootParentObject(
                customer, update, batch, true)), "replaysequencenumber"));

        history(order, 1, 5, "oid", 10, "customercode", "C1");
        history(order, 1, 6, "oid", 11, "customercode", "C2");
        history(order, 1, 7, "oid", 12, "customercode", "C1");
        history(order, 2, 8, "oid", 10, "customercode", "C1");
        UploadBatchParams childBatch = new UploadBatchParams(0, 8, 10);
        // RSN 7 is marked as already picked. Key 9 is present but false.
        childBatch.getHierarchyContext().getReplaySequenceNumberLookUpMap().put(7, true);
        childBatch.getHierarchyContext().getReplaySequenceNumberLookUpMap().put(9, false);
        SDKObjectRecord parent = record(customer, create, "id", 1, "code", "C1");
        // Only RSN 5 is expected for customer C1. RSN 6 differs only in its customercode (C2), RSN
        // 7 differs only by being in the lookup map with true, and RSN 8 differs in change type.
        assertEquals(List.of(5L), column(rows(KSQueryGenerator.getQueryForReadingRelatedChildRecordsFromHistoryTable(
                order, create, parent, childBatch, false)), "replaysequencenumber"));

        // A second customer with code C1 has its own pending row, RSN 9, and order 13 gets two
        // pending rows, RSN 10 and 11.
        history(customer, 1, 9, "id", 4, "code", "C1");
        history(order, 1, 10, "oid", 13, "customercode", "C1");
        history(order, 2, 11, "oid", 13, "customercode", "C1");
        UploadBatchParams pending = new UploadBatchParams(0, 11, 10);
        // With the flag set to true, both the root parent query and the child query pick RSN 10
        // alone, even though the earlier C1 order rows match the same change type.
        assertEquals(List.of(10L), column(rows(KSQueryGenerator.getQueryForReadingRecordsFromHistoryTableOfRootParentObject(
                order, create, pending, true)), "replaysequencenumber"));
        assertEquals(List.of(10L), column(rows(KSQueryGenerator.getQueryForReadingRelatedChildRecordsFromHistoryTable(
                order, create, parent, pending, true)), "replaysequencenumber"));

        // The arguments are reversed, with customer as the child and an order record as the
        // parent. No relationship runs that way, so the call is refused with 2466.
        assertRefused(2466, () -> KSQueryGenerator.getQueryForReadingRelatedChildRecordsFromHistoryTable(customer, create,
                record(order, create, "oid", 10), batch, false));
        // note() has a relationship to app.Customer whose attribute sets differ in size, which
        // gives 2467.
        assertRefused(2467, () -> KSQueryGenerator.getQueryForReadingRelatedChildRecordsFromHistoryTable(note(), create, parent, batch, false));
    }

    /** An object whose relationship to app.Customer pairs two source attributes with one target attribute. */
    private SDKObject note() {
        // The source set holds all three customer attributes (id, code, name), while the target
        // set holds only subject. The relationship is added to the note's parent list and not to
        // the customer's child list.
        ObjectAttribute subject = attribute("subject", ObjectAttributeDataType.TEXT);
        ObjectMetadata metadata = new ObjectMetadata("app.Note", Action.CREATE, new PrimaryKey(List.of("subject")), List.of(subject));
        metadata.getParentRelationships().add(new Relationship(RelationshipType.OneToMany, customerMetadata, metadata,
                new java.util.LinkedHashSet<>(customerMetadata.getAttributes().values()), attributes(subject)));
        return new SDKObject(metadata);
    }

    @Test
    public void readsTheParentRecordsOfAChildRecord() throws Exception {
        download(customer, new Object[]{1, "C1", "Ann"}, new Object[]{2, "C2", "Bob"});
        SDKObjectRecord child = record(order, create, "oid", 10, "customercode", "C2");
        // The parent is found through the order's customercode C2 matching Customer.code, so
        // customer 2 is expected.
        assertEquals(List.of(2L), column(rows(KSQueryGenerator.getQueryForReadingRelatedParentRecordsFromMainTable(
                child, order, customer, TableType.Main)), "id"));
        // Swapping the object arguments asks for a relationship from order to customer that does
        // not exist, so 2466 is expected.
        assertRefused(2466, () -> KSQueryGenerator.getQueryForReadingRelatedParentRecordsFromMainTable(child, customer, order, TableType.Main));
        assertRefused(2467, () -> KSQueryGenerator.getQueryForReadingRelatedParentRecordsFromMainTable(
                record(note(), create, "subject", "s"), note(), customer, TableType.Main));
    }

    @Test
    public void performsARecordsActionOnTheMainTable() throws Exception {
        execute(KSQueryGenerator.getPreparedStatementToPerformActionOnMainTable(record(customer, create, "id", 5, "code", "C5", "name", "Eve"), null));
        // Update carries the key in the record, so both code and name change.
        execute(KSQueryGenerator.getPreparedStatementToPerformActionOnMainTable(record(customer, update, "id", 5, "code", "C6", "name", "Eva"), null));
        // The partial update's record has no id, so the key comes in the second argument instead.
        // The code C6 must survive because only the given column is written.
        execute(KSQueryGenerator.getPreparedStatementToPerformActionOnMainTable(record(customer, partialupdate, "name", "Ida"), Map.of("id", 5)));
        assertEquals(List.of("C6"), column(rows("app.Customer", "name = 'Ida'"), "code"));

        execute(KSQueryGenerator.getPreparedStatementToPerformActionOnMainTable(record(customer, delete, "id", 5), null));
        assertEquals(0, rows("app.Customer", null).size());
        // A deferred update is not an action this method performs directly; it is refused with
        // 2460.
        assertRefused(2460, () -> KSQueryGenerator.getPreparedStatementToPerformActionOnMainTable(record(customer, deferredupdate, "id", 5), null));
    }

    @Test
    public void buildsWhereConditionsAndFragmentsThatRun() throws Exception {
        download(customer, new Object[]{1, "C1", "O'Brien"}, new Object[]{2, "C2", "Bob"});
        String where = KSQueryGenerator.buildWhereConditionForColumnsWithDataAndJoinType(Map.of("name", "O'Brien"), "AND");
        // The single quote is doubled, which makes the fragment a valid SQL literal that still
        // matches O'Brien.
        assertEquals("name='O''Brien'", where);
        assertEquals(List.of(1L), column(rows("app.Customer", where), "id"));
        // A null where clause counts every row.
        assertEquals(2, KSSyncDatabaseHelper.getNumberOfRecordsInTableByWhereClause("app.Customer", null));

        String set = KSQueryGenerator.prepareColumnValuePartOfSQLQueryByColumnNames(
                record(customer, update, "name", "Ann", "code", null, "konysynchashsum", "h9"), List.of("name", "code"));
        assertEquals("name='Ann',konysynchashsum='h9' ", set);
        db.execSQL("UPDATE [app.Customer] SET " + set + "WHERE id = 1");
        assertEquals(List.of("h9"), column(rows("app.Customer", "name = 'Ann'"), "konysynchashsum"));

        // Each old value maps to the new value at the same index: C1 becomes X1 and C2 becomes X2.
        db.execSQL(KSQueryGenerator.getUpdateQueryOnMultipleRows("[app.Customer]", "code", List.of("C1", "C2"), List.of("X1", "X2")));
        assertEquals(List.of("X1", "X2"), column(rows("SELECT code FROM [app.Customer] ORDER BY id"), "code"));
        // The pair with an empty new value is skipped, so X2 keeps its value while X1 becomes Y1.
        db.execSQL(KSQueryGenerator.getUpdateQueryOnMultipleRows("[app.Customer]", "code", List.of("X1", "X2"), List.of("Y1", "")));
        assertEquals(List.of("Y1", "X2"), column(rows("SELECT code FROM [app.Customer] ORDER BY id"), "code"));
        // Old and new lists of different lengths produce an empty string and no query.
        assertEquals("", KSQueryGenerator.getUpdateQueryOnMultipleRows("[app.Customer]", "code", List.of("X1"), List.of("Y1", "Y2")));

        history(customer, 1, 1, "id", 1);
        history(customer, 60, 2, "id", 1);
        history(customer, 80, 3, "id", 1);
        history(customer, 2, 4, "id", 2);
        Map<String, Object> options = Map.of("primaryKeys", Map.of("id", 1));
        // Rows 1 to 3 belong to id 1 and have rowids below 4, yet only RSN 1 and 3 come back. The
        // change-type-60 row at RSN 2 is left out.
        assertEquals(List.of(1L, 3L), column(rows("app.Customer_h", KSQueryGenerator.buildWhereConditionForGivenColumnsWithRowIdAndOperationAsCriteria(
                Map.of("id", 1), 4, "<")), "replaysequencenumber"));
        // An empty column map gives an empty string, not a bare rowid condition.
        assertEquals("", KSQueryGenerator.buildWhereConditionForGivenColumnsWithRowIdAndOperationAsCriteria(Map.of(), 4, "<"));
        // For id 1, only the change-type-80 row at RSN 3 matches the untracked-updates condition.
        assertEquals(List.of(3L), column(rows("app.Customer_h", KSQueryGenerator.whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(options)), "replaysequencenumber"));
        assertEquals(List.of(1L), column(rows("app.Customer_h", KSQueryGenerator.whereConditionToGetRecordFromHistoryTable(options)), "replaysequencenumber"));
    }
}
