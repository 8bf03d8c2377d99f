/*
 * Common contract for the playback views: sizing, recording the current stream, lifecycle control
 * and switching between two stream URLs.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

public interface IVideoPlayer {
    void onChangeSize(float itemW, float padding, float fullWidth, float fullHeight);
    void startRecord(String path, int duration);
    void stopRecord();
    void stopPlayback();
    void resume();
    void pause();
    void release(boolean clearTargetState);
    void onSwitchURL();
    void setUrlAll(String url0, String url1, int index);
}
