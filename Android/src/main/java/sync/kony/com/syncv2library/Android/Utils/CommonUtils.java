/*
 * Static helpers shared by the sync code. They derive table names and suffixes per table type,
 * check strings for emptiness, order a record's key-value pairs by the object's attribute order,
 * compare two values according to an attribute's data type, and collapse deferred or untracked
 * action codes to the plain update code. None of them keeps state.
 */
package sync.kony.com.syncv2library.Android.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;

public class CommonUtils {

    /**
     * @return "o" for the Original table, "h" for the History table, "" for the Main table.
     */
    public static String getSuffixForTableType(TableType tableType) {
        // Switching on a null enum throws NullPointerException, so tableType must not be null.
        switch (tableType) {
            case Original:
                return "o";
            case History:
                return "h";
            default:
                return "";
        }
    }

    /**
     * @return The name of the object's table of the given type, without brackets.
     */
    public static String getSQLTableName(String objectName, TableType tableType) {
        // Main never reaches the suffix lookup. For example, ("app.Customer", History) gives
        // "app.Customer_h" and ("app.Customer", Main) gives "app.Customer".
        return tableType == TableType.Main ? objectName : objectName + '_' + getSuffixForTableType(tableType);
    }

    public static boolean isNullOrEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * @return One single-entry map a key: the object's attributes in column order, then the other keys.
     */
    public static ArrayList<LinkedHashMap<String, Object>> convertToOrderedKeyValuePairs(Map<String, Object> map, ObjectMetadata metadata) {
        // The first pass takes the attributes in the order of getAttributes' key set, keeping only
        // those the map holds. The second pass appends the map's remaining keys in the map's own
        // iteration order.
        ArrayList<String> keys = new ArrayList<>();
        for (String attribute : metadata.getAttributes().keySet()) {
            if (map.containsKey(attribute)) {
                keys.add(attribute);
            }
        }
        for (String key : map.keySet()) {
            // keys.contains is a linear search, so the whole method is quadratic in the number of
            // keys.
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        // Example: attributes id, code, name and the map {name=A, extra=1, id=5} give [{id=5},
        // {name=A}, {extra=1}].
        ArrayList<LinkedHashMap<String, Object>> pairs = new ArrayList<>(keys.size());
        for (String key : keys) {
            LinkedHashMap<String, Object> pair = new LinkedHashMap<>();
            pair.put(key, map.get(key));
            pairs.add(pair);
        }
        return pairs;
    }

    /**
     * @return Whether the two values are equal as values of the attribute's data type, so that 5 and 5L,
     * or 1 and true, match for a number.
     */
    public static boolean compareValues(ObjectAttribute attribute, Object first, Object second) {
        // Two nulls are equal. Exactly one null is never equal, whatever the data type.
        if (first == null || second == null) {
            return first == second;
        }
        switch (attribute.getDataType()) {
            case INTEGER:
            case NUMBER:
            case BOOLEAN:
            case NUMERIC:
            case REAL:
                try {
                    // BigDecimal.compareTo ignores scale, so 5, 5L and "5.0" all compare equal,
                    // where BigDecimal.equals would not. Booleans become 1 or 0 first.
                    return toNumber(first).compareTo(toNumber(second)) == 0;
                } catch (NumberFormatException e) {
                    // Text that does not parse as a number leaves the switch, so the comparison
                    // falls back to the string form below instead of failing.
                    break;
                }
            case BLOB:
            case BINARY:
                // Byte arrays are compared by content. If either side is not a byte[], the code
                // falls through to the string comparison.
                if (first instanceof byte[] && second instanceof byte[]) {
                    return Arrays.equals((byte[]) first, (byte[]) second);
                }
                break;
            default:
                break;
        }
        // This covers every other type and the fallbacks above. For a TEXT attribute, for example,
        // the Integer 1 and the String "1" are equal.
        return String.valueOf(first).equals(String.valueOf(second));
    }

    private static BigDecimal toNumber(Object value) {
        // The trim lets " 5 " parse. Text such as "abc", and a Double whose toString is "NaN",
        // throw NumberFormatException, which compareValues catches.
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * @return The code of the action that a deferred or untracked action stands for: update; other codes as given.
     */
    public static int getBaseORMActionFromRecordActionCode(int actionCode) {
        // The three deferred and untracked variants all map to the update code. Every other code,
        // including unknown ones, is returned unchanged.
        if (actionCode == SDKObjectRecordAction.deferredupdate.getActionCode()
                || actionCode == SDKObjectRecordAction.dontTrackIntermediateUpdates.getActionCode()
                || actionCode == SDKObjectRecordAction.deferredAndDontTrackIntermediateUpdates.getActionCode()) {
            return SDKObjectRecordAction.update.getActionCode();
        }
        return actionCode;
    }
}
