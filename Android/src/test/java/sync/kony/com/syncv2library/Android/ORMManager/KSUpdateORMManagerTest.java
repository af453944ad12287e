/*
 * Drives KSUpdateORMManager.perform on the fixture's tables through the options it reads: update
 * by primary key or by where condition, change tracking, intermediate-update tracking,
 * latest-snapshot folding and mark-for-upload. Each test then inspects the main, original and
 * history tables. The last test checks each refusal's error code and that refused calls write no
 * history.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction.update;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.OfflineObjectsFixture;

public class KSUpdateORMManagerTest extends OfflineObjectsFixture {

    /**
     * Takes alternating keys and values, so an odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> options(Object... keysAndValues) {
        HashMap<String, Object> options = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    private static Object perform(SDKObjectRecord record, HashMap<String, Object> options) throws OfflineObjectsException {
        return KSUpdateORMManager.getInstance().perform(record, options);
    }

    /**
     * The extra options are added first, so isUpdateByPK and primaryKeys always override any value
     * of the same key in moreOptions.
     */
    private static HashMap<String, Object> byId(int id, Object... moreOptions) {
        HashMap<String, Object> options = options(moreOptions);
        options.put("isUpdateByPK", true);
        options.put("primaryKeys", Map.of("id", id));
        return options;
    }

    @Test
    public void updatesByPrimaryKeyKeepingTheOriginalRowAndAHistoryRowPerChange() throws Exception {
        download(customer, new Object[]{1, "C1", "Ann"}, new Object[]{2, "C2", "Bob"});

        // The result is the number of records updated, which is 1 for a single key.
        assertEquals(1, perform(record(customer, update, "name", "Ann B"), byId(1)));
        assertEquals(1, perform(record(customer, update, "name", "Ann C", "id", 1), byId(1)));
        perform(record(customer, update, "name", "Ann D"), byId(1, "trackChanges", false));

        assertEquals(List.of("Ann D", "Bob"), column(rows("SELECT name FROM [app.Customer] ORDER BY id"), "name"));
        // Three updates still leave a single original row, holding the downloaded values.
        assertEquals(List.of(Map.of("id", 1L, "code", "C1", "name", "Ann", "konysyncchangetype", 2L, "uploadsessionno", 0L)),
                rows("SELECT id, code, name, konysyncchangetype, uploadsessionno FROM [app.Customer_o]"));
        List<HashMap<String, Object>> history = rows("app.Customer_h", null);
        assertEquals(List.of("Ann B", "Ann C"), column(history, "name"));
        assertEquals(List.of(2L, 2L), column(history, "konysyncchangetype"));
        // Each history row carries the unchanged code as well as the new name, so it holds a whole
        // record and not only the changed column.
        assertEquals(List.of("C1", "C1"), column(history, "code"));
        assertTrue((Long) history.get(0).get("replaysequencenumber") < (Long) history.get(1).get("replaysequencenumber"));
    }

    @Test
    public void updatesByWhereConditionKeepingOneUntrackedHistoryRowPerRecord() throws Exception {
        download(customer, new Object[]{1, "C1", "Ann"}, new Object[]{2, "C1", "Bob"}, new Object[]{3, "C2", "Cid"});

        for (String name : List.of("X", "Y")) {
            // Two customers have code C1, so each call updates two rows.
            assertEquals(2, perform(record(customer, update, "name", name),
                    options("isUpdateByPK", false, "whereCondition", Map.of("code", "C1"), "trackIntermediateUpdates", false)));
        }

        assertEquals(List.of("Y", "Y", "Cid"), column(rows("SELECT name FROM [app.Customer] ORDER BY id"), "name"));
        List<HashMap<String, Object>> history = rows("SELECT * FROM [app.Customer_h] ORDER BY id");
        // Two rounds of updates still leave one history row per record, holding the latest name
        // "Y".
        assertEquals(List.of(1L, 2L), column(history, "id"));
        assertEquals(List.of("Y", "Y"), column(history, "name"));
        assertEquals(List.of(80L, 80L), column(history, "konysyncchangetype"));
    }

    @Test
    public void syncLatestObjectSnapshotFoldsTheUpdateIntoTheCreatedRecordsHistoryRow() throws Exception {
        download(customer, new Object[]{1, "C1", "Ann"});
        // A pending row for record 1 is already in the history table before the update.
        history(customer, 1, 1, "id", 1, "name", "Ann");

        perform(record(customer, update, "name", "Sue"), byId(1, "syncLatestObjectSnapshot", true));

        List<HashMap<String, Object>> history = rows("app.Customer_h", null);
        assertEquals(List.of("Sue"), column(history, "name"));
        // The update is folded into the existing row, which keeps its original change type and
        // takes the new name, and no new row is added.
        assertEquals(List.of(1L), column(history, "konysyncchangetype"));

        perform(record(customer, update, "name", "Tom"), byId(1, "syncLatestObjectSnapshot", false));
        assertEquals(List.of("Tom"), column(rows("app.Customer", null), "name"));
        // With the flag false, the main row changes but the history row still reads "Sue".
        assertEquals(List.of("Sue"), column(rows("app.Customer_h", null), "name"));
    }

    private void assertRefused(int errorCode, SDKObjectRecord record, HashMap<String, Object> options) {
        assertEquals(errorCode, assertThrows(OfflineObjectsException.class, () -> perform(record, options)).getErrorCode());
    }

    @Test
    public void refusesUpdatesThatBreakTheRules() throws Exception {
        download(customer, new Object[]{1, "C1", "Ann"}, new Object[]{2, "C2", "Bob"});
        download(order, new Object[]{10, "C1", 9.5});

        // Key 99 matches no record.
        assertRefused(2301, record(customer, update, "name", "Nobody"), byId(99));
        // The data tries to change the primary key from 1 to 3.
        assertRefused(2303, record(customer, update, "id", 3), byId(1));
        // A primary key in the data is refused in a where-condition update too.
        assertRefused(2303, record(customer, update, "id", 1), options("isUpdateByPK", false, "whereConditionAsAString", "id > 0"));
        // A record with no data at all is refused with its own code, 2307.
        assertRefused(2307, record(customer, update), byId(1));
        // Customer 1's code C1 is still referenced by order 10, so it cannot change.
        assertRefused(2302, record(customer, update, "code", "C9"), byId(1));
        // The new customercode C404 has no matching parent.
        assertRefused(2302, record(order, update, "customercode", "C404"), options("isUpdateByPK", true, "primaryKeys", Map.of("oid", 10)));
        // nickname is not an attribute of app.Customer.
        assertRefused(2305, record(customer, update, "nickname", "Al"), byId(1));
        // trackChanges must be a boolean, and an update by key without primaryKeys is refused with
        // the same code.
        assertRefused(2304, record(customer, update, "name", "Al"), byId(1, "trackChanges", "yes"));
        assertRefused(2304, record(customer, update, "name", "Al"), options("isUpdateByPK", true));
        // Not one refused call left a history row.
        assertEquals(List.of(), rows("app.Customer_h", null));

        // Moving order 10 to C2 succeeds because customer C2 exists.
        perform(record(order, update, "customercode", "C2"), options("isUpdateByPK", true, "primaryKeys", Map.of("oid", 10)));
        perform(record(customer, update, "name", "Bo"), byId(2, "markForUpload", false));
        // With markForUpload false, the history row is written with change type 60.
        assertEquals(List.of(60L), column(rows("app.Customer_h", null), "konysyncchangetype"));
        // A further update on customer 2 is refused while that row is pending.
        assertRefused(2306, record(customer, update, "name", "Bea"), byId(2));
    }
}
