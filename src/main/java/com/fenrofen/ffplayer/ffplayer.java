/*
 * Wraps a native video player: the static block loads the native libraries, and callers attach a
 * surface with config, may set decryption keys with configKey, then open a stream through one of
 * the start variants. Each variant checks the surface, binds the hardware decoder to it, registers
 * this object for native callbacks, reapplies the stored speed and opens the stream natively. The
 * native side reports back through nativeCallback, which updates the playing flag, forwards
 * results to the registered callback, or posts playNext to the handler. StopVideo closes the
 * native stream and releases the decoder and the surface, and init must run before any play-next
 * event because that path posts to the handler.
 */
package com.fenrofen.ffplayer;

import a9.a_2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.ppstrong.ppsplayer.PPSGLSurfaceView;
import com.ppstrong.ppsplayer.PPSMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@Keep
public class  ffplayer{

    private PPSGLSurfaceView surface;
    private PPSMediaCodec ppsMediaCodecPlay;
    /**
     * Speed survives across opens: every VideoOpen variant reapplies it before opening, and
     * setSpeed only stores a value the native side accepted.
     */
    private double mSpeed = 1;
    private final static String TAG = "ffplayer";
    private a_2 ppsPlayCallback;
    private String uri;
    /**
     * A nonzero value makes VideoOpen seek at open through Open1, and start3 always hands it to
     * Open3; start resets it to 0.
     */
    private long startPosition;

    /**
     * Keys accumulate: changeDecKeyAndReplay adds to this set and only configKey replaces it, so
     * start2 sends every key collected so far.
     */
    private Set<String> decKey = new HashSet<>();

    /**
     * Kept so changeDecKeyAndReplay can reopen through start2 with the same start time.
     */
    private String fenrofenCloudStartTime;

    public final static boolean DEBUG = false;

    private void log(String log) {
    }

    public void init(Looper looper) {
        log("init: looper=" + looper);
        // With a null looper the handler uses the main looper, so posted play-next work runs on
        // the UI thread.
        if (looper == null) {looper = Looper.getMainLooper();}
        handler = new Handler(looper);
    }

    public void setOption() {
        log("setOption: ");

    }

    public void configKey(Set<String> key) {
        // Replaces the whole set instead of merging with keys added earlier.
        decKey.clear();
        decKey.addAll(key);
    }

    public void config(PPSGLSurfaceView surface) {
        log("config: ");

        this.surface = surface;
    }

    private Handler handler;
    public void start(String uri) {
        log("start: " + uri);
        // Throws IllegalStateException when config has not supplied a surface yet.
        checkSurface();
        this.uri = uri;
        // Clearing both values means a start time or seek position from an earlier start call does
        // not carry over, and VideoOpen takes the plain Open path.
        fenrofenCloudStartTime = null;
        startPosition = 0;
        VideoOpen(uri, surface, enableHardDecode ? 1 : 0);
    }
    public void start1(String uri, long startPosition) {
        checkSurface();
        this.uri = uri;
        // An empty or null uri is reported to the callback as a play result of -1 and nothing is
        // opened, though the uri is still stored.
        if (TextUtils.isEmpty(uri)) {
            if (null != ppsPlayCallback) {
                ppsPlayCallback.a(CALLBACK_TYPE_PLAY, -1);
            }
            return;
        }
        this.startPosition = startPosition;
        log("start: " + uri + "_position=" + startPosition);
        VideoOpen(uri, surface, enableHardDecode ? 1 : 0);
    }

    public int start2(String uri, String fenrofenCloudStartTime) {
        checkSurface();
        this.uri = uri;
        this.fenrofenCloudStartTime = fenrofenCloudStartTime;
        if (TextUtils.isEmpty(uri)) {
            if (null != ppsPlayCallback) {
                ppsPlayCallback.a(CALLBACK_TYPE_PLAY, -1);
            }
            return -1;
        }
        log("start: " + uri + "_want-time=" + fenrofenCloudStartTime + "_decKey=" + decKey);

        int ret = VideoOpen2(uri, fenrofenCloudStartTime, surface, enableHardDecode ? 1 : 0, decKey);

        // A failed open is both reported to the callback as a play result carrying the error code
        // and returned to the caller.
        if (ret != 0) {
            if (null != ppsPlayCallback) {
                ppsPlayCallback.a(CALLBACK_TYPE_PLAY, ret);
            }
        }
        return ret;
    }

