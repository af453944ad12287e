/*
 * Reads flags and the primaryKeys entry from an options map, where a missing key means the default
 * and a present key must have the expected type.
 */
package sync.kony.com.syncv2library.Android.Utils;

import java.util.Map;

import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;

public class OptionsHelper {

    public static boolean skipValidation(Map<String, Object> options) {
        // If the key is absent or mapped to null, the result is false.
        return getOptionValueOrDefaultForGivenKey(options, "skipValidation", false);
    }

    /**
     * @return true when the options' "primaryKeys" is a non-empty map.
     * @throws OfflineObjectsException 2304 otherwise.
     */
    public static boolean arePrimaryKeysSentInOptionsValid(Map<String, Object> options) throws OfflineObjectsException {
        // A null options map throws NullPointerException here and does not produce the 2304 error.
        Object primaryKeys = options.get("primaryKeys");
        // instanceof is false for null, so a missing key, an empty map and a non-map value all
        // reach the throw.
        if (primaryKeys instanceof Map && !((Map<?, ?>) primaryKeys).isEmpty()) {
            return true;
        }
        throw new OfflineObjectsException(2304, "OfflineObjectsError",
                String.format("%s: %s", "Invalid options", "primaryKeys must be a non-empty map"));
    }

    public static boolean getOptionValueOrDefaultForGivenKey(Map<String, Object> options, String key, boolean defaultValue) {
        Object value = options.get(key);
        // A present value that is not a Boolean, such as the string "yes", throws
        // ClassCastException from the cast.
        return value == null ? defaultValue : (Boolean) value;
    }
}
