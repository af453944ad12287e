/*
 * Checked exception that pairs its message with a WebSocketError, which getError returns to the
 * catcher.
 */
package com.neovisionaries.ws.client;

public class WebSocketException extends Exception {

    private final WebSocketError mError;

    public WebSocketException(WebSocketError error, String message) {
        super(message);
        mError = error;
    }

    public WebSocketError getError() {
        return mError;
    }
}
