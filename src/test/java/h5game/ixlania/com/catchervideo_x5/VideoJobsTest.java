/*
 * Exercises the two-stream video player, clip recording with upload, and address reporting. Each
 * test starts the activity, drives the VideoPlayer or page bridge, and then checks either the
 * JavaScript the app sent back or the state of the player views. The stream files are random bytes
 * written into SERVER_DIR. The main looper is idled or its clock advanced so that timed checks
 * run, while short real sleeps give background work time. Any UploadServices a test creates is
 * destroyed after it by stopUploads.
 */
package h5game.ixlania.com.catchervideo_x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;

import gameserver.GameServer;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.ProVideoBothView;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.UploadServices;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.VPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;

/** The two camera streams, recording and its upload, location. */
public class VideoJobsTest extends GameTestBase {
    /**
     * Set only by the upload tests. It stays null elsewhere, which is why stopUploads checks it.
     */
    ServiceController<UploadServices> uploads;

    @After
    public void stopUploads() {
        if (uploads != null) {
            uploads.destroy();
        }
    }

    ProVideoBothView streams() throws Exception {
        // Two 3,000,000-byte files seeded with 1 and 2 give each camera fixed content that differs
        // from the other. The helper waits for app.closeLoading() and returns the activity's
        // player as the two-view type.
        for (int i = 1; i <= 2; i++) {
            byte[] stream = new byte[3000000];
            new Random(i).nextBytes(stream);
            Files.write(new File(SERVER_DIR, "cam" + i + ".flv").toPath(), stream);
        }
        start();
        video().setUrlAll(Constacts.SERVER_ROOT + "/cam1.flv", Constacts.SERVER_ROOT + "/cam2.flv");
        await("both streams rendering", () -> "app.closeLoading();".equals(lastJs()));
        return (ProVideoBothView) activity.playerView;
    }

    static void clockAdvances(int seconds) {
        // Moves the paused main looper's clock forward and runs whatever falls due, so timers fire
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void streamsPlaySwitchSizeReportNetworkAndStop() throws Exception {
        ProVideoBothView both = streams();
        // The first stream shows at the start, and onSwitchURL makes the second one show instead.
        assertTrue(both.view1.isShowing() && !both.view2.isShowing());
        video().onSwitchURL();
        idle();
        assertTrue(both.view2.isShowing() && !both.view1.isShowing());

        // The real sleeps between the simulated clock steps give the players wall-clock time to
        // read. After six simulated seconds the app must report network level 1, 2 or 3.
        Thread.sleep(300);
        clockAdvances(1);
        Thread.sleep(1000);
        clockAdvances(5);
        assertTrue(lastJs(), lastJs().matches("app\\.onNetwork\\([123]\\);"));

        // The page's 300 by 400 box is scaled as if the page were 320 by 440 and then centred
        // horizontally. On a 480 px wide screen, the width is round(480*300/320) = 450 and
        // leftMargin is (480-450)/2 = 15.
        video().onChangeSize(10, 20, 300, 400);
        idle();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) both.view2.getLayoutParams();
        assertEquals(Math.round(screen.x * 300f / 320), size.width);
        assertEquals(Math.round(screen.y * 400f / 440), size.height);
        assertEquals((screen.x - size.width) / 2, size.leftMargin);
        // After stop, no view plays and view1's received byte count is back to 0.
        video().stop();
        idle();
        assertFalse(both.view1.isPlaying() || both.view2.isPlaying());
        assertEquals(0, both.view1.getReceivedBytes());
    }

    @Test
    public void unreachableStreamsReportNoNetworkThenVideoError() throws Exception {
        start();
        // Neither file is served. One simulated second later the app reports network level 3, and
        // after ten seconds in total it reports a video error.
        video().setUrlAll(Constacts.SERVER_ROOT + "/off1.flv", Constacts.SERVER_ROOT + "/off2.flv");
        clockAdvances(1);
        assertEquals("app.onNetwork(3);", lastJs());
        clockAdvances(9);
        assertEquals("app.videoError();", lastJs());
    }

    @Test
    public void pauseShowsLoadingAndPausesPlayersUntilResumeAndStopStopsThem() throws Exception {
        ProVideoBothView both = streams();
        // Pausing the activity must show the loading message and pause both players. Resuming must
        // start them both again.
        controller.pause();
        assertEquals("app.showVideoLoading(\"视频加载中\");", lastJs());
        assertFalse(both.view1.isPlaying() || both.view2.isPlaying());
        controller.resume();
        await("playing again", () -> both.view1.isPlaying() && both.view2.isPlaying());
        // After pause and stop, both received byte counts must be zero.
        controller.pause().stop();
        assertEquals(0, both.view1.getReceivedBytes() + both.view2.getReceivedBytes());
    }

