/*
 * Static helpers for HTTP fetches and uploads, stream and file copying, bitmap encoding, cropping
 * and recompressing, looking up a path from a content URI, and starting the crop and media-scan
 * intents. The network methods block the calling thread, except optHttpImage and
 * loadFileSteamAysn, which start their own threads. Listeners are called on whichever thread did
 * the work. copyStream is the shared copy loop and closes both of its streams, so its callers hand
 * both streams over to it. scaleImage uses the application context kept by init, so init must run
 * before it.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Utils {
    /**
     * A single client serves every call in this class, so its connection pool is shared.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Set by init and read only by scaleImage.
     */
    private static Context appContext;

    public interface ImageLoadedListener {
        void onLoaded(Bitmap bitmap);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    //询问服务器最新版本，取不到时versionCode为0
    public static APKVersion getServerVersion(String versionCode) {
        APKVersion version = new APKVersion();
        // The caller's current code goes into the query string, for example
        // UPDATE_URL?versionCode=1.
        Request request = new Request.Builder().url(Constacts.UPDATE_URL + "?versionCode=" + versionCode).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // Any key missing from the reply falls back to the opt defaults of 0, an empty string
            // and false.
            if (response.isSuccessful()) {
                JSONObject obj = new JSONObject(response.body().string());
                version.versionCode = obj.optInt("versionCode");
                version.apkFile = obj.optString("apkFile");
                version.isForceUpdate = obj.optBoolean("isForceUpdate");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the open body stream of a 2xx reply, which the caller must close. Any other reply is
     * closed here and null is returned, as it is after an exception.
     */
    public static InputStream getHtmlSteam(String url) {
        try {
            Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
            if (response.isSuccessful()) {
                return response.body().byteStream();
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when the fetch fails. decodeStream also gives null for bytes that are not an image. The
     * stream is closed in both cases.
     */
    private static Bitmap loadHttpImage(String url) {
        InputStream in = getHtmlSteam(url);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The download and decode run on a new thread, and the listener is called from that thread
     * with fallback whenever the result is null. The context parameter is not read.
     */
    public static void optHttpImage(Context context, final String url, final Bitmap fallback, final ImageLoadedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadHttpImage(url);
                listener.onLoaded(bitmap == null ? fallback : bitmap);
            }
        }).start();
    }

    //下载文件到localPath，回调解码后的图片，失败时为null
    public static void saveHttpFile(Context context, String url, String localPath, ImageLoadedListener listener) {
        // Stays null when the fetch fails, when the copy throws or when the file does not decode,
        // and the listener is still called with it on the caller's thread.
        Bitmap bitmap = null;
        InputStream in = getHtmlSteam(url);
        if (in != null) {
            try {
                // copyStream closes both the body stream and the file stream, so the file is
                // complete before decodeFile reads it back.
                copyStream(in, new FileOutputStream(localPath));
                bitmap = BitmapFactory.decodeFile(localPath);
            } catch (IOException e) {
                closeQuietly(in);
                e.printStackTrace();
            }
        }
        listener.onLoaded(bitmap);
    }

    public static void uploadFile(File file, String url, String key, IUploadCallback callback) {
        // A multipart form with a key text part, plus a file part read from disk with a generic
        // binary type.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", key)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        boolean success = false;
        try (Response response = httpClient.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            success = response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // success is true only for a 2xx reply. An IOException and a non-2xx reply both report
        // error with the url. A null callback means nothing is reported.
        if (callback != null) {
            if (success) {
                callback.success();
            } else {
                callback.error(url);
            }
        }
    }

    /**
     * The copy runs on a new thread so a reader on the paired PipedInputStream can consume the
     * data at the same time. copyStream closes the pipe at the end, which is what lets the reader
     * see end of stream.
     */
    public static void loadFileSteamAysn(final String path, final PipedOutputStream out) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyStream(new FileInputStream(path), out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //复制后关闭两个流
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // The finally closes both streams even when a read or a write throws, and the IOException
        // still reaches the caller.
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close errors are printed and swallowed, so cleanup in a finally block cannot replace the
     * exception that is already propagating.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getImageBase64(Bitmap bitmap, boolean needRecycle) {
        // Encodes as JPEG at quality 100. NO_WRAP keeps the Base64 on one line with no line
        // breaks.
        return Base64.encodeToString(bmpToByteArray(bitmap, needRecycle, Bitmap.CompressFormat.JPEG), Base64.NO_WRAP);
    }

    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle, Bitmap.CompressFormat format) {
        return bmpToByteArrayQuality(bitmap, 100, needRecycle, format);
    }

    /**
     * The bitmap is compressed before the optional recycle. When needRecycle is true, the caller
     * must not use the bitmap afterwards.
     */
    public static byte[] bmpToByteArrayQuality(Bitmap bitmap, int quality, boolean needRecycle, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    //居中裁成w:h的比例后缩放到w*h
    public static Bitmap cutAndScaleImage(Bitmap bitmap, int w, int h, boolean needRecycle) {
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        // Takes the largest centered region with the target aspect ratio. For a 640x480 source
        // with w=100 and h=100: cutW = min(640, 480) = 480 and cutH = min(480, 640) = 480, so a
        // 480x480 square is cut at x=80, y=0 and scaled to 100x100. The divisions round down.
        int cutW = Math.min(srcW, srcH * w / h);
        int cutH = Math.min(srcH, srcW * h / w);
        Bitmap cut = Bitmap.createBitmap(bitmap, (srcW - cutW) / 2, (srcH - cutH) / 2, cutW, cutH);
        Bitmap scaled = Bitmap.createScaledBitmap(cut, w, h, true);
        if (needRecycle) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        // Always writes JPEG at quality 100, whatever extension the path has.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the file in place with the new quality and format, and leaves a file that does not
     * decode untouched. The pixels are already in memory before opening the output stream
     * truncates the file.
     */
    public static void compressImage(String path, int quality, boolean needRecycle, Bitmap.CompressFormat format) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bmpToByteArrayQuality(bitmap, quality, needRecycle, format));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * dst is created or overwritten, and copyStream closes both streams.
     */
    public static void copyFile(File src, String dst) throws IOException {
        copyStream(new FileInputStream(src), new FileOutputStream(dst));
    }

    //删除文件，目录连同其内容
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file or for a directory it cannot list, which ends
        // the recursion. Children are deleted first because a directory must be empty before
        // delete can succeed. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static String getPath(Context context, Uri uri) {
        // A file URI already holds the path. Other URIs are resolved through the DATA column, and
        // the result is null when the query gives no cursor or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    //裁剪图片，结果写回原文件
    public static void cropImage(Activity activity, String path) {
        Uri uri = Uri.fromFile(new File(path));
        // return-data false together with EXTRA_OUTPUT asks the cropping app to write the result
        // to the uri instead of returning a bitmap. The outcome comes back to the activity under
        // CROP_IMAGE_REQUEST_CODE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        activity.startActivityForResult(intent, Constacts.CROP_IMAGE_REQUEST_CODE);
    }

    //通知媒体库扫描新插入的图片
    public static void scaleImage(String uri) {
        // A null uri is ignored. The broadcast goes out through the application context saved by
        // init.
        if (uri != null) {
            appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
        }
    }
}
