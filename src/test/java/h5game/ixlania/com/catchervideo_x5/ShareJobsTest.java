/*
 * Drives the app's share features under Robolectric: a test image is written into SERVER_DIR and
 * requested through Constacts.SERVER_ROOT, the page bridge asks for a share, and each test then
 * reads either the visible share sheet's poster bitmap or the intent the app started for the
 * WeChat or QQ package. The helpers build on each other: serve supplies images, sheet returns the
 * share view only while it is visible, poster takes the bitmap from that view, and awaitSent and
 * weChatGot wait for the next started activity and unpack it. Robolectric's shadow bitmaps record
 * each draw as text, so the placement checks compare against that description.
 */
package h5game.ixlania.com.catchervideo_x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The poster sheet and its buttons, link sharing to WeChat and QQ. */
public class ShareJobsTest extends GameTestBase {

    /**
     * Writes a JPEG of the given size and colour at quality 95 into SERVER_DIR under name, so that
     * SERVER_ROOT plus "/" plus name can load it; later assertions check the width and height
     * given here.
     */
    static void serve(String name, int width, int height, int color) throws Exception {
        Files.write(new File(SERVER_DIR, name).toPath(), jpeg(width, height, color, 95));
    }

    /**
     * Polls until the next activity Robolectric recorded as started targets packageName, then
     * returns it through next(). An explicit component's package is used when one is set, and
     * otherwise the intent's own package, which is all a package-only intent carries. Peeking
     * inside the poll leaves the intent in place until the condition holds.
     */
    static Intent awaitSent(String packageName) throws Exception {
        await(packageName, () -> {
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return sent != null && packageName.equals(sent.getComponent() == null ? sent.getPackage() : sent.getComponent().getPackageName());
        });
        return next();
    }

    /**
     * Waits for the intent sent to the WeChat package and requires its command type extra to be 2.
     * It then rebuilds the SDK request from the extras, so the test can read the scene, the
     * message and the thumbnail exactly as the app sent them.
     */
    static SendMessageToWX.Req weChatGot() throws Exception {
        Intent sent = awaitSent("com.tencent.mm");
        assertEquals(2, sent.getIntExtra("_wxapi_command_type", 0));
        return new SendMessageToWX.Req(sent.getExtras());
    }

    static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Gives null both when shareView is missing and when it is not VISIBLE. This lets "sheet() !=
     * null" serve as the wait for the sheet to show and "null" as the check that it was hidden.
     */
    View sheet() throws Exception {
        View sheet = view("shareView");
        return sheet != null && sheet.getVisibility() == View.VISIBLE ? sheet : null;
    }

    /**
     * Throws NullPointerException while the sheet is hidden, so call it only after waiting on
     * sheet().
     */
    Bitmap poster() throws Exception {
        return ((BitmapDrawable) ((ImageView) sheet().findViewById(R.id.share_bg_image)).getDrawable()).getBitmap();
    }

