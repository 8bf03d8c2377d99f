// Stand-in for ijkplayer's IjkVideoView: a FrameLayout holding a SurfaceRenderView and
// driving the stand-in IjkMediaPlayer, which reads the stream bytes but decodes/renders nothing.
package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {
    protected IMediaPlayer mMediaPlayer;

    private Uri mUri;
    private boolean mPrepared;
    private boolean mTargetStart;
    private boolean mShowing = true;
    private int mAspectRatio;
    private SurfaceRenderView mRenderView;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    /**
     * The render argument is ignored and a SurfaceRenderView is always used; the library chooses a
     * surface view, a texture view or no view by this value.
     */
    public void setRender(int render) {
        if (mRenderView != null) {
            return;
        }
        mRenderView = new SurfaceRenderView(getContext());
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        IjkMediaPlayer player = ijkPlayer();
        if (player != null) {
            player.setDisplay(mRenderView.getHolder());
        }
    }

    /**
     * This removes and re-adds the same kind of view and always returns 0, whereas the library
     * moves to the next render type and returns that type.
     */
    public int toggleRender() {
        if (mRenderView != null) {
            removeView(mRenderView);
            mRenderView = null;
        }
        setRender(0);
        return 0;
    }

    public int toggleAspectRatio() {
        // This only cycles the stored index through 0 to 5 and returns it; nothing is applied to
        // the render view, which the library would lay out in the new ratio.
        mAspectRatio = (mAspectRatio + 1) % 6;
        return mAspectRatio;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
    }

    private void openVideo() {
        releasePlayer();
        if (mUri == null) {
            return;
        }
        IjkMediaPlayer player = new IjkMediaPlayer();
        PlayerListener listener = new PlayerListener();
        player.setOnPreparedListener(listener);
        player.setOnInfoListener(listener);
        player.setOnErrorListener(listener);
        if (mRenderView != null) {
            player.setDisplay(mRenderView.getHolder());
        }
        mMediaPlayer = player;
        try {
            player.setDataSource(mUri.toString());
            player.prepareAsync();
        } catch (IOException e) {
            listener.onError(player, 1, 0);
        }
    }

    public void start() {
        mTargetStart = true;
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mTargetStart = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        mTargetStart = true;
        if (mMediaPlayer == null) {
            if (mUri != null) {
                openVideo();
            }
        } else if (mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void reStart() {
        openVideo();
    }

    public void stopPlayback() {
        releasePlayer();
        mTargetStart = false;
    }

    public void release(boolean clearTargetState) {
        releasePlayer();
        if (clearTargetState) {
            mUri = null;
            mTargetStart = false;
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public long getReceivedBytes() {
        IjkMediaPlayer player = ijkPlayer();
        return player == null ? 0 : player.getReceivedBytes();
    }

    public void startRecord(String path, int frames) {
        IjkMediaPlayer player = ijkPlayer();
        if (player != null) {
            player.startRecord(path, frames);
        }
    }

    public void stopRecord() {
        IjkMediaPlayer player = ijkPlayer();
        if (player != null) {
            player.stopRecord();
        }
    }

    public void setShowing(boolean showing) {
        mShowing = showing;
        setVisibility(showing ? VISIBLE : INVISIBLE);
    }

    public boolean isShowing() {
        return mShowing;
    }

    private IjkMediaPlayer ijkPlayer() {
        return mMediaPlayer instanceof IjkMediaPlayer ? (IjkMediaPlayer) mMediaPlayer : null;
    }

    // Forwards the player's callbacks to the listeners set on this view.
    private class PlayerListener implements IMediaPlayer.OnPreparedListener,
            IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mTargetStart && mMediaPlayer == mp) {
                mp.start();
            }
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    }
}
