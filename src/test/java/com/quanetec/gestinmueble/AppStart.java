/*
 * Prints a summary of the app's start-up: the permissions requested, the page the WebView loads
 * and its settings, and how the progress bar and WebView visibilities change once the page reports
 * finished. No assertion is made, so the run fails only when a lookup throws, for example when no
 * permission was requested.
 */
package com.quanetec.gestinmueble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: Robolectric, the Android host, launches the manifest's launcher activity
 * and this prints what it shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is taken by name from the manifest's launch intent rather than
        // written here, so the run follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the printout shows the
        // activity after it is fully on screen.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);

        System.out.println("Launched " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        System.out.println("Permissions asked for: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("WebView loading " + shadowOf(webView).getLastLoadedUrl() + ", JavaScript "
                + webView.getSettings().getJavaScriptEnabled() + ", page interface: " + shadowOf(webView).getJavascriptInterface("Android").getClass().getSimpleName());
        System.out.println("Progress bar " + visibility(activity.findViewById(R.id.progressBar)) + ", WebView " + visibility(webView));
        // No WebView engine runs here, so the page finish is simulated by calling the
        // WebViewClient's onPageFinished with the loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        System.out.println("Page finished: progress bar " + visibility(activity.findViewById(R.id.progressBar)) + ", WebView " + visibility(webView));
    }

    /**
     * Anything other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
