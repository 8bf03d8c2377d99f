/*
 * Robolectric base class for the X5Activity tests. Before each test it makes sure the GameServer
 * is listening on the port of Constacts.SERVER_ROOT, deletes a version.json left by an earlier
 * test, and registers a WeChat package record with the package manager. Its helpers start the
 * activity, drain the main looper, reach the page's JavaScript bridges through the shadow WebView,
 * find and click dialogs, build requests for the WebViewClient and read private fields by
 * reflection.
 */
package h5game.ixlania.com.catchervideo_x5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.TextView;


import gameserver.GameServer;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.VideoScriptFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in game server on server.root's port, installs WeChat, and plays the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Made absolute so the server and the tests resolve the same folder whatever the working
     * directory is.
     */
    static final File SERVER_DIR = new File("target/server").getAbsoluteFile();
    protected X5Activity activity;
    protected ActivityController<X5Activity> controller;

    @Before
    public void serverAndWeChat() throws Exception {
        // A system property marks the server as started. Because @Before runs before every test,
        // this makes the server start once per JVM, and later tests reuse both it and its folder.
        if (System.getProperty("gameserver.started") == null) {
            Utils.deleteFile(SERVER_DIR);
            SERVER_DIR.mkdirs();
            new GameServer(port(), SERVER_DIR).start();
            System.setProperty("gameserver.started", "true");
        }
        // Each test starts without an update reply unless it writes its own.
        new File(SERVER_DIR, "version.json").delete();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.pay.Entry");
        // The package gets the value of the SDK's private WX_APP_SIGNATURE field, read by
        // reflection, as its signature, so it carries the value the SDK holds.
        wechat.signatures = new Signature[]{new Signature((String) field(null, Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /**
     * getPort returns -1 if SERVER_ROOT names no port.
     */
    static int port() {
        return Uri.parse(Constacts.SERVER_ROOT).getPort();
    }

    X5Activity start(Intent intent) {
        // setup() moves the activity through create, start, resume and visible. Idling afterwards
        // runs the work that was posted to the main thread before the test looks at anything.
        controller = Robolectric.buildActivity(X5Activity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    X5Activity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    android.webkit.WebView web() {
        return (android.webkit.WebView) activity.webView.getView();
    }

    X5JavaScriptFunction page() {
        // The object the activity registered under this JavaScript name, so a test can call it as
        // the page would.
        return (X5JavaScriptFunction) shadowOf(web()).getJavascriptInterface("Catcher3D_X5");
    }

    VideoScriptFunction video() {
        return (VideoScriptFunction) shadowOf(web()).getJavascriptInterface("VideoPlayer");
    }

    String lastJs() {
        // Idles first so that JavaScript posted to the main looper is evaluated before it is read.
        // Returns null if no JavaScript has been evaluated yet.
        idle();
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 15 seconds and idles the main looper each round, so results
        // posted by background threads get delivered. Fails the test on timeout.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts, so a dismissed dialog reads as null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void click(AlertDialog dialog, String text) {
        // The loop runs from BUTTON_NEUTRAL (-3) up to BUTTON_POSITIVE (-1), so all three buttons
        // are checked, and the first button whose label equals text is clicked.
        for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
            Button button = dialog.getButton(which);
            if (button != null && text.equals(button.getText().toString())) {
                button.performClick();
                idle();
                return;
            }
        }
        fail("no button " + text);
    }

    static Intent next() {
        // Removes and returns the next activity started through the application, or null when none
        // is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    View view(String name) throws Exception {
        return (View) field(activity, X5Activity.class, name);
    }

    static WebResourceRequest request(final String url) {
        // A minimal request for calling the WebViewClient directly: a main-frame GET with no
        // redirect, no gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Bytes of a solid-color JPEG with the given size and quality, used as test pictures and
     * uploads.
     */
    static byte[] jpeg(int width, int height, int color, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on type itself. A null owner reads a static
        // field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