    public static final int DECODE_MODE = 2;

    public int start3(String uri, long startPosition) {
        checkSurface();
        this.uri = uri;
        if (TextUtils.isEmpty(uri)) {
            if (null != ppsPlayCallback) {
                ppsPlayCallback.a(CALLBACK_TYPE_PLAY, -1);
            }
            return -1;
        }
        this.startPosition = startPosition;
        log("start3: " + uri + "_position=" + startPosition + "_decKey=" + decKey);

        String usedKey = null;
        final int size = decKey.size();
        // With no key the open gets null, with one key it gets that key, and two or more keys
        // throw before anything is opened.
        if (size > 1) {
            throw new IllegalArgumentException("[start3]. [decKey] size error! must <= 1." + "(configKey)");
        } else {
            usedKey = (size == 0) ? null : decKey.iterator().next();
        }

        int ret = VideoOpen3(uri, surface, enableHardDecode ? 1 : 0, usedKey);

        if (ret != 0) {
            if (null != ppsPlayCallback) {
                ppsPlayCallback.a(CALLBACK_TYPE_PLAY, ret);
            }
        }
        return ret;
    }

    private boolean enableHardDecode = true;

    //open url
    public int VideoOpen(String uri, PPSGLSurfaceView surface, int renderModel) {

        this.surface = surface;
        // A fresh open is not a play-next stream, so a later key change reopens through start2.
        isOnPlayNext = false;
        //硬解初始化
        if (ppsMediaCodecPlay == null){
            ppsMediaCodecPlay = new PPSMediaCodec();
        }
        ppsMediaCodecPlay.a(this.surface);
        // The decoder object is reused across opens and only rebuilt after StopVideo has cleared
        // it.
        setHwPlayer(ppsMediaCodecPlay, ppsMediaCodecPlay.c);

        // soft decode
        if (renderModel == 0) {
            Objects.requireNonNull(this.surface);
            throw new NullPointerException();
        }
        //设置nativeCallback的回调函数
        nativeSetCallback(this);

        // The result is ignored, so an unsupported stored speed does not stop the open.
        SetSpeed(mSpeed);
        int ret;
        // For example, a startPosition of 5000 from start1 opens through Open1 with 5000 as the
        // seek position, while start leaves it 0 and uses Open.
        if (startPosition != 0) {
            ret = Open1(uri, surface, renderModel, startPosition);
        } else {
            ret = Open(uri, surface, renderModel);
        }
        // Play is called whatever Open returned, unlike VideoOpen2 and VideoOpen3, which call it
        // only on success.
        Play();
        return ret;
    }

    private native int Open(String url, Object surface, int reinit);

    private native int Open1(String url, Object surface, int reinit, long start_seek_position);

    private native int Open2(String url, Object surface, int reinit, String fenrofenCloudStartTime, String[] decKey);

    private native int Open3(String url, Object surface, int reinit, long start_seek_position, String decKey);

    private native void SnapShot(String filename);

    private native void Seek(long begin);

    private native long _getDuration();

    private native void Pause();

    private native void Resume();

    private native int _audioMute(boolean mute);

    private native long _getPosition();           // 获取当前视频播放时间

    private native long _getFenrofenCloudPositionByTime(String secTime); // 根据时间  获取当前视频位置

    private native long _getFenrofenCloudPositionByTimeWithUri(String uri, String secTime); // 根据时间  获取当前视频位置

    private native long _getFenrofenCloudTimeByPosition(long position);        // 根据 position 计算得到 云存标准时间戳
    private native int  _nativePlayNext(String fenrofenCloudStartTime);

    private native void Play();

    private native void Close();

    private native void setHwPlayer(Object ppsMediaCodecPlay, ByteBuffer buffer);

    private native int setRenderBuffer(ByteBuffer buffer0, ByteBuffer buffer1, ByteBuffer buffer2);

