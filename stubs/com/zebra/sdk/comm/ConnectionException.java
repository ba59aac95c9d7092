/*
 * Stand-in for Zebra's Link-OS printer SDK (com.zebra.sdk.comm), which no package registry here
 * serves: only the members this app calls.
 */
package com.zebra.sdk.comm;

/** A printer connection that could not be opened, written or closed. */
public class ConnectionException extends Exception {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
