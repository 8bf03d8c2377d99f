/*
 * Gathers app-wide constants: a server root and the endpoints built from it, third-party app ID
 * placeholders, share links, a local file prefix, activity request codes and one mutable photo
 * path.
 */
package h5game.ixlania.com.catchervideo_x5;

public class Constacts {
    /**
     * Read once at class load from the server.root system property, so the property must be set
     * before Constacts is first used; every URL built from it is fixed at that point too.
     */
    public static final String SERVER_ROOT = System.getProperty("server.root", "https://live.app-server.example");
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String AUTHORIZATION_URL = SERVER_ROOT + "/gameproxy/api/gamelive/qqcosauth.do";

    public final static String UPDATE_URL = SERVER_ROOT + "/gameproxy/api/gamehall/clientver.do";
    public final static String UPLOAD_URL = SERVER_ROOT + "/gamecomm/file/upload.do";
    public final static String DEFAULT_SHARE_ICON = "https://live.share-server.example/gamefiles/gamehall/share/icon.png";
    public final static String HOME_PAGE = SERVER_ROOT + "/index.html";
    public final static String SHARE_LINK = "https://live.share-server.example/share/share.html";
    public static final String LOCAL_FILE_RESHEADER = "https://lf/file/";
    public static final String TEST_UID = "41";

    /* request code */
    public static final int ALBUM_REQUEST_CODE = 1;
    public static final int CREATE_MEDIA_RECORD = 2;
    public static final int SELECT_PHOTO_REQUEST_CODE = 3;
    public static final int TAKE_PHOTO_REQUEST_CODE = 4;
    public static final int CROP_IMAGE_REQUEST_CODE = 5;
    public static final int SELECT_PHOTOS_REQUEST_CODE = 6;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE_CONTACTS = 10;

    /**
     * This field is not final, so any code may change it at runtime.
     */
    public static String Photo_Path;
}
