/*
 * Holds the checksum that a record was built with. SDKObjectRecord sets it, and it may be null.
 */
package sync.kony.com.syncv2library.Android.GenericObject;

public class SDKObjectRecordMetadata {

    private final String checkSum;

    public SDKObjectRecordMetadata(String checkSum) {
        this.checkSum = checkSum;
    }

    public String getCheckSum() {
        return checkSum;
    }
}
