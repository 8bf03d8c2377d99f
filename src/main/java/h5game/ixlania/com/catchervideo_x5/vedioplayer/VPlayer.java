/*
 * A FrameLayout that plays one stream with a raw IjkMediaPlayer drawing onto a SurfaceRenderView
 * child. setUrlAll, onSwitchURL and resume all go through play, openVideo and create. Those steps
 * release any previous player, build a new one, set the data source and prepare asynchronously.
 * Once prepared, the listener sizes the surface to the video and calls start, which binds the
 * surface, starts playback and hides the loading view. pause and stopPlayback release the player
 * but keep mUri so resume can reopen it; release(true) also clears mUri, after which resume does
 * nothing.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;

import h5game.ixlania.com.catchervideo_x5.X5Activity;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.media.SurfaceRenderView;

public class VPlayer extends FrameLayout implements IVideoPlayer {
    private String videoPath;
    private final X5Activity application;
    private final SurfaceRenderView mediaView;
    private Uri mUri;

    private IjkMediaPlayer mediaPlayer;
    private int playIndex;
    private String url1;
    private String url2;

    public VPlayer(X5Activity application) {
        super(application);
        this.application = application;
        mediaView = new SurfaceRenderView(application);
        mediaView.setAspectRatio(1);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        mediaView.setLayoutParams(lp);
        this.addView(mediaView);
    }
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        this.play(Uri.parse(videoPath));
    }

    private void openVideo() {
        try {
            create();
            // A new player is built on every open, so there is never more than one live player.
            mediaPlayer.setDataSource(mUri.toString());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void create(){
        if(mediaPlayer != null){
            // release(false) keeps mUri, which play has just set for the new open.
            release(false);
        }
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(mPreparedListener);
    }

    private void play(Uri uri){
        this.mUri = uri;
        openVideo();
    }

    @Override
    public void onChangeSize(float itemW, float padding, float fullWidth, float fullHeight) {

    }

    private void bindSurfaceHolder() {
        if (mediaPlayer == null)
            return;
        if (mediaView.getHolder() == null) {
            // Without a surface holder, the display is cleared rather than left pointing at an old
            // surface.
            mediaPlayer.setDisplay(null);
        } else {
            mediaPlayer.setDisplay(mediaView.getHolder());
        }
    }

    public void start() {
        bindSurfaceHolder();
        // This assumes a player exists. It is reached from the prepared listener right after
        // create.
        mediaPlayer.start();
        application.hideLoading();
    }

    @Override
    public void pause() {
        // Pausing frees the player entirely; resume later reopens the same URI.
        this.release(false);
    }

    @Override
    public void startRecord(String path, int duration) {
        if(mediaPlayer == null)
            return;
        // The duration is multiplied by 30 here as well, so 10 becomes 300.
        mediaPlayer.startRecord(path, 30*duration);
    }

    @Override
    public void stopRecord() {
        if(mediaPlayer == null)
            return;
        mediaPlayer.stopRecord();
    }

    @Override
    public void resume() {
        if(mUri != null){
            this.play(mUri);
        }
    }

    @Override
    public void setUrlAll(String url1, String url2, int index) {
        this.url1 = url1;
        this.url2 = url2;
        this.playIndex = index;
        if(playIndex == 0){
            this.setVideoPath(url1);
        } else {
            this.setVideoPath(url2);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onSwitchURL() {
        playIndex = 1 - playIndex;
        this.setVideoPath(playIndex == 0 ? url1 : url2);
    }

    @Override
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // The player is reset before being released, and the field is then cleared so later
            // calls see no player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(clearTargetState){
            mUri = null;
        }
    }

    @Override
    public void stopPlayback() {
        this.release(false);
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            int mVideoWidth = iMediaPlayer.getVideoWidth();
            int mVideoHeight = iMediaPlayer.getVideoHeight();
            // The surface is sized to the video's dimensions before playback starts.
            mediaView.setVideoSize(mVideoWidth, mVideoHeight);
            start();
        }
    };

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return false;
        }
    };
}
