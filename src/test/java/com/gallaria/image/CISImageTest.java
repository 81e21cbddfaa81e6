/*
 * Tests the image SDK's screen recording. An Image_StartScreenRecord message is followed by the
 * screen-capture permission round trip, the ScreenRecordService, and the video and audio recorders
 * muxing into an mp4. The tests also check how the codec configs fit the registered encoders, and
 * how recorder timestamps start and skip pauses. Before each test, one AVC and one AAC encoder are
 * registered. After each test, the recorders' HandlerThreads named with the image- prefix are
 * quit. Those threads are real: tests either idle their loopers by hand or let them run in real
 * time while idling the main looper. Shadows log muxer calls, register the playback-capture policy
 * and can make codecs asynchronous or refuse audio records.
 */
package com.gallaria.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.cisframework.Defines;
import com.gallaria.engine.Engine;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The class-level shadows apply to every test; the async codec and the refused AudioRecord are
 * added only on the tests that name them.
 */
@CISTestRunner.AppConfig("{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":[{\"package\":\"com.gallaria.image.CISImage\",\"instancing\":true,\"data\":{}}]}")
@Config(shadows = {CISImageTest.ShadowLogMuxer.class, CISImageTest.ShadowCaptureAudio.class})
public class CISImageTest extends AppTest {
    private static final String IMG = "com.gallaria.image";
    // Names of the IMediaProjection methods the app called on the fake token. It is written from
    // any thread, so it is synchronized, and it is cleared before each test.
    private static final List<String> projection = Collections.synchronizedList(new ArrayList<>());

    /**
     * A device's codec turns asynchronous when a callback is set before start(), as the recorders
     * do after configure(); Robolectric's decides at configure(). This one does as the device.
     */
    @Implements(MediaCodec.class)
    public static class ShadowAsyncCodec extends ShadowMediaCodec {
        /**
         * The codec most recently given a callback, so a test can queue input on the recorder's
         * encoder itself.
         */
        static MediaCodec last;
        @RealObject MediaCodec codec;

        @Implementation
        protected void native_setCallback(MediaCodec.Callback callback) {
            super.native_setCallback(callback);
            // Sets the shadow's async flag from the callback after the base shadow runs, so a
            // callback set after configure() still makes the codec asynchronous.
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
            last = codec;
        }
    }

    /** Robolectric's muxer writing the file, and logging "track", "start", "stop" and each sample as track@pts. */
    @Implements(MediaMuxer.class)
    public static class ShadowLogMuxer extends ShadowMediaMuxer {
        /**
         * Written from the recorder threads and read by the test thread, hence synchronized;
         * cleared before each test.
         */
        static final List<String> log = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            log.add("track");
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeStart(long muxer) {
            // Only records the start; the ordering assertions rely on it.
            log.add("start");
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long pts, int flags) {
            // Empty buffers, such as a bare end-of-stream, are written but not logged, so the log
            // holds only real samples.
            if (size > 0) log.add(track + "@" + pts);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, pts, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            log.add("stop");
            ShadowMediaMuxer.nativeStop(muxer);
        }
    }

    /** The system's audio policy service, which Robolectric lacks: it registers the playback capture. */
    @Implements(AudioManager.class)
    public static class ShadowCaptureAudio extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            // Gives the policy a registration id, as the system service would on success, so a
            // playback capture can be built on it.
            policy.setRegistration("capture");
            return AudioManager.SUCCESS;
        }
    }

    /** A device that can't set up the sound capture: each AudioRecord stays uninitialized, and its release is seen. */
    @Implements(AudioRecord.class)
    public static class ShadowRefusedAudioRecord {
        static boolean released;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A fixed positive minimum size, so AudioRecord's constructor gets as far as native
            // setup.
            return 2048;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
                                   int bufferSize, int[] session, Parcel attribution, long nativeRecord, int history, int halFlags) {
            // Native setup fails, so every AudioRecord stays uninitialized.
            return AudioRecord.ERROR;
        }

        @Implementation
        protected void native_release() {
            // Lets the test check that the app released the record it couldn't use.
            released = true;
        }
    }

    // The config tests' numbers come from these limits. AVC: sizes 64x64 to 1920x1088, bitrates up
    // to 20 Mb/s, surface input, High profile level 4.2. AAC: sample rates 8000, 11025–16000 and
    // 22050–32000, bitrates 8000–96000, up to 2 channels.
    @Before
    public void encoders() {
        ShadowLogMuxer.log.clear();
        projection.clear();
        MediaFormat video = new MediaFormat();
        video.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        video.setString("size-range", "64x64-1920x1088");
        video.setString("bitrate-range", "1-20000000");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        add("test.avc", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}));
        MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.setString("sample-rate-ranges", "8000,11025-16000,22050-32000");
        audio.setString("bitrate-range", "8000-96000");
        audio.setString("max-channel-count", "2");
        add("test.aac", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true));
    }

    private static void add(String name, MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps) {
        // The same capabilities are wrapped in a codec info also marked as an encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps.build()).build());
    }

    @After
    public void quitRecorderThreads() throws InterruptedException {
        // Recorder threads left running would carry into the next test. Each is quit and given up
        // to 1 s to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("image-") && thread instanceof HandlerThread) {
                ((HandlerThread) thread).quit();
                thread.join(1000);
            }
        }
    }

    /** The screen capture the user allows: a projection token the system's service would give. */
    private static Intent capture() {
        Binder binder = new Binder();
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    projection.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? binder : type == boolean.class ? (Object) true
                            : type == int.class ? (Object) (args != null && args[0] instanceof Integer ? (Integer) args[0] : 0) : null;
                });
        // With the interface attached, a lookup on the binder finds the proxy locally, so the
        // projection manager uses it without a system service.
        binder.attachInterface(token, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The grant travels as a binder extra in the result Intent, which the projection manager
        // reads.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    private static MediaProjection mediaProjection() {
        // Builds a projection straight from a granted result, for tests that drive ScreenRecorder
        // without the activity round trip.
        return RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, capture());
    }

    private static void idleMain() {
        // Runs the posted main-looper work, where the codecs' callbacks arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a recorder's own thread handle what it has been sent. */
    private static void idleThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only live threads are idled; a thread that has quit has no looper left to run.
            if (thread.getName().equals(name) && thread instanceof HandlerThread && thread.isAlive()) shadowOf(((HandlerThread) thread).getLooper()).idle();
        }
    }

    /** Lets the main thread run, the recorders' threads taking their real time, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Checks up to 1000 times, 10 ms apart (about 10 s), idling the main looper between
        // checks, then asserts the condition.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> samples() {
        List<String> samples = new ArrayList<>(ShadowLogMuxer.log);
        // Drops the track, start and stop entries, leaving only the track@pts samples.
        samples.removeIf(e -> !e.contains("@"));
        return samples;
    }

    private JsonObject result(String method, long id) {
        JsonObject msg = engine.last(method);
        // Start and stop answers come under the com.gallaria.supply protocol, not the image SDK's,
        // and must carry the request's MessageId.
        assertEquals("com.gallaria.supply", msg.get("Protocol").getAsString());
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    // The MessageId of the latest start request, set by askCapture and checked against the start
    // answer.
    private long startId;

    /** Starts a recording from the engine; returns the capture request the main activity made. */
    private ShadowActivity.IntentForResult askCapture(Activity activity, String dir) {
        // The recording is requested at 720x1280, 320 dpi, 30 fps, with no rotation and the given
        // dir. The tips text becomes the service's notification text.
        startId = engine.send(IMG, "Image_StartScreenRecord", "width", 720, "height", 1280, "dpi", 320, "fps", 30,
                "displayRotation", 0, "path", dir, "tips", "Recording");
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The main activity must ask for the capture with CISImage's request code.
        assertEquals(CISImage.REQUEST_SCREEN_CAPTURE, ask.requestCode);
        // The request must open the same component as the system's own screen-capture Intent.
        assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), ask.intent.getComponent());
        return ask;
    }

    @Test
    @Config(shadows = ShadowAsyncCodec.class)
    public void screenRecordStartsOnTheGrantedCapturePausesResumesAndStopsWithItsFile() throws Exception {
        Activity activity = engine.start();
        Application app = RuntimeEnvironment.getApplication();
        String dir = app.getExternalFilesDir(null).getPath();
        ShadowActivity.IntentForResult ask = askCapture(activity, dir);

        // The system: the service the app starts and binds, and the user's grant.
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class).create();
        // Binding the service hands back the service's own binder, as the system would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class), service.get().onBind(null));
        // The user allows the capture, and the fake projection token comes back as the activity's
        // result.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, capture());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), started.getComponent().getClassName());
        // The service is started with the grant's result code and the request's height and path.
        assertEquals(Activity.RESULT_OK, started.getIntExtra("code", 0));
        assertEquals(1280, started.getIntExtra("height", 0));
        assertEquals(dir, started.getStringExtra("path"));
        // The sound, read as a device does: the record thread waits inside a read while the sound
        // is held. It is held until the recorders start muxing (they flush what they kept on their
        // own threads while the codecs answer on the main one), and when the stop comes
        // (AudioRecorder's release drops the input-buffer messages waiting on the record thread).
        AtomicBoolean sounding = new AtomicBoolean(), waiting = new AtomicBoolean();
        AtomicInteger reads = new AtomicInteger();
        // Each read blocks, flagging waiting, until sounding is set or 10 s pass, then fills zeros
        // and counts the read. An interrupt ends the read with 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                waiting.set(true);
                try {
                    for (int i = 0; i < 1000 && !sounding.get(); i++) Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                waiting.set(false);
                int n = Math.min(size, buffer.remaining());
                buffer.put(new byte[n]);
                reads.incrementAndGet();
                return n;
            }
        });
        service.withIntent(started).startCommand(0, 1);
        Engine.idle();
        // The foreground notification shows the request's tips text.
        assertEquals("Recording", shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(result("Image_StartScreenRecordRet", startId).get("success").getAsBoolean());
        assertTrue(projection.contains("start"));
        // Both tracks are added and the muxer starts before any sample is written.
        assertEquals(Arrays.asList("track", "track", "start"), ShadowLogMuxer.log);
        // The audio thread handles its pending messages while the sound is still held; only then
        // is the sound released and the first sample awaited.
        idleThread("image-AudioRecorder");
        sounding.set(true);
        until(() -> !samples().isEmpty());

        engine.send(IMG, "Image_PauseScreenRecord");
        // Idling both threads makes the pause take effect before the sample count is taken.
        idleThread("image-AudioRecorder");
        idleMain();
        int paused = samples().size(), heard = reads.get();
        // More than three further reads happen while paused, yet no sample is added: audio read
        // during a pause is dropped.
        until(() -> reads.get() > heard + 3);
        assertEquals(paused, samples().size());
        engine.send(IMG, "Image_ResumeScreenRecord");
        until(() -> samples().size() > paused);

        sounding.set(false);
        // The record thread must be blocked inside a read when the stop arrives.
        until(waiting::get);
        long stop = engine.send(IMG, "Image_StopScreenRecord");
        // The stop is handled on the audio thread while its read is still held; releasing the
        // sound afterwards lets that read return.
        idleThread("image-AudioRecorder");
        sounding.set(true);
        until(() -> engine.last("Image_StopScreenRecordRet") != null);
        JsonObject stopped = result("Image_StopScreenRecordRet", stop);
        assertTrue(stopped.get("success").getAsBoolean());
        File file = new File(stopped.get("data").getAsString());
        // The recording is saved under cis/screencap in the requested dir as a non-empty .mp4.
        assertEquals(new File(dir, "cis/screencap"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4") && file.length() > 0);
        long last = -1;
        for (String sample : samples()) {
            // substring(2) strips the two-character "1@" prefix.
            long pts = Long.parseLong(sample.substring(2));
            // Every sample is on track 1; the first is at pts 0, and each later one is at or after
            // the one before.
            assertTrue(sample, sample.startsWith("1@") && (last < 0 ? pts == 0 : pts >= last));
            last = pts;
        }
        // The muxer stops after the last sample.
        assertEquals("stop", ShadowLogMuxer.log.get(ShadowLogMuxer.log.size() - 1));
        assertTrue(projection.contains("stop"));
        // The service stops itself once the recording is finished.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    @Config(shadows = {ShadowAsyncCodec.class, ShadowRefusedAudioRecord.class})
    public void aStartWithoutSoundCaptureFailsAndLeavesNoRecorderRunning() throws InterruptedException {
        Activity activity = engine.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult ask = askCapture(activity, app.getExternalFilesDir(null).getPath());
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class), service.get().onBind(null));
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, capture());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        Engine.idle();
        // With no sound capture, the start is answered with failure.
        assertFalse(result("Image_StartScreenRecordRet", startId).get("success").getAsBoolean());
        // The record that couldn't be set up is released.
        assertTrue(ShadowRefusedAudioRecord.released);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each image- thread gets up to 1 s to end, and none may still be alive.
            if (thread.getName().startsWith("image-")) thread.join(1000);
            assertFalse(thread.getName(), thread.getName().startsWith("image-") && thread.isAlive());
        }
    }

    @Test
    public void refusedCaptureAnswersTheStartWithAnErrorAndStartsNoService() {
        Activity activity = engine.start();
        ShadowActivity.IntentForResult ask = askCapture(activity, RuntimeEnvironment.getApplication().getFilesDir().getPath());
        // The user refuses: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        JsonObject refused = result("Image_StartScreenRecordRet", startId);
        assertFalse(refused.get("success").getAsBoolean());
        // The refusal is answered with NoPermission, and no service is started.
        assertEquals(Defines.APICommonError.NoPermission.getValue(), refused.getAsJsonObject("error").get("code").getAsInt());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static String size(com.gallaria.image.Config.Video video) {
        // Width x height @ bitrate, e.g. 640x480@1000000.
        return video.width + "x" + video.height + "@" + video.bitRate;
    }

    @Test
    public void videoConfigFitsTheEncodersLargestSizeKeepingTheAspectWithEvenSides() {
        // 640x480 fits, so it is kept as is.
        assertEquals("640x480@1000000", size(new com.gallaria.image.Config.Video(640, 480, 1_000_000, 320, 30, 0)));
        // 1000x2000 is scaled by 1088/2000 to 544x1088; the 30 Mb/s bitrate is capped at the
        // encoder's 20 Mb/s.
        assertEquals("544x1088@20000000", size(new com.gallaria.image.Config.Video(1000, 2000, 30_000_000, 320, 30, 0)));
        // 720x1280 is scaled by 1088/1280 = 0.85 to 612x1088.
        assertEquals("612x1088@10000000", size(new com.gallaria.image.Config.Video(720, 1280, 10_000_000, 320, 30, 0)));
        // 2001x999 is scaled by 1920/2001, so 999 becomes 958.56; that is taken down to 958,
        // giving an even side.
        assertEquals("1920x958@10000000", size(new com.gallaria.image.Config.Video(2001, 999, 10_000_000, 320, 30, 0)));
        com.gallaria.image.Config.Video video = new com.gallaria.image.Config.Video(720, 1280, 10_000_000, 320, 30, 0);
        // The encoder chosen is the one registered before each test.
        assertEquals("test.avc", video.codecName);
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, video.toFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT));

        ShadowMediaCodecList.reset();
        // With no encoders registered, the size can't be fitted: 721x1281 is kept even with odd
        // sides, and no codec can be created.
        video = new com.gallaria.image.Config.Video(721, 1281, 10_000_000, 320, 30, 0);
        assertEquals("721x1281@10000000", size(video));
        assertNull(video.createMediaCodec());
    }

    @Test
    public void audioConfigFallsBackToTheTopOfTheLastRateRangeAndTheTopBitrate() {
        com.gallaria.image.Config.Audio audio = new com.gallaria.image.Config.Audio(128_000, 44100, 1);
        // 44100 Hz falls in no range, so the top of the last range, 32000, is used; 128000 b/s is
        // above the range, so it falls to the top, 96000.
        assertEquals(32000, audio.sampleRateInHZ);
        assertEquals(96_000, audio.bitRate);
        assertEquals(AudioRecord.getMinBufferSize(32000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), audio.minBufferSize);
        // The codec's max input size is twice the AudioRecord minimum buffer for 32000 Hz mono
        // 16-bit.
        assertEquals(audio.minBufferSize * 2, audio.toFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        audio = new com.gallaria.image.Config.Audio(64_000, 12000, 2);
        // 12000 Hz lies in 11025–16000 and 64000 b/s lies within the bitrate range, so both are
        // kept; 2 channels becomes stereo input.
        assertEquals(12000, audio.sampleRateInHZ);
        assertEquals(64_000, audio.bitRate);
        assertEquals(AudioFormat.CHANNEL_IN_STEREO, audio.channelConfig);
    }

    private static void frame(MediaCodec codec, long pts) {
        // Queues 4 bytes in input buffer 0 with the given pts, then idles the main looper so the
        // codec callbacks run.
        codec.getInputBuffer(0).put(new byte[]{1, 2, 3, 4});
        codec.queueInputBuffer(0, 0, 4, pts, 0);
        idleMain();
    }

    @Test
    @Config(shadows = ShadowAsyncCodec.class)
    public void recorderPtsStartAtZeroAndCloseThePausedSpan() {
        // No audio config is given, so the video track alone is muxed.
        ScreenRecorder recorder = new ScreenRecorder(new com.gallaria.image.Config.Video(640, 480, 1_000_000, 320, 30, 0), null,
                mediaProjection(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "pts.mp4").getPath());
        recorder.start();
        idleMain();
        idleThread("image-VideoRecorder");
        // The encoder that got its callback when the recorder started.
        MediaCodec codec = ShadowAsyncCodec.last;
        // The first pts, 5_000_000 µs, becomes 0; the next, 5_033_000, becomes 33000.
        frame(codec, 5_000_000);
        frame(codec, 5_033_000);
        recorder.pause();
        idleThread("image-VideoRecorder");
        // The system clock moves 2 s while paused; that span is what the recorder takes off later
        // timestamps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A frame during the pause is not written.
        frame(codec, 6_000_000);
        recorder.resume();
        idleThread("image-VideoRecorder");
        // 7_100_000 - 5_000_000 - 2_000_000 = 100000.
        frame(codec, 7_100_000);
        // 7_050_000 would map to 50000, before the previous sample, so it is written at 100000.
        frame(codec, 7_050_000);
        assertEquals(Arrays.asList("0@0", "0@33000", "0@100000", "0@100000"), samples());
    }

    private static void send(ScreenRecorder.WorkerHandler worker, int what, int recorder) {
        // The message carries the recorder flag in arg1, and the main looper is idled so the
        // worker handles it at once.
        Message.obtain(worker, what, recorder, 0).sendToTarget();
        idleMain();
    }

    @Test
    public void workerStartsTheMuxerWithEveryPreparedTrackAndStopsItWhenEveryRecorderReleased() {
        ScreenRecorder.WorkerHandler worker = new ScreenRecorder.WorkerHandler(
                new com.gallaria.image.Config.Video(640, 480, 1_000_000, 320, 30, 0), new com.gallaria.image.Config.Audio(64_000, 16000, 1),
                mediaProjection(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "rule.mp4").getPath());
        List<String> callbacks = new ArrayList<>();
        worker.setCallback(new ScreenRecorder.Callback() {
            @Override
            public void onStart() {
                callbacks.add("onStart");
            }

            @Override
            public void onError(Exception exception) {
                callbacks.add("onError " + exception.getCause());
            }

            @Override
            public void onStop() {
                callbacks.add("onStop");
            }
        }, null);
        // Robolectric's codec stays synchronous here, so the test sends what the recorders would.
        worker.prepare();
        idleMain();
        // Preparing reports onStart once.
        assertEquals(Collections.singletonList("onStart"), callbacks);
        send(worker, ScreenRecorder.MSG_ADD_TRACK, ScreenRecorder.FLAG_RECORDER_VIDEO);
        // One added track isn't enough: the muxer waits for every prepared recorder's track.
        assertTrue(ShadowLogMuxer.log.isEmpty());
        send(worker, ScreenRecorder.MSG_ADD_TRACK, ScreenRecorder.FLAG_RECORDER_AUDIO);
        assertEquals(Collections.singletonList("start"), ShadowLogMuxer.log);

        send(worker, ScreenRecorder.MSG_SUB_RECORDER_RELEASE, ScreenRecorder.FLAG_RECORDER_AUDIO);
        // Releasing the audio recorder alone stops neither the muxer nor the projection.
        assertFalse(projection.contains("stop"));
        assertEquals(Collections.singletonList("start"), ShadowLogMuxer.log);
        send(worker, ScreenRecorder.MSG_SUB_RECORDER_RELEASE, ScreenRecorder.FLAG_RECORDER_VIDEO);
        // Once the video recorder is released too, the muxer stops, then the projection, and
        // onStop follows.
        assertEquals(Arrays.asList("start", "stop"), ShadowLogMuxer.log);
        assertTrue(projection.contains("stop"));
        assertEquals(Arrays.asList("onStart", "onStop"), callbacks);
    }
}
