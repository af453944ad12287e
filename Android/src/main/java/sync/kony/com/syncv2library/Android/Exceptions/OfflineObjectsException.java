/*
 * Carries a numeric error code and a domain alongside the message and an optional cause. The ORM
 * managers and the database helper throw it with codes such as 2301 or 2308, under the domain
 * OfflineObjectsError.
 */
package sync.kony.com.syncv2library.Android.Exceptions;

public class OfflineObjectsException extends Exception {

    private final int errorCode;
    private final String domain;

    public OfflineObjectsException(int errorCode, String domain, String message) {
        this(errorCode, domain, message, null);
    }

    public OfflineObjectsException(int errorCode, String domain, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.domain = domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDomain() {
        return domain;
    }
}
