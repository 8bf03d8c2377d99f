// Stand-in for ijkplayer's IjkMediaPlayer. Instead of decoding, a worker thread reads
// the stream bytes (http/https or file) at playback pace, counts them and can copy
// them into a record file. Nothing is decoded or rendered. Callbacks run on the main looper.
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final long FRAME_MS = 1000 / 30;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong mReceivedBytes = new AtomicLong();
    private final Object mRecordLock = new Object();

    private volatile OnPreparedListener mOnPreparedListener;
    private volatile OnInfoListener mOnInfoListener;
    private volatile OnErrorListener mOnErrorListener;
    private volatile Worker mWorker;
    private volatile boolean mPrepared;
    private volatile boolean mPlaying;
    private volatile boolean mRenderingReported;
    private String mDataSource;

    private OutputStream mRecordOut;
    private File mRecordFile;
    private long mRecordEndTime;

    /**
     * Does nothing here; the library's version loads its native libraries, which this stub never
     * uses.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IOException("no data source");
        }
        mDataSource = path;
    }

    // Nothing is rendered, so the surface is not needed.
    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        if (mWorker == null && mDataSource != null) {
            mWorker = new Worker(mDataSource);
            mWorker.start();
        }
    }

    @Override
    public void start() {
        mPlaying = true;
        checkRenderingStart();
    }

    @Override
    public void pause() {
        mPlaying = false;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public int getVideoWidth() {
        // Always 0 here because nothing is decoded; the library gives the decoded video size once
        // it is known.
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public long getReceivedBytes() {
        return mReceivedBytes.get();
    }

    public void reset() {
        Worker worker = mWorker;
        mWorker = null;
        if (worker != null) {
            worker.cancel();
        }
        synchronized (mRecordLock) {
            closeRecordOut();
        }
        mOnPreparedListener = null;
        mOnInfoListener = null;
        mOnErrorListener = null;
        mDataSource = null;
        mPrepared = false;
        mPlaying = false;
        mRenderingReported = false;
    }

    @Override
    public void release() {
        // This only resets, so the object can take a new source and be prepared again; the
        // library's release frees the native player for good.
        reset();
    }

    public void startRecord(String path, int frames) {
        synchronized (mRecordLock) {
            closeRecordOut();
            mRecordFile = new File(path);
            mRecordEndTime = System.currentTimeMillis() + frames * 1000L / 30;
            try {
                mRecordOut = new FileOutputStream(mRecordFile);
            } catch (IOException e) {
                mRecordFile = null;
            }
        }
    }

    // Closes the record file and renames e.g. /x/tmp.mp4 to /x/tmp-1.mp4.
    public void stopRecord() {
        synchronized (mRecordLock) {
            closeRecordOut();
            if (mRecordFile != null) {
                String name = mRecordFile.getName();
                int dot = name.lastIndexOf('.');
                File target = new File(mRecordFile.getAbsoluteFile().getParentFile(),
                        (dot > 0 ? name.substring(0, dot) : name) + "-1.mp4");
                target.delete();
                mRecordFile.renameTo(target);
                mRecordFile = null;
            }
        }
    }

    // Called by the worker for each chunk read; data == null only checks the time limit.
    private void writeRecord(byte[] data, int length) {
        synchronized (mRecordLock) {
            if (mRecordOut != null && System.currentTimeMillis() >= mRecordEndTime) {
                closeRecordOut();
            }
            if (mRecordOut != null && data != null) {
                try {
                    mRecordOut.write(data, 0, length);
                } catch (IOException e) {
                    closeRecordOut();
                }
            }
        }
    }

    private void closeRecordOut() {
        if (mRecordOut != null) {
            closeQuietly(mRecordOut);
            mRecordOut = null;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private synchronized void checkRenderingStart() {
        if (!mPrepared || !mPlaying || mRenderingReported) {
            return;
        }
        // The code is sent once, as soon as the player is both prepared and started, though no
        // frame is drawn; the library sends it only after the first video frame is rendered.
        mRenderingReported = true;
        final Worker worker = mWorker;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnInfoListener listener = mOnInfoListener;
                if (worker == mWorker && listener != null) {
                    listener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    // Opens and reads the source; it closes the source itself when it stops.
    private class Worker extends Thread {
        private final String mUrl;
        private volatile boolean mCancelled;

        Worker(String url) {
            super("IjkMediaPlayer-worker");
            setDaemon(true);
            mUrl = url;
        }

        void cancel() {
            mCancelled = true;
            interrupt();
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream in;
            try {
                String lower = mUrl.toLowerCase();
                if (lower.startsWith("http:") || lower.startsWith("https:")) {
                    connection = (HttpURLConnection) new URL(mUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(5000);
                    in = connection.getInputStream();
                } else {
                    in = new FileInputStream(lower.startsWith("file:") ? Uri.parse(mUrl).getPath() : mUrl);
                }
            } catch (IOException | RuntimeException e) {
                if (connection != null) {
                    connection.disconnect();
                }
                post(false);
                return;
            }
            post(true);
            byte[] buffer = new byte[8 * 1024];
            try {
                while (!mCancelled) {
                    if (mPlaying) {
                        int n = in.read(buffer);
                        // At end of stream the worker just stops, so no completion is signalled
                        // and isPlaying stays true, whereas the library reports completion through
                        // its completion listener, which this stub has no setter for.
                        if (n < 0) {
                            break;
                        }
                        mReceivedBytes.addAndGet(n);
                        writeRecord(buffer, n);
                    } else {
                        writeRecord(null, 0);
                    }
                    // One 8 KB chunk is read per tick of 33 ms (1000 / 30 in integer math), about
                    // 248 KB a second whatever the stream's bitrate, whereas the library reads as
                    // its buffering needs.
                    Thread.sleep(FRAME_MS);
                }
            } catch (IOException | InterruptedException e) {
                // broken or cancelled: stop reading
            }
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (mRecordLock) {
                if (this == mWorker) {
                    closeRecordOut();
                }
            }
        }

        // Reports prepared (or error) on the main thread, unless this worker was dropped.
        private void post(final boolean prepared) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Worker.this != mWorker) {
                        return;
                    }
                    if (prepared) {
                        mPrepared = true;
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                        checkRenderingStart();
                    } else if (mOnErrorListener != null) {
                        mOnErrorListener.onError(IjkMediaPlayer.this, 1, 0);
                    }
                }
            });
        }
    }
}
