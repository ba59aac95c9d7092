/*
 * Lays out a fixed payment receipt and sends it to the given printer through a PrinterManager.
 * Each DrawText or DrawLine call appends one line to the manager's buffer in call order. Each line
 * uses the Font, Bold and textAlign values set before it, so a change only affects lines drawn
 * after it. print() then sends the whole buffer and clears it.
 */
package com.quanetec.gestinmueble.impl;

import com.quanetec.gestinmueble.enums.PrinterFont;
import com.quanetec.gestinmueble.enums.TextAlign;
import com.quanetec.gestinmueble.models.PrinterDevice;

import java.util.Locale;

public class Formato {

    /**
     * Any failure from print(), such as Bluetooth being off or no printer MAC address, propagates
     * to the caller.
     */
    public void formato1(PrinterDevice printer) throws Exception {
        PrinterManager manager = new PrinterManager(printer);
        manager.DrawText("");
        manager.DrawText("");
        manager.Font = PrinterFont.TITLE;
        manager.DrawText("R E C I B O  D E  P A G O");
        manager.Font = PrinterFont.BODY;
        manager.DrawText("");
        manager.DrawText("");
        manager.Bold = false;
        manager.DrawText("O R I G I N A L");
        manager.DrawText("");

        manager.DrawText("Recibo No.1");
        manager.DrawText("Fecha: 03/09/2018");
        manager.DrawText("Cliente: Maria Rodriguez");

        // Alignment and font only reach CPCL output; ESC/POS lines are sent as plain text.
        manager.textAlign = TextAlign.CENTER;
        manager.DrawText("Detalle factura");
        manager.DrawLine();
        manager.textAlign = TextAlign.LEFT;

        manager.DrawText("Descripcion                      Monto");
        manager.DrawLine();

        // Pads the description to 33 characters so the amount starts in column 34, under the
        // "Monto" heading; with the 12-character amount each row is 45 characters wide.
        String descripcion = String.format(Locale.US, "%1$-33s", "Renta Internet 03/09/2018");
        Double montoConcepto = 500.00;
        // Locale.US keeps the dot as decimal separator whatever the device locale, e.g. 500.00
        // becomes "500.00".
        String monto = String.format(Locale.US, "%.2f", montoConcepto);
        String montoAlineado = String.format(Locale.US, "%1$-12s", monto);
        manager.DrawText(descripcion + montoAlineado);

        descripcion = String.format(Locale.US, "%1$-33s", "Renta Internet 03/09/2018");
        monto = String.format(Locale.US, "%.2f", montoConcepto);
        montoAlineado = String.format(Locale.US, "%1$-12s", monto);
        manager.DrawText(descripcion + montoAlineado);

        descripcion = String.format(Locale.US, "%1$-33s", "Renta Internet 03/09/2018");
        monto = String.format(Locale.US, "%.2f", montoConcepto);
        montoAlineado = String.format(Locale.US, "%1$-12s", monto);
        manager.DrawText(descripcion + montoAlineado);


        manager.DrawText("");
        manager.DrawText("");

        montoConcepto = 512.00;
        String total = String.format(Locale.US, "%.2f", montoConcepto);
        manager.DrawText("SubTotal: $" + total);
        montoConcepto = 0.00;
        total = String.format(Locale.US, "%.2f", montoConcepto);
        manager.DrawText("Itbis:    $" + total);
        montoConcepto = 512.00;
        total = String.format(Locale.US, "%.2f", montoConcepto);
        manager.DrawText("Total:    $" + total);

        manager.DrawText("");
        manager.DrawText("");
        manager.DrawLine();
        manager.DrawText("");
        manager.DrawText("Firma cliente: ");
        manager.DrawText("");
        manager.DrawLine();
        manager.DrawText("");
        manager.DrawText("Firma vendedor:");
        manager.DrawLine();
        manager.DrawText("Fecha impresion: ");
        manager.DrawText("");
        manager.Font = PrinterFont.FOOTER;
        manager.DrawText("");


        manager.print();
    }

}
