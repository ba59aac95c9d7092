/*
 * Builds a print job as a text buffer in either ESC/POS or CPCL form and sends it over Bluetooth
 * with the Zebra SDK to a printer chosen by MAC address. Draw calls append to Document using the
 * Bold, textAlign and Font fields in effect at call time, and CPCL lines also move DocumentY down
 * one LineHeight. print() adds the CPCL header sized from DocumentY, writes the buffer and closes
 * the connection. It then clears both fields whether or not sending succeeded, so each job holds
 * only what was drawn since the last print.
 */
package com.quanetec.gestinmueble.impl;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.quanetec.gestinmueble.enums.PrinterFont;
import com.quanetec.gestinmueble.enums.PrinterType;
import com.quanetec.gestinmueble.enums.TextAlign;
import com.quanetec.gestinmueble.models.PrinterDevice;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import org.json.JSONObject;

public class PrinterManager {
    /**
     * PageWidth is 3 × 192 = 576.
     */
    private static final int pulgadaCPCL = 192;
    private static final int LineHeight = 20;

    private String Document = "";
    /**
     * Starts one line down and grows by LineHeight for each CPCL text or line, e.g. it is 220
     * after 10 lines. Each job starts again from here.
     */
    private int DocumentY = LineHeight;// Sirve para ir moviendo la posicion de Y para CPCL
    private int PageWidth;
    private PrinterDevice printer;

    /**
     * Package-private so classes in this package, such as Formato, set them between draw calls;
     * only the CPCL branches read them.
     */
    TextAlign textAlign = TextAlign.LEFT;
    boolean Bold;
    PrinterFont Font = PrinterFont.BODY;


    public PrinterManager(PrinterDevice printer) {
        this.printer = printer;
        PageWidth = 3 * pulgadaCPCL;//3 pulgadas de ancho
    }

    /**
     * Throws before connecting when Bluetooth is missing or off, or when the printer or its MAC
     * address is null or blank; each check throws a plain Exception with a Spanish message.
     */
    public void print() throws Exception, ConnectionException {
        Connection connection = null;

        try {
            if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new Exception("Debes encender el Bluetooth de tu dispositivo!");
            }
            if (printer == null || printer.getMacAddress() == null || printer.getMacAddress().trim().isEmpty()) {
                throw new Exception("No tienes ninguna impresora configurada");
            }

            if (printer.getType() == PrinterType.CPCL) {
                // The header is prepended and PRINT appended around the drawn commands; ESC/POS
                // buffers are sent unchanged.
                Document = "! 0 200 200 " + "@PAPERSIZE@ @COPIAS@ \r\n" +
                        "ON-FEED IGNORE\r\n" +
                        "! U1 PW @PageWidth@\r\n" +
                        Document + "PRINT\r\n";
                // Paper height is DocumentY plus 60, e.g. 10 drawn lines leave DocumentY at 220,
                // giving 280.
                Document = Document.replace("@PAPERSIZE@", String.valueOf(DocumentY + 60));
                Document = Document.replace("@COPIAS@", "1");// solo se aceptara imprimir una copia
                Document = Document.replace("@PageWidth@", String.valueOf(PageWidth));
            }

            connection = new BluetoothConnectionInsecure(printer.getMacAddress());
            // Looper.prepare() throws if the calling thread already has a Looper, so print() must
            // run on a thread that has none, not the main thread.
            Looper.prepare();
            connection.open();
            connection.write(Document.getBytes());
            // Blocks for 1.5 s after the write before the connection is closed.
            Thread.sleep(1500);
        } catch (Throwable e) {
            // La conexion solo se cierra si llego a crearse; el error siempre se relanza
            if (connection != null) {
                connection.close();
                Looper.myLooper().quit();
            }
            // Clearing before rethrowing means a failed job is discarded, not resent with the next
            // one.
            this.clear();
            throw e;
        }

