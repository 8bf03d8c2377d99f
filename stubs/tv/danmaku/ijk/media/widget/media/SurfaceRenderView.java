// Stand-in for ijkplayer's SurfaceRenderView: a plain SurfaceView that keeps the
// video's aspect ratio when measured. Nothing is ever drawn on it.
package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceRenderView extends SurfaceView {
    private int mVideoWidth;
    private int mVideoHeight;

    public SurfaceRenderView(Context context) {
        super(context);
    }

    // The measure already follows the video's own ratio; there is no other mode to pick.
    public void setAspectRatio(int aspectRatio) {
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if ((long) width * mVideoHeight > (long) height * mVideoWidth) {
            width = (int) ((long) height * mVideoWidth / mVideoHeight);
        } else {
            height = (int) ((long) width * mVideoHeight / mVideoWidth);
        }
        setMeasuredDimension(width, height);
    }
}
