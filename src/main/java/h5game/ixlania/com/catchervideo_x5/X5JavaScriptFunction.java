/*
 * Bridges the H5 game page to native Android features. JavaScript calls the @JavascriptInterface
 * methods to start WX payment and login, share to WX or QQ, copy text, pick, shoot, save and
 * upload images, and open URLs. The hosting X5Activity pushes login codes, head images and share
 * codes in through the public setters. Share posters are drawn with BitmapMerge and shown through
 * application.showShareView, while doShare sends an already built bitmap. Login uses a two-sided
 * handshake: setLoginTrue stores the code and pageLoaded marks the page ready, and whichever of
 * the two runs second forwards the code to onX5Login once.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixlania.Channel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class X5JavaScriptFunction implements WebViewJavaScriptFunction {

    /**
     * Hosting activity. It serves as the Context for SDK calls, resources and the cache directory,
     * and receives UI callbacks such as showBGUI, onX5Login and onShareSuccess.
     */
    private final X5Activity application;
    private final IWXAPI api;
    /**
     * Pending login code. It is non-null only while waiting for pageLoaded and is cleared once
     * onX5Login has received it.
     */
    private String code;
    /**
     * Copy of the last login code that the page can still read through getInfoFromServer after
     * code is cleared; only setLoginFalse resets it.
     */
    private String serverCode;
    private String shareCode;
    private String headBase64;
    /**
     * Set by onHideLogin, cleared by setLoginFalse and read through isEnterGame.
     */
    private boolean isEnter;
    private final Tencent mTencent;
    /**
     * True once the page has reported pageLoaded and no code has been delivered yet. It is reset
     * after delivery and by setLoginFalse.
     */
    private boolean isWebLoaded = false;

    public X5JavaScriptFunction(X5Activity application, IWXAPI api) {
        this.application = application;
        // Created per instance from the fixed app id and used by shareToQQ and doShare for QQ and
        // Qzone sharing.
        mTencent = Tencent.createInstance(Constacts.QQ_APP_ID, application.getApplicationContext());
        this.api = api;
    }

    @Override
    public void onJsFunctionCalled(String tag) {
        Log.v("x5 js call", tag);
    }

    @JavascriptInterface
    public void pay(String message) throws JSONException {
        JSONObject obj = new JSONObject(message);
        PayReq req = new PayReq();
        req.appId = obj.getString("appid");
        req.partnerId = obj.getString("partnerid");
        req.prepayId = obj.getString("prepayid");
        req.packageValue = obj.getString("package");
        req.nonceStr = obj.getString("noncestr");
        req.timeStamp = obj.getString("timestamp");
        req.sign = obj.getString("paysign");
        req.signType = obj.getString("signtype");
        api.sendReq(req);
    }

    @JavascriptInterface
    public void onReLoad() {
        this.setLoginFalse();
        application.showBGUI();
        application.showLoginUI();
    }

    @JavascriptInterface
    public String versionName() {
        return application.versionName;
    }

    @JavascriptInterface
    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = buildTransaction("login");
        api.sendReq(req);
    }

    @JavascriptInterface
    public void shareTimeLine(String url, final String text) {
        shareCall(url, text, 1);
    }

    @JavascriptInterface
    public void shareMessage(final String title, final String desc, final String itemlink, final String url, final int typeFriend, final int channel) {
        if (channel == 0) {
            // The launcher icon is the fallback image. optHttpImage receives it, and the callback
            // compares by identity to tell whether the remote image was used.
            final Bitmap bitmap = BitmapFactory.decodeResource(application.getResources(), R.mipmap.ic_launcher);
            Utils.optHttpImage(application, url, bitmap, new Utils.ImageLoadedListener() {
                @Override
                public void onLoaded(Bitmap imgBitmap) {
                    Bitmap bmcut = imgBitmap;
                    // Only a downloaded image is cut and scaled to 120 by 120; the launcher icon
                    // is passed on as is.
                    if (imgBitmap != bitmap) {
                        bmcut = Utils.cutAndScaleImage(imgBitmap, 120, 120, true);
                    }
                    shareToWX(title, desc, itemlink, bmcut, typeFriend);
                }
            });
        } else {
            shareToQQ(title, desc, itemlink, url, typeFriend);
        }
    }

    public void shareToQQ(final String title, final String desc, final String itemlink, final String url, final int typeFriend) {

        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);// 标题

        bundle.putString("summary", desc);// 摘要
        bundle.putString("targetUrl", itemlink);// 内容地址
        bundle.putString("imageUrl", url);// 网络图片地址
        bundle.putString("appName", application.getResources().getString(R.string.app_name));// 应用名称
        if (typeFriend == 0) {
            mTencent.shareToQQ(application, bundle, shareListener);

        } else {
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(url);
            // Overwrites the string put under the same key above, because a Bundle keeps one value
            // per key.
            bundle.putStringArrayList("imageUrl", arrayList);
            mTencent.shareToQzone(application, bundle, shareListener);
        }
    }

    /**
     * Shared by every QQ and Qzone share. Only a completed share reaches
     * application.onShareSuccess; errors and cancels are only logged.
     */
    private IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            application.onShareSuccess();
        }

        @Override
        public void onError(UiError e) {
            Log.e("qq", "share qq error");
        }

        @Override
        public void onCancel() {
            Log.e("qq", "share qq cancel");
        }
    };

    /**
     * typeFriend 0 maps to WXSceneSession and any other value to WXSceneTimeline. The thumbnail is
     * the given bitmap encoded as JPEG bytes.
     */
    private void shareToWX(String title, String desc, String itemlink, Bitmap bitmap, int typeFriend) {

        //初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        //填写网页的url
        webpage.webpageUrl = itemlink;
        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        //填写网页标题，描述，位图
        msg.title = title;
        msg.description = desc;
        msg.thumbData = Utils.bmpToByteArray(bitmap, true, Bitmap.CompressFormat.JPEG);
        //构造一个请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = typeFriend == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        //调用api接口
        api.sendReq(req);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        Intent i = new Intent();
        // 指定intent的动作：应用之外的程序能够匹配该意图执行某种动作
        i.setAction(Intent.ACTION_VIEW);
        // 设置数据：路径
        Uri contentUrl = Uri.parse(url);
        i.setData(contentUrl);
        // 启动activity
        application.startActivity(i);
    }

    public void doShare(Bitmap bitmap, int typeFriend, int channel) {
        // Channel 0 sends the bitmap itself as a WX image message with a shrunk thumbnail. Any
        // other channel saves the bitmap to a new file under uploadpic and shares that local file
        // with req_type 5, to QQ when typeFriend is 0 and otherwise to Qzone.
        if (channel == 0) {
            //初始化一个WXImageObject对象
            WXImageObject imgObj = new WXImageObject(bitmap);

            //用WXImageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            //设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 125, 200, true);
            byte[] thumb = Utils.bmpToByteArray(thumbBmp, true, Bitmap.CompressFormat.JPEG);
            int quality = 80;
            // Recompresses while the thumbnail exceeds 32768 bytes, decoding the previous output
            // each round and lowering the JPEG quality by 10. For example, 40000 bytes are
            // re-encoded at 80, and if still too large at 70, then at 60.
            while (thumb.length > 32768) {
                Bitmap bmcut = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
                thumb = Utils.bmpToByteArrayQuality(bmcut, quality, true, Bitmap.CompressFormat.JPEG);
                quality -= 10;
            }
            msg.thumbData = thumb;
            //构造一个请求
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = typeFriend == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            //调用api接口
            api.sendReq(req);

        } else {
            final Bundle params = new Bundle();
            params.putInt("req_type", 5);
            // Saved to a fresh timestamped path, which QQ then reads through imageLocalUrl.
            final String filePath = getSavePath();
            Utils.saveBitmap(bitmap, filePath);
            params.putString("imageLocalUrl", filePath);
            params.putString("appName", application.getResources().getString(R.string.app_name));
            if (typeFriend == 0)
                mTencent.shareToQQ(application, params, shareListener);
            else {
                mTencent.shareToQzone(application, params, shareListener);
            }
        }
    }


    public void shareCall(final String bgImage, final String code, final int typeFriend) {
        // Builds a 720 by 1154 poster. The background is loaded from bgImage over the whole
        // canvas, and code is drawn at (410, 770) in black at size 30. The result is shown with
        // mode 0 and a share link ending in code.
        BitmapMerge bm = new BitmapMerge(new BitmapMerge.IFinishCallback() {
            @Override
            public void success(final Bitmap bitmap) {  // 这里的bitmap是合成好的图片
                // showShareView always runs on the UI thread, whatever thread delivers success.
                application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        application.showShareView(bitmap, "精选抓娃娃，随时随地用手机抓娃娃，还能快递寄回家！", "这个视频夹娃娃得到的娃娃质量真心不错,可以邮寄回家哦，快来一起玩耍吧！", "https://live.sharehost.example/share/share.html?share=" + code, "https://live.sharehost.example/gamefiles/gamehall/share/icon.png", 0);
                    }
                });
            }
        });
        bm.addMegreHttpBitmap(bgImage, 0, 0, 720, 1154);
        bm.addMegreText(bm.new DrawText("#000000", 30, true, code), 410, 770, 0, 0);
        bm.merge(720, 1154);
    }

    public void floridCall(String bgImage, final String itemlink, final String info, final String name, final String code, final String link, final int channel) {
        // Uses the same canvas as shareCall, adding the item image at (112, 238) sized 500 by 500.
        // Info, name and code are drawn in white at x 360 and y 804, 876 and 1050. The result is
        // shown with mode 1, link as the share link and itemlink as the image URL.
        BitmapMerge bm = new BitmapMerge(new BitmapMerge.IFinishCallback() {
            @Override
            public void success(final Bitmap bitmap) {  // 这里的bitmap是合成好的图片
                application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        application.showShareView(bitmap, name, info, link, itemlink, 1);
                    }
                });
            }
        });
        bm.addMegreHttpBitmap(bgImage, 0, 0, 720, 1154);
        bm.addMegreHttpBitmap(itemlink, 112, 238, 500, 500);
        bm.addMegreText(bm.new DrawText("#FFFFFF", 38, true, info), 360, 804, 0, 0);
        bm.addMegreText(bm.new DrawText("#FFFFFF", 48, true, name), 360, 876, 0, 0);
        bm.addMegreText(bm.new DrawText("#FFFFFF", 24, true, code), 360, 1050, 0, 0);
        bm.merge(720, 1154);
    }

    @JavascriptInterface
    public void florid(String bgImage, final String itemlink, final String info, final String name, final String code, final String link) {
        floridCall(bgImage, itemlink, info, name, code, link, 0);
    }

    @JavascriptInterface
    public void share(String bgImage, final String code) {
        shareCall(bgImage, code, 0);
    }

    private String buildTransaction(final String type) {
        // Appends the current millisecond count to the type, e.g. "img" followed by the time. Two
        // calls with the same type in the same millisecond give the same value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @JavascriptInterface
    public void onHideLogin() {
        application.hideBGUI();
        isEnter = true;
    }

    @JavascriptInterface
    public void clipData(String text) {
        // Copies text to the system clipboard as plain text under a fixed label.
        ClipboardManager cm = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("复制文本", text);
        cm.setPrimaryClip(mClipData);
    }

    @JavascriptInterface
    public void signature() {

    }

    @JavascriptInterface
    public void onClose() {
        application.finish();
    }

    @JavascriptInterface
    public void chooseHead() {

        // Opens the gallery with crop extras asking for a 110 by 110 JPEG returned inline. The
        // activity receives the result under ALBUM_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("circleCrop", false);
        intent.putExtra("aspectX", Integer.MAX_VALUE);
        intent.putExtra("aspectY", Integer.MAX_VALUE - 1);

        intent.putExtra("outputX", 110);
        intent.putExtra("outputY", 110);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        application.startActivityForResult(intent, Constacts.ALBUM_REQUEST_CODE);
    }

    @JavascriptInterface
    public void saveFile(final String httpPath, final String dst) {
        try {
            // Compares canonical paths so dst stays inside the cache directory. A dst like
            // "../x.jpg" resolves outside, fails startsWith and the call returns silently, as it
            // does on any IOException while resolving.
            if (!new File(application.getExternalCacheDir(), dst).getCanonicalPath().startsWith(application.getExternalCacheDir().getCanonicalPath() + File.separator))
                return;
        } catch (IOException e) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.saveHttpFile(application, httpPath, application.getExternalCacheDir() + "/" + dst, new Utils.ImageLoadedListener() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        // When the bitmap is null, nothing further is done.
                        if (bitmap != null) {
                            String path = MediaStore.Images.Media.insertImage(application.getContentResolver(), bitmap, "", "");
                            // The bitmap is recycled once insertImage has stored it; the gallery
                            // path is then passed to scaleImage.
                            bitmap.recycle();
                            new File(application.getExternalCacheDir() + "/" + dst).delete();
                            Utils.scaleImage(path);
                        }
                    }
                });
            }
        }).start();
    }

    @JavascriptInterface
    public void chooseImages() {
        // Opens the multi-image picker without a camera, capped at 20 images in mode 1. Results
        // return under SELECT_PHOTOS_REQUEST_CODE.
        Intent intent = new Intent(application, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", false);
        intent.putExtra("max_select_count", 20);
        intent.putExtra("select_count_mode", 1);

        application.startActivityForResult(intent, Constacts.SELECT_PHOTOS_REQUEST_CODE);
    }

    @JavascriptInterface
    public void chooseImage() {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        // Records the new target path in the static Constacts.Photo_Path, which other code shares;
        // each call overwrites it.
        Constacts.Photo_Path = getSavePath();
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // Before Android N, a file Uri is passed directly. From N on, a MediaStore row with DATA
        // set to the path is inserted and its content Uri is passed instead, because exposing file
        // Uris to other apps throws FileUriExposedException there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constacts.Photo_Path)));
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, Constacts.Photo_Path);
            Uri picture = application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("return-data", false);
        application.startActivityForResult(intent, Constacts.SELECT_PHOTO_REQUEST_CODE);
    }

    private void checkRuntimPermission() {
        // Requests all three permissions together if any one is missing. The request is
        // asynchronous, so takePhoto continues without waiting for the answer.
        int permissionCheck = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheck1 = ContextCompat.checkSelfPermission(application, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheck2 = ContextCompat.checkSelfPermission(application, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(application, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Constacts.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE_CONTACTS);
        }
    }

    @JavascriptInterface
    public void takePhoto() {
        checkRuntimPermission();
        // Chooses the output Uri the same way as chooseImage, but uses the camera capture action.
        // The result comes back under TAKE_PHOTO_REQUEST_CODE.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Constacts.Photo_Path = getSavePath();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constacts.Photo_Path)));
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, Constacts.Photo_Path);
            Uri picture = application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);
        }
        application.startActivityForResult(intent, Constacts.TAKE_PHOTO_REQUEST_CODE);
    }

    @JavascriptInterface
    public void uploadPhotos(final String listPath) {

        try {
            final String picRoot = application.getExternalCacheDir().getAbsolutePath() + "/uploadpic/";
            final JSONArray array = new JSONArray(listPath);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            final JSONObject pathJson = array.getJSONObject(i);
                            File file = new File(pathJson.getString("path").replace(Constacts.LOCAL_FILE_RESHEADER, picRoot));
                            Utils.uploadFile(file, Constacts.UPLOAD_URL, pathJson.getString("key"), null);
                        }
                        application.onUploaded();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSavePath() {
        // Names the file from the current milliseconds under uploadpic, so calls within the same
        // millisecond get the same path.
        return application.getExternalCacheDir().getAbsolutePath() + "/uploadpic/" + System.currentTimeMillis() + ".jpg";
    }

    public String getSaveListPath(int i) {
        // Adds an index suffix, e.g. i 3 gives "<millis>_3.jpg", so files made in one millisecond
        // stay distinct.
        return application.getExternalCacheDir().getAbsolutePath() + "/uploadpic/" + System.currentTimeMillis() + "_" + i + ".jpg";
    }


    @JavascriptInterface
    public String getHeadBase64() {
        return headBase64;
    }

    @JavascriptInterface
    public boolean isLogin() {
        return true;
    }

    @JavascriptInterface
    public boolean isConfig() {
        return true;
    }

    @JavascriptInterface
    public String getInfoFromServer() {
        return serverCode;
    }

    @JavascriptInterface
    public Object getUserInfo() {
        return null;
    }

    @JavascriptInterface
    public String getMid() {
        return Channel.mid;
    }

    @JavascriptInterface
    public String getName() {
        return "x5";
    }

    @JavascriptInterface
    public void setShareLink(Object object) {
    }

    public void setLoginTrue(String code) {
        // Stores the code for the page. If pageLoaded already ran, the code is delivered at once
        // and the pending state cleared; otherwise pageLoaded delivers it later.
        this.code = code;
        this.serverCode = code;
        if (isWebLoaded) {
            application.onX5Login(this.code);
            isWebLoaded = false;
            this.code = null;
        }
    }

    public boolean isEnterGame() {
        return isEnter;
    }

    public void setLoginFalse() {
        // Clears both sides of the handshake and serverCode, so getInfoFromServer returns null
        // until the next login.
        isWebLoaded = false;
        isEnter = false;
        code = null;
        serverCode = null;
    }

    public void setHeadBase64(String base64) {
        headBase64 = base64;
    }

    public void setShareCode(String code) {
        shareCode = code;
    }

    @JavascriptInterface
    public String getShareCode() {
        // Returns "" instead of null when no share code was set.
        return shareCode == null ? "" : shareCode;
    }

    @JavascriptInterface
    public void pageLoaded() {
        isWebLoaded = true;
        if (code != null) {

            application.onX5Login(this.code);
            isWebLoaded = false;
            this.code = null;
        }
    }
}
