/*
 * Drives the checkForUpdates Cordova plugin inside a Robolectric-built MainActivity by calling its
 * execute method directly and inspecting the captured PluginResult, alert dialogs, toasts and
 * started intents. startApp gives each test a fresh activity and plugin, and exec clears the last
 * result before every call so assertions see only the newest reply. The download test serves APK
 * bytes from a local HttpServer and repeatedly idles the main looper, because the download and the
 * dialog updates it posts finish asynchronously.
 */
package pelsaVel.updates;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.vfly.o2o_wmapp.MainActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckForUpdatesTest {
    private MainActivity activity;
    private CordovaWebView webView;
    private CordovaPlugin plugin;
    /**
     * Last result delivered to the callback, or null if the action sent none.
     */
    private PluginResult result;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin manager is reached through the Cordova web view wrapped by the activity's
        // SystemWebView.
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("checkForUpdates");
    }

    private boolean exec(String action, String arg) throws Exception {
        result = null;
        // The anonymous callback stores each result in the field instead of forwarding it to the
        // page; the returned boolean is false for an unrecognised action, as the final test
        // asserts.
        return plugin.execute(action, new JSONArray().put(arg), new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    private void assertResult(PluginResult.Status status, String message) {
        // getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private AlertDialog check(String options) throws Exception {
        exec("checkCurrentVersion", options);
        assertResult(PluginResult.Status.OK, "检查版本成功。");
        // Null when the check opened no dialog, which the up-to-date case relies on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String update(String downloadUrl, String forcedExit) {
        // Relaxed JSON with unquoted keys and single quotes; versionCode 2 is newer than the
        // manifest's 1.
        return "{versionCode: 2, versionName: '2.0.0', downloadUrl: '" + downloadUrl + "', forcedExit: '" + forcedExit + "'}";
    }

    @Test
    public void coolMethodEchoesAndRejectsEmpty() throws Exception {
        assertTrue(exec("coolMethod", "hello"));
        assertResult(PluginResult.Status.OK, "hello");
        exec("coolMethod", "");
        assertResult(PluginResult.Status.ERROR, "Expected one non-empty string argument.");
    }

    @Test
    public void getCurrentVersionAnswersManifestVersion() throws Exception {
        exec("getCurrentVersion", null);
        JSONObject version = new JSONObject(result.getMessage());
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0.0", version.getString("versionName"));
    }

    @Test
    public void sameVersionShowsLatestOnlyWhenAsked() throws Exception {
        // Equal versionCode 1 opens no dialog unless showWithoutUpdates is true.
        assertNull(check("{versionCode: 1, showWithoutUpdates: false}"));
        AlertDialog dialog = check("{versionCode: 1, showWithoutUpdates: true}");
        assertEquals("当前版本:1.0.0已是最新版,无需更新!", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void newerVersionPromptsAndCancelClosesUnlessForced() throws Exception {
        // forcedExit "YES" appends the warning that the app exits if not updated.
        String forced = shadowOf(check(update("http://127.0.0.1/a.apk", "YES"))).getMessage().toString();
        assertEquals("发现更新版本：2.0.0（当前版本：1.0.0），是否更新？本次更新非常重要，不更新应用则将退出。", forced);

        AlertDialog dialog = check(update("http://127.0.0.1/a.apk", "NO"));
        assertEquals("发现更新版本：2.0.0（当前版本：1.0.0），是否更新？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissal runs through the main looper, so queued tasks must run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmDownloadsApkAndOpensInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/new.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/broken.apk", exchange -> {
            // Declares 100 bytes but writes only the 9 of "apk bytes", so the client reads a
            // truncated body and the download fails.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/new.apk";
            // Read from the plugin's field so the loop can watch this dialog close after the
            // failed download.
            ProgressDialog progress = ((checkForUpdates) plugin).m_progressDlg;
            check(update(url.replace("new", "broken"), "NO")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits at most 200 × 50 ms = 10 s, idling the looper each round so posted UI work
            // runs.
            for (int i = 0; i < 200 && progress.isShowing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(progress.isShowing());
            // Failure is reported through a toast after the progress dialog closes.
            assertEquals("下载新版本失败。", ShadowToast.getTextOfLatestToast());

            check(update(url, "NO")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent intent = null;
            // Same 10 s bound, polling for the installer intent the plugin starts after saving the
            // file.
            for (int i = 0; i < 200 && intent == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(intent);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // A content URI under the app's provider authority, not a file path, is handed to the
            // installer.
            assertEquals("content", intent.getData().getScheme());
            assertEquals("com.vfly.o2o_wmapp.provider", intent.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            // Saved name combines a fixed prefix with versionName 2.0.0.
            File saved = new File(Environment.getExternalStorageDirectory(), "o2owm_app_2.0.0.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unknownActionAndMissingVersionCodeFail() throws Exception {
        assertFalse(exec("noSuchAction", "x"));
        // Options without versionCode make the check answer ERROR.
        exec("checkCurrentVersion", "{showWithoutUpdates: true}");
        assertResult(PluginResult.Status.ERROR, "检查版本失败。");
    }
}
