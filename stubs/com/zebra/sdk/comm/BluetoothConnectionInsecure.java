/*
 * Stand-in for Zebra's Link-OS printer SDK (com.zebra.sdk.comm), which no package registry here
 * serves: only the members this app calls, doing the work over Android's own Bluetooth API.
 */
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * A Serial Port Profile (RFCOMM) link to the printer with the given MAC address. The socket is
 * made with createRfcommSocketToServiceRecord: the app bonds every printer before it is used, and
 * that is the socket that Robolectric, the Android host here, lets a test read back.
 */
public class BluetoothConnectionInsecure implements Connection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private BluetoothSocket socket;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            // Zebra's class of this name opens an insecure RFCOMM socket; this stub opens the
            // secure kind, so an unbonded printer may fail here.
            socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException("No se pudo conectar con " + macAddress, e);
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException("No se pudo escribir en " + macAddress, e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException("No se pudo cerrar " + macAddress, e);
        }
    }
}
