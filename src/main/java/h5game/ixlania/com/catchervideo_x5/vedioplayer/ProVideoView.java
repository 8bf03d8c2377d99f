/*
 * An IjkVideoView subclass that keeps two stream URLs and plays the one selected by playIndex. It
 * sizes itself from the display and the page's layout numbers. Recording calls are ignored while
 * no media player exists. Once prepared, the listener starts playback.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

import android.graphics.Point;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.FrameLayout;

import h5game.ixlania.com.catchervideo_x5.X5Activity;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.media.IjkVideoView;

public class ProVideoView extends IjkVideoView implements IVideoPlayer {
    private int playIndex;
    private String url1;
    private String url2;
    private X5Activity application;
    private String mRecordPath;

    public ProVideoView(X5Activity application) {
        super(application);
        this.application = application;
        // Called in the constructor so every instance starts with the same aspect mode and
        // renderer.
        toggleAspectRatio();
        setRender(1);
    }

    @Override
    public void onChangeSize(float itemW, float padding, float fullWidth, float fullHeight) {
        WindowManager wm = application.getWindowManager();
        Point parentPoint = new Point();
        wm.getDefaultDisplay().getSize(parentPoint);
        // The cast requires the view to already sit in a FrameLayout; otherwise there are no
        // FrameLayout params to adjust.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        // Width scales the display by fullWidth/(fullWidth+2*itemW), and the view is then centred.
        // With a display 1080 wide, fullWidth 300 and itemW 50: 1080*300/400 = 810 wide, and
        // leftMargin = (1080-810)/2 = 135. Height works the same way using padding.
        params.width = Math.round(parentPoint.x*fullWidth/(fullWidth+2*itemW));
        params.height = Math.round(parentPoint.y*fullHeight/(fullHeight+2*padding));
        params.topMargin = (parentPoint.y - params.height)/2;
        params.leftMargin = (parentPoint.x - params.width)/2;
        this.setLayoutParams(params);
    }

    @Override
    public void reStart() {
        super.reStart();
    }

    @Override
    public void startRecord(String path, int duration){
        // mMediaPlayer is the inherited player. While it is null, the call does nothing and
        // mRecordPath is left unchanged.
        if(mMediaPlayer == null)
            return;
        super.startRecord(path, duration);
        mRecordPath = path;
    }

    @Override
    public void stopRecord(){
        if(mMediaPlayer == null)
            return;
        super.stopRecord();
        mRecordPath = null;
    }

    @Override
    public void setUrlAll(String url0, String url1, int index) {
        this.url1 = url0;
        this.url2 = url1;
        this.playIndex = index;
        // The listener calls start on the media player once it is prepared.
        setOnPreparedListener(prepareListener);
        if(index == 0){
            setVideoURI(Uri.parse(url0));
        } else {
            setVideoURI(Uri.parse(url1));
        }
        start();
    }

    @Override
    public void onSwitchURL() {
        // Toggles between 0 and 1. Note that the field url1 holds url0 and url2 holds url1.
        playIndex = 1 - playIndex;
        setVideoURI(Uri.parse(playIndex == 0 ? url1 : url2));
        // The renderer is set again after the new URI is loaded.
        setRender(1);
    }

    private IMediaPlayer.OnPreparedListener prepareListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            mMediaPlayer.start();
        }
    };
    /**
     * Always keeps renderer 1 and reports 0 instead of cycling renderers.
     */
    @Override
    public int toggleRender(){
        setRender(1);
        return 0;
    }
}
