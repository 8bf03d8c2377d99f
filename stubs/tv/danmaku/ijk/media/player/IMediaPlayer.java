// Stand-in for ijkplayer's IMediaPlayer: the player interface and its listener types.
// The stand-in player behind it reads the stream bytes but decodes/renders nothing.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    void start();
    void pause();
    boolean isPlaying();
    void release();
    int getVideoWidth();
    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
