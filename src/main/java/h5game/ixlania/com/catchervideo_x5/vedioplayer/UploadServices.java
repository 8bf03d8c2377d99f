/*
 * Background service that uploads the recording tmp-1.mp4 from the app's external Movies directory
 * when a local broadcast asks. The upload goes to the cloud path named in the broadcast, and the
 * file is deleted on success. The volatile flag gates the work: it becomes WAIT_UPLOAD when the
 * file exists and a worker thread starts, and returns to IDEL after the upload attempt. A request
 * that arrives while an upload is running only overwrites uploadName. The domain must be set
 * through a SET_DOMAIN broadcast before uploads can succeed.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import h5game.ixlania.com.catchervideo_x5.tcupload.TecentCloudUploader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class UploadServices extends Service implements Runnable {

    private ArrayList<String> upolad_files;
    private FilenameFilter mp4Filter;
    private String movie_root;
    private String uploadName;
    private static final int IDEL = 0;
    private static final int WAIT_UPLOAD = 1;
    private volatile int flag = IDEL;
    private UploadBroadcastReceiver receiver;
    protected TecentCloudUploader cloudUploader;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        upolad_files = new ArrayList<>();
        File moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // This is null when external storage is unavailable, and scanAndUpload then does nothing.
        movie_root = moviesDir == null ? null : moviesDir.getAbsolutePath();
        mp4Filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(dir.isDirectory())
                    return true;
                return dir.getName().endsWith(".mp4");
            }
        };
        receiver = new UploadBroadcastReceiver();
        receiver.setServices(this);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(UploadBroadcastReceiver.BEGIN_UPLOAD);
        mFilter.addAction(UploadBroadcastReceiver.SET_DOMAIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, mFilter);

        cloudUploader = new TecentCloudUploader();
    }

    /**
     * Collects absolute paths into upolad_files recursively, descending into every entry that is
     * not a plain file.
     */
    private void getMp4List(File dir){
        File[] files = dir.listFiles(mp4Filter);
        for(File file : files){
            if(file.isFile()){
                upolad_files.add(file.getAbsolutePath());
            } else {
                getMp4List(file);
            }
        }
    }

    public void scanAndUpload(String name){
        // The name is stored before the busy check.
        uploadName = name;
        if(flag == IDEL) {
            if(movie_root != null){
                File tmpFile = new File(movie_root, "tmp-1.mp4");
                // The flag is set before the thread starts, so a second call seen here finds it
                // non-idle and starts no second thread.
                flag = tmpFile.exists() ? WAIT_UPLOAD : IDEL;
                if(flag == WAIT_UPLOAD){
                    Thread thread = new Thread(this);
                    thread.start();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void run() {
        if(flag == WAIT_UPLOAD)
            upload();
    }

    private void upload(){
        File file = new File(movie_root, "tmp-1.mp4");
        uploadCloud(uploadName, file.getAbsolutePath());
        // The flag is reset whether or not the upload succeeded. A failed file stays in place for
        // the next request.
        flag = IDEL;
    }

    private void uploadCloud(String path, String localPath){
        boolean isSuccessful = cloudUploader.upload(path, localPath);
        if(isSuccessful){
            File file = new File(localPath);
            if(file.exists()){
                // The file is deleted only after a successful upload.
                file.delete();
            }
        }
    }
}
