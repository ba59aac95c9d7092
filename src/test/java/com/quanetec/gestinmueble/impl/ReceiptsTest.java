/*
 * Robolectric tests that drive the receipt code end to end: an ESC/POS receipt and a CPCL test
 * label go to a printer whose output listenToPrinter captures, a PDF receipt is built, read back
 * with the com.lowagie PDF parser and shared by intent, and a saved printer is read back from
 * preferences. The printing tests run the job on a separate thread, block in waitUntil until an
 * expected end text is in the captured StringBuffer, then match exact strings with their CR LF
 * line ends.
 */
package com.quanetec.gestinmueble.impl;

import static com.quanetec.gestinmueble.TestSupport.MAC;
import static com.quanetec.gestinmueble.TestSupport.listenToPrinter;
import static com.quanetec.gestinmueble.TestSupport.start;
import static com.quanetec.gestinmueble.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.quanetec.gestinmueble.MainActivity;
import com.quanetec.gestinmueble.enums.PrinterType;
import com.quanetec.gestinmueble.models.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    @Test
    public void sampleReceiptReachesThePrinter() throws Exception {
        // Bluetooth is switched on through the Robolectric shadow so the job gets past the check
        // that fails with Bluetooth off in the CPCL test below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrinterDevice printer = new PrinterDevice();
        printer.setMacAddress(MAC);
        printer.setType(PrinterType.ESCPOS);
        StringBuffer printed = listenToPrinter();

        // The job runs on its own thread so this one is free to poll the buffer; Runnable cannot
        // throw checked exceptions, so failures are rewrapped as unchecked.
        new Thread(() -> {
            try {
                new Formato().formato1(printer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        // The wait ends once this text has arrived; the checks below only hold if the lines they
        // look for were written before it.
        waitUntil(() -> printed.toString().contains("Fecha impresion: "));
        String receipt = printed.toString();
        assertTrue(receipt.startsWith("\r\n\r\nR E C I B O  D E  P A G O\r\n"));
        // Columns are padded with spaces to fixed widths, so the spacing here is part of the
        // expected output.
        assertTrue(receipt.contains("Renta Internet 03/09/2018        500.00      \r\n"));
        assertTrue(receipt.contains("Total:    $512.00\r\n"));
    }

    @Test
    public void pdfHoldsTheDrawnTextAndImageAndIsShared() throws Exception {
        MainActivity activity = start();
        PDF pdf = new PDF("Recibo 1/2: Ana", activity);
        // bold, Justification and FontSize are plain fields read by the next Draw call, so each
        // one is set before the text it should affect.
        pdf.bold = true;
        pdf.Justification = 1;
        pdf.DrawText("Inmobiliaria Sol");
        pdf.bold = false;
        pdf.Justification = 0;
        pdf.DrawLine();
        pdf.FontSize = 14;
        pdf.DrawText("Cuota numero tres");
        pdf.bold = true;
        pdf.DrawText("Total pagado numero 3");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 black RGB PNG is enough to make the PDF embed an image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        pdf.DrawImg(png.toByteArray());

        assertTrue(pdf.Crear());
        File file = new File(activity.getExternalFilesDir(null), "Recibo 1-2. Ana.pdf");
        String text = new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Inmobiliaria Sol") && text.contains("-----"));
        // The leading "\n" checks that each DrawText starts its own line.
        assertTrue(text, text.contains("\nCuota numero tres") && text.contains("\nTotal pagado numero 3"));
        // Neither the font size nor a stray character may leak into the text drawn.
        assertFalse(text, text.contains("14") || text.contains("xCuota"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF survives as a String;
        // "/Subtype/Image" is the PDF marker of an embedded image object.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("/Subtype/Image"));

        pdf.SendEmail(activity, "Recibo");
        // The started activity is a chooser, and the send intent it wraps sits in its
        // EXTRA_INTENT.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", sent.getType());
        // Only the end of the path is checked, since on the default SDK the shared Uri path need
        // not equal the file path.
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Recibo 1-2. Ana.pdf"));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to M for one call and restored in finally, so later code sees the
        // real value even if SendEmail throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            pdf.SendEmail(activity, "Recibo");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // On M the shared Uri path is exactly the file path.
        assertEquals(file.getPath(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void cpclJobIsOneLabelAndAFailedJobLeavesNothingForTheNext() throws Exception {
        PrinterDevice printer = new PrinterDevice();
        printer.setMacAddress(MAC);
        printer.setType(PrinterType.CPCL);
        PrinterManager manager = new PrinterManager(printer);
        try {
            // Bluetooth has not been enabled in this test yet, so this attempt must fail with the
            // message below.
            manager.testPrinter();
            fail("printed with Bluetooth off");
        } catch (Exception e) {
            assertEquals("Debes encender el Bluetooth de tu dispositivo!", e.getMessage());
        }

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StringBuffer printed = listenToPrinter();
        new Thread(() -> {
            try {
                manager.testPrinter();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        waitUntil(() -> printed.toString().endsWith("PRINT\r\n"));
        // One label from "! 0 200 200 180 1" (height 180, one copy) to a single PRINT; comparing
        // the whole buffer proves the failed attempt above sent nothing.
        assertEquals("! 0 200 200 180 1 \r\nON-FEED IGNORE\r\n! U1 PW 576\r\n"
                + "SETBOLD 1\r\nCENTER\r\nTEXT 7 0 3 20    IMPRESORA CONFIGURADA CORRECTAMENTE\r\n"
                + "SETBOLD 1\r\nCENTER\r\nTEXT 7 0 3 40           GestInmueble\r\nLINE 2 63 573 63 2\r\n"
                + "SETBOLD 0\r\nRIGHT\r\nTEXT 7 0 3 80 \r\nSETBOLD 0\r\nRIGHT\r\nTEXT 7 0 3 100 \r\nPRINT\r\n",
                printed.toString());
    }

    @Test
    public void savedPrinterIsReadBackAndNoneReadsAsNoMac() throws Exception {
        MainActivity activity = start();
        PreferenceManipulator preferences = new PreferenceManipulator();
        // With nothing saved, the lookup still returns a PrinterDevice, only with a null MAC.
        assertNull(preferences.getPrinterInPreference(activity).getMacAddress());

        preferences.saveMacAddressPreference(activity, MAC, PrinterType.CPCL);
        PrinterDevice saved = preferences.getPrinterInPreference(activity);
        assertEquals(MAC, saved.getMacAddress());
        assertEquals(PrinterType.CPCL, saved.getType());
    }
}