    @Test
    public void localBitmapIsDrawnAtItsPlaceAndSize() throws Exception {
        // BitmapMerge hands its result to a callback, possibly later. The one-slot array carries
        // the result out of the lambda so that await can wait for it.
        Bitmap[] merged = new Bitmap[1];
        BitmapMerge merge = new BitmapMerge(data -> merged[0] = data);
        // The arguments after the bitmap are x 50, y 60, width 30 and height 40. The description
        // must show the 10x10 source drawn at those numbers, not at its own size.
        merge.addMegreBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 50, 60, 30, 40);
        merge.merge(100, 100);
        await("merged", () -> merged[0] != null);
        assertTrue(shadowOf(merged[0]).getDescription().contains(" at (50,60) with height=40 and width=30"));
    }

    @Test
    public void posterSheetSendsToWeChatAndQQ() throws Exception {
        serve("poster-bg.jpg", 720, 1154, 0xFF2196F3);
        start();
        // Shares with a 720 by 1154 background and a code. The poster must be 720 wide, with the
        // background drawn at the origin at its full size.
        page().share(Constacts.SERVER_ROOT + "/poster-bg.jpg", "CODE7");
        await("share sheet", () -> sheet() != null);
        Bitmap poster = poster();
        assertEquals(720, poster.getWidth());
        assertTrue(shadowOf(poster).getDescription().contains("Bitmap at (0,0) with height=1154 and width=720"));

        // The timeline button must send an image message in the timeline scene. Its thumbnail must
        // be at most 32768 bytes and decode to 125 px wide.
        sheet().findViewById(R.id.btn_share_wx_timeline).performClick();
        SendMessageToWX.Req toWeChat = weChatGot();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, toWeChat.scene);
        assertTrue(toWeChat.message.mediaObject instanceof WXImageObject);
        assertTrue(toWeChat.message.thumbData.length <= 32768);
        assertEquals(125, decode(toWeChat.message.thumbData).getWidth());

        // The QQ friend button passes a local file path in imageLocalUrl. That file must hold the
        // full 720 px poster, and the page is then told app.onShareSuccess().
        sheet().findViewById(R.id.btn_share_qq_friend).performClick();
        Intent toQQ = awaitSent("com.tencent.mobileqq");
        assertEquals(720, BitmapFactory.decodeFile(toQQ.getStringExtra("imageLocalUrl")).getWidth());
        assertEquals("app.onShareSuccess();", lastJs());

        // The marker script goes between the two shares, so the onShareSuccess checked next
        // belongs to the WeChat answer and not to the earlier QQ share.
        web().evaluateJavascript("app.mark();", null);
        // An errCode of 0 is fed back as WeChat's reply. The app must report success to the page
        // and set the sheet to GONE.
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = 0;
        SessionJobsTest.weChatAnswers(shared);
        assertEquals("app.onShareSuccess();", lastJs());
        assertEquals(View.GONE, view("shareView").getVisibility());
    }

    @Test
    public void missingImageLeavesBlankAndCancelOrBackHidesSheet() throws Exception {
        serve("item.jpg", 200, 200, 0xFFFF0000);
        start();
        // gone.jpg is never served, so the background cannot load. The poster must have nothing
        // drawn at the origin, while the 200x200 item is drawn at (112,238) scaled to 500 by 500.
        page().florid(Constacts.SERVER_ROOT + "/gone.jpg", Constacts.SERVER_ROOT + "/item.jpg", "info", "name", "C1", "https://x/l");
        await("share sheet", () -> sheet() != null);
        String drawn = shadowOf(poster()).getDescription();
        assertFalse(drawn.contains("Bitmap at (0,0)"));
        assertTrue(drawn.contains("Bitmap at (112,238) with height=500 and width=500"));
        sheet().findViewById(R.id.button_share_cancel).performClick();
        assertEquals(null, sheet());

        // A second sheet, opened through shareTimeLine, checks that Back closes the sheet first
        // and leaves the activity running.
        page().shareTimeLine(Constacts.SERVER_ROOT + "/item.jpg", "C2");
        await("share sheet again", () -> sheet() != null);
        activity.onBackPressed();
        assertEquals(null, sheet());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkToWeChatHasCutThumbOrLauncherIcon() throws Exception {
        serve("thumb.jpg", 300, 200, 0xFF00FF00);
        start();
        // The last two arguments choose the target, as this test and the next one show: (1,0)
        // sends to the WeChat timeline, (0,0) to a WeChat session, (0,1) to QQ and (1,1) to Qzone.
        // Here a 300 by 200 image yields a thumbnail 120 px high.
        page().shareMessage("抓到了", "快来玩", "https://x/l", Constacts.SERVER_ROOT + "/thumb.jpg", 1, 0);
        SendMessageToWX.Req req = weChatGot();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("抓到了", req.message.title);
        assertEquals("https://x/l", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(120, decode(req.message.thumbData).getHeight());

        // none.jpg does not exist. The thumbnail then comes from another image, which decodes 48
        // px high.
        page().shareMessage("抓到了", "快来玩", "https://x/l", Constacts.SERVER_ROOT + "/none.jpg", 0, 0);
        req = weChatGot();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(48, decode(req.message.thumbData).getHeight());
    }

    @Test
    public void linkToQQOrQzoneCarriesTheBundle() throws Exception {
        start();
        // A QQ link share carries its fields as intent extras: summary, targetUrl, imageUrl and
        // the app's own name.
        page().shareMessage("t", "d", "https://x/l", "https://x/i.jpg", 0, 1);
        Intent toQQ = awaitSent("com.tencent.mobileqq");
        assertEquals("d", toQQ.getStringExtra("summary"));
        assertEquals("https://x/l", toQQ.getStringExtra("targetUrl"));
        assertEquals("https://x/i.jpg", toQQ.getStringExtra("imageUrl"));
        assertEquals(activity.getString(R.string.app_name), toQQ.getStringExtra("appName"));
        assertEquals("app.onShareSuccess();", lastJs());

        // For Qzone, imageUrl becomes a string list instead of a single string, and the title goes
        // in title.
        page().shareMessage("t", "d", "https://x/l", "https://x/i.jpg", 1, 1);
        Intent toQzone = awaitSent("com.tencent.mobileqq");
        assertEquals(Arrays.asList("https://x/i.jpg"), toQzone.getStringArrayListExtra("imageUrl"));
        assertEquals("t", toQzone.getStringExtra("title"));
    }
}
