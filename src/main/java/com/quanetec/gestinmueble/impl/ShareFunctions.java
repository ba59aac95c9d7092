/*
 * Opens Android's share chooser, either for a file decoded from base64 into the app's external
 * files directory or for a plain text link.
 */
package com.quanetec.gestinmueble.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareFunctions {
    private Context _context;

    public ShareFunctions(Context mContext) {
        _context = mContext;
    }


    /**
     * Overwrites any file already there with the same name.
     */
    public void ShareBase64(String base64, String nombreArchivo) throws IOException {
        File archivo = new File(this._context.getExternalFilesDir(null), nombreArchivo);
        //decode base64 string to image
        byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
        FileOutputStream fos = new FileOutputStream(archivo, false);
        fos.write(imageBytes);
        fos.flush();
        fos.close();


        // The authority must match a FileProvider declared by the app, and the file must lie in a
        // path that provider exposes.
        Uri uri = FileProvider.getUriForFile(_context, "com.quanetec.gestinmueble.provider", archivo);
        Intent i = new Intent(Intent.ACTION_SEND);
        // The MIME subtype is the file extension, e.g. "recibo.png" gives "image/png"; a name
        // without a dot gives "image/" plus the whole name.
        i.setType("image/" + nombreArchivo.substring(nombreArchivo.lastIndexOf(".") + 1));
        i.putExtra(Intent.EXTRA_STREAM, uri);
        _context.startActivity(Intent.createChooser(i, "Compartir Recibo 2"));
    }

    public void ShareLink(String link) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        _context.startActivity(Intent.createChooser(sharingIntent, "Compartir Link"));


    }

}
