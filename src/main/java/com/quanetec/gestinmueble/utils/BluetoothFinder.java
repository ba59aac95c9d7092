/*
 * Scans for nearby Bluetooth devices and bonds them, turning system broadcasts into callbacks. The
 * single receiver handles two actions: a found device goes to each callback's OnDeviceFound, and a
 * bond change that reaches BOND_BONDED goes through paired. pairDevice also calls paired directly
 * for devices already bonded. Callbacks must be added before broadcasts arrive, and the receiver
 * acts only once its owner has registered it.
 */
package com.quanetec.gestinmueble.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Scans for Bluetooth devices and bonds them. The owner registers getReceiver() for
 * BluetoothDevice.ACTION_FOUND and ACTION_BOND_STATE_CHANGED; found and newly paired devices are
 * handed to every callback.
 */
public class BluetoothFinder {

    public interface CallBack {
        void OnDeviceFound(BluetoothDevice device);

        void OnDevicePaired(BluetoothDevice device);
    }

    /**
     * Callbacks are never removed and are called in the order they were added; adding the same one
     * twice calls it twice.
     */
    private final ArrayList<CallBack> callBacks = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts without a device extra are dropped before the action is checked, so
            // neither callback ever sees a null device.
            if (device == null) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                for (CallBack callBack : callBacks) {
                    callBack.OnDeviceFound(device);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED) {
                paired(device);
            }
        }
    };

    /** The activity registers getReceiver(); the finder itself needs nothing of it. */
    public BluetoothFinder(Activity activity) {
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public void addCallBack(CallBack callBack) {
        callBacks.add(callBack);
    }

    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A discovery already running is cancelled first, so startDiscovery begins a fresh scan.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    public void stopScan() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    /**
     * Bonds the device with that address; the bond broadcast then reports it as paired. A device
     * bonded already is reported at once, as no broadcast will come for it.
     */
    public void pairDevice(String macAddress) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            paired(device);
        } else {
            device.createBond();
        }
    }

    private void paired(BluetoothDevice device) {
        for (CallBack callBack : callBacks) {
            callBack.OnDevicePaired(device);
        }
    }
}
