/*
 * Checked exception with only a message; verifySSLPublicKeyPins throws it when verification fails.
 */
package com.wellato.sdkcommons.Exceptions;

public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }
}
