/*
 * Tests MainActivity through its WebView under Robolectric: start-up settings and permission
 * request, which URLs stay inside the WebView, back navigation, the file chooser and geolocation
 * hooks of the WebChromeClient, and the JavaScript interface's share, version and Base64 file
 * methods. Each test builds a fresh activity with TestSupport.start and reads results back from
 * Robolectric shadows, such as the last loaded URL and the next started intent. Page events are
 * delivered by calling the client methods directly, since no page actually loads.
 */
package com.quanetec.gestinmueble;

import static com.quanetec.gestinmueble.TestSupport.android;
import static com.quanetec.gestinmueble.TestSupport.start;
import static com.quanetec.gestinmueble.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL the activity loads; the back test also uses it as the history entry after
     * which back leaves the app.
     */
    private static final String START = "https://app.propertyportal.example/inicio";

    @Test
    public void startAsksPermissionsLoadsThePortalAndShowsItWhenLoaded() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        View progress = activity.findViewById(R.id.progressBar);

        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().supportZoom());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Until the page finishes, the progress bar shows and the WebView is INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Calling onPageFinished by hand swaps the two visibilities, standing in for a real page
        // load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void portalHostsStayInTheWebViewOtherLinksAndReportsOpenElsewhere() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A URL on another subdomain of the portal's domain is loaded in the same WebView, and no
        // outside activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pagos.propertyportal.example/cuotas"));
        assertEquals("https://pagos.propertyportal.example/cuotas", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Three cases leave the WebView: a foreign host, a host that merely ends with the portal's
        // domain name with no dot before it, and a reports path on the portal host itself; each is
        // still reported as handled.
        for (String url : Arrays.asList("https://maps.example.org/x", "https://xpropertyportal.example/inicio",
                "https://app.propertyportal.example/reports/7")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // The WebView's last URL is unchanged after those three, so none of them was loaded inside
        // it.
        assertEquals("https://pagos.propertyportal.example/cuotas", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewButLeavesBeforeTheStartOrLoginPage() throws Exception {
        MainActivity activity = start();
        // With two portal pages in history, back steps the WebView back once and the activity
        // stays open.
        shadowOf(webView(activity)).pushEntryToHistory("https://app.propertyportal.example/pagos");
        shadowOf(webView(activity)).pushEntryToHistory("https://app.propertyportal.example/pagos/5");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // When the entry before the current page is the start page or the login page, back
        // finishes the activity instead of returning to that entry.
        for (String before : Arrays.asList(START, "https://app.propertyportal.example/entrar")) {
            activity = start();
            shadowOf(webView(activity)).pushEntryToHistory(before);
            shadowOf(webView(activity)).pushEntryToHistory("https://app.propertyportal.example/pagos");
            activity.onBackPressed();
            assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
            assertTrue(before, activity.isFinishing());
        }

        activity = start();
        // With no history at all, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputOpensAnImageChooserAndAnswersThePageOnce() throws Exception {
        // Robolectric has no WebView engine; this one parses a chooser result as Chromium does.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Puts a fake provider into WebViewFactory's static field so that
        // FileChooserParams.parseResult reaches the Statics proxy above; the finally block clears
        // the field so later tests get the default lookup back.
        Field engine = WebViewFactory.class.getDeclaredField("sProviderInstance");
        engine.setAccessible(true);
        engine.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        try {
            chooseFiles();
        } finally {
            engine.set(null, null);
        }
    }

    private void chooseFiles() throws Exception {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        Uri picked = Uri.parse("content://media/external/images/media/7");

        // Returning true tells the WebView that the app will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, new Params()));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is a chooser wrapping a GET_CONTENT request for images, matching the
        // accept type in Params.
        Intent asked = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Delivering the same result a second time must not reach the page again, so only one
        // answer is recorded.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        chrome.onShowFileChooser(webView(activity), callback, new Params());
        // A cancelled chooser with no data still answers the page, with null, so the page is not
        // left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void pageLocationPromptIsGrantedForItsOriginOnly() throws Exception {
        MainActivity activity = start();
        List<Object> granted = new ArrayList<>();
        // The callback records origin, allow and retain in that order, so the expected list reads
        // as the origin, granted, not remembered.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.addAll(Arrays.asList(origin, allow, retain));
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.propertyportal.example", callback);
        assertEquals(Arrays.asList("https://app.propertyportal.example", true, false), granted);
    }

    @Test
    public void shareLinkSharesTheLinkAsPlainText() throws Exception {
        MainActivity activity = start();
        android(activity).shareLink("https://app.propertyportal.example/pago/5");
        // The started intent is a chooser, and the share itself is its EXTRA_INTENT.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("https://app.propertyportal.example/pago/5", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void getAppVersionGivesTheManifestVersion() throws Exception {
        assertEquals("2.5", android(start()).getAppVersion());
    }

    @Test
    public void downloadFromBase64WritesFileNamePdfAndSharesIt() throws Exception {
        MainActivity activity = start();
        byte[] pdf = "%PDF-1.4 recibo".getBytes("UTF-8");
        // The file lands as fileName.pdf whatever name is passed, and its bytes must equal the
        // decoded input.
        android(activity).downloadFromBase64(Base64.encodeToString(pdf, Base64.DEFAULT), "recibo");
        assertShared(activity, "fileName.pdf", pdf);
    }

    @Test
    public void shareFromBase64WritesTheNamedFileAndSharesItAsAnImage() throws Exception {
        MainActivity activity = start();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        android(activity).shareFromBase64(Base64.encodeToString(png, Base64.DEFAULT), "recibo.png");
        // The shared type is checked as image/png for a file named with .png.
        Intent sent = assertShared(activity, "recibo.png", png);
        assertEquals("image/png", sent.getType());
    }

    /**
     * Checks the file written to the app's external files folder, then that the next started
     * activity is a chooser whose stream URI comes from the app's FileProvider authority and ends
     * with that file name.
     */
    private static Intent assertShared(Activity activity, String name, byte[] content) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quanetec.gestinmueble.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/" + name));
        return sent;
    }

    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
