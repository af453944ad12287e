package com.neovisionaries.ws.client;

/**
 * Errors that a {@link WebSocketException} carries.
 */
public enum WebSocketError {
    /**
     * The server failed the SSL pinning check.
     */
    NETWORK_SECURITY_ERROR
}
