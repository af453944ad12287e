/*
 * Sets up, for every test, a Robolectric database holding the main, original and history tables of
 * two objects linked parent to child, and gives subclasses helpers to build records, store
 * downloads, add pending history rows and read rows back. Because JUnit creates a new instance for
 * each test, the metadata fields and their relationship lists start fresh each time. createTables
 * must run before any helper touches db.
 */
package sync.kony.com.syncv2library.Android;

import static com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType.INTEGER;
import static com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType.REAL;
import static com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType.TEXT;

import android.database.sqlite.SQLiteDatabase;

import com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.Action;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;
import sync.kony.com.syncv2library.Android.MetadataParser.KSQueryGenerator;
import sync.kony.com.syncv2library.Android.MetadataParser.Keys.PrimaryKey;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;

/**
 * Two related objects on a real database: app.Customer (id, code, name) is the parent of
 * app.Order (oid, customercode, amount) through Customer.code = Order.customercode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OfflineObjectsFixture {

    /**
     * Kept as a field so the relationship built in createTables refers to the very attribute
     * object that customerMetadata holds.
     */
    protected final ObjectAttribute customerCode = attribute("code", TEXT);
    protected final ObjectMetadata customerMetadata = new ObjectMetadata("app.Customer", Action.CREATE, new PrimaryKey(List.of("id")),
            List.of(new ObjectAttribute("id", INTEGER, 0, false, false, null), customerCode, new ObjectAttribute("name", TEXT, 40, false, true, "'n/a'")));
    protected final ObjectAttribute orderCustomerCode = attribute("customercode", TEXT);
    protected final ObjectMetadata orderMetadata = new ObjectMetadata("app.Order", Action.CREATE, new PrimaryKey(List.of("oid")),
            List.of(new ObjectAttribute("oid", INTEGER, 0, false, false, null), orderCustomerCode, attribute("amount", REAL)));
    protected final SDKObject customer = new SDKObject(customerMetadata);
    protected final SDKObject order = new SDKObject(orderMetadata);
    /**
     * Assigned in createTables and not before, so it is null in field initialisers.
     */
    protected SQLiteDatabase db;

    /**
     * Every attribute built here has size 0 and no default, and uses the same pair of flags.
     */
    protected static ObjectAttribute attribute(String name, ObjectAttributeDataType type) {
        return new ObjectAttribute(name, type, 0, false, true, null);
    }

    /**
     * The set keeps argument order, which the relationship's pairing by position needs.
     */
    protected static LinkedHashSet<ObjectAttribute> attributes(ObjectAttribute... attributes) {
        return new LinkedHashSet<>(List.of(attributes));
    }

    @Before
    public void createTables() {
        // The same instance goes into the customer's child list and the order's parent list, so
        // both objects see one relationship.
        Relationship customerOrders = new Relationship(RelationshipType.OneToMany, customerMetadata, orderMetadata,
                attributes(customerCode), attributes(orderCustomerCode));
        customerMetadata.getChildRelationships().add(customerOrders);
        orderMetadata.getParentRelationships().add(customerOrders);
        db = KSSyncDatabaseHelper.openDatabase(RuntimeEnvironment.getApplication(), "offline.db");
        for (ObjectMetadata metadata : List.of(customerMetadata, orderMetadata)) {
            // Every table type is created for each object; the tests use the main, original and
            // history tables.
            for (TableType tableType : TableType.values()) {
                db.execSQL(KSQueryGenerator.getSqlQuery(metadata, tableType));
            }
        }
    }

    /**
     * Takes alternating keys and values in the same way as the options helper. A null action is
     * accepted, which is how history builds its rows.
     */
    protected static SDKObjectRecord record(SDKObject object, SDKObjectRecordAction action, Object... keysAndValues) {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SDKObjectRecord record = new SDKObjectRecord(data, object);
        record.setAction(action);
        return record;
    }

    /** Stores downloaded records, each given as its attributes' values in column order. */
    protected void download(SDKObject object, Object[]... rows) throws Exception {
        List<SDKObjectRecord> records = new ArrayList<>();
        List<String> columns = new ArrayList<>(object.getMetadata().getAttributes().keySet());
        for (Object[] row : rows) {
            SDKObjectRecord record = record(object, SDKObjectRecordAction.create);
            for (int i = 0; i < row.length; i++) {
                record.getData().put(columns.get(i), row[i]);
            }
            records.add(record);
        }
        KSSyncDatabaseHelper.executePreparedStatementsAsTransaction(KSQueryGenerator.createPreparedStatementsForInitialGetUpdateAction(records));
    }

    /** Adds a pending change to the object's history table. */
    protected void history(SDKObject object, int changeType, int replaySequenceNumber, Object... keysAndValues) {
        // The record only serves to collect the pairs; its data map becomes the row, and the
        // change type and sequence number are added to it.
        HashMap<String, Object> row = record(object, null, keysAndValues).getData();
        row.put("konysyncchangetype", changeType);
        row.put("replaysequencenumber", replaySequenceNumber);
        // Columns and values come from the same HashMap, so their iteration orders match. The row
        // always has at least two entries, so repeat never gets a negative count; for example,
        // four entries give "?, ?, ?, ?".
        db.execSQL("INSERT INTO [" + object.getMetadata().getFullyQualifiedName() + "_h] (" + String.join(", ", row.keySet())
                + ") VALUES (" + "?, ".repeat(row.size() - 1) + "?)", row.values().toArray());
    }

    protected static List<HashMap<String, Object>> rows(String query) {
        return KSSyncDatabaseHelper.executeSelectQuery(query);
    }

    /**
     * A null where reads every row of the table.
     */
    protected static List<HashMap<String, Object>> rows(String table, String where) {
        return KSSyncDatabaseHelper.getRecords(table, null, where);
    }

    /**
     * Rows without the column give null in their place, so the list always has one entry per row.
     */
    protected static List<Object> column(List<HashMap<String, Object>> rows, String name) {
        return rows.stream().map(row -> row.get(name)).collect(Collectors.toList());
    }
}
