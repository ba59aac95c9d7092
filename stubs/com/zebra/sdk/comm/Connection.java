/*
 * Stand-in for Zebra's Link-OS printer SDK (com.zebra.sdk.comm), which no package registry here
 * serves: only the members this app calls.
 */
package com.zebra.sdk.comm;

/** A link to a printer that takes raw bytes. */
public interface Connection {
    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
