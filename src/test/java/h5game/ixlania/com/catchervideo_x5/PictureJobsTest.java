/*
 * Robolectric tests that drive the picture features through the page's JavaScript bridge. Each
 * flow takes the pick, camera, crop or multi-select request that the activity started, answers it
 * through the shadow activity, then checks the JavaScript the page receives and the files left
 * behind. Other tests call the WebViewClient directly to see which local files it serves, post
 * uploads into the GameServer folder, and wait for the media-scan broadcast after a save.
 */
package h5game.ixlania.com.catchervideo_x5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

/** Head picture, album, camera, several pictures, serving them, upload, gallery. */
public class PictureJobsTest extends GameTestBase {

    /**
     * Removes the next startActivityForResult call and checks its request code, so each step of a
     * flow is matched to the request the activity actually made.
     */
    IntentForResult asked(int requestCode) {
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        return asked;
    }

    void answer(IntentForResult asked, int resultCode, Intent data) {
        // Delivers the result as if the started activity had returned, then idles so the
        // activity's follow-up work runs before any assertion.
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        idle();
    }

    static void legacyMediaStore() {
        // the app targets SDK 23: the device's media store takes its _data paths as it did then
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    static String local(String path) {
        return "https://lf/file/" + new File(path).getName();
    }

    @Test
    public void headPictureBecomesBase64ForThePage() throws Exception {
        start();
        page().chooseHead();
        // The head pick is expected under code 1, and its answer carries a bitmap in the data
        // extra instead of a URI.
        IntentForResult pick = asked(1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        answer(pick, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888)));
        // The page is only told that the head is ready. The picture itself is read back through
        // getHeadBase64.
        assertEquals("app.onUploadHead();", lastJs());
        byte[] jpeg = Base64.decode(page().getHeadBase64(), Base64.DEFAULT);
        // A decoded width of 110 shows the picked bitmap was JPEG-encoded at its original size.
        assertEquals(110, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void albumPictureIsCopiedCroppedAndNamedToThePage() throws Exception {
        start();
        File picked = new File(activity.getCacheDir(), "album.jpg");
        Files.write(picked.toPath(), jpeg(64, 48, 0xFF336699, 100));
        legacyMediaStore();
        page().chooseImage();
        // The album pick answers code 3 with a file URI, and that answer must lead to a crop
        // request under code 5.
        answer(asked(3), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = asked(5);
        assertEquals(Uri.fromFile(new File(Constacts.Photo_Path)), crop.intent.getData());
        // Before the crop starts, the picked file's bytes are copied unchanged to Photo_Path,
        // which is both the crop's input and its output.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(Constacts.Photo_Path).toPath()));
        answer(crop, Activity.RESULT_OK, new Intent());
        assertEquals("app.onChooseImage(\"" + local(Constacts.Photo_Path) + "\");", lastJs());
    }

    @Test
    public void photoIsCompressedAndCancelChangesNothing() throws Exception {
        start();
        legacyMediaStore();
        page().takePhoto();
        // A cancelled camera result must not reach the page, so no JavaScript is evaluated.
        answer(asked(4), Activity.RESULT_CANCELED, null);
        assertNull(lastJs());
        page().takePhoto();
        IntentForResult shot = asked(4);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        File photo = new File(Constacts.Photo_Path);
        // The test writes the picture the camera would leave at Photo_Path.
        Files.write(photo.toPath(), jpeg(640, 480, 0xFFCC3300, 100));
        long taken = photo.length();
        answer(shot, Activity.RESULT_OK, null);
        assertEquals("app.onChooseImage(\"" + local(Constacts.Photo_Path) + "\");", lastJs());
        // The file must end up smaller than the 640x480 quality-100 original, which shows the
        // activity rewrote it after the shot.
        assertTrue(photo.length() < taken);
    }

    @Test
    public void severalPicturesAreCopiedAndListedToThePage() throws Exception {
        start();
        page().chooseImages();
        IntentForResult select = asked(6);
        // The multi-select screen is expected by its class name, with a limit of 20 pictures.
        assertEquals("me.nereo.multi_image_selector.MultiImageSelectorActivity", select.intent.getComponent().getClassName());
        assertEquals(20, select.intent.getIntExtra("max_select_count", 0));
        ArrayList<String> chosen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File file = new File(activity.getCacheDir(), "chosen" + i + ".jpg");
            Files.write(file.toPath(), jpeg(200, 100, 0xFF00AA00, 100));
            chosen.add(file.getPath());
        }
        answer(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        String js = lastJs();
        // Each chosen file is copied under a name of digits, an underscore and its index, for
        // example 123_0.jpg. The list reaches the page as a single-quoted array inside one string
        // argument.
        assertTrue(js, js.matches("app\\.onChooseImages\\(\"\\['https://lf/file/\\d+_0\\.jpg','https://lf/file/\\d+_1\\.jpg'\\]\"\\);"));
        // Cuts the first name out of the JavaScript, between file/ and the next quote, to find its
        // copy under uploadpic in the external cache.
        String name = js.substring(js.indexOf("file/") + 5, js.indexOf("'", js.indexOf("file/")));
        File copy = new File(activity.getExternalCacheDir(), "uploadpic/" + name);
        // A width of 200 shows the copy is the chosen picture at its original size.
        assertEquals(200, BitmapFactory.decodeFile(copy.getPath()).getWidth());
    }

    @Test
    public void webViewServesUploadFolderOnlyAndPassesOtherRequestsOn() throws Exception {
        start();
        byte[] bytes = jpeg(30, 30, 0xFF123456, 90);
        // shown.jpg is inside uploadpic, while secret.jpg sits one level above that folder.
        Files.write(new File(activity.getExternalCacheDir(), "uploadpic/shown.jpg").toPath(), bytes);
        Files.write(new File(activity.getExternalCacheDir(), "secret.jpg").toPath(), bytes);
        WebResourceResponse shown = shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request("https://lf/file/shown.jpg"));
        assertArrayEquals(bytes, readAll(shown.getData()));
        // A name containing ../ must not reach outside uploadpic, so the client returns null for
        // it.
        assertNull(shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request("https://lf/file/../secret.jpg")));
        // Requests under SERVER_ROOT/resdir are served from the app's assets with the query
        // dropped; for example, /resdir/img/coin.png?v=2 maps to the asset img/coin.png.
        WebResourceResponse asset = shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(Constacts.SERVER_ROOT + "/resdir/img/coin.png?v=2"));
        assertArrayEquals(readAll(activity.getAssets().open("img/coin.png")), readAll(asset.getData()));
        // A missing asset, and the bare resdir path with or without a trailing slash, give null,
        // so the WebView loads those requests itself.
        assertNull(shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(Constacts.SERVER_ROOT + "/resdir/img/none.png")));
        assertNull(shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(Constacts.SERVER_ROOT + "/resdir")));
        assertNull(shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(Constacts.SERVER_ROOT + "/resdir/")));
    }

    @Test
    public void uploadPostsEachFileWithItsKey() throws Exception {
        start();
        // Input that is not complete JSON produces no JavaScript. The files are written only after
        // this call, for the valid call that follows.
        page().uploadPhotos("[{\"path\":\"https://lf/file/u1.jpg\"");
        byte[][] files = {jpeg(20, 20, 0xFF0000FF, 90), jpeg(40, 20, 0xFFFF0000, 90)};
        for (int i = 0; i < 2; i++) {
            Files.write(new File(activity.getExternalCacheDir(), "uploadpic/u" + i + ".jpg").toPath(), files[i]);
        }
        assertNull(lastJs());
        page().uploadPhotos("[{\"path\":\"https://lf/file/u0.jpg\",\"key\":\"up/k0.jpg\"},{\"path\":\"https://lf/file/u1.jpg\",\"key\":\"up/k1.jpg\"}]");
        // Uploads finish off the main thread, so the test polls until the page is told
        // app.uploaded().
        await("uploaded", () -> "app.uploaded();".equals(lastJs()));
        // The server stores each upload byte for byte under SERVER_DIR at its key.
        assertArrayEquals(files[0], Files.readAllBytes(new File(SERVER_DIR, "up/k0.jpg").toPath()));
        assertArrayEquals(files[1], Files.readAllBytes(new File(SERVER_DIR, "up/k1.jpg").toPath()));
    }

    @Test
    public void saveFilePutsPictureInGalleryAndAnnouncesIt() throws Exception {
        start();
        Files.write(new File(SERVER_DIR, "prize.jpg").toPath(), jpeg(50, 50, 0xFFFFAA00, 90));
        // A file just above the external cache, used to prove that a name climbing out of the
        // target folder does not overwrite it.
        File outside = new File(activity.getExternalCacheDir().getParentFile(), "kept.txt");
        Files.write(outside.toPath(), "kept".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Three saves: a name leading outside the folder, a download that fails, and a valid one.
        // Only the last one may broadcast.
        page().saveFile(Constacts.SERVER_ROOT + "/prize.jpg", "../kept.txt");
        page().saveFile(Constacts.SERVER_ROOT + "/missing.jpg", "missing.jpg");
        page().saveFile(Constacts.SERVER_ROOT + "/prize.jpg", "prize.jpg");
        // Saving finishes in the background, so the test waits for the first broadcast.
        await("media scan", () -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan carries a MediaStore content URI, so the picture was inserted into the gallery
        // instead of being named by a file path.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), scan.getData().getAuthority());
        // No copy is left in the external cache under the same name.
        assertTrue(!new File(activity.getExternalCacheDir(), "prize.jpg").exists());
        // Gives the two rejected saves time to broadcast if they were going to. Exactly one
        // broadcast must remain.
        Thread.sleep(500);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // The file outside the folder keeps its contents.
        assertEquals("kept", new String(Files.readAllBytes(outside.toPath())));
    }

    /**
     * Reads a stream to the end and closes it. readAllBytes needs Java 9 or later.
     */
    static byte[] readAll(java.io.InputStream in) throws Exception {
        try (java.io.InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
