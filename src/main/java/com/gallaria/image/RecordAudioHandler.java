/*
 * Captures 16-bit PCM audio and feeds it to an audio encoder on the given Looper's thread. The
 * constructor builds the AudioRecord from a Config.Audio and starts recording at once. On API 29
 * and up it captures this app's own playback through the MediaProjection; before that it records
 * the microphone. Each MSG_PROCESS carries an encoder input-buffer index in arg1 and the
 * MediaCodec in obj, and the handler fills that buffer and queues it with a computed timestamp.
 * After MSG_STOP, the next MSG_PROCESS queues an empty end-of-stream buffer, releases the recorder
 * and sends MSG_RECORD_RELEASED to the AudioRecorder.
 */
package com.gallaria.image;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseLongArray;

import com.gallaria.cisframework.CISApplication;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;

/**
 * 定义音频录像类
 */
public class RecordAudioHandler extends Handler {
    public static final String TAG = "image-RecordAudioHandler";
    public static final int MSG_PROCESS = 2;
    public static final int MSG_STOP = 3;

    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final boolean VERBOSE = true;     // lots of logging
    public AudioRecord m_audioRecord;
    private final Config.Audio  m_audioConfig;
    private final MediaProjection m_mediaProjection;
    private final AudioRecorder m_audioRecorder;

    /**
     * Set only by MSG_STOP; feedAudioEncoder reads it to decide whether the next buffer ends the
     * stream.
     */
    private boolean m_isStopping;
    /**
     * Maps a sample count to its duration in microseconds, and key -1 to the timestamp expected
     * for the next buffer; -1 is also the default returned when a key is absent.
     */
    private final SparseLongArray mFramesUsCache = new SparseLongArray(2);
    private static final int LAST_FRAME_ID = -1;

    public RecordAudioHandler(Looper looper, Config.Audio audioEncodeConfig, MediaProjection mediaProjection, AudioRecorder audioRecorder) {
        super(looper);
        m_audioConfig = audioEncodeConfig;
        m_mediaProjection = mediaProjection;
        m_audioRecorder = audioRecorder;
        prepare();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case MSG_PROCESS:
                // Messages that arrive after the recorder was released at end of stream are
                // dropped here.
                if(m_audioRecord == null){
                    return;
                }

                // Only logged; the buffer is still fed.
                if (m_audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    CISApplication.LogE(TAG, "not recording!");
                }
                feedAudioEncoder(msg.arg1, (MediaCodec) msg.obj);
                break;
            case MSG_STOP:
                CISApplication.LogD(TAG, "Receive msg stop");
                m_isStopping = true;
                if(m_audioRecord!=null){
                    // Stopping the recorder does not end the stream; that happens on the next
                    // MSG_PROCESS, which sees m_isStopping.
                    m_audioRecord.stop();
                }
                break;
        }
    }

    void prepare() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only audio of the listed usages, played by this app's own UID, is captured.
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(m_mediaProjection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUid(android.os.Process.myUid())  // 这里直接录的本应用的
                            .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AUDIO_FORMAT)
                    .setChannelMask(m_audioConfig.channelConfig)
                    .setSampleRate(m_audioConfig.sampleRateInHZ)
                    .build();

            // The buffer size is the minimum that Config.Audio.check() computed for this rate and
            // channel setup.
            m_audioRecord = new AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(config)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(m_audioConfig.minBufferSize)
                    .build();
        }else {
            // Before API 29 the microphone is the source.
            m_audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    m_audioConfig.sampleRateInHZ,
                    m_audioConfig.channelConfig,
                    AUDIO_FORMAT,
                    m_audioConfig.minBufferSize);
        }


        if (m_audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            String error = String.format(Locale.US, "Bad arguments to new AudioRecord %d, %d, %d",
                    m_audioConfig.sampleRateInHZ, m_audioConfig.channelConfig, AUDIO_FORMAT);
            CISApplication.LogE(TAG, error);
            // It can't record: it is let go, and the failure reaches the recorder's prepare,
            // which reports the start as failed.
            m_audioRecord.release();
            m_audioRecord = null;
            throw new IllegalStateException(error);
        }
        // Recording begins as soon as the handler is constructed, before any encoder buffer is
        // requested.
        m_audioRecord.startRecording();
    }


    private void feedAudioEncoder(int inputBufId,MediaCodec mediaCodec) {
        AudioRecord audioRecord = Objects.requireNonNull(m_audioRecord, "maybe release");
        // Read once, so a single call either reads data or ends the stream, never both.
        boolean drainEnd = m_isStopping;
        ByteBuffer inputBuf = mediaCodec.getInputBuffer(inputBufId);
        int position = inputBuf.position();
        int limit = inputBuf.limit();
        int size = 0;
        if (!drainEnd) {
            // Reads at most limit bytes into the encoder's buffer; a negative result is an error
            // code, and the buffer is then queued empty.
            int read = audioRecord.read(inputBuf, limit);
            if (read >= 0) {
                size = read;
            }
        }

        // Bytes shifted left by 3 and then right by 4 in calculateFrameTimestamp is bytes / 2, the
        // number of 16-bit samples.
        long pts = calculateFrameTimestamp(size << 3);  // byte * 8
        if (drainEnd) {
            // The end-of-stream buffer carries no data.
            mediaCodec.queueInputBuffer(inputBufId, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            mediaCodec.queueInputBuffer(inputBufId, position, size, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }

        if (drainEnd) {
            // Released only after the end-of-stream buffer is queued; later MSG_PROCESS messages
            // then find m_audioRecord null and return.
            m_audioRecord.release();
            m_audioRecord = null;
            //通知编码线程 AUDIO END
            Message.obtain(m_audioRecorder, AudioRecorder.MSG_RECORD_RELEASED).sendToTarget();
        }

    }

    /**
     * Each timestamp advances by the previous buffer's length, but jumps to real time when real
     * time runs two or more buffer lengths ahead.
     */
    private long calculateFrameTimestamp(int size) {
        size >>= 4; // 16bit —> short
        final int rate = m_audioConfig.sampleRateInHZ * m_audioConfig.channelCount;
        long frameUs = mFramesUsCache.get(size, LAST_FRAME_ID);
        if (frameUs == LAST_FRAME_ID) {
            // calculates how much time need span of this frame.
            frameUs = size * 1000000L / rate;
            // refresh internal buffer.
            mFramesUsCache.put(size, frameUs);
        }

        // fetch last calculated frame timestamp
        long currPtsUs = SystemClock.elapsedRealtimeNanos() / 1000 - frameUs;
        long ptsUs = mFramesUsCache.get(LAST_FRAME_ID, LAST_FRAME_ID);
        // The first buffer has no counted timestamp yet, so it takes the real-time one.
        if (ptsUs == LAST_FRAME_ID) ptsUs = currPtsUs;
        if (VERBOSE) {
            CISApplication.LogD(TAG, "count samples pts: " + ptsUs
                    + ", time pts: " + currPtsUs + ", samples: " + size);
        }

        // if the real-time pts is less than two frame lengths ahead of
        // the counted pts, keep the counted one.
        if (currPtsUs - ptsUs < (frameUs << 1)) currPtsUs = ptsUs;

        /*
         *  we always correct these timestamps by real-time calculation.
         *  this strategy ensures that the timestamp will not deviate from
         *  true value for a long time period.
         */
        mFramesUsCache.put(LAST_FRAME_ID, currPtsUs + frameUs);
        // With 46439-microsecond buffers, a real-time value less than 92878 microseconds ahead of
        // the counted one, or behind it, is ignored, so timestamps never step backward.
        return currPtsUs;
    }
}
