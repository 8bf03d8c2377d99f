/*
 * Connects JavaScript calls from a web page to a native video player and its recorder. Playback
 * calls are posted to the activity's UI thread before they reach the IVideoPlayer. Recording state
 * is shared through the isRecording flag. record must come first, and stopRecord does nothing
 * until record has set that flag. Domain and upload requests go out as in-app local broadcasts
 * whose actions are defined by UploadBroadcastReceiver.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;

import h5game.ixlania.com.catchervideo_x5.WebViewJavaScriptFunction;
import h5game.ixlania.com.catchervideo_x5.X5Activity;
import h5game.ixlania.com.catchervideo_x5.videorecord.VRecorder;

import java.io.File;
import java.io.IOException;

public class VideoScriptFunction implements WebViewJavaScriptFunction
{
    private X5Activity application;
    private VRecorder recorder;
    /**
     * Set by record before it checks the path. Cleared by stopRecord, or by record when the path
     * is rejected. Any record call made while it is true returns at once.
     */
    private boolean isRecording;
    private IVideoPlayer vPlayer;
    private String recordRoot;

    public VideoScriptFunction(X5Activity application, IVideoPlayer vPlayer)
    {
        this.application = application;
        this.vPlayer = vPlayer;

        // This is the app-specific external Movies directory. Every recording path is resolved
        // against its absolute path.
        File recordPath = this.application.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if(!recordPath.exists()) recordPath.mkdirs();
        recordRoot = recordPath.getAbsolutePath();
    }

    @Override
    public void onJsFunctionCalled(String string)
    {

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    //设置视频URL
    @JavascriptInterface
    public void setUrlAll(final String url1, final String url2)
    {
        // Methods marked @JavascriptInterface are invoked on a WebView background thread, so each
        // player call is posted to the UI thread.
        application.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                vPlayer.setUrlAll(url1, url2, 0);
            }
        });
    }

    //切换视频URL资源
    @JavascriptInterface
    public void onSwitchURL()
    {
        application.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                vPlayer.onSwitchURL();
            }
        });
    }

    //播放器尺寸变化
    @JavascriptInterface
    public void onChangeSize(final float x, final float y, final float width, final float height)
    {
        application.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                vPlayer.onChangeSize(x, y, width, height);
            }
        });
    }

    //录像
    @JavascriptInterface
    public void record(String path, int cmd)
    {
        // record and stopRecord run directly on the JavaScript bridge thread and are not posted to
        // the UI thread.
        if(isRecording) return;
        isRecording = true;

        if(path != null && path.length() != 0)
        {
            File saveFile = new File(recordRoot, path);
            // Rejects paths such as "../x.mp4" that would resolve outside recordRoot, and resets
            // the flag so a later call can retry.
            if(!isInsideRecordRoot(saveFile))
            {
                isRecording = false;
                return;
            }
            File parent = saveFile.getParentFile();
            if(!parent.exists()) parent.mkdirs();

            File tmpFile = new File(recordRoot, "tmp-1.mp4");
            if(tmpFile.exists()) tmpFile.delete();
            vPlayer.startRecord(recordRoot + "/tmp.mp4", cmd);
        }
    }

    private boolean isInsideRecordRoot(File file)
    {
        try
        {
            String base = new File(recordRoot).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that a sibling folder sharing the prefix fails. With
            // base "/a/Movies", "/a/MoviesX/v.mp4" is rejected while "/a/Movies/v.mp4" passes. If
            // either canonical path cannot be resolved, the check returns false.
            return target.startsWith(base + File.separator);
        } catch (IOException e)
        {
            return false;
        }
    }

    @JavascriptInterface
    public void setUploadDomain(String domain)
    {
        Intent intent = new Intent();
        intent.setAction(UploadBroadcastReceiver.SET_DOMAIN);
        intent.putExtra("domain", domain);
        // The local broadcast is delivered only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    //录像完成
    @JavascriptInterface
    public void stopRecord(String path, boolean needUpload)
    {
        if(!isRecording) return;

        vPlayer.stopRecord();

        // Without an upload, the temporary file is deleted. With an upload, the file is kept and
        // the caller's path is sent as the "name" extra.
        if(needUpload)
        {
            Intent intent = new Intent();
            intent.setAction(UploadBroadcastReceiver.BEGIN_UPLOAD);
            intent.putExtra("name", path);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }else
        {
            File tmpFile = new File(recordRoot, "tmp-1.mp4");
            if(tmpFile.exists()) tmpFile.delete();
        }

        isRecording = false;
    }

    @JavascriptInterface
    public void stop()
    {
        application.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                vPlayer.release(true);
            }
        });
    }
}
