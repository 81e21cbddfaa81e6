/*
 * Answers image requests from the engine. SaveImage copies the file into the media store and
 * replies at once. A screen recording spans several callbacks: the start request stores its
 * message id and a service intent, then asks the latest activity for capture permission.
 * onActivityResult either refuses or starts and binds ScreenRecordService, and the bound
 * connection sets start and stop listeners before starting the recorder. Pause, resume and stop
 * act only while the service is bound. The stop listener unbinds, then replies with the recorded
 * file, so StartScreenRecord needs onActivityCreated to have run first.
 */
package com.gallaria.image;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Image supply SDK (protocol com.gallaria.image): saves an image file into the device's pictures,
 * and records the screen through ScreenRecordService once the user allows the capture. Every
 * answer goes out on SupplyProtocol's protocol with the id of the request it answers.
 */
public class CISImage extends CISCustomSDK implements SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyImageProtocol {
    public static String PROTOCOL = "com.gallaria.image";
    private static final String TAG = "CISImage";
    /** Request code of the screen capture permission asked through the main activity. */
    public static final int REQUEST_SCREEN_CAPTURE = 0x1316;

    private Application m_app;
    private Activity m_activity;
    /** The service intent with the extras of the start that waits for the user's answer. */
    private Intent m_recordIntent;
    /**
     * Bound recording service: set in onServiceConnected and cleared by the stop listener or a
     * disconnect. Pause, resume and stop are ignored while it is null.
     */
    private ScreenRecordService m_service;
    /**
     * Id of the start request, kept until a refused permission or the recorder's start callback
     * replies to it.
     */
    private Long m_startMsgId;
    /**
     * Id of the stop request, set when a stop is asked for and cleared once the stop reply is
     * sent.
     */
    private Long m_stopMsgId;

