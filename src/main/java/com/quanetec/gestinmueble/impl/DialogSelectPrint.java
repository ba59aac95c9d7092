/*
 * Lets the user choose a Bluetooth printer. A BluetoothFinder scans and reports found devices,
 * which are collected into a list backed by an ArrayAdapter. Tapping accept pairs with the checked
 * device. When pairing completes, a test print runs on a worker thread as ESCPOS, and only on
 * success are the MAC address and type saved and the dialog closed. The receiver is registered in
 * Init and unregistered in the dismiss listener, so each open dialog holds exactly one
 * registration.
 */
package com.quanetec.gestinmueble.impl;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.quanetec.gestinmueble.R;
import com.quanetec.gestinmueble.enums.PrinterType;
import com.quanetec.gestinmueble.models.PrinterDevice;
import com.quanetec.gestinmueble.utils.BluetoothFinder;
import com.quanetec.gestinmueble.utils.Functions;

import java.util.ArrayList;

public class DialogSelectPrint extends Dialog implements View.OnClickListener {

    private ArrayList<PrinterDevice> dataSource;
    private RadioGroup groupTipoImpresora;
    private BluetoothFinder bluetoothFinder;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so this dialog
     * must be created on a looper thread such as the UI thread.
     */
    private Handler handler;

    ListView listView;

    ArrayAdapter<PrinterDevice> itemsAdapter;

    public DialogSelectPrint(Activity activity) {
        super(activity);
        setOwnerActivity(activity);

        // refreshes the list on the UI thread when a device is found
        handler = new Handler(){
            @Override public void handleMessage(Message msg) {
                itemsAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_print);
        // The list must exist before Init, because both the adapter and the device-found callback
        // use it.
        dataSource = new ArrayList<>();
        Init();
    }

    void Init(){
        findViewById(R.id.btnAceptar).setOnClickListener(this);
        findViewById(R.id.btnRefresh).setOnClickListener(this);

        bluetoothFinder = new BluetoothFinder(getOwnerActivity());

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        getOwnerActivity().registerReceiver(bluetoothFinder.getReceiver(), filter);

        bluetoothFinder.addCallBack(new BluetoothFinder.CallBack() {
            @Override
            public void OnDeviceFound(BluetoothDevice device) {
                PrinterDevice printer = new PrinterDevice();
                printer.setName(device.getName());
                printer.setMacAddress(device.getAddress());
                // Duplicates are filtered with ArrayList.contains, which compares by
                // PrinterDevice.equals; devices that report no name are skipped.
                if(!dataSource.contains(printer) && device.getName() != null){
                    dataSource.add(printer);
                    handler.sendMessage(handler.obtainMessage());
                }
            }

            @Override
            public void OnDevicePaired(final BluetoothDevice dev) {
                try{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PrinterDevice printer = new PrinterDevice();
                                printer.setMacAddress(dev.getAddress());
                                printer.setName(dev.getName());
                                printer.setType(PrinterType.ESCPOS);
                                PrinterManager printerManager = new PrinterManager(printer);
                                printerManager.testPrinter();

                                PreferenceManipulator preferenceManipulator = new PreferenceManipulator();
                                preferenceManipulator.saveMacAddressPreference(getContext(), dev.getAddress(), printer.getType());
                                dismiss();
                            }catch (final Exception e) {
                                getOwnerActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Functions.showErrorAlert(e.getMessage(), getOwnerActivity());
                                    }
                                });
                            }
                        }
                    }).start();

                }catch (Exception ex) {
                    Functions.showErrorAlert(ex.getMessage(), getContext());
                }
            }
        });

        // Stopping the scan and unregistering the receiver here pairs with the registration above,
        // for every way the dialog can close.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bluetoothFinder.stopScan();
                getOwnerActivity().unregisterReceiver(bluetoothFinder.getReceiver());
            }
        });

        bluetoothFinder.startScan();

        setCancelable(true);

        itemsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, dataSource);
        listView = findViewById(R.id.listView);
        listView.setAdapter(itemsAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnAceptar:
                // getCheckedItemPosition returns INVALID_POSITION when no row is checked, so
                // accept does nothing beyond the error alert until a row is chosen.
                if(listView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
                    Functions.showErrorAlert("Debes seleccionar una impresora de la lista!", getContext());
                    return;
                }

                // Pairing is asynchronous; the outcome arrives later through OnDevicePaired via
                // the bond-state broadcast registered in Init.
                bluetoothFinder.pairDevice(itemsAdapter.getItem(listView.getCheckedItemPosition()).getMacAddress());
                break;

            case R.id.btnRefresh:
                // The list is cleared and the adapter notified before rescanning, so devices from
                // the previous scan disappear and only newly found ones are listed.
                dataSource.clear();
                itemsAdapter.notifyDataSetChanged();
                bluetoothFinder.startScan();
                break;
        }
    }
}
