/*
 * Hosts the app's web UI in an X5WebView and links it to native features. The page calls into
 * X5JavaScriptFunction and VideoScriptFunction, registered as Catcher3D_X5 and VideoPlayer, and
 * the activity calls page functions under app.* through evaluateJavascript. onCreate stacks
 * full-screen layers with addContentView: two player views, the web view, a background layer and a
 * login layer. Later layers draw above earlier ones, and each is shown or hidden by its
 * visibility. A background thread fetches the server version and getVersionHandler picks
 * force-update, prompt or cleanup, while IWXAPI responses arrive as BaseResp events on EventBus
 * and picture or video results come back through onActivityResult.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.SharedPreferencesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import h5game.ixlania.com.catchervideo_x5.location.LocationProvider;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.IVideoPlayer;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.ProVideoBothView;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.UploadServices;
import h5game.ixlania.com.catchervideo_x5.vedioplayer.VideoScriptFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class X5Activity extends AppCompatActivity {
    protected X5WebView webView;
    private IWXAPI api;
    /**
     * Fixed 500 px wide and full height, shared by both player views added in onCreate.
     */
    private FrameLayout.LayoutParams frameLayout;
    /**
     * Assigned once in onCreate; onStop, onResume, onPause and onDestroy call it with no null
     * check, so it must exist before any of those run.
     */
    protected IVideoPlayer playerView;

    private  RelativeLayout updateView;
    private RelativeLayout bgView;
    private RelativeLayout loginView;
    private Bitmap shareBitmap;
    private RelativeLayout shareView;
    /**
     * Filled by getVersionCode before the update thread starts, so the thread sends the installed
     * version code rather than 0.
     */
    private int versionCode;
    public String versionName;

    /**
     * Match-parent params reused for every overlay layer (web view, background, login, share,
     * update).
     */
    public RelativeLayout.LayoutParams layout;

    private X5JavaScriptFunction javaScriptFunc;
    private VideoScriptFunction videoScriptFunc;

    private LocationProvider locationProvider;

    /**
     * Runs on the main thread because it is created there, so it may show dialogs or add views.
     * Message 10001 carries the APKVersion fetched in onCreate, and a server versionCode of 0 is
     * ignored. Example: installed 5, skipped 7, server 8 gives max 7, and 8 > 7 leads to an
     * update; server 7 is not greater than 7, so the cached installer is deleted instead.
     */
    protected Handler getVersionHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what==10001)
            {
                final APKVersion serVersion=(APKVersion) msg.obj;
                if(serVersion.versionCode!=0){
                    // The "user" preferences hold "apkversion", which the "不再提醒" button in
                    // showNormalDialog writes so that version is not offered again.
                    SharedPreferences sharedPreferences= getSharedPreferences("user", Context.MODE_PRIVATE);
                    int skippedVersion=sharedPreferences.getInt("apkversion",0);
                    int max=Math.max(versionCode,skippedVersion);
                    if(serVersion.versionCode>max){
                        if(serVersion.isForceUpdate==true){
                            beginUpdate(serVersion.apkFile);
                        }else{
                            showNormalDialog(serVersion.apkFile,serVersion.versionCode);
                        }
                    }
                    else{
                        // With no newer version to install, any installer left in the download
                        // directory created in onCreate is removed, so a stale file is not kept.
                        File dir = new File(getExternalCacheDir(), "download");
                        File saveFile = new File(dir, "apk_install.apk");
                        if(saveFile.exists()){
                            saveFile.delete();
                        }
                    }
                }
            }
            else{
                // Any other message code falls through to default Handler handling.
                super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which happens at setContentView
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        SharedPreferences sharedPreferences_play = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored in the default preferences before the player view is created in this method.
        sharedPreferences_play.edit().putLong("probesize", 32).apply();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     // 保持屏幕长亮

        Utils.init(this);
        frameLayout=new FrameLayout.LayoutParams(500, FrameLayout.LayoutParams.MATCH_PARENT);
        layout=new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.bg_layout);
        // Loads the ijk native libraries before ProVideoBothView is built; "Once" makes repeated
        // calls harmless.
        IjkMediaPlayer.loadLibrariesOnce(null);

        // Always null on a fresh onCreate; the local variable shadows the field, so the field is
        // assigned explicitly on the next line.
        if (playerView == null) {
            ProVideoBothView playerView = new ProVideoBothView(this);
            this.playerView = playerView;
            // Both player views are added before the web view, so they are drawn beneath it and
            // beneath every later overlay.
            addContentView(playerView.view1, frameLayout);
            addContentView(playerView.view2, frameLayout);

        }
        checkRuntimPermission();
        // The app id is registered before any login or share request goes through this api
        // instance, which registerJS hands to X5JavaScriptFunction.
        api = WXAPIFactory.createWXAPI(this, Constacts.WX_APP_ID, true);
        api.registerApp(Constacts.WX_APP_ID);
        // "download" and "uploadpic" live under the external cache; onActivityResult strips the
        // uploadpic prefix from paths it sends to the page, and onDestroy deletes uploadpic.
        File d_dir = new File(getExternalCacheDir(), "download");
        if (!d_dir.exists()) d_dir.mkdirs();
        File u_dir = new File(getExternalCacheDir(), "uploadpic");
        if (! u_dir.exists()) u_dir.mkdirs();

        // Private app directories are passed for the web view's app cache, databases and
        // geolocation data.
        webView=new X5WebView(this,getDir("appcache", Context.MODE_PRIVATE).getPath(),getDir("databases", Context.MODE_PRIVATE).getPath(),getDir("geolocation", Context.MODE_PRIVATE).getPath());
        addContentView(webView, layout);

        // Added after the web view, so the background covers the page, and the login layer added
        // next covers both.
        bgView=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_bg, null);
        addContentView(bgView, layout);
        loginView=(RelativeLayout)LayoutInflater.from(this).inflate(R.layout.activity_main,null);
        addContentView(loginView,layout);
        webView.loadUrl(Constacts.HOME_PAGE);
        // Must run before the login button can be tapped, because the click handler below uses
        // javaScriptFunc, which registerJS creates.
        registerJS();
        // Needs loginView inflated, since it writes the version label, and must precede the thread
        // below, which reads versionCode.
        getVersionCode();
        ImageButton wxLoginBtn=loginView.findViewById(R.id.btn_login_wx);
        wxLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                javaScriptFunc.login();
            }
        });
        // The network call stays off the main thread; its result goes back to getVersionHandler as
        // message 10001.
        new Thread(new Runnable() {
            @Override
            public void run() {
                APKVersion serVersion=Utils.getServerVersion(String.valueOf(versionCode));
                Message msg=new Message();
                msg.what =10001;
                msg.obj=serVersion;
                getVersionHandler.sendMessage(msg);
            }
        }).start();
        startService(new Intent(this,UploadServices.class));

        locationProvider=new LocationProvider(this);

    }

    /**
     * Below KitKat only the navigation bar is hidden, and the first tap brings it back. From
     * KitKat on, immersive mode hides both bars and lays content out beneath them, and a swipe
     * from the edge reveals them again.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    //提示升级
    private void showNormalDialog(final String url,final int version){
        final AlertDialog.Builder normalDialog =new AlertDialog.Builder(this);
        normalDialog.setIcon(R.mipmap.ic_launcher);
        normalDialog.setTitle("发现版本更新");
        normalDialog.setMessage("是否更新到最新版本?");
        normalDialog.setPositiveButton("不再提醒",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPreferences= getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editer= sharedPreferences.edit();
                editer.putInt("apkversion",version);
                // Writes the preference asynchronously through the compat helper.
                SharedPreferencesCompat.EditorCompat.getInstance().apply(editer);
            }
        });
        normalDialog.setNeutralButton("取消",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        normalDialog.setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        beginUpdate(url);
                    }
                });
        // 显示
        normalDialog.show();
    }

    /**
     * The share layer is inflated once and later only made visible again. Its click listeners are
     * replaced on every call so they share the bitmap just passed. In each doShare call, the
     * second argument is 0 for the friend rows and 1 for the timeline rows, and the third is 0 for
     * the wx rows and 1 for the qq rows.
     */
    public void showShareView(final Bitmap bitmap, final String text, final String desc,final String link, final String image,final int sendType){
        // Kept in a field so cancel, back press and a successful share can recycle it.
        shareBitmap=bitmap;
        if(shareView==null){
            shareView=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_share,null);
            addContentView(shareView,layout);
        }else{
            shareView.setVisibility(View.VISIBLE);
        }

        ImageView bg=shareView.findViewById(R.id.share_bg_image);
        bg.setImageBitmap(bitmap);

        LinearLayout wx_share_friend=shareView.findViewById(R.id.btn_share_wx_friend);
        wx_share_friend.setClickable(true);
        wx_share_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                javaScriptFunc.doShare(bitmap,0,0);
            }
        });

        LinearLayout wx_share_timeline=shareView.findViewById(R.id.btn_share_wx_timeline);
        wx_share_timeline.setClickable(true);
        wx_share_timeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                javaScriptFunc.doShare(bitmap,1,0);
            }
        });

        LinearLayout qq_share_friend=shareView.findViewById(R.id.btn_share_qq_friend);
        qq_share_friend.setClickable(true);
        qq_share_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                javaScriptFunc.doShare(bitmap,0,1);
            }
        });

        LinearLayout qq_share_timeline=shareView.findViewById(R.id.btn_share_qq_timeline);
        qq_share_timeline.setClickable(true);
        qq_share_timeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                javaScriptFunc.doShare(bitmap,1,1);
            }
        });

        Button cancelBtn=shareView.findViewById(R.id.button_share_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the layer and recycles the bitmap, so the next showShareView call
                // must supply a new bitmap.
                shareView.setVisibility(View.GONE);
                if(shareBitmap!=null){
                    shareBitmap.recycle();
                    shareBitmap=null;
                }
            }
        });
    }



    //开始下载
    private void beginUpdate(String url){
        // Each call inflates and adds a new update layer above everything else; setUpdateProgress
        // updates the most recent one.
        updateView=(RelativeLayout)LayoutInflater.from(this).inflate(R.layout.layout_update,null);
        addContentView(updateView,layout);
        // The task receives this activity and the installer URL.
        DownloadTask task=new DownloadTask(this);
        task.execute(url);
    }

    //设置进度条
    public void setUpdateProgress(int progress){
        // Does nothing until beginUpdate has created the update layer.
        if(updateView!=null){
            ProgressBar pb=updateView.findViewById(R.id.progressBar);
            pb.setProgress(progress);
        }
    }



    private long downloadId;

    /**
     * Reads the installed versionCode and versionName from the package manager and shows the name
     * behind a fixed prefix; for example, versionName "2.3" shows as "VER 10.2.3".
     */
    private void getVersionCode(){
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo=null;
        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        versionCode = packInfo.versionCode;//版本号
        versionName=packInfo.versionName;
        TextView versionLable=loginView.findViewById(R.id.versionName);
        versionLable.setText("VER 10."+versionName);
    }

    @Subscribe
    public void onEventMainThread(BaseResp resp) {
        onResp(resp);
    }


    /**
     * Registers this activity on EventBus so onEventMainThread receives BaseResp events, then
     * exposes both bridge objects to the page's JavaScript under fixed names.
     */
    private void registerJS(){
        EventBus.getDefault().register(this);
        javaScriptFunc=new X5JavaScriptFunction(this,api);
        videoScriptFunc=new VideoScriptFunction(this,playerView);
        webView.addJavascriptInterface(javaScriptFunc, "Catcher3D_X5");
        webView.addJavascriptInterface(videoScriptFunc,"VideoPlayer");


        // When the activity is started from a link, its "share" query parameter is handed to the
        // bridge; for example, ?share=ABC gives setShareCode("ABC"), and a link without that
        // parameter passes null.
        Intent intent=getIntent();
        Uri data=intent.getData();
        if(data!=null)
        {
            String shareCode=data.getQueryParameter("share");
            javaScriptFunc.setShareCode(shareCode);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constacts.ALBUM_REQUEST_CODE) {//相机拍摄完毕
            if (resultCode==RESULT_OK){
                try {
                    // Reads the bitmap returned in the "data" extra, encodes it as base64 for the
                    // bridge and tells the page to upload it; a missing extra or any other
                    // exception is only logged.
                    Bitmap bitmap = data.getExtras().getParcelable("data");
                    String base64=Utils.getImageBase64(bitmap,true);
                    javaScriptFunc.setHeadBase64(base64);
                    webView.evaluateJavascript("app.onUploadHead();",null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == Constacts.CREATE_MEDIA_RECORD){
            // Video recording results are handled entirely by the video bridge.
            videoScriptFunc.onActivityResult(requestCode,resultCode,data);
        }else if (requestCode == Constacts.SELECT_PHOTO_REQUEST_CODE) {//从相册选择
            if(resultCode==RESULT_OK){
                // The picked image is copied to Photo_Path only when no file exists there yet, and
                // a failed copy returns before cropping starts.
                File f=new File(Constacts.Photo_Path);
                if(!f.exists()){
                    Uri selectedImage = data.getData();
                    String picturePath =Utils.getPath(X5Activity.this,selectedImage);
                    try {
                        Utils.copyFile(new File(picturePath), Constacts.Photo_Path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                Utils.cropImage(X5Activity.this,Constacts.Photo_Path);
            }
        }else if(requestCode==Constacts.TAKE_PHOTO_REQUEST_CODE){
            if(resultCode==RESULT_OK){
                File f=new File(Constacts.Photo_Path);
                if(f.exists()) {
                    // The photo is recompressed as JPEG at quality 80 before the page is told
                    // about it.
                    Utils.compressImage(Constacts.Photo_Path, 80, true, Bitmap.CompressFormat.JPEG);
                    // The page gets the path relative to uploadpic with LOCAL_FILE_RESHEADER in
                    // front; for example, <cache>/uploadpic/a.jpg becomes the prefix followed by
                    // "a.jpg".
                    String photoName=Constacts.Photo_Path.replace(getExternalCacheDir().getAbsolutePath()+"/uploadpic/","");
                    photoName=Constacts.LOCAL_FILE_RESHEADER+photoName;
                    webView.evaluateJavascript("app.onChooseImage(\"" + photoName + "\");",null);
                }
            }
        }else if(requestCode==Constacts.CROP_IMAGE_REQUEST_CODE){
            if(resultCode==RESULT_OK){
                // Same naming rule as the camera branch, applied after the crop finished.
                String photoName=Constacts.Photo_Path.replace(getExternalCacheDir().getAbsolutePath()+"/uploadpic/","");
                photoName=Constacts.LOCAL_FILE_RESHEADER+photoName;
                webView.evaluateJavascript("app.onChooseImage(\"" + photoName +  "\");",null);
            }
        }else if(requestCode==Constacts.SELECT_PHOTOS_REQUEST_CODE){//多选
            if(resultCode==RESULT_OK){
                // Each selected file is copied to the save path getSaveListPath gives for its
                // index, then recompressed. A failed copy is only logged, and that entry is still
                // compressed and listed.
                List<String> path=data.getStringArrayListExtra("select_result");
                // An empty selection sends nothing to the page.
                if(path.size()!=0){
                    StringBuffer sb=new StringBuffer();
                    sb.append("[");
                    for (int i=0;i<path.size();i++){
                        String pathList=javaScriptFunc.getSaveListPath(i);
                        try {
                            Utils.copyFile(new File(path.get(i)), pathList);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Utils.compressImage(pathList, 80, true, Bitmap.CompressFormat.JPEG);
                        sb.append("'");
                        String photoName=pathList.replace(getExternalCacheDir().getAbsolutePath()+"/uploadpic/","");
                        photoName=Constacts.LOCAL_FILE_RESHEADER+photoName;
                        sb.append(photoName);
                        sb.append("'");
                        if(i!=path.size()-1)
                        {
                            sb.append(",");
                        }
                    }
                    sb.append("]");
                    // The page receives one string holding a bracketed, comma-separated list of
                    // single-quoted names, such as "['Pa.jpg','Pb.jpg']" where P is
                    // LOCAL_FILE_RESHEADER.
                    webView.evaluateJavascript("app.onChooseImages(\"" + sb.toString() + "\");",null);
                }
            }
        }
    }

    /**
     * Asks for camera, storage, phone-state and fine-location permissions through HiPermission.
     * Every callback is empty, so nothing waits for the answer, and onCreate continues straight
     * away.
     */
    private void checkRuntimPermission() {
        List<PermissionItem> permissonItems = new ArrayList<>();
        permissonItems.add(new PermissionItem(Manifest.permission.CAMERA, "照相机", R.drawable.permission_ic_camera));
        permissonItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储", R.drawable.permission_ic_storage));
        permissonItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, "手机", R.drawable.permission_ic_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "定位", R.drawable.permission_ic_location));
        HiPermission.create(this)
                .permissions(permissonItems)
                .animStyle(R.style.PermissionAnimModal)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onDeny(String permission, int position) {

                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                    }
                });

    }


    private void onErrorResp(BaseResp resp) {
        // Only auth responses are acted on; other failed response types are ignored.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH: // 微信授权
                if("https://app.example/index.html".startsWith("http://192.168.0")){
                    javaScriptFunc.setLoginTrue(Constacts.TEST_UID);
                    hideLoginUI();
                }
                else{
                    // "退出" closes the activity, and "重试" reloads the web view so the page can
                    // start login again.
                    AlertDialog.Builder normalDialog =new AlertDialog.Builder(this);
                    normalDialog.setIcon(R.mipmap.ic_launcher);
                    normalDialog.setTitle("授权失败");
                    normalDialog.setMessage("微信授权失败，是否重试？");
                    normalDialog.setPositiveButton("退出",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    normalDialog.setNegativeButton("重试",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    webView.reload();
                                }
                            });
                    // 显示
                    normalDialog.show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * A successful auth passes its code to the bridge and hides the login layer. A successful
     * share notifies the page, recycles the shared bitmap and hides the share layer.
     */
    private void onSuccessResp(BaseResp resp) {
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH: // 微信授权
                // The cast is valid because a COMMAND_SENDAUTH response is a SendAuth.Resp.
                String code=((SendAuth.Resp)resp).code;
                if("https://app.example/index.html".startsWith("http://192.168.0")){
                    code=Constacts.TEST_UID;
                }
                javaScriptFunc.setLoginTrue(code);
                hideLoginUI();
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: // 分享到微信

                onShareSuccess();
                if (shareBitmap != null) {
                    shareBitmap.recycle();
                    shareBitmap = null;
                }
                if(shareView!=null)
                {
                    // This is set directly, not through runOnUiThread, so it relies on being
                    // reached on the UI thread.
                    shareView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    public void onShareSuccess(){
        // Posted to the UI thread because evaluateJavascript must run there.
        this.runOnUiThread(new Runnable() {
            public void run() {
                webView.evaluateJavascript("app.onShareSuccess();",null);
            }
        });
    }

    private void onResp(BaseResp resp) {
        // ERR_BAN and ERR_COMM take the error path and ERR_OK the success path; any other code,
        // such as a user cancel or denied auth, is dropped with no feedback.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_BAN:
            case BaseResp.ErrCode.ERR_COMM:
                onErrorResp(resp);
                break;
            case BaseResp.ErrCode.ERR_OK:
                onSuccessResp(resp);
                break;
            default:break;
        }
    }

    public void showLoginUI(){
        // Each of these show/hide methods posts its change to the UI thread, so it can be called
        // from any thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                loginView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoginUI(){
        this.runOnUiThread(new Runnable() {
            public void run() {
                loginView.setVisibility(View.GONE);
            }
        });
    }

    public void showBGUI(){
        this.runOnUiThread(new Runnable() {
            public void run() {
                bgView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideBGUI(){
        this.runOnUiThread(new Runnable() {
            public void run() {
                bgView.setVisibility(View.GONE);
            }
        });
        // Runs on the caller's thread right after the hide is posted, not inside the runnable.
        locationProvider.uploadAddress(webView);
    }



    @Override
    protected void onStop() {
        // Playback is stopped when the activity leaves the screen and resumed in onResume.
        playerView.stopPlayback();
        super.onStop();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        playerView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        playerView.pause();
        // The page's video-loading message is shown on pause, so it is already visible when the
        // user returns.
        showLoading();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The order is: log out on the bridge, tear down the web view, stop any recording, release
        // the player, unregister from EventBus, then delete uploaded pictures. System.exit then
        // ends the whole process after the normal destroy.
        javaScriptFunc.setLoginFalse();
        webView.destroy();
        videoScriptFunc.stopRecord("",false);
        playerView.release(true);
        EventBus.getDefault().unregister(this);

        File updateImageDir=new File(getExternalCacheDir(),"uploadpic");
        Utils.deleteFile(updateImageDir);
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // An open share layer is closed first and its bitmap recycled, and the back press stops
        // there.
        if(shareView!=null&&shareView.getVisibility()==View.VISIBLE)
        {
            shareView.setVisibility(View.GONE);
            if (shareBitmap != null) {
                shareBitmap.recycle();
                shareBitmap = null;
            }
            return;
        }
        // While in a game, back is handed to the page instead of closing the activity.
        if(javaScriptFunc.isEnterGame()){
            webView.evaluateJavascript("app.onBackPress();",null);
        }
        else{
            super.onBackPressed();
        }
    }

    public void onX5Login(final String loginCode){
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The code is placed inside a double-quoted JavaScript string.
                webView.evaluateJavascript("app.onX5Login(\"" + loginCode + "\")", null);
            }
        });
    }

    public void hideWebView(){
        // Not posted to the UI thread, so callers must already be on it.
        this.webView.setVisibility(View.GONE);
    }

    public void hideLoading(){
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Clears the loading overlay that showLoading or onPause asked the page to show.
                webView.evaluateJavascript("app.closeLoading();",null);
            }
        });
    }

    public void showLoading(){
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webView.evaluateJavascript("app.showVideoLoading(\"视频加载中\");",null);
            }
        });

    }

    public void onTakePicture(Object p){
    }

    public void onChangePlayMode(Object p){
    }

    public void onUploaded(){
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                webView.evaluateJavascript("app.uploaded();",null);
            }
        });
    }

    public void onNetwork(final int network){
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // The int is written as a bare number literal; for example, 1 produces
                // app.onNetwork(1);.
                webView.evaluateJavascript("app.onNetwork("+network+");",null);
            }
        });
    }

    public void videoError(){
        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Lets the page react to a playback failure reported by the player side.
                webView.evaluateJavascript("app.videoError();",null);
            }
        });
    }

}
