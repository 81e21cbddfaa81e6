/*
 * Foreground service that records the screen to an MP4 file. onStartCommand reads size, density,
 * frame rate, rotation, output path and projection result from the intent extras. It goes
 * foreground, obtains a MediaProjection and builds the video settings, plus audio settings on API
 * 29 and up, for a ScreenRecorder. Bound clients get this instance through RecordBinder, set start
 * and stop listeners, and call start, stop, pause and resume, which forward to the recorder.
 * Recorder callbacks become listener calls; after a stop or a non-prepare error the service leaves
 * the foreground and stops itself.
 */
package com.gallaria.image;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.gallaria.cisframework.CISApplication;

import java.io.File;

public class ScreenRecordService extends Service {
    public final String TAG = "image-ScreenRecordService";
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ScreenRecorder screenRecorder;
    private String videoName;
    private String outputPath;
    private String tips;
    /**
     * Returned to every binding client; it only hands back this service instance.
     */
    private IBinder binder = new RecordBinder();

    public interface OnStartListener{void onStart(ScreenRecorder recorder, boolean success, Throwable error);}
    public interface OnStopListener{void onStop(ScreenRecorder recorder, boolean success, Throwable error);}
    private OnStartListener onStartListener;
    private OnStopListener onStopListener;

    /**
     * Turns recorder events into listener calls and ends the service once recording ends.
     */
    private ScreenRecorder.Callback callback = new ScreenRecorder.Callback() {
        @Override
        public void onStart() {
            if(onStartListener!=null){
                onStartListener.onStart(screenRecorder, true, null);
            }
        }

        @Override
        public void onError(Exception e) {
            CISApplication.LogE("ScreenRecorder error: ", e);
            Throwable cause = e.getCause();
            // A prepare failure counts as a failed start and leaves the service running; any other
            // error quits the recorder, reports a failed stop and ends the service. Listeners get
            // e.getCause(), not e itself.
            if(e instanceof ScreenRecorder.ScreenRecorderPrepareFailException){
                if(onStartListener!=null){
                    onStartListener.onStart(screenRecorder, false, cause);
                }
            }else {
                if(screenRecorder!=null){
                    screenRecorder.quit();
                }
                if(onStopListener!=null){
                    onStopListener.onStop(screenRecorder, false, cause);
                }
                stopForeground(true);
                stopSelf();
            }
        }

        @Override
        public void onStop() {
            if(onStopListener!=null){
                onStopListener.onStop(screenRecorder, true, null);
            }
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, carries no projection data, so the service stops.
        if(intent == null){
            stopSelf();
            return START_NOT_STICKY;
        }
        tips = intent.getStringExtra("tips");
        // Puts the service in the foreground before the MediaProjection is obtained below.
        createNotificationChannel();

        int resultCode = intent.getIntExtra("code", -1);
        Intent resultData = intent.getParcelableExtra("data");
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // Defaults apply when an extra is missing: 720x1080, dpi 1000, 24 fps, rotation 0.
        int screenWidth = intent.getIntExtra("width", 720);
        int screenHeight = intent.getIntExtra("height", 1080);
        int screenDpi = intent.getIntExtra("dpi", 1000);
        int screenFps = intent.getIntExtra("fps", 24);
        int screenRotation = intent.getIntExtra("displayRotation",0);
        outputPath = intent.getStringExtra("path");

        mediaProjection = createMediaProjection(resultCode, resultData);

        // A millisecond timestamp names the file; getSaveMediaFile rebuilds the full path from it.
        videoName = System.currentTimeMillis() + ".mp4";
        // Asks for 10 Mbps; Config.Video lowers the bitrate and size to what the encoder supports.
        Config.Video videoEncodeConfig = new Config.Video(screenWidth, screenHeight, 10_000_000, screenDpi, screenFps, screenRotation);
        CISApplication.Log(TAG, "Use videoConfig: " + videoEncodeConfig);
        Config.Audio audioEncodeConfig = null;//音频目前不支持API低于29
        // Audio is configured only on API 29 and up; below that ScreenRecorder receives null audio
        // settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioEncodeConfig = new Config.Audio(128_000, 44100, 1);
            CISApplication.Log(TAG, "Use audioConfig: " + audioEncodeConfig);
        }
        screenRecorder = new ScreenRecorder(videoEncodeConfig, audioEncodeConfig, mediaProjection, getSaveDirectory() + videoName);
        screenRecorder.setCallback(callback);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(tips);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the channel id "1" ties the notification to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "1", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("1");
        }
        // Notification id 1; stopForeground(true) in the callback removes it again.
        startForeground(1, builder.build());  //在前台显示唯一的Notification

    }

    private MediaProjection createMediaProjection(int resultCode, Intent resultData) {
        return projectionManager.getMediaProjection(resultCode, resultData);
    }

    public class RecordBinder extends Binder {
        public ScreenRecordService getRecordService() {
            return ScreenRecordService.this;
        }
    }

    private String getSaveDirectory() {
        // Path has the form path/cis/screencap/, and the directories are created if missing.
        String saveDir = outputPath+ File.separator+"cis"+File.separator+"screencap"+File.separator;
        File file = new File(saveDir);
        if (file.exists() || file.mkdirs()) {
            return saveDir;
        } else {
            return null;
        }
    }

    /**
     * Builds the same path as getSaveDirectory without creating it, and names the file only after
     * onStartCommand has set videoName.
     */
    public String getSaveMediaFile(){
        String saveDir = outputPath+ File.separator+"cis"+File.separator+"screencap"+File.separator;
        return saveDir+videoName;
    }

    public void setOnStartListener(OnStartListener onStartListener) {
        this.onStartListener = onStartListener;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    /**
     * Each control method does nothing until onStartCommand has created the recorder.
     */
    public void start(){
        if(screenRecorder!=null) {
            screenRecorder.start();
        }
    }
    public void stop(){
        if(screenRecorder!=null) {
            screenRecorder.stop();
        }
    }
    public void pause(){
        if(screenRecorder!=null) {
            screenRecorder.pause();
        }
    }
    public void resume(){
        if(screenRecorder!=null) {
            screenRecorder.resume();
        }
    }
}
