/*
 * Robolectric tests of the session side of X5Activity. WeChat replies are simulated by building
 * WXEntryActivity and calling onResp, which posts the response on EventBus for the activity.
 * Bridge calls are made directly on the registered X5JavaScriptFunction. Update tests write
 * version.json and an APK into SERVER_DIR before start(), then poll with await, because the
 * version check and the download finish off the main thread.
 */
package h5game.ixlania.com.catchervideo_x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.widget.ProgressBar;

import com.ixlania.Channel;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import h5game.ixlania.com.catchervideo_x5.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** WeChat login, the page's session calls, the update check, load errors and alerts. */
public class SessionJobsTest extends GameTestBase {

    /**
     * Builds the WeChat callback activity and delivers resp to it. The entry must finish itself,
     * and idling lets the work posted to the main looper run.
     */
    static void weChatAnswers(BaseResp resp) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        idle();
    }

    static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void loginButtonSendsAuthAndLogsInWhenPageLoads() throws Exception {
        start();
        // Tapping the login button must start WeChat with an auth request for the snsapi_userinfo
        // scope. The SDK carries the command type and the scope in these extras.
        view("loginView").findViewById(R.id.btn_login_wx).performClick();
        Intent req = next();
        assertEquals("com.tencent.mm", req.getComponent().getPackageName());
        assertEquals(1, req.getIntExtra("_wxapi_command_type", 0));
        assertEquals("snsapi_userinfo", req.getStringExtra("_wxapi_sendauth_req_scope"));

        // A code that arrives before the page has loaded hides the login view and is kept for
        // getInfoFromServer. onX5Login is held back until pageLoaded.
        weChatAnswers(auth(0, "c0de"));
        assertEquals(View.GONE, view("loginView").getVisibility());
        assertEquals("c0de", page().getInfoFromServer());
        assertNotEquals("app.onX5Login(\"c0de\")", lastJs());
        page().pageLoaded();
        assertEquals("app.onX5Login(\"c0de\")", lastJs());
    }

    @Test
    public void loadedPageGetsLoginAtOnce() throws Exception {
        start();
        // Once the page has reported that it loaded, a later code goes straight to app.onX5Login.
        page().pageLoaded();
        page().login();
        assertEquals("snsapi_userinfo", next().getStringExtra("_wxapi_sendauth_req_scope"));
        weChatAnswers(auth(0, "k9"));
        assertEquals("app.onX5Login(\"k9\")", lastJs());
    }

    @Test
    public void refusedOrFailedAuthOffersRetryOrExit() throws Exception {
        start();
        // A failed auth shows the 授权失败 dialog. Its 重试 button reloads the WebView and keeps no
        // code.
        weChatAnswers(auth(-1, null));
        assertEquals("授权失败", title(dialog()));
        click(dialog(), "重试");
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertNull(page().getInfoFromServer());

        // The same dialog also offers 退出, which finishes the activity.
        weChatAnswers(auth(-6, null));
        click(dialog(), "退出");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionCallsOfThePage() throws Exception {
        // The share link resolves to X5Activity through the package manager, and its share
        // parameter becomes the page's share code; for example, ?share=AB12 gives AB12.
        Uri link = Uri.parse(Constacts.SHARE_LINK + "?share=AB12");
        assertEquals(X5Activity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0).activityInfo.name);
        start(new Intent(Intent.ACTION_VIEW, link));
        X5JavaScriptFunction page = page();
        assertEquals("AB12", page.getShareCode());
        assertEquals("1.0", page.versionName());
        assertEquals(Channel.mid, page.getMid());
        assertEquals("x5", page.getName());

        // Hiding the login also hides the background. After that, Back is handed to the page as
        // app.onBackPress() and does not finish the activity.
        page.onHideLogin();
        assertEquals(View.GONE, view("bgView").getVisibility());
        activity.onBackPressed();
        assertEquals("app.onBackPress();", lastJs());
        assertFalse(activity.isFinishing());
        // onReLoad shows the background and login views again and clears the entered-game flag.
        page.onReLoad();
        assertEquals(View.VISIBLE, view("bgView").getVisibility());
        assertEquals(View.VISIBLE, view("loginView").getVisibility());
        assertFalse(page.isEnterGame());

        // The text lands on the system clipboard as the first item of the primary clip.
        page.clipData("邀请码 AB12");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 AB12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Links open outside the app through an ACTION_VIEW intent with the same address.
        page.openUrl("https://example.org/rules");
        Intent open = next();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/rules", open.getDataString());
        page.onClose();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payHandsOrderToWeChatAndNeedsAllFields() throws Exception {
        start();
        // Without a share link, the share code is an empty string rather than null.
        assertEquals("", page().getShareCode());
        // All eight order fields go into the WeChat pay request, and the SDK carries the prepay id
        // and the sign as intent extras.
        page().pay("{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"paysign\":\"s1\",\"signtype\":\"MD5\"}");
        Intent req = next();
        assertEquals(5, req.getIntExtra("_wxapi_command_type", 0));
        assertEquals("pre1", req.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("s1", req.getStringExtra("_wxapi_payreq_sign"));
        // An order with missing fields makes pay throw JSONException, so absent fields are not
        // filled with defaults.
        assertThrows(JSONException.class, () -> page().pay("{\"appid\":\"wx1\"}"));
    }

    static File serverApk() throws Exception {
        // 300000 bytes from a seeded Random, the same on every run, served as app-2.apk.
        byte[] apk = new byte[300000];
        new Random(7).nextBytes(apk);
        File file = new File(SERVER_DIR, "app-2.apk");
        Files.write(file.toPath(), apk);
        return file;
    }

    /**
     * The reply the server gives to the update check: the version code, the APK address under
     * SERVER_ROOT and the force flag.
     */
    static void serverVersion(int code, boolean force) throws Exception {
        Files.write(new File(SERVER_DIR, "version.json").toPath(), ("{\"versionCode\":" + code + ",\"apkFile\":\""
                + Constacts.SERVER_ROOT + "/app-2.apk\",\"isForceUpdate\":" + force + "}").getBytes("UTF-8"));
    }

    /**
     * The path where DownloadTask saves the package.
     */
    static File installFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "download/apk_install.apk");
    }

    @Test
    public void newerVersionIsOfferedUntilDeclined() throws Exception {
        serverVersion(2, false);
        start();
        await("update dialog", () -> dialog() != null);
        assertEquals("发现版本更新", title(dialog()));
        // 取消 closes the dialog without storing anything, so the next start asks again.
        click(dialog(), "取消");
        assertNull(dialog());
        assertEquals(0, activity.getSharedPreferences("user", 0).getInt("apkversion", 0));

        start();
        await("update dialog", () -> dialog() != null);
        // 不再提醒 stores the offered code under apkversion in the user preferences and downloads
        // nothing.
        click(dialog(), "不再提醒");
        assertEquals(2, activity.getSharedPreferences("user", 0).getInt("apkversion", 0));
        assertFalse(installFile().exists());
    }

    @Test
    public void acceptedUpdateDownloadsWithProgressAndInstalls() throws Exception {
        byte[] apk = Files.readAllBytes(serverApk().toPath());
        serverVersion(2, false);
        start();
        await("update dialog", () -> dialog() != null);
        // 确定 starts the download, with progress shown on updateView's bar.
        click(dialog(), "确定");
        ProgressBar bar = (ProgressBar) view("updateView").findViewById(R.id.progressBar);
        // next() consumes the peeked intent, so other started activities are dropped until one
        // with the package type appears.
        await("install intent", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && "application/vnd.android.package-archive".equals(next().getType()));
        // The bar reaches 100 because the server sends a length, and the saved file matches the
        // served bytes.
        assertEquals(100, bar.getProgress());
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(installFile().toPath())));
    }

    @Test
    public void forcedUpdateDownloadsAtOnce() throws Exception {
        serverApk();
        serverVersion(2, true);
        start();
        // A forced update downloads without asking, and the test waits for all 300000 bytes to
        // arrive.
        await("apk download", () -> installFile().length() == 300000);
        assertNull(dialog());
    }

    @Test
    public void currentVersionDeletesLeftoverApkAndNoAnswerChangesNothing() throws Exception {
        // An empty leftover package is in place before the first start.
        installFile().getParentFile().mkdirs();
        installFile().createNewFile();
        start();
        // With no version.json, the check gets no usable reply, so after a second the leftover
        // must still exist and no dialog may show.
        Thread.sleep(1000);
        idle();
        assertTrue(installFile().exists());
        assertNull(dialog());

        // A reply whose code is not newer removes the leftover package and offers no update.
        serverVersion(1, false);
        start();
        await("left-over apk deleted", () -> !installFile().exists());
        assertNull(dialog());
    }

    @Test
    public void homePageErrorOffersRetryAndAlertOffersExit() throws Exception {
        start();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // An error for another address, here HOME_PAGE with a query, shows no dialog. Only the
        // exact home page does.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(Constacts.HOME_PAGE + "?x"), error);
        assertNull(dialog());
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(Constacts.HOME_PAGE), error);
        // The 网络错误 dialog offers 重试, which reloads the WebView.
        assertEquals("网络错误", title(dialog()));
        click(dialog(), "重试");
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        // onJsAlert returns true, so the alert is handled natively: it shows a 提示 dialog whose 退出
        // button finishes the activity.
        assertTrue(shadowOf(web()).getWebChromeClient().onJsAlert(web(), Constacts.HOME_PAGE, "房间已关闭", new JsResult(null)));
        assertEquals("提示", title(dialog()));
        click(dialog(), "退出");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weChatRefreshRegistersTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // as Android delivers it: the receiver that the manifest declares for the action
        String receiver = app.getPackageManager().queryBroadcastReceivers(refresh, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, refresh);
        // The receiver must answer with a register broadcast whose content names WX_APP_ID.
        Intent register = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        assertEquals("weixin://registerapp?appid=" + Constacts.WX_APP_ID, register.getStringExtra("_mmessage_content"));
    }
}
