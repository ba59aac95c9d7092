/*
 * Shared setup for the Robolectric tests. start builds a fully set-up MainActivity after clearing
 * FileProvider's cached roots, and the other helpers reach the WebView and its JavaScript
 * interface and arrange Bluetooth and location. listenToPrinter together with waitUntil lets a
 * test read the bytes the app sends to the printer while the main looper keeps running. MAC and
 * PAYMENT are the saved printer's address and a sample payment shared by the printing tests.
 */
package com.quanetec.gestinmueble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.quanetec.gestinmueble.enums.PrinterType;
import com.quanetec.gestinmueble.impl.PreferenceManipulator;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and reads back what reaches the printer. */
public final class TestSupport {
    public static final String MAC = "00:11:22:33:AA:BB";
    public static final String PAYMENT = "{\"genFormatoRecibo\":\"capital,interes,descuento,mora,firma\","
            + "\"genEmpresaNombre\":\"Inmobiliaria Sol\",\"genEmpresaDireccion\":\"Calle 1, Santiago\","
            + "\"genEmpresaTelefono\":\"809-555-0101\",\"genEmpresaTelefono2\":\"809-555-0102\","
            + "\"pagId\":\"5\",\"preId\":\"12\",\"pagFecha\":\"01/12/2026\",\"cliente\":\"Ana Perez\","
            + "\"pagTotal\":\"1,500.00\",\"pagConcepto\":\"Cuota 3\",\"pagFormaPagoString\":\"Efectivo\","
            + "\"pagCapital\":\"1,000.00\",\"pagInteres\":\"400.00\",\"pagMora\":\"100.00\",\"pagDescuento\":\"50.00\"}";

    private TestSupport() {
    }

    public static MainActivity start() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the permission requests of the start
        return activity;
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The object that MainActivity hands to the page as window.Android. */
    public static MainActivity.WebAppInterface android(MainActivity activity) {
        // Looks the interface up under the name Android; the cast fails if an object of another
        // type is registered under that name.
        return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /** Bluetooth on, location granted and, when type is given, a saved printer. */
    public static void readyToPrint(MainActivity activity, PrinterType type) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (type != null) {
            // The saved printer always uses the MAC constant, so printer() returns the same device
            // the app will connect to.
            new PreferenceManipulator().saveMacAddressPreference(activity, MAC, type);
        }
    }

    public static BluetoothDevice printer() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    }

    /** Collects, on a thread of its own, the bytes that the printer's socket receives. */
    public static StringBuffer listenToPrinter() throws Exception {
        final InputStream sink = shadowOf(printer().createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // StringBuffer is synchronized, so the reader thread can append while the test thread
        // reads it inside waitUntil.
        final StringBuffer printed = new StringBuffer();
        Thread reader = new Thread(() -> {
            try {
                int b;
                while ((b = sink.read()) != -1) {
                    // Bytes are appended one per char, which is enough for the ASCII text the
                    // tests look for.
                    printed.append((char) b);
                }
            } catch (Exception ignored) {
                // the writer closed the socket
            }
        });
        // A daemon thread cannot keep the JVM alive if the sink never reaches end of stream.
        reader.setDaemon(true);
        reader.start();
        return printed;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends both the loop and the test.
                fail("timed out");
            }
            // Idling the main looper between checks lets posted work, such as dialogs and toasts
            // that follow a background print, run so the condition can become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