    private native int SetSpeed(double speed);

    private native int StartRecord(String filename);

    private native int StopRecord();

    public int reinited(int width, int height) {
        return 0;
    }

    public long getDuration() {
        return _getDuration();
    }

    private boolean isOnPlay;
    public boolean isPlaying() {
        // Stays false while StopVideo runs, because isStopping is set for the whole close.
        return isOnPlay && !isStopping;
    }

    public void seek(long position) {
        Seek(position);
    }

    public int audioMute(boolean mute) {
        return _audioMute(mute);
    }

    public void zoom(float val) {
        Objects.requireNonNull(surface);
    }

    public void move(float x, float y) {
        Objects.requireNonNull(surface);
    }

    public void enableHardDecode(boolean enable) {
    }

    public int setSpeed(double speed) {
        final int ret = SetSpeed(speed);
        if (ret == 0) {
            mSpeed = speed;
        }
        return ret;
    }

    public boolean startRecord(String path) {
        return StartRecord(path) == 0;
    }

    public boolean stopRecord() {
        return StopRecord() == 0;
    }

    /**
     * Stops any recording before the stream is closed.
     */
    public void destroy() {
        log("destroy: ");
        stopRecord();
        StopVideo();
    }

    public boolean snapShotScreen(String saveFileName) {
        SnapShot(saveFileName);
        // Always returns true because SnapShot reports no result.
        return true;
    }

    public void setCallback(a_2 callback) {
        ppsPlayCallback = callback;
    }

    public void stop() {
        log("stop: ");
        StopVideo();
    }

    public void pause() {
        log("pause: ");
        Pause();
    }

    public void resume() {
        log("resume: ");
        Resume();
    }

    public void VideoPause() {
        Pause();
    }

    public void VideoResume() {
        Resume();
    }

    private boolean isStopping;
    public void StopVideo() {
        // Raised before Close and lowered only after the decoder and surface are released, so
        // isPlaying is false during teardown.
        isStopping = true;
        long start = System.currentTimeMillis();
        log("StopVideo: start-------.");
        Close();
        isOnPlay = false;
        isOnPlayNext = false;
        if (ppsMediaCodecPlay != null) {
            // Clearing the field makes the next open build a new decoder.
            ppsMediaCodecPlay.b();
            ppsMediaCodecPlay = null;
        }

        if (null != surface) {
            surface.a();
        }

        isStopping = false;
        log("StopVideo: end--------. take-ms=" + (System.currentTimeMillis() - start));
    }

    private native int nativeSetCallback(ffplayer cb);

    /**
     * Codes handed to the public callback; nativeCallback maps native event types 1, 2 and 4 onto
     * them.
     */
    public static final int CALLBACK_TYPE_PLAY = 0;          //  开始播放！！！
    public static final int CALLBACK_TYPE_END = 1;           //  播放结束！！！
    public static final int CALLBACK_TYPE_RECORD_VIDEO_END = 2;           //  回放录像结束！！！

    private void nativePlayNextNode() {
        // Until the next open or stop, key changes replay through playNext instead of start2.
        isOnPlayNext = true;
        // Posting moves playNext off the native callback thread; handler is null unless init ran
        // first.
        handler.post(() -> playNext(null));
    }

    @Keep
    private void nativeCallback(int type, int result) {
        log("nativeCallback: " + type + "_" + result);

        // Native type 1 sets isOnPlay only when result is 0 and forwards result as a play event;
        // type 2 clears isOnPlay and reports an end with 0; type 3 schedules playNext; type 4
        // forwards result as a record end; other types are ignored.
        switch (type) {
            case 1:
                isOnPlay = result == 0;
                if (null != ppsPlayCallback) {
                    ppsPlayCallback.a(CALLBACK_TYPE_PLAY, result);
                }
                break;
            case 2:
                isOnPlay = false;
                if (null != ppsPlayCallback) {
                    ppsPlayCallback.a(CALLBACK_TYPE_END, 0);
                }
                break;
            case 3: // play next node
                nativePlayNextNode();
                break;
            case 4:
                if (null != ppsPlayCallback) {
                    ppsPlayCallback.a(CALLBACK_TYPE_RECORD_VIDEO_END, result);
                }
                break;
        }
    }

