/*
 * Hosts a web app in a WebView and bridges it to device features such as file picking,
 * geolocation, sharing and Bluetooth printing. onCreate requests permissions and configures and
 * loads the WebView, then registers a JavaScript bridge named "Android" and a chrome client. The
 * progress bar stays visible and the WebView hidden until a page finishes loading. The file
 * chooser stores the page's callback in a field that onActivityResult later fills and clears, so
 * one pick is pending at a time. The bridge passes share, download and print requests to helper
 * classes, moving work onto the UI thread or a worker thread as each needs.
 */
package com.quanetec.gestinmueble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.quanetec.gestinmueble.impl.DialogSelectPrint
import com.quanetec.gestinmueble.impl.PreferenceManipulator
import com.quanetec.gestinmueble.impl.PrinterManager
import com.quanetec.gestinmueble.impl.ShareFunctions
import com.quanetec.gestinmueble.utils.Functions
import com.zebra.sdk.comm.ConnectionException

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Shared request code for the storage, notification policy and first fine-location requests in
     * requestPhonePermissions.
     */
    private val readStoragePermission = 11
    private val ACCESS_COARSE_LOCATION_PERMISSION = 12
    /**
     * Start page; besides being loaded first, onBackPressed compares the previous history entry
     * against it to decide whether to leave the activity.
     */
    private val url = "https://app.propertyportal.example/inicio"
    /**
     * Set in onShowFileChooser and consumed then cleared in onActivityResult; null means no pick
     * is pending.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private val FILECHOOSER_RESULTCODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        requestPhonePermissions()
        setupWebview()

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
        // Page scripts reach the bridge as window.Android; only methods annotated with
        // @JavascriptInterface are callable from JavaScript.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this,findViewById<WebView>(R.id.webView)),"Android")
        findViewById<WebView>(R.id.webView).webChromeClient = MyWebChromeClient()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Results for this request code arrive with no pending callback when nothing is
            // waiting, and are then dropped.
            if (null == mFilePathCallback) {
                return
            }
            // parseResult yields null when the user cancels, and passing null tells the WebView
            // the pick was cancelled so the page can ask again.
            val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            mFilePathCallback?.onReceiveValue(result)
            // Cleared so a later result cannot be delivered to the same callback twice.
            mFilePathCallback = null
        }

    }

    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            val history = findViewById<WebView>(R.id.webView).copyBackForwardList()
            if (history.size > 0) {
                // canGoBack guarantees currentIndex is at least 1, so this is the entry one step
                // back.
                val item = history.getItemAtIndex(history.currentIndex - 1)
                // Going back to the start page or to a URL ending in "entrar" leaves the activity
                // instead; e.g. at index 3 with entry 2 ending "/entrar", back finishes the screen
                // rather than navigating.
                if (item.url == url) {
                    super.onBackPressed();
                    return;
                } else if (item.url.endsWith("entrar")) {
                    super.onBackPressed();
                    return;
                }
            }
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed();
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            // Returning true below commits to invoking this callback later, which onActivityResult
            // does.
            mFilePathCallback = filePathCallback
            val i = Intent(Intent.ACTION_GET_CONTENT)
            // Only images are offered, whatever types fileChooserParams asks for.
            i.setType("image/*")
            startActivityForResult(Intent.createChooser(i, "Image Browser"), FILECHOOSER_RESULTCODE);
            return true
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Grants location to every origin that asks; retain=false means the grant is not
            // remembered, so the prompt fires again on later requests.
            callback.invoke(origin, true, false);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebview() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
        findViewById<WebView>(R.id.webView).loadUrl(url)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webView).settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.setPluginState(WebSettings.PluginState.ON)


        // Decides for each navigation whether it stays in the WebView or opens in another app.
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val host = Uri.parse(url).host
                if (host != null && (host == "propertyportal.example" || host.endsWith(".propertyportal.example")) && !url.contains("/reports")) {
                    view.loadUrl(url)
                } else {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                return true
            }

            // Reveals the WebView after each page finishes, undoing the INVISIBLE set in onCreate
            // and setupWebview.
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            }

            override fun onLoadResource(view: WebView, url: String) {

            }
        }
    }

    private fun requestPhonePermissions() {
        // Each missing permission is requested in its own call rather than in one batched array.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), readStoragePermission);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), readStoragePermission);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_NOTIFICATION_POLICY), readStoragePermission);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), readStoragePermission);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_COARSE_LOCATION_PERMISSION);
        }
    }

    /** Instantiate the interface and set the context  */
    class WebAppInterface(private val mContext: Activity,private val webView : WebView) {

        /**
         * WebView calls bridge methods on a background thread, so anything touching the UI is
         * posted with runOnUiThread.
         */
        @JavascriptInterface
        fun shareLink(link : String){
           ShareFunctions(mContext).ShareLink(link)
        }

            @JavascriptInterface
            fun getAppVersion(): String {
                val pInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0)
                // Returned to the calling script as a plain string.
                return pInfo.versionName
            }


        @JavascriptInterface
        fun downloadFromBase64(base64Data: String, name: String) {
            try {
                // Posted to the UI thread because sharing starts UI from an activity; the file is
                // always saved under the fixed name shown.
                mContext.runOnUiThread{
                    ShareFunctions(mContext).ShareBase64(base64Data, "fileName.pdf")
                }

            } catch (exc: Exception) {
                Log.e("Error, Exportando", exc.message)
            }
        }

        @JavascriptInterface
        fun shareFromBase64(base64Data: String, fileName: String) {
            // Same as downloadFromBase64 but keeps the name supplied by the page.
            mContext.runOnUiThread{
                ShareFunctions(mContext).ShareBase64(base64Data, fileName)
            }
        }

        @JavascriptInterface
        fun printAPP(data: String) {
            try {
                // An empty payload is only logged; nothing is printed and the page gets no
                // feedback.
                if (data.equals("")) {
                    Log.e("No Data", "Datos no recibidos.-")
                    return
                }

                // Malformed JSON throws JSONException, handled at the bottom with a log and a
                // toast.
                val jsonData = JSONObject(data)
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()


                // Null means the device has no Bluetooth hardware, so printing stops here.
                if (mBluetoothAdapter == null) {
                    Toast.makeText(mContext, "Bluetooth no encontrado!.", Toast.LENGTH_LONG).show()
                    return
                }

                // Cancel any discovery still running
                if (mBluetoothAdapter.isDiscovering) {
                    mBluetoothAdapter.cancelDiscovery()
                }

                // Request user to turn on bluetooth module in local device (if not already on)
                if (!mBluetoothAdapter.isEnabled()) {
                    Functions.encenderBluetooth(mContext);
                } else {
                    mBluetoothAdapter.startDiscovery();
                }

                // Without fine location the request is made with code 0 and printing stops; the
                // page has to call printAPP again once it is granted.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0);
                    return;
                }

                val printerPref = PreferenceManipulator().getPrinterInPreference(mContext)

                // With no saved printer address the user picks one in the dialog and printing
                // stops for this call.
                if (printerPref!!.macAddress == null) {
                    DialogSelectPrint(mContext).show();
                    return;
                }

                // Connecting and printing run on a new thread so they do not block the bridge
                // thread; errors are shown back on the UI thread.
                val p = Thread(Runnable {
                    try {
                        val printerManager = PrinterManager(printerPref)
                        printerManager.ImprimirFormato1(jsonData)
                    } catch (exc: ConnectionException) {
                        // A connection failure offers, through the alert's button, to choose a
                        // different printer.
                        mContext.runOnUiThread {
                            Functions.showInfoAlert("Se produjo un error al intentar conectar con la impresora por defecto. Deseas configurar otra impresora?", mContext, DialogInterface.OnClickListener { dialog, which ->
                                DialogSelectPrint(mContext).show();
                            })
                        }
                    } catch (exc: Exception) {
                        exc.printStackTrace()
                        mContext.runOnUiThread {
                            // Any other failure shows its message in a toast.
                            Toast.makeText(mContext, "Error Interno: " + exc.message, Toast.LENGTH_LONG).show()
                        }
                    }

                });
                p.start()

            } catch (e: JSONException) {
                // Reached when the JSON payload cannot be parsed.
                Log.e("Imprimir Pago", e.message)
                Toast.makeText(mContext, "Error Interno: " + e.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
