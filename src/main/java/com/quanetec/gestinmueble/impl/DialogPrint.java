/*
 * Shows a payment receipt dialog filled from a JSON object and offers three actions: share it as a
 * PDF by email, print it over Bluetooth, or choose a printer. The constructor stores the data and
 * owner activity, onCreate inflates the layout, and Init wires the buttons and fills the client,
 * concept, amount and date fields. Printing reads the saved printer from preferences. When that
 * printer has no MAC address it opens DialogSelectPrint instead; otherwise PrinterManager prints
 * the receipt on a worker thread. Sharing needs write-storage permission and builds a PDF from the
 * same JSON plus company and payment fields.
 */
package com.quanetec.gestinmueble.impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lowagie.text.Element;
import com.quanetec.gestinmueble.R;
import com.quanetec.gestinmueble.models.PrinterDevice;
import com.quanetec.gestinmueble.utils.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogPrint extends Dialog implements View.OnClickListener {

    JSONObject data;
    Activity context;
    TextView tvCliente, tvCuota, tvMonto, tvFecha;

    /**
     * The owner activity is kept both as context and as owner, because later calls use
     * getOwnerActivity for permission requests and child dialogs.
     */
    public DialogPrint(Activity activity, JSONObject data) throws JSONException {
        super(activity);
        this.context = activity;
        setOwnerActivity(this.context);
        this.data = data;
        if(data == null){
            Toast.makeText(getContext(), "No se encontraron datos para cargar.", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_print);
        // Width is set after the content view so the dialog fills the screen horizontally and only
        // grows as tall as its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Init();
    }

    void Init(){
        setCancelable(true);

        try {
            // Listeners are bound before the JSON reads, so a missing key still leaves every
            // button working; only the text fields after the failing key stay empty.
            findViewById(R.id.btnShared).setOnClickListener(this);
            findViewById(R.id.btnImprimir).setOnClickListener(this);
            findViewById(R.id.btnConfig).setOnClickListener(this);
            findViewById(R.id.imgViewClose).setOnClickListener(this);
            tvCliente = findViewById(R.id.tvCliente);       tvCliente.setText(data.getString("cliente"));
            tvCuota = findViewById(R.id.tvCuota);           tvCuota.setText(data.getString("pagConcepto"));
            tvMonto = findViewById(R.id.tvMonto);           tvMonto.setText(data.getString("pagTotal"));
            tvFecha = findViewById(R.id.tvFecha);           tvFecha.setText(data.getString("pagFecha"));
            ((TextView)findViewById(R.id.tvVersion)).setText("VERSIÓN 2.5");
        } catch (JSONException e) {
            Log.e("Dialog", e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        try{
            switch (view.getId()){
                case R.id.btnShared:
                    // Without the permission, this tap only asks for it and does not share, so the
                    // user has to tap again once it is granted.
                    if(context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
                        shared(data);
                    else
                        ActivityCompat.requestPermissions(getOwnerActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    break;
                case R.id.btnImprimir:
                    // Any exception thrown here on the UI thread, including one from the Bluetooth
                    // adapter, goes to the catch below and is shown in an alert.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if(adapter.isDiscovering()) adapter.cancelDiscovery();
                    if(!adapter.isEnabled()) Functions.encenderBluetooth(getOwnerActivity());
                    else adapter.startDiscovery();

                    // A saved printer with a null MAC address means none has been configured yet,
                    // so the user is sent to the selection dialog and nothing is printed.
                    final PrinterDevice printer = (new PreferenceManipulator()).getPrinterInPreference(getContext());
                    if(printer.getMacAddress() == null) {
                        showDialogConfigPrinter();
                        return;
                    }

                    // Printing runs off the UI thread because it talks to the printer over
                    // Bluetooth. Failures are logged and shown to the user on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PrinterManager printerManager = new PrinterManager(printer);
                                // Exceptions thrown on this worker thread never reach the outer
                                // catch in onClick; this inner catch is their only handler.
                                printerManager.ImprimirFormato1(data);
                            } catch (final Exception e) {
                                e.printStackTrace();
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Functions.showErrorAlert(e.getMessage(), context);
                                    }
                                });
                            }
                        }
                    }).start();

                    break;
                case R.id.btnConfig:
                    showDialogConfigPrinter();
                    break;
                case R.id.imgViewClose: dismiss(); break;
            }
        } catch (Exception e) {
            // Reports failures from the synchronous button paths, such as JSON reads or PDF
            // creation in shared, as a simple alert with one OK button.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setMessage("Error " + e.getMessage());
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds the receipt as a sequence of DrawText calls. The bold and Justification fields apply
     * to every later call until they are reset, so each change is undone right after the line that
     * needs it. Any missing JSON key throws JSONException, which reaches the alert in onClick.
     */
    private void shared(JSONObject data) throws Exception{

        // Optional lines are chosen by substring; "capitalRestante" is taken out before looking for
        // "capital". For example, formato "capitalRestante,mora" prints MORA / CARGOS and CAPITAL
        // PENDIENTE.
        String formato = data.getString("genFormatoRecibo");

        /* create PDF */
        PDF pdf = new PDF("Voucher Pago GestInmueble", context);

        pdf.DrawText();
        pdf.bold = true;
        pdf.DrawText(data.getString("genEmpresaNombre"));
        pdf.bold = false;
        pdf.DrawText(data.getString("genEmpresaDireccion"));
        pdf.DrawText("Tel: " + data.getString("genEmpresaTelefono") + " / " + data.getString("genEmpresaTelefono2"));
        pdf.DrawText();
        pdf.bold = true;
        pdf.Justification = Element.ALIGN_CENTER;
        pdf.DrawText("R E C I B O   D E   P A G O");
        pdf.Justification = Element.ALIGN_LEFT;
        pdf.bold = false;
        pdf.DrawText();
        pdf.DrawText("RECIBO NO.: " + data.getString("preId") + "-" + data.getString("pagId"));
        pdf.DrawText("FECHA: " + data.getString("pagFecha"));
        pdf.DrawText();
        pdf.DrawText("RECIBIMOS DE: " + data.getString("cliente").toUpperCase());
        pdf.DrawText("LA SUMA DE: " + data.getString("pagTotal"));
        pdf.DrawText();
        pdf.DrawText("POR CONCEPTO DE: " + data.getString("pagConcepto"));
        pdf.DrawText("-----------------------------------------------------------------------------------");
        pdf.DrawText("FORMA DE PAGO: " + data.getString("pagFormaPagoString").toUpperCase());
        // With formato "capital,capitalRestante", both CAPITAL PAGADO and CAPITAL PENDIENTE print,
        // because "capital" is still found after "capitalRestante" is removed.
        if (formato.replace("capitalRestante", "").contains("capital")) pdf.DrawText("CAPITAL PAGADO: " + data.getString("pagCapital"));
        if (formato.contains("interes")) pdf.DrawText("INTERÉS PAGADO: " + data.getString("pagInteres"));
        if (formato.contains("descuento")) pdf.DrawText("DESCUENTO: " + data.getString("pagDescuento"));
        if (formato.contains("mora")) pdf.DrawText("MORA / CARGOS: " + data.getString("pagMora"));
        if (formato.contains("capitalRestante")) pdf.DrawText("CAPITAL PENDIENTE: " + data.getString("pagNuevoCapital"));
        if (formato.contains("balancePendiente")) pdf.DrawText("BALANCE PENDIENTE: " + data.getString("pagBalance"));
        // Bold is switched on only for the next-payment line and switched off again at once, so
        // the lines after it stay regular.
        if (formato.contains("proximoPago")) { pdf.bold = true; pdf.DrawText("PRÓXIMO PAGO: " + data.getString("pagFechaProximoPago")); pdf.bold = false; }
        pdf.DrawText();
        pdf.Justification = Element.ALIGN_CENTER;
        pdf.DrawText("___________________________________"); pdf.DrawText("FIRMA RESPONSABLE");
        pdf.Justification = Element.ALIGN_LEFT;


        // The email is sent only when Crear reports success; otherwise nothing happens and no
        // error is shown.
        if(pdf.Crear()) pdf.SendEmail(context, "Recibo Pago "+ data.getString("pagConcepto"));
    }

    /**
     * The selection dialog is owned by the same activity, which it needs for registering its
     * Bluetooth receiver.
     */
    private void showDialogConfigPrinter(){
        new DialogSelectPrint(getOwnerActivity()).show();
    }

}