    private boolean isOnPlayNext = false;

    public int changeDecKeyAndReplay(String newDecKey) {
        // playNext goes on in the open stream, so only the start2 path closes it first.
        if (!isOnPlayNext) destroy();
        // For example, with key A already configured, adding B makes start2 open with both A and
        // B.
        decKey.add(newDecKey);
        return isOnPlayNext ? playNext(newDecKey) : start2(uri, fenrofenCloudStartTime);
    }

    private int playNext(String key) {
        // Called with null from nativePlayNextNode and with the new key from
        // changeDecKeyAndReplay.
        int res = _nativePlayNext(key);
        if (res != 0) {
            if (null != ppsPlayCallback) {
                ppsPlayCallback.a(CALLBACK_TYPE_PLAY, res);
            }
        }
        return res;
    }

    public long getPlayPositionFrom0() {
        long position = _getPosition();
        log("getPlayPosition: " + position);
        // Integer division drops the remainder, so a native position of 12345 returns 12.
        return position / 1000;
    }

    public long getPlayPositionWithStartTime() {
        long position = _getPosition() / 1000;
        // Negative positions are returned as they are; others are converted through the native
        // time lookup.
        if(position >= 0) {
            position = _getFenrofenCloudTimeByPosition(position);
        }
        return position;
    }

    private int VideoOpen2(String uri, String fenrofenCloudStartTime, PPSGLSurfaceView surface, int renderModel, Set<String> decKey) {

        this.surface = surface;
        isOnPlayNext = false;
        //硬解初始化
        if (ppsMediaCodecPlay == null){
            ppsMediaCodecPlay = new PPSMediaCodec();
        }
        ppsMediaCodecPlay.a(this.surface);
        setHwPlayer(ppsMediaCodecPlay, ppsMediaCodecPlay.c);

        // soft decode
        if (renderModel == 0) {
            Objects.requireNonNull(this.surface);
            throw new NullPointerException();
        }
        //设置nativeCallback的回调函数
        nativeSetCallback(this);

        SetSpeed(mSpeed);
        int ret;

        // prefer a "1.txt" next to the given file if it exists
        String path = uri.substring(0, uri.lastIndexOf('/') + 1);
        File configFile = new File(path + "1.txt");
        if (configFile.exists()) uri = path + "1.txt";

        // The key order comes from the HashSet and is not fixed.
        ret = Open2(uri, surface, renderModel, fenrofenCloudStartTime, decKey.toArray(new String[decKey.size()]));

        // Play is called only after a successful open.
        if (ret == 0)  Play();
        return ret;
    }

    private int VideoOpen3(String uri, PPSGLSurfaceView surface, int renderModel, String decKey) {

        this.surface = surface;
        isOnPlayNext = false;
        //硬解初始化
        if (ppsMediaCodecPlay == null){
            ppsMediaCodecPlay = new PPSMediaCodec();
        }
        ppsMediaCodecPlay.a(this.surface);
        setHwPlayer(ppsMediaCodecPlay, ppsMediaCodecPlay.c);
        //设置nativeCallback的回调函数
        nativeSetCallback(this);

        SetSpeed(mSpeed);
        int ret;

        // prefer a "1.txt" next to the given file if it exists
        String path = uri.substring(0, uri.lastIndexOf('/') + 1);
        File configFile = new File(path + "1.txt");
        if (configFile.exists()) uri = path + "1.txt";

        // The seek position comes from the startPosition field that start3 set just before.
        ret = Open3(uri, surface, 1, startPosition, decKey);
        if (ret == 0)  Play();
        return ret;
    }

    private void checkSurface() {
        // Every start variant calls this first, so config must come before any start.
        if (null == surface) {
            throw new IllegalStateException("surface null! must invoke [config(surface)] before [start()].");
        }
    }

    static {
        try {
            // Loaded in this order when the class is first initialized, before any native method
            // can run.
            System.loadLibrary("hv");
            System.loadLibrary("curl");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffplayer");
        } catch (Exception e) {
        }
    }
}
