/*
 * Checked exception that carries a numeric code and a domain beside its message; the statement
 * builder throws it with 1001 and DatabaseError.
 */
package com.wellato.sdkcommons.Exceptions;

public class KNYDatabaseException extends Exception {

    private final int errorCode;
    private final String domain;

    public KNYDatabaseException(int errorCode, String domain, String message) {
        super(message);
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
