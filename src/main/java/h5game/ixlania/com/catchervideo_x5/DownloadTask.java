/*
 * Downloads an installer package on a background thread, reports percent progress to the owning
 * X5Activity, and opens the system package installer on the saved file once the download succeeds.
 * doInBackground returns the saved file, or null on a non-2xx reply or any exception.
 * onProgressUpdate and onPostExecute then run on the main thread, and a null result skips the
 * installer.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//下载新版本安装包，完成后打开安装界面
public class DownloadTask extends AsyncTask<String, Integer, File> {
    private final X5Activity activity;

    public DownloadTask(X5Activity activity) {
        this.activity = activity;
    }

    @Override
    protected File doInBackground(String... urls) {
        File dir = new File(activity.getExternalCacheDir(), "download");
        dir.mkdirs();
        // The name is fixed, so each download overwrites the previous package at the same path.
        File saveFile = new File(dir, "apk_install.apk");
        Request request = new Request.Builder().url(urls[0]).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            long total = response.body().contentLength();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(saveFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // contentLength is -1 when the server gives no size, so progress is published
                    // only when the size is known. The product is taken in long before dividing;
                    // for example, 150000 of 300000 bytes gives 50.
                    if (total > 0) {
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            return saveFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        activity.setUpdateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