    File recorded() {
        // This is where the clip lands for every path the tests pass to record, including "a.mp4"
        // and "clips/a.mp4".
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "tmp-1.mp4");
    }

    void record(String path, String uploadAs) throws Exception {
        // Records for about 300 ms. stopRecord receives the upload name and a flag that is true
        // only when a name is given. The sleeps and idle let background work and posted
        // main-thread tasks finish before the caller checks any files.
        video().record(path, 2);
        Thread.sleep(300);
        video().stopRecord(uploadAs, uploadAs != null);
        Thread.sleep(300);
        idle();
    }

    @Test
    public void recordingIsUploadedToTheDomainThenDeleted() throws Exception {
        streams();
        uploads = Robolectric.buildService(UploadServices.class).create();
        // The domain is set through the bridge and points at the local test server's port. The
        // clip must arrive as videos/r1.mp4, non-empty, and the local clip must then be removed.
        video().setUploadDomain("127.0.0.1:" + port());
        idle();
        record("clips/a.mp4", "/videos/r1.mp4");
        await("upload", () -> new File(SERVER_DIR, "videos/r1.mp4").exists() && !recorded().exists());
        assertNotEquals(0, new File(SERVER_DIR, "videos/r1.mp4").length());
    }

    @Test
    public void recordingStaysWhenNotTakenAndGoesWhenNotWanted() throws Exception {
        streams();
        uploads = Robolectric.buildService(UploadServices.class).create();
        // Here the domain arrives only as a "set_domain" broadcast. The test expects the clip to
        // stay and nothing to be saved under no-domain.mp4.
        activity.sendBroadcast(new Intent("set_domain").putExtra("domain", "127.0.0.1:" + port()));
        record("a.mp4", "/videos/no-domain.mp4");
        assertTrue(recorded().exists());

        File otherDir = Files.createTempDirectory("other").toFile();
        // A second server on port 0 takes any free port and serves an empty temporary folder. The
        // upload to it must not be saved there, and the clip must stay.
        GameServer other = new GameServer(0, otherDir);
        other.start();
        video().setUploadDomain("127.0.0.1:" + other.getPort());
        record("a.mp4", "/videos/refused.mp4");
        Thread.sleep(500);
        other.stop();
        assertTrue(recorded().exists());
        assertFalse(new File(otherDir, "videos/refused.mp4").exists());
        assertFalse(new File(SERVER_DIR, "videos/no-domain.mp4").exists());

        // The leftover clip is deleted so that each later check sees only the new recording. A
        // path leading outside the folder, or a null upload name, must leave no clip behind.
        recorded().delete();
        record("../../outside.mp4", "/videos/outside.mp4");
        assertFalse(recorded().exists());
        record("a.mp4", null);
        assertFalse(recorded().exists());
    }

    @Test
    public void vPlayerRecordsWhatItsPlayerReads() throws Exception {
        Files.write(new File(SERVER_DIR, "cam.flv").toPath(), new byte[300000]);
        start();
        VPlayer player = new VPlayer(activity);
        // A single-stream player, with no second URL, reads 300,000 zero bytes. Recording to v.mp4
        // must produce a non-empty v-1.mp4 beside it.
        player.setUrlAll(Constacts.SERVER_ROOT + "/cam.flv", null, 0);
        await("playing", () -> "app.closeLoading();".equals(lastJs()));
        player.startRecord(new File(activity.getCacheDir(), "v.mp4").getPath(), 2);
        Thread.sleep(300);
        player.stopRecord();
        assertNotEquals(0, new File(activity.getCacheDir(), "v-1.mp4").length());
    }

    /** The device's geocoding service: it knows one address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static and shared, so a test sets the fields it needs before starting the activity. The
         * shadow ignores the coordinates and maxResults and always returns this one address.
         */
        static final Address ADDRESS = new Address(Locale.CHINA);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(ADDRESS);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void addressGoesToThePageOnlyWithLocationPermission() throws Exception {
        DeviceGeocoder.ADDRESS.setAdminArea("广东省");
        // The locality holds a quote and a backslash. The expected script shows them escaped as \"
        // and \\ inside the JavaScript string.
        DeviceGeocoder.ADDRESS.setLocality("深\"圳\\");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(114.1);
        start();
        // Without the location permission, onHideLogin must send no script, even after 300 ms.
        page().onHideLogin();
        Thread.sleep(300);
        assertEquals(null, lastJs());

        // Once the permission is granted, the app must ask for GPS updates. The simulated fix then
        // yields onPostAddress with the admin area and the locality joined.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page().onHideLogin();
        LocationManager locations = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        await("updates asked", () -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locations).simulateLocation(here);
        await("address", () -> "AppCall.instance.onPostAddress(\"广东省深\\\"圳\\\\\")".equals(lastJs()));

        // After the marker, a third onHideLogin must produce an AppCall again without any new
        // simulated location.
        web().evaluateJavascript("app.mark();", null);
        page().onHideLogin();
        await("address from last position", () -> lastJs().startsWith("AppCall"));
    }
}
