/*
 * Drives two ProVideoView instances that play two URLs at once, one shown and one hidden.
 * setUrlAll resets all state and loads url0 into view1 and url1 into view2. It then schedules a
 * throughput sample after 1 s, repeated every 5 s, and a one-time start check after 10 s. A
 * render-start event from each view counts loadingIndex down; when both views have rendered,
 * loading is hidden and the start check passes. onSwitchURL swaps which view is shown and updates
 * playIndex, and recordIndex makes stopRecord reach the view that began recording.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

import android.os.Handler;

import h5game.ixlania.com.catchervideo_x5.X5Activity;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ProVideoBothView implements IVideoPlayer {
    public ProVideoView view1;
    public ProVideoView view2;
    private final X5Activity application;
    private boolean startPlaying;
    private boolean networkWorked;
    private int recordIndex;
    private int playIndex;
    private long mReceivedBytes;

    private static final int NETWORK_BAD = 7500;
    /**
     * These thresholds are bytes received between two samples, which are 5 s apart. For example, a
     * 500000-byte rise reports level 3, 150000 reports 2, and 50000 reports 1.
     */
    private static final int NETWORK_NORMAL = 100000;
    private static final int NETWORK_GOOD = 400000;

    /**
     * The number of views that have not yet rendered their first frame.
     */
    private int loadingIndex = 2;
    public ProVideoBothView(X5Activity application) {
        networkWorked = false;
        this.playIndex = 0;
        this.application = application;
        view1 = new ProVideoView(application);
        view2 = new ProVideoView(application);
        view1.setOnInfoListener(infoListener);
        view2.setOnInfoListener(infoListener);
        view1.setOnErrorListener(errorListener);
        view2.setOnErrorListener(errorListener);
    }
    @Override
    public void onChangeSize(float itemW, float padding, float fullWidth, float fullHeight) {
        view1.onChangeSize(itemW, padding, fullWidth, fullHeight);
        view2.onChangeSize(itemW, padding, fullWidth, fullHeight);
    }
    @Override
    public void startRecord(String path, int duration) {
        // Remembered so stopRecord reaches the recording view even after a switch.
        this.recordIndex = this.playIndex;
        if(this.playIndex == 0){
            // The duration is multiplied by 30 before it is passed on; 10 becomes 300.
            view1.startRecord(path, 30*duration);
        } else {
            view2.startRecord(path, 30*duration);
        }
    }
    @Override
    public void stopRecord() {
        if(this.recordIndex == 0){
            view1.stopRecord();
        } else {
            view2.stopRecord();
        }
    }
    @Override
    public void stopPlayback() {
        view1.stopPlayback();
        view2.stopPlayback();
    }
    @Override
    public void resume() {
        view1.resume();
        view2.resume();
    }
    @Override
    public void pause() {
        view1.pause();
        view2.pause();
    }
    @Override
    public void release(boolean clearTargetState) {
        // Release restores view1 as the shown view.
        if(!view1.isShowing()){
            view1.setShowing(true);
            view2.setShowing(false);
        }
        // The pending throughput sample and start check are cancelled so neither fires after
        // release.
        handler.removeCallbacks(bpsTickTask);
        handler.removeCallbacks(playTimeOutTask);
        view1.release(clearTargetState);
        view2.release(clearTargetState);
    }

    @Override
    public void onSwitchURL() {

        if(view1.isShowing()){
            view1.setShowing(false);
            view2.setShowing(true);
        } else {
            view2.setShowing(false);
            view1.setShowing(true);
        }
        // playIndex follows whichever view is now visible.
        this.playIndex = view1.isShowing() ? 0 : 1;
    }

    @Override
    public void setUrlAll(String url0, String url1, int index) {
        startPlaying = false;
        networkWorked = false;
        playIndex = 0;
        mReceivedBytes = 0;
        loadingIndex = 2;
        view1.setShowing(true);
        view1.setUrlAll(url0, url1, 0);
        view2.setShowing(false);
        view2.setUrlAll(url0, url1, 1);
        handler.postDelayed(bpsTickTask, 1000);
        handler.postDelayed(playTimeOutTask, 10000);
    }
    Handler handler = new Handler();
    Runnable bpsTickTask = new Runnable() {
        @Override
        public void run() {
            //计算网络
            if(view1.isPlaying() || view2.isPlaying()){
                long cur = 0;
                if(view1.isPlaying())
                    cur += view1.getReceivedBytes();
                if(view2.isPlaying())
                    cur += view2.getReceivedBytes();
                long diff = cur - mReceivedBytes;
                // The first sample after a reset only stores a baseline, because mReceivedBytes is
                // 0. The level is reported from the second sample on.
                if(mReceivedBytes != 0) {
                    networkWorked = true;
                    if(diff >= NETWORK_GOOD){
                        application.onNetwork(3);
                    } else if(diff >= NETWORK_NORMAL){
                        application.onNetwork(2);
                    } else {
                        application.onNetwork(1);
                    }
                }
                mReceivedBytes = cur;
            } else {
                // When neither view is playing, 0 is reported if a rate was measured since
                // setUrlAll, and 3 otherwise.
                application.onNetwork(networkWorked ? 0 : 3);
            }
            // The task reposts itself until release removes it.
            handler.postDelayed(this, 5000);
        }
    };

    Runnable playTimeOutTask = new Runnable() {

        @Override
        public void run() {
            // If both views have not rendered within 10 s of setUrlAll, the activity is told the
            // video failed.
            if(!startPlaying)
                application.videoError();
        }
    };

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what){
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // Both views share this listener. view1 rendering leaves 1 and view2 rendering
                    // leaves 0, which marks playback started and resets the count to 2.
                    loadingIndex --;
                    if(loadingIndex == 0){
                        loadingIndex = 2;
                        startPlaying = true;
                        application.hideLoading();
                    }
                    break;
            }
            return false;
        }
    };

    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            return false;
        }
    };
}