        connection.close();
        Looper.myLooper().quit();
        this.clear();
    }

    private void clear() {
        Document = "";
        DocumentY = LineHeight;
    }

    /**
     * Splits text into chunks of maxCaracteresPorLinea characters, each drawn as its own line: 70
     * characters with a limit of 32 give 0–32, 32–64 and 64–70. The limit must be positive, and
     * null text draws nothing.
     */
    protected void DrawText(String text, int maxCaracteresPorLinea) {
        if (text == null) {
            return;
        }
        int tamano = text.length(); //Obtengo la cantidad de caracteres que tiene el texto

        if (tamano > maxCaracteresPorLinea) {
            int inicio = 0;
            int limite = maxCaracteresPorLinea;

            while (limite < tamano) {
                String textoNuevo = text.substring(inicio, limite); //recorto la palabra desde inicio hasta limite
                DrawText(textoNuevo);
                inicio = limite;
                limite += maxCaracteresPorLinea;
            }

            // The loop stops before the last chunk, e.g. 64 characters with a limit of 32 draw
            // 0–32 in the loop and 32–64 here.
            if (inicio != tamano) {
                String textoNuevo = text.substring(inicio); // recorto la palabra desde inicio hasta el final
                DrawText(textoNuevo);
            }
        } else {
//            Función que escribe una linea de texto
            DrawText(text);
        }

    }

    /**
     * ESC/POS lines are plain text ending in CRLF. The CPCL branch emits bold, alignment and a
     * TEXT command, each on its own line, positioned at the current DocumentY, then advances it.
     */
    public void DrawText(String text) {
        if (printer.getType() == PrinterType.ESCPOS) {
            Document = Document + text + "\r\n";
        } else {
            String bold = Bold ? "SETBOLD 1\r\n" : "SETBOLD 0\r\n";
            // The x position is fixed at 3 and y is DocumentY, so the third CPCL line lands at y
            // 60.
            Document = Document + bold + textAlign.getName() + "\r\n" + "TEXT " + Font.getFontName() + " " + Font.getFontSize() + " 3 " + DocumentY + " " + text + "\r\n";

            DocumentY += LineHeight;
        }

    }


    void DrawLine() {
        if(printer.getType() == PrinterType.CPCL) {
            Document = Document + "LINE 2 " + (DocumentY + 3) + " " + (PageWidth - 3) + " " + (DocumentY + 3) + " 2" + "\r\n";
            DocumentY += LineHeight;
        } else {
            // The ESC/POS branch draws a row of underscores as a text line instead of a line
            // command.
            this.DrawText("_______________________________________________");
        }
    }

    public void testPrinter() throws Exception {
        textAlign = TextAlign.CENTER;
        Bold = true;
        this.DrawText("   IMPRESORA CONFIGURADA CORRECTAMENTE");
        this.DrawText("          GestInmueble");

        Bold = false;
        textAlign = TextAlign.RIGHT;
        this.DrawLine();
        this.DrawText("");
        this.DrawText("");

        this.print();
    }

    /**
     * Each getString throws a JSONException when its key is missing, and then print() is never
     * reached. genFormatoRecibo is searched for keywords that switch on the optional lines below.
     */
    public void ImprimirFormato1(JSONObject jsonObject) throws Exception, ConnectionException {
        String formato = jsonObject.getString("genFormatoRecibo");
        textAlign = TextAlign.CENTER;
        Bold = true;
        this.DrawText(jsonObject.getString("genEmpresaNombre"));

        Bold = false;
        this.DrawText(jsonObject.getString("genEmpresaDireccion"));
        this.DrawText("Tel: " + jsonObject.getString("genEmpresaTelefono") + " / " + jsonObject.getString("genEmpresaTelefono2"));
        this.DrawText("");
        this.DrawText("     R E C I B O   D E   P A G O");
        this.DrawText("");

        this.DrawText("NO.: " + jsonObject.getString("pagId") + "-" + jsonObject.getString("preId"));
        this.DrawText("FECHA: " + jsonObject.getString("pagFecha"));
        this.DrawText("-------------------------------");

        textAlign = TextAlign.RIGHT;
        this.DrawText("RECIBIMOS DE: " + jsonObject.getString("cliente"));
        // Amounts may contain non-breaking spaces (U+00A0), which are replaced by ordinary spaces
        // before sending.
        this.DrawText("LA SUMA DE: " + jsonObject.getString("pagTotal").replace("\u00A0", " "));
        this.DrawText("-------------------------------");

        this.DrawText("POR CONCEPTO DE: " + jsonObject.getString("pagConcepto"));
        this.DrawText("-------------------------------");

        this.DrawText("FORMA DE PAGO: " + jsonObject.getString("pagFormaPagoString"));
        // "capitalRestante" is taken out first, so only "capital" itself turns this line on.
        if (formato.replace("capitalRestante", "").contains("capital")){
            this.DrawText("CAPITAL PAGADO: " + jsonObject.getString("pagCapital").replace("\u00A0", " "));
        }
        if (formato.contains("interes")){
            this.DrawText("INTERES PAGADO: " + jsonObject.getString("pagInteres").replace("\u00A0", " "));
        }
        if (formato.contains("descuento")){
            this.DrawText("DESCUENTO: " + jsonObject.getString("pagDescuento").replace("\u00A0", " "));
        }
        if (formato.contains("mora")){
            this.DrawText("MORA / CARGOS: " + jsonObject.getString("pagMora").replace("\u00A0", " "));
        }

        if (formato.contains("capitalRestante")){
            this.DrawText("CAPITAL PENDIENTE: " + jsonObject.getString("pagNuevoCapital").replace("\u00A0", " "));
        }

        if (formato.contains("balancePendiente")){
            this.DrawText("BALANCE PENDIENTE: " + jsonObject.getString("pagBalance").replace("\u00A0", " "));
        }

        if (formato.contains("proximoPago")){
            Bold = true;
            this.DrawText("PROXIMO PAGO: " + jsonObject.getString("pagFechaProximoPago"));
            Bold = false;
        }

        if (formato.contains("firma")){
            this.DrawText("");
            this.DrawText("");
            this.DrawText("     _________________________");
            this.DrawText("         FIRMA RESPONSABLE");
        }

        this.DrawText("");
        this.DrawText("");
        this.DrawText("");

        this.print();
    }
}
