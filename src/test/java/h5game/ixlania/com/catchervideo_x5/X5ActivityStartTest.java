/*
 * Starts X5Activity once and checks its first state: the web view loaded Constacts.HOME_PAGE, both
 * JavaScript bridges exist, the login view is visible with a label of "VER 10." plus versionName,
 * both video views have a parent, and the first started service is UploadServices. The values are
 * printed before the assertions, so a failing run still shows what the screen held.
 */
package h5game.ixlania.com.catchervideo_x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import h5game.ixlania.com.catchervideo_x5.vedioplayer.ProVideoBothView;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.UploadServices;

import org.junit.Test;

/** The start: Robolectric builds X5Activity as Android would, and this prints what it shows. */
public class X5ActivityStartTest extends GameTestBase {

    @Test
    public void startsWithPageBridgesLoginAndVideos() throws Exception {
        start();
        String url = shadowOf(web()).getLastLoadedUrl();
        // loginView is read by name through field() rather than through a getter.
        View login = (View) field(activity, X5Activity.class, "loginView");
        String version = ((TextView) login.findViewById(R.id.versionName)).getText().toString();
        ProVideoBothView videos = (ProVideoBothView) activity.playerView;
        System.out.println("page loaded: " + url);
        System.out.println("bridges: Catcher3D_X5=" + page() + ", VideoPlayer=" + video());
        System.out.println("login screen: " + (login.isShown() ? "shown" : "hidden") + ", label \"" + version + "\"");
        // Takes the first service Robolectric recorded as started.
        String service = shadowOf(activity).getNextStartedService().getComponent().getClassName();
        System.out.println("service started: " + service);
        System.out.println("video views: " + videos.view1.getClass().getSimpleName() + " and " + videos.view2.getClass().getSimpleName() + " in the content view");

        assertEquals(Constacts.HOME_PAGE, url);
        assertNotNull(page());
        assertNotNull(video());
        assertEquals("VER 10." + activity.versionName, version);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertNotNull(videos.view1.getParent());
        assertNotNull(videos.view2.getParent());
        assertEquals(UploadServices.class.getName(), service);
    }
}
