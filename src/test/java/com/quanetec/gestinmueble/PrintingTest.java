/*
 * Tests the receipt printing path end to end under Robolectric: the page's printAPP call, the
 * printer picker dialog, and the payment dialog with its PDF share. Printers are Robolectric's
 * shadow Bluetooth devices. TestSupport.listenToPrinter collects what the app writes to the
 * printer socket on a background thread, and waitUntil runs the main looper until the expected
 * text arrives, since printing completes asynchronously. Bluetooth state, granted location and the
 * saved printer are arranged per test through readyToPrint and PreferenceManipulator.
 */
package com.quanetec.gestinmueble;

import static com.quanetec.gestinmueble.TestSupport.MAC;
import static com.quanetec.gestinmueble.TestSupport.PAYMENT;
import static com.quanetec.gestinmueble.TestSupport.android;
import static com.quanetec.gestinmueble.TestSupport.listenToPrinter;
import static com.quanetec.gestinmueble.TestSupport.printer;
import static com.quanetec.gestinmueble.TestSupport.readyToPrint;
import static com.quanetec.gestinmueble.TestSupport.start;
import static com.quanetec.gestinmueble.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetec.gestinmueble.enums.PrinterType;
import com.quanetec.gestinmueble.impl.DialogPrint;
import com.quanetec.gestinmueble.impl.DialogSelectPrint;
import com.quanetec.gestinmueble.impl.PreferenceManipulator;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    @Test
    public void printAppPrintsTheReceiptOnTheSavedPrinter() throws Exception {
        MainActivity activity = start();
        readyToPrint(activity, PrinterType.ESCPOS);
        StringBuffer printed = listenToPrinter();

        android(activity).printAPP(PAYMENT);

        // The signature line is the last text expected, so once it arrives the whole receipt has
        // been received.
        waitUntil(() -> printed.toString().contains("FIRMA RESPONSABLE"));
        String receipt = printed.toString();
        // Lines end with CRLF; the header carries the company name, the address and both phones
        // joined by a slash.
        assertTrue(receipt.startsWith("Inmobiliaria Sol\r\nCalle 1, Santiago\r\nTel: 809-555-0101 / 809-555-0102\r\n"));
        // The receipt number joins pagId and preId with a dash: pagId 5 and preId 12 give 5-12.
        assertTrue(receipt.contains("NO.: 5-12\r\nFECHA: 01/12/2026\r\n"));
        assertTrue(receipt.contains("RECIBIMOS DE: Ana Perez\r\nLA SUMA DE: 1,500.00\r\n"));
        // The amount lines follow the order of genFormatoRecibo in PAYMENT: capital, interes,
        // descuento, mora.
        assertTrue(receipt.contains("CAPITAL PAGADO: 1,000.00\r\nINTERES PAGADO: 400.00\r\nDESCUENTO: 50.00\r\nMORA / CARGOS: 100.00\r\n"));
        // The format list in PAYMENT has no pending entry, and the receipt shows none.
        assertFalse(receipt.contains("PENDIENTE"));
    }

    @Test
    public void printAppStopsOnMissingOrBadDataAndWithoutBluetooth() throws Exception {
        MainActivity activity = start();
        readyToPrint(activity, PrinterType.ESCPOS);
        // An empty payment string does nothing at all: no toast, no dialog and no started
        // activity.
        android(activity).printAPP("");
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Truncated JSON ends in an internal-error toast.
        android(activity).printAPP("{cliente:");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Interno: "));

        // With Bluetooth reported unsupported, the no-Bluetooth toast appears even though a
        // printer is saved.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        android(activity).printAPP(PAYMENT);
        assertEquals("Bluetooth no encontrado!.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printAppAsksForBluetoothLocationOrAPrinterWhenMissing() throws Exception {
        MainActivity activity = start();
        // Without readyToPrint, Bluetooth is off and location is not granted, so one call both
        // asks to enable Bluetooth and requests location with code 0, and no picker opens.
        android(activity).printAPP(PAYMENT);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        // With Bluetooth on and location granted but no saved printer, the picker opens instead.
        readyToPrint(activity, null);
        android(activity).printAPP(PAYMENT);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPrint);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedConnectionOffersToPickAnotherPrinter() throws Exception {
        MainActivity activity = start();
        readyToPrint(activity, PrinterType.ESCPOS);
        // printerOff makes connecting to the saved printer's socket throw, so the print attempt
        // fails.
        printerOff();

        android(activity).printAPP(PAYMENT);

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Se produjo un error al intentar conectar"));
        // Accepting the connection-error alert opens the picker once the main looper has run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPrint);
    }

    @Test
    public void pickerListsNamedDevicesOncePairsTestPrintsAndSavesTheChosenOne() throws Exception {
        MainActivity activity = start();
        readyToPrint(activity, null);
        android(activity).printAPP(PAYMENT);
        DialogSelectPrint picker = (DialogSelectPrint) ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.listView);
        // A device with no name set, used to show that unnamed devices are left out of the list.
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer()).setName("Impresora Sala");
        found(activity, printer());
        // The same printer found twice still gives one list entry.
        found(activity, printer());
        found(activity, unnamed);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Impresora Sala", list.getAdapter().getItem(0).toString());

        picker.findViewById(R.id.btnAceptar).performClick();
        // Accepting with nothing checked shows an alert rather than printing.
        assertEquals("Debes seleccionar una impresora de la lista!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        picker.findViewById(R.id.btnRefresh).performClick();
        // Refresh empties the list before a new scan.
        assertEquals(0, list.getAdapter().getCount());
        found(activity, printer());
        list.setItemChecked(0, true);
        StringBuffer printed = listenToPrinter();
        picker.findViewById(R.id.btnAceptar).performClick();
        // The printer is not bonded yet, so accepting starts bonding and saves nothing until the
        // bond broadcast below arrives.
        assertNull(new PreferenceManipulator().getPrinterInPreference(activity).getMacAddress());
        // Simulates the system's bond broadcast; only after it do the test print and the save
        // happen.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));

        waitUntil(() -> !picker.isShowing());
        // The test page pads its lines with spaces to centre them.
        assertTrue(printed.toString().startsWith("   IMPRESORA CONFIGURADA CORRECTAMENTE\r\n          GestInmueble\r\n"));
        assertEquals(MAC, new PreferenceManipulator().getPrinterInPreference(activity).getMacAddress());
        // ESC/POS is the type saved for a printer chosen here.
        assertEquals(PrinterType.ESCPOS, new PreferenceManipulator().getPrinterInPreference(activity).getType());
    }

    @Test
    public void pickerShowsAFailedTestPrintOfAPairedPrinterAndSavesNothing() throws Exception {
        MainActivity activity = start();
        readyToPrint(activity, null);
        DialogSelectPrint picker = new DialogSelectPrint(activity);
        picker.show();
        shadowOf(printer()).setName("Impresora Sala");
        // The printer is already bonded, so accepting goes straight to the test print without
        // waiting for a bond broadcast.
        shadowOf(printer()).setBondState(BluetoothDevice.BOND_BONDED);
        printerOff();
        found(activity, printer());
        ((ListView) picker.findViewById(R.id.listView)).setItemChecked(0, true);

        picker.findViewById(R.id.btnAceptar).performClick();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The error alert names the printer's MAC, the picker stays open for another choice and no
        // printer is saved.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(MAC));
        assertTrue(picker.isShowing());
        assertNull(new PreferenceManipulator().getPrinterInPreference(activity).getMacAddress());
    }

    @Test
    public void paymentDialogShowsThePaymentAndSharesItAsAPdf() throws Exception {
        MainActivity activity = start();
        DialogPrint dialog = new DialogPrint(activity, new JSONObject(PAYMENT));
        dialog.show();
        assertEquals("Ana Perez", ((TextView) dialog.findViewById(R.id.tvCliente)).getText().toString());
        assertEquals("Cuota 3", ((TextView) dialog.findViewById(R.id.tvCuota)).getText().toString());
        assertEquals("1,500.00", ((TextView) dialog.findViewById(R.id.tvMonto)).getText().toString());
        assertEquals("01/12/2026", ((TextView) dialog.findViewById(R.id.tvFecha)).getText().toString());
        // The version line uses the manifest's version name.
        assertEquals("VERSIÓN 2.5", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());

        // Robolectric's package state is edited in place: the permission entry is renamed to
        // withhold WRITE_EXTERNAL_STORAGE and restored afterwards.
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        int write = Arrays.asList(app.requestedPermissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.requestedPermissions[write] = "not granted"; // Robolectric grants every permission that the app asks for
        dialog.findViewById(R.id.btnShared).performClick();
        // Without write permission, the share starts nothing and requests write and read storage
        // permissions instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        app.requestedPermissions[write] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        dialog.findViewById(R.id.btnShared).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Recibo Pago Cuota 3", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", sent.getType());
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Voucher Pago GestInmueble.pdf"));
        // The written PDF is parsed with the lowagie reader to check that page one holds the
        // customer name in upper case and the late-charge line.
        PdfReader pdf = new PdfReader(new File(activity.getExternalFilesDir(null), "Voucher Pago GestInmueble.pdf").getPath());
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(text, text.contains("RECIBIMOS DE: ANA PEREZ") && text.contains("MORA / CARGOS: 100.00"));
    }

    @Test
    public void paymentDialogPrintsToTheSavedPrinterOrOpensThePicker() throws Exception {
        MainActivity activity = start();
        readyToPrint(activity, null);
        DialogPrint dialog = new DialogPrint(activity, new JSONObject(PAYMENT));
        dialog.show();
        dialog.findViewById(R.id.btnImprimir).performClick();
        // With no saved printer, the print button opens the picker; it is dismissed so the next
        // check starts clean.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof DialogSelectPrint);
        picker.dismiss();

        readyToPrint(activity, PrinterType.ESCPOS);
        StringBuffer printed = listenToPrinter();
        dialog.findViewById(R.id.btnImprimir).performClick();
        waitUntil(() -> printed.toString().contains("FIRMA RESPONSABLE"));
        assertTrue(printed.toString().startsWith("Inmobiliaria Sol\r\n"));

        dialog.findViewById(R.id.btnConfig).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPrint);
        // The configure button opens a new picker even though a printer is now saved.
        assertTrue(ShadowDialog.getLatestDialog() != picker);
        dialog.findViewById(R.id.imgViewClose).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The printer's socket refuses to connect. */
    private static void printerOff() throws IOException {
        BluetoothSocket socket = printer().createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setConnectException(new IOException("apagada"));
        socket.close();
    }

    private static void found(MainActivity activity, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to registered receivers before the test
        // looks at the list.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
