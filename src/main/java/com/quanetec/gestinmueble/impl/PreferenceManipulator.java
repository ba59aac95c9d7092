/*
 * Keeps the selected printer's MAC address and type in two SharedPreferences files, each holding
 * one key of the same name, and rebuilds a PrinterDevice from them.
 */
package com.quanetec.gestinmueble.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanetec.gestinmueble.enums.PrinterType;
import com.quanetec.gestinmueble.models.PrinterDevice;

public class PreferenceManipulator {

    public PrinterDevice getPrinterInPreference(Context mContext) {

        SharedPreferences sharedPref = mContext.getSharedPreferences("MACAddress", Context.MODE_PRIVATE);
        SharedPreferences printerPrefs = mContext.getSharedPreferences("PrinterType", Context.MODE_PRIVATE);
        if((sharedPref != null && printerPrefs != null)) {
            PrinterDevice result = new PrinterDevice();
            result.setMacAddress(sharedPref.getString("MACAddress", null));
            // The type is CPCL only when the stored text equals "CPCL" ignoring case; anything
            // else, including nothing saved, gives ESCPOS. The MAC address is null until one is
            // saved.
            result.setType(printerPrefs.getString("PrinterType", "").equalsIgnoreCase("CPCL")
                    ? PrinterType.CPCL : PrinterType.ESCPOS);

            return result;
        }

        return null;
    }


    public void saveMacAddressPreference(Context mContext, String macAddress, PrinterType printerType) {
        SharedPreferences preference = mContext.getSharedPreferences("MACAddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("MACAddress", macAddress);
        editor.apply();
        editor.commit();

        preference = mContext.getSharedPreferences("PrinterType", Context.MODE_PRIVATE);
        editor = preference.edit();
        // printerType.getName() must produce "CPCL" for a CPCL printer to be read back as CPCL.
        editor.putString("PrinterType", printerType.getName());
        editor.apply();
        editor.commit();
    }




}
