/*
 * Plain data holder for a version number, an APK file string and a force-update flag.
 */
package h5game.ixlania.com.catchervideo_x5;

public class APKVersion {
    public int versionCode;
    public String apkFile;
    public boolean isForceUpdate;
}