    @Override
    public void onCreate(Application app) {
        m_app = app;
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // The latest created activity shows the capture permission dialog, so a start request
        // before any activity exists has nothing to use.
        m_activity = activity;
    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Only the Supply category gets an init result; other categories get no reply.
        if (category == Defines.ProtocolCategory.Supply) {
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.ImageSupplementarySDKInfo.name(), true, null);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        if (category != Defines.ProtocolCategory.Supply) return null;
        return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.ImageSupplementarySDKInfo.name());
    }

    /**
     * Copies the file into MediaStore's images under Pictures, where the gallery shows it.
     */
    @Override
    public void Receive_Image_SaveImage(String filePath) {
        // The id is read before the copy so the reply, sent after it, can be tied to this request.
        Long msgId = CISApiDispatcher.MsgCtx().MessageId;
        APIResult result;
        File file = filePath == null ? null : new File(filePath);
        // A null path, a directory or a missing file answers NotFound without touching the media
        // store.
        if (file == null || !file.isFile()) {
            result = APIResult.Error(Defines.APICommonError.NotFound.getValue(), "no image file " + filePath);
        } else {
            try {
                CISApplication.Log(TAG, "saved " + filePath + " as " + saveToPictures(file));
                result = APIResult.Success();
            } catch (IOException | RuntimeException e) {
                CISApplication.LogE(TAG, "save image failed", e);
                result = APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), e.toString());
            }
        }
        // SetNextSendMsgId marks the next sent message with the request's id, so it must come
        // right before the send.
        CISApiDispatcher.SetNextSendMsgId(msgId);
        SupplyProtocol.Send_Image_SaveImageRet(result);
    }

    private Uri saveToPictures(File file) throws IOException {
        ContentResolver resolver = m_app.getContentResolver();
        ContentValues values = new ContentValues();
        // The MIME type is guessed from the name's extension, e.g. photo.png gives image/png; a
        // name with no known extension is stored as image/jpeg.
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime != null ? mime : "image/jpeg");
        // Before Android 10 the media provider itself puts new images under Pictures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        // insert returns null when the provider refuses the row; the IOException makes the caller
        // answer OperationFailed.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("media store refused " + file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KiB at a time until read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }

    /**
     * Asks the user for the screen capture; onActivityResult starts the service with the answer.
     */
    @Override
    public void Receive_Image_StartScreenRecord(int width, int height, int dpi, int fps, int displayRotation, String path, String tips) {
        // The id and all recording parameters are kept now, because the user's answer arrives
        // later in onActivityResult, outside this message's context.
        m_startMsgId = CISApiDispatcher.MsgCtx().MessageId;
        m_recordIntent = new Intent(m_app, ScreenRecordService.class)
                .putExtra("width", width).putExtra("height", height).putExtra("dpi", dpi).putExtra("fps", fps)
                .putExtra("displayRotation", displayRotation).putExtra("path", path).putExtra("tips", tips);
        final Activity activity = m_activity;
        // The capture permission intent is launched from the activity's UI thread, whatever thread
        // delivered the message.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other SDKs, and without a pending intent no start is
        // waiting, so both are ignored.
        if (requestCode != REQUEST_SCREEN_CAPTURE || m_recordIntent == null) return;
        Intent service = m_recordIntent;
        // The pending intent is cleared first, so a repeated result cannot start a second
        // recording.
        m_recordIntent = null;
        // A refusal or missing grant data answers the start request with NoPermission and the
        // result code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            CISApiDispatcher.SetNextSendMsgId(m_startMsgId);
            SupplyProtocol.Send_Image_StartScreenRecordRet(APIResult.Error(Defines.APICommonError.NoPermission.getValue(), "screen capture refused", resultCode));
            return;
        }
        // The grant's result code and data go to ScreenRecordService as the code and data extras.
        service.putExtra("code", resultCode).putExtra("data", data);
        // From Android 8 on, startForegroundService is used to start the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_app.startForegroundService(service);
        } else {
            m_app.startService(service);
        }
        // Binding gives access to the service object; the start reply waits for its start
        // listener.
        m_app.bindService(service, m_connection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection m_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            m_service = ((ScreenRecordService.RecordBinder) binder).getRecordService();
            // Both listeners are set before start(), so neither outcome can arrive unheard.
            m_service.setOnStartListener(new ScreenRecordService.OnStartListener() {
                @Override
                public void onStart(ScreenRecorder recorder, boolean success, Throwable error) {
                    CISApiDispatcher.SetNextSendMsgId(m_startMsgId);
                    SupplyProtocol.Send_Image_StartScreenRecordRet(success ? APIResult.Success()
                            : APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "screen record start failed: " + error));
                }
            });
            m_service.setOnStopListener(new ScreenRecordService.OnStopListener() {
                @Override
                public void onStop(ScreenRecorder recorder, boolean success, Throwable error) {
                    // The file is read before unbinding and clearing m_service, since the field is
                    // null afterwards.
                    String file = m_service.getSaveMediaFile();
                    m_app.unbindService(m_connection);
                    m_service = null;
                    CISApiDispatcher.SetNextSendMsgId(m_stopMsgId);
                    m_stopMsgId = null;
                    // A failed recording still passes the file path in its error.
                    SupplyProtocol.Send_Image_StopScreenRecordRet(success ? APIResult.Success(file)
                            : APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "screen record failed: " + error, 0, file));
                }
            });
            m_service.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes later pause, resume and stop requests do nothing; no
            // reply is sent.
            m_service = null;
        }
    };

    @Override
    public void Receive_Image_PauseScreenRecord() {
        if (m_service != null) m_service.pause();
    }

    @Override
    public void Receive_Image_ResumeScreenRecord() {
        if (m_service != null) m_service.resume();
    }

    @Override
    public void Receive_Image_StopScreenRecord() {
        // Without a bound service the stop request gets no reply.
        if (m_service == null) return;
        m_stopMsgId = CISApiDispatcher.MsgCtx().MessageId;
        m_service.stop();
    }
}
