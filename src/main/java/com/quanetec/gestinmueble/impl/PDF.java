/*
 * Renders a PDF, using the com.lowagie PDF library, from content recorded as one marked-up string,
 * and shares the resulting file. DrawText, DrawLine and DrawImg each append a segment ending in
 * "xcutx", with markers for font size, bold and alignment in front. Image bytes go into a list in
 * the same order as their "xImagex" markers. Crear splits the string back into segments, turns
 * markers into paragraph styles and images, and writes <name>.pdf for SendEmail to share; TextoPDF
 * and the image list are static and shared by all instances.
 */
package com.quanetec.gestinmueble.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PDF {
    /**
     * Whole recorded content; the constructor resets it, so creating a second PDF discards what
     * the first recorded.
     */
    public static String TextoPDF = "";
    public static Bitmap imagenEmpresa;
    private String NombreArchivo = "";
    /**
     * Read by DrawText and DrawLine at call time, so it only affects segments appended after it is
     * set.
     */
    public boolean bold = false;
    public int Justification = Element.ALIGN_LEFT;
    /**
     * 0: IZQUIERDA 1: CENTRADO 2: DERECHA 3: JUSTIFICADO
     */
    private int TextAlign = Element.ALIGN_LEFT;
    /**
     * -1 means no size marker; any other value is embedded in each DrawText segment and applied by
     * Crear, which stores the last parsed size back here.
     */
    public int FontSize = -1;
    public boolean cambiarSize = false;
    Context _context;
    public static byte[] IMGBytes;
    /**
     * Image bytes in the order their markers were written; Crear takes them by a running index, so
     * list and markers must stay paired.
     */
    public static ArrayList<byte[]> imagenes;
    /**
     * The first DrawImg call on each instance replaces the shared static list with an empty one,
     * dropping images left by an earlier instance.
     */
    boolean inicializarImagenes = true;

    public PDF(String nombre, Activity activity) {
        _context = activity;
        NombreArchivo = nombre;
        TextoPDF = "";
    }

    /**
     * Lines carry no alignment marker, so setLineAlignment renders them left aligned.
     */
    public void DrawLine() {
        if (bold) {
            TextoPDF += "xboldx--------------------------------------------------------------------------------------------------------------------------xcutx";
        } else {
            TextoPDF += "--------------------------------------------------------------------------------------------------------------------------xcutx";
        }

    }

    public void DrawText(String texto) {
        // A blank line becomes a single space so its paragraph still has text; texto must not be
        // null.
        if (texto.equals(""))
            texto = " ";

        //Enviar la propiedad Justification  
        switch (Justification) {
            case Element.ALIGN_LEFT:
                texto = "xLEFTx" + texto;
                break;
            case Element.ALIGN_CENTER:
                texto = "xCENTERx" + texto;
                break;
            case Element.ALIGN_RIGHT:
                texto = "xRIGHTx" + texto;
                break;
            case Element.ALIGN_JUSTIFIED:
                texto = "xJUSTIFIEDx" + texto;
                break;
            default:
                break;
        }

        if (bold && FontSize == -1) {
            TextoPDF += "xboldx" + texto + "xcutx";
        } else if (bold && FontSize != -1) {
            // The size sits between "num" markers so Crear can split on the first two "num" and read
            // it at index 1; the text after them is kept whole.
            TextoPDF += "xFontSizexnum" + FontSize + "numxboldx" + texto + "xcutx";
        } else if (!bold && FontSize != -1) {
            TextoPDF += "xFontSizexnum" + FontSize + "num" + texto + "xcutx";
        } else {
            TextoPDF += texto + "xcutx";
        }

    }

    public void DrawText() {
        this.DrawText("");
    }

    /**
     * A null or empty array adds neither bytes nor marker, though IMGBytes is still overwritten.
     */
    public void DrawImg(byte[] arreglo) {
        IMGBytes = arreglo;

        if (inicializarImagenes) {
            imagenes = new ArrayList<byte[]>();
            inicializarImagenes = false;
        }

        if (arreglo != null && arreglo.length > 0) {
            imagenes.add(IMGBytes);

            TextoPDF += "xImagexxcutx";
        }

    }

    /**
     * ruta is relative to the external storage root. An IOException is swallowed, and the marker
     * is appended only after the bytes are added, so a failed read leaves list and markers
     * unchanged.
     */
    public void DrawImg(String ruta) throws IOException {
        if (inicializarImagenes) {
            imagenes = new ArrayList<byte[]>();
            inicializarImagenes = false;
        }

        try {
            String archivoDir = Environment.getExternalStorageDirectory() + File.separator + ruta;
            File file = new File(archivoDir);
            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) fis.read();
            }
            fis.close();

            IMGBytes = bytes;
            imagenes.add(IMGBytes);
            TextoPDF += "xImagexxcutx";

        } catch (IOException e) {

        }


    }

    public void DrawImg(Bitmap imagen) {
        if (inicializarImagenes) {
            imagenes = new ArrayList<byte[]>();
            inicializarImagenes = false;
        }


        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        // Guardamos la imgen
        IMGBytes = byteArrayBitmapStream.toByteArray();
        imagenes.add(IMGBytes);
        TextoPDF += "xImagexxcutx";
    }

    /**
     * Returns true once the document is closed; an IOException or DocumentException is printed and
     * turned into false, so callers must check the result.
     */
    public Boolean Crear() throws IOException, DocumentException {
        try {
            // Makes the name usable as one file name, e.g. "a/b:c" becomes "a-b.c"; the field
            // keeps the new name, so SendEmail finds the file only after Crear.
            NombreArchivo = NombreArchivo.replace(":", ".");
            NombreArchivo = NombreArchivo.replace("/", "-");

            File archivoPDF = new File(this._context.getExternalFilesDir(null), NombreArchivo + ".pdf");
            // An existing file with the same name is deleted and recreated, so each call replaces
            // the previous PDF.
            if (archivoPDF.exists()) {
                archivoPDF.delete();
            }

            archivoPDF.createNewFile();

            Document documento = new Document(PageSize.B6, 10, 10, 0, 0);

            PdfWriter.getInstance(documento, new FileOutputStream(archivoPDF.getAbsolutePath()));

            documento.open();
            //Propiedades de la Fuente
            Font fuente = new Font();

            // split drops trailing empty strings, so the final "xcutx" yields no extra paragraph.
            String[] cortes = TextoPDF.split("xcutx");
            Paragraph p = null;
            int c = 0;
            for (int i = 0; i < cortes.length; i++) {
                // Images are centered and scaled to fit within 120 x 120 points keeping their
                // aspect ratio. If adding fails, the error is printed and the segment goes on to
                // the text branches below.
                if (cortes[i].contains("xImagex")) {
                    try {
                        Image imagen = null;
                        if (!imagenes.isEmpty()) {
                            imagen = Image.getInstance(imagenes.get(c));
                            imagen.setAlignment(Image.ALIGN_CENTER);
                            imagen.scaleToFit(120, 120);
                            c++;
                        }

                        documento.add(imagen);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (cortes[i].contains("xboldx") && !cortes[i].contains("xFontSizex")) {
                    cortes[i] = cortes[i].replace("xboldx", "");
                    fuente.setStyle("bold");
                    //propiedad para cambiar el alineamiento del texto

                    cortes[i] = setLineAlignment(cortes[i]);
                    p = new Paragraph(cortes[i], fuente);
                    p.setAlignment(TextAlign);
                    documento.add(p);

                    //Ponerle el estilo Normal nuevamente
                    fuente.setStyle("normal");
                } else if (cortes[i].contains("xboldx") && cortes[i].contains("xFontSizex")) {
                    cortes[i] = cortes[i].replace("xboldx", "");
                    cortes[i] = cortes[i].replace("xFontSizex", "");

                    cortes[i] = setLineAlignment(cortes[i]);
                    // At this point the segment reads e.g. "num14numTotal", so split with limit 3
                    // gives ["", "14", "Total"].
                    String[] nuevocorte = cortes[i].split("num", 3);
                    FontSize = Integer.parseInt(nuevocorte[1]);
                    fuente.setStyle("bold");
                    fuente.setSize(FontSize);
                    p = new Paragraph(nuevocorte[2], fuente);
                    p.setAlignment(TextAlign);
                    documento.add(p);

                    //Ponerle el estilo Normal nuevamente
                    fuente.setStyle(Font.UNDEFINED);
                    // Style and size go back to UNDEFINED so the next segment sharing this font
                    // starts without them.
                    fuente.setSize(Font.UNDEFINED);
                } else if (!cortes[i].contains("xboldx") && cortes[i].contains("xFontSizex")) {
                    cortes[i] = cortes[i].replace("xFontSizex", "");

                    cortes[i] = setLineAlignment(cortes[i]);
                    String[] nuevocorte = cortes[i].split("num", 3);
                    FontSize = Integer.parseInt(nuevocorte[1]);
                    fuente.setSize(FontSize);
                    p = new Paragraph(nuevocorte[2], fuente);
                    // Size-only segments are always left aligned; their alignment marker is
                    // stripped but TextAlign is not applied.
                    p.setAlignment(Element.ALIGN_LEFT);
                    documento.add(p);

                    fuente.setSize(Font.UNDEFINED);
                } else {
                    cortes[i] = setLineAlignment(cortes[i]);
                    p = new Paragraph(cortes[i]);
                    p.setAlignment(TextAlign);
                    documento.add(p);
                }
            }

            documento.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (DocumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shares NombreArchivo + ".pdf" from the app's external files directory, so Crear must have
     * written it first.
     */
    public void SendEmail(Context contexto, String mensaje) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("application/pdf");
            String path = NombreArchivo + ".pdf";
            File archivo = new File(this._context.getExternalFilesDir(null), path);
            Uri uri = FileProvider.getUriForFile(contexto, "com.quanetec.gestinmueble.provider", archivo);

            email.putExtra(Intent.EXTRA_STREAM, uri);
            contexto.startActivity(Intent.createChooser(email, mensaje));

        } else {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("application/pdf");
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this._context.getExternalFilesDir(null), NombreArchivo + ".pdf")));
            contexto.startActivity(Intent.createChooser(email, mensaje));
        }

    }

    /**
     * Checks markers in a fixed order; the first found is removed from the string and sets
     * TextAlign, and with no marker TextAlign falls back to left.
     */
    private String setLineAlignment(String cortes) {
        if (cortes.contains("xLEFTx")) {
            cortes = cortes.replace("xLEFTx", "");
            TextAlign = Element.ALIGN_LEFT;
        } else if (cortes.contains("xCENTERx")) {
            cortes = cortes.replace("xCENTERx", "");
            TextAlign = Element.ALIGN_CENTER;
        } else if (cortes.contains("xRIGHTx")) {
            cortes = cortes.replace("xRIGHTx", "");
            TextAlign = Element.ALIGN_RIGHT;
        } else if (cortes.contains("xJUSTIFIEDx")) {
            cortes = cortes.replace("xJUSTIFIEDx", "");
            TextAlign = Element.ALIGN_JUSTIFIED;
        } else {
            TextAlign = Element.ALIGN_LEFT;
        }
        return cortes;
    }
}
