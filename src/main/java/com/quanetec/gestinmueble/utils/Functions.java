/*
 * Static helpers that ask the system to turn Bluetooth on and show simple alert dialogs; nothing
 * is kept between calls.
 */
package com.quanetec.gestinmueble.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Small UI helpers shared by the activity and the printer dialogs.
 */
public class Functions {

    /**
     * Asks the user to turn Bluetooth on; the answer comes back to the activity's onActivityResult.
     */
    public static void encenderBluetooth(Activity activity) {
        // The answer is tagged with request code 0.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    }

    /**
     * A yes/no question: yes runs the listener, no only closes the alert.
     */
    public static void showInfoAlert(String message, Context context, DialogInterface.OnClickListener onYes) {
        // show builds and displays the dialog at once, so the context has to be one that can host
        // a window, such as an activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Sí", onYes)
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Shows a titled error alert whose OK button only dismisses it; the caller gets no callback.
     */
    public static void showErrorAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
