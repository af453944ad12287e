/*
 * Describes one column of an object: its name, data type and length, whether it is
 * auto-incremented or nullable, and an optional SQL default. ObjectMetadata keys its attributes by
 * this name, and getBinaryAttributes picks those of BLOB or BINARY type.
 */
package sync.kony.com.syncv2library.Android.ObjectModel;

import com.wellato.sdkcommons.Database.Contants.ObjectAttributeDataType;

public class ObjectAttribute {

    /**
     * Also serves as the key in record data maps and in ObjectMetadata's attribute map, so it must
     * match the column name exactly.
     */
    private final String name;
    private final ObjectAttributeDataType dataType;
    private final int length;
    private final boolean autoIncremented;
    private final boolean nullable;
    private final String defaultValue;

    /**
     * @param length       The column's length; 0 for none.
     * @param defaultValue The column's default, as SQL; null for none.
     */
    public ObjectAttribute(String name, ObjectAttributeDataType dataType, int length, boolean autoIncremented,
                           boolean nullable, String defaultValue) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.autoIncremented = autoIncremented;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public ObjectAttributeDataType getDataType() {
        return dataType;
    }

    public int getLength() {
        return length;
    }

    public boolean isAutoIncremented() {
        return autoIncremented;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
