/*
 * Checks MainActivity under Robolectric: which asset page onCreate loads for the default locale,
 * and console logging and link handling by the WebView clients. It also covers the onResume call
 * to the page, the confirm dialog on back, and the Bridge methods the page reads. Links that leave
 * the app go through browserAfter, which answers the browser confirmation dialog and returns the
 * ACTION_VIEW URL that was started, if any. Tests change the default Locale, so restoreLocale puts
 * it back after each one.
 */
package com.dorravio.otto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorravio.otto.Harness.bridge;
import static com.dorravio.otto.Harness.start;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, resume, leaving, and what the page asks of the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Saved when the instance is built, before any test changes it; JUnit builds a new instance
     * for each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /* the page that onCreate loads, read from the app's assets */
    private static String createdPage(MainActivity activity) throws IOException {
        String url = shadowOf(activity.wv).getLastLoadedUrl();
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("Bridge.openManual()") && page.contains("Bridge.openLicense()"));
        }
        return url;
    }

    @Test
    public void startLoadsThePageOfTheLocaleAndRegistersTheBridge() throws IOException {
        // The activity is only created, not resumed, so the last loaded URL is still the page
        // rather than the onResume script.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("file:///android_asset/index_en.html", createdPage(activity));
        assertTrue(bridge(activity) != null);

        // A Japanese default gives index.html instead of index_en.html for an activity created
        // after the change.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("file:///android_asset/index.html",
                createdPage(Robolectric.buildActivity(MainActivity.class).create().get()));
    }

    @Test
    public void pageConsoleIsLoggedAndOnlyTheAppsLinksStayInTheWebView() {
        MainActivity activity = start();
        WebView wv = activity.wv;
        shadowOf(wv).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("robot listed", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
        // The message is logged under the tag otto.MainActivity.js; only its start is checked.
        assertTrue(ShadowLog.getLogsForTag("otto.MainActivity.js").get(0).msg.startsWith("robot listed"));

        // An asset URL returns false, so the WebView loads it itself.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/index.html"));
        assertEquals("file:///android_asset/index.html", shadowOf(wv).getLastLoadedUrl());

        // An outside link returns true and the WebView stays on its page. The browser dialog
        // appears instead, and OK starts the browser with that link.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://robot.example/help"));
        assertEquals("file:///android_asset/index.html", shadowOf(wv).getLastLoadedUrl());
        assertEquals("http://robot.example/help", browserAfter(activity, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void resumeTellsThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        controller.resume();
        assertEquals("javascript:App.netState.onResume();", shadowOf(controller.get().wv).getLastLoadedUrl());
    }

    private static AlertDialog pressBack(MainActivity activity) {
        // Both the down and up events are sent, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backAsksBeforeTheAppCloses() {
        MainActivity activity = start();
        AlertDialog dialog = pressBack(activity);
        assertEquals("OTTOアプリを終了しますか？", shadowOf(dialog).getMessage());
        // Cancel leaves the activity running; idle runs what the click posted before isFinishing
        // is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        pressBack(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buildTypeFollowsTheManifest() {
        // Robolectric's package info starts without FLAG_DEBUGGABLE. Once the flag is set, a newly
        // started activity's Bridge reports a debug build.
        assertTrue(bridge(start()).isReleaseBuild());

        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dorravio.otto").applicationInfo;
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(bridge(start()).isReleaseBuild());
    }

    @Test
    public void apiHostIsTheFirmwareServer() {
        assertEquals("http://localhost:8080/", bridge(start()).getApiHost());
    }

    /* answers the browser dialog; returns the URL then viewed, or null */
    private static String browserAfter(MainActivity activity, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ブラウザに移動します。よろしいですか？", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Cancel starts no activity, so null tells the caller that the browser was not opened.
        if (started == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void linkOpensInTheBrowserOnlyAfterOk() {
        MainActivity activity = start();
        // intentBrowser returns true with the dialog shown, and the browser starts only after the
        // dialog is answered.
        assertTrue(bridge(activity).intentBrowser("http://robot.example/help"));
        assertNull(browserAfter(activity, AlertDialog.BUTTON_NEGATIVE));

        bridge(activity).intentBrowser("http://robot.example/help");
        assertEquals("http://robot.example/help", browserAfter(activity, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void manualAndLicenceOpenTheirPages() {
        MainActivity activity = start();
        bridge(activity).openManual();
        assertEquals("http://docs.example/en/", browserAfter(activity, AlertDialog.BUTTON_POSITIVE));
        bridge(activity).openLicense();
        assertEquals("http://info.example/pse-safety", browserAfter(activity, AlertDialog.BUTTON_POSITIVE));

        // The same activity now gives the Japanese manual, so the locale is read when openManual
        // is called, not at creation.
        Locale.setDefault(Locale.JAPAN);
        bridge(activity).openManual();
        assertEquals("http://docs.example/ja/", browserAfter(activity, AlertDialog.BUTTON_POSITIVE));
    }
}
