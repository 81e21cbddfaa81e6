/*
 * Encodes captured audio with an asynchronous MediaCodec and writes it as one track of a
 * MediaMuxer shared with ScreenRecorder. The constructor starts the encoder and a HandlerThread
 * running RecordAudioHandler, which receives every free input buffer to fill. Encoded output is
 * cached until MSG_START_MUX arrives. After that it is written with timestamps rebased toward zero
 * and shifted past any paused time. MSG_RELEASE asks the record thread to stop,
 * MSG_RECORD_RELEASED frees the encoder and thread and tells ScreenRecorder, and MSG_PAUSE and
 * MSG_RESUME drop output while paused.
 */
package com.gallaria.image;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.gallaria.cisframework.CISApplication;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AudioRecorder extends Handler{

    /**
     * Receives MSG_ADD_TRACK once the track exists and MSG_SUB_RECORDER_RELEASE after release,
     * both with FLAG_RECORDER_AUDIO in arg1.
     */
    private final ScreenRecorder.WorkerHandler mScreenRecorder;
    public HandlerThread mRecordAudioThread;
    public RecordAudioHandler mRecordAudioHandler;
    public final static String TAG = "image-" + AudioRecorder.class.getSimpleName();
    private MediaCodec mEncoder;
    /**
     * Stays -1 until onOutputFormatChanged adds the track to the muxer. encodeToTrack writes every
     * sample to this id.
     */
    private int mMuxTrackId = -1;
    public static final int MSG_START_MUX = 1;
    public static final int MSG_RELEASE = 2;
    public static final int MSG_RECORD_RELEASED = 3;
    public static final int MSG_PAUSE = 4;
    public static final int MSG_RESUME = 5;
    private final MediaMuxer mMuxer;
    private final Config.Audio mAudioConfig;
    private final MediaProjection mMediaProjection;
    /**
     * Holds the first nonzero presentation time seen plus all paused time so far. A value of 0
     * means no buffer has been rebased yet.
     */
    private long mPtsOffset;
    /**
     * Last timestamp handed to the muxer, used to keep written timestamps from going backwards.
     */
    private long mLastPts;
    /**
     * False until MSG_START_MUX arrives. While it is false, output buffers are cached instead of
     * written.
     */
    private boolean hasMuxStarted;
    /**
     * Runs parallel to pendingOutputBufferInfo: entry i of both lists describes the same cached
     * output buffer. That buffer is not given back to the codec until it is flushed.
     */
    private final LinkedList<Integer> pendingOutputBufferIndex = new LinkedList<>();
    private final LinkedList<MediaCodec.BufferInfo> pendingOutputBufferInfo = new LinkedList<>();
    public AudioRecorder(Looper looper, Config.Audio audioConfig, MediaProjection mediaProjection, MediaMuxer muxer, ScreenRecorder.WorkerHandler screenRecorder) {
        super(looper);
        mAudioConfig = audioConfig;
        mMediaProjection = mediaProjection;
        mMuxer = muxer;
        mScreenRecorder = screenRecorder;
        prepareEncoder();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_MUX:
                CISApplication.LogD(TAG, "BUFFER_FLAG_CODEC_CONFIG start mux");
                // Cached buffers are written in arrival order and only now given back to the
                // codec, because the callback returned before releasing them.
                if (!pendingOutputBufferIndex.isEmpty()) {
                    for (int index = 0; index < pendingOutputBufferIndex.size(); index++) {
                        int bufferIndex = pendingOutputBufferIndex.get(index);
                        encodeToTrack(bufferIndex, pendingOutputBufferInfo.get(index));
                        mEncoder.releaseOutputBuffer(bufferIndex, false);
                    }
                    pendingOutputBufferIndex.clear();
                    pendingOutputBufferInfo.clear();
                }
                hasMuxStarted = true;
                break;
            case MSG_RELEASE:
                // Duplicate release requests are dropped. RecordAudioHandler.MSG_STOP is put at the
                // front of the record thread's queue, so it is handled before any input-buffer
                // messages already waiting there.
                removeMessages(MSG_RELEASE);
                mRecordAudioHandler.sendMessageAtFrontOfQueue(Message.obtain(mRecordAudioHandler, RecordAudioHandler.MSG_STOP));
                break;
            case MSG_RECORD_RELEASED:
                this.release();
                // tell the screen recorder the audio side is released
                Message.obtain(mScreenRecorder, ScreenRecorder.MSG_SUB_RECORDER_RELEASE, ScreenRecorder.FLAG_RECORDER_AUDIO, 0).sendToTarget();
                break;
            case MSG_PAUSE:
                this.pause();
                break;
            case MSG_RESUME:
                this.resume();
                break;
            default:
        }
    }

    /**
     * The thread is started before getLooper is called, because a HandlerThread that has not
     * started returns a null looper.
     */
    private void prepareEncoder() {
        mEncoder = mAudioConfig.createMediaCodec();
        if (mEncoder == null) {
            throw new UnsupportedOperationException("Cannot find audio's mediacodec");
        }
        mEncoder.setCallback(callback);
        mEncoder.start();
        mRecordAudioThread = new HandlerThread("image-RecordAudioHandler");
        mRecordAudioThread.start();
        try {
            mRecordAudioHandler = new RecordAudioHandler(mRecordAudioThread.getLooper(), mAudioConfig, mMediaProjection, this);
        } catch (RuntimeException e) {
            // No sound can be read: the encoder and the record thread go before the failure is passed on.
            release();
            throw e;
        }
    }

    private final MediaCodec.Callback callback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Each free input buffer goes to the record thread as MSG_PROCESS, with the index in
            // arg1 and the codec in obj. Filling and queuing the buffer happen on that thread.
            Message.obtain(mRecordAudioHandler, RecordAudioHandler.MSG_PROCESS, index, 0, codec).sendToTarget();
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                // The buffer is kept, not released, until MSG_START_MUX writes it. Its BufferInfo
                // object is stored as given.
                if (!hasMuxStarted) {
                    pendingOutputBufferIndex.add(index);
                    pendingOutputBufferInfo.add(info);
                    Log.w(TAG, "cache");
                    return;
                }
                // While paused, lastPauseTime is nonzero and the buffer is dropped without being
                // written, so the paused span leaves no audio in the file.
                if (lastPauseTime == 0L) {
                    encodeToTrack(index, info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Given back even when writing it failed, or the codec runs out of output buffers.
            codec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            CISApplication.LogE(TAG, "MediaCodec error,", e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The track can be added only once; a format change after muxing has begun throws.
            if (hasMuxStarted) {
                throw new IllegalStateException("output format already changed!");
            }
            CISApplication.LogD(TAG, "BUFFER_FLAG_CODEC_CONFIG changed");
            MediaFormat newFormat = mEncoder.getOutputFormat();
            mMuxTrackId = mMuxer.addTrack(newFormat);
            CISApplication.LogD(TAG, "Output format: " + newFormat + ", track: " + mMuxTrackId);
            // arg1 marks the new track as the audio one. No samples are written until this class
            // receives MSG_START_MUX.
            Message.obtain(mScreenRecorder, ScreenRecorder.MSG_ADD_TRACK, ScreenRecorder.FLAG_RECORDER_AUDIO, 0).sendToTarget();
        }
    };

    /**
     * Example: a first buffer at 5,000,000 µs sets the offset to 5,000,000 and is written at 0,
     * and one at 5,023,000 is then written at 23,000. A result below the last written time is
     * raised to it, so written times never decrease.
     */
    private void resetPts(MediaCodec.BufferInfo info) {
        if (mPtsOffset == 0) {
            mPtsOffset = info.presentationTimeUs;
            info.presentationTimeUs = 0;
        } else {
            info.presentationTimeUs -= mPtsOffset;
        }
        if (info.presentationTimeUs < mLastPts) {
            info.presentationTimeUs = mLastPts;
        }
        mLastPts = info.presentationTimeUs;
    }


    private void encodeToTrack(int outputBufferIndex, MediaCodec.BufferInfo info) {
        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
        // A codec-config buffer gets size 0, so it is dropped below unless it also carries end of
        // stream.
        boolean hasConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (hasConfig) {
            CISApplication.LogD(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
            info.size = 0;
        }
        boolean hasStop = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (hasStop) {
            CISApplication.LogD(TAG, "enter eos");
        }
        // Empty buffers without end of stream are skipped. An empty end-of-stream buffer is still
        // passed to the muxer.
        if (info.size == 0 && !hasStop) {
            CISApplication.LogD(TAG, "info.size == 0, drop it.");
            outputBuffer = null;
        } else {
            // Buffers at time 0 are not rebased and keep 0.
            if (info.presentationTimeUs != 0) {
                resetPts(info);
            }
            CISApplication.LogD(TAG, "got buffer, info: size=" + info.size + ", presentationTimeUs=" + info.presentationTimeUs
                    + ", offset=" + info.offset);
        }
        // Position and limit restrict the buffer to the bytes that info describes before it is
        // written.
        if (outputBuffer != null) {
            ((Buffer) outputBuffer).position(info.offset);
            ((Buffer) outputBuffer).limit(info.offset + info.size);
            mMuxer.writeSampleData(mMuxTrackId, outputBuffer, info);
        }
    }

    /**
     * Each part is set to null after it is freed, so a second call skips it. quitSafely lets the
     * record thread handle messages already due before its looper stops.
     */
    private void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }

        if (mRecordAudioThread != null) {
            mRecordAudioThread.quitSafely();
            mRecordAudioThread = null;
        }
        mRecordAudioHandler = null;
    }

    /**
     * Microsecond time of the last pause, in the same unit as presentationTimeUs. A value of 0
     * means not paused.
     */
    private long lastPauseTime = 0;

    private void pause() {
        lastPauseTime = SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    // shifts the pts offset by the paused duration
    private void resume() {
        // Example: paused at 10,000,000 µs and resumed at 12,500,000 µs, the offset grows by
        // 2,500,000, so later written times do not jump ahead by 2.5 s. A resume without a pause
        // does nothing.
        if (lastPauseTime != 0) {
            long timePaused = SystemClock.elapsedRealtimeNanos() / 1000L - lastPauseTime;
            mPtsOffset += timePaused;
            lastPauseTime = 0;
        }
    }
}
