/*
 * Records the projected screen and, when an audio config is given, audio into one MPEG-4 file by
 * coordinating sub recorders that each run on their own HandlerThread and talk to a worker handler
 * through messages. start() builds the muxer and each recorder that has a config, setting that
 * recorder's bit in prepareFlag. Sub recorders report added tracks with MSG_ADD_TRACK, passing
 * their bit as arg1. Only once every prepared bit is set is the muxer started and MSG_START_MUX
 * sent to each recorder. stop() posts MSG_RELEASE, each recorder answers with
 * MSG_SUB_RECORDER_RELEASE, and the last answer triggers the final teardown and onStop.
 */
package com.gallaria.image;

import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.gallaria.cisframework.CISApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder {

    private static final String TAG = "image-ScreenRecorder";
	private WorkerHandler mWorkerHandler;

    /**
     * Message codes handled by WorkerHandler; sub recorders send ADD_TRACK and
     * SUB_RECORDER_RELEASE, stop() sends RELEASE.
     */
    public static final int MSG_ADD_TRACK = 0x2;
	public static final int MSG_RELEASE = 0x3;
	public static final int MSG_SUB_RECORDER_RELEASE = 0x4;

    // Bit positions passed as arg1 by the sub recorders
    public static final int FLAG_RECORDER_VIDEO = 0x0;
    public static final int FLAG_RECORDER_AUDIO = 0x1;
	
	/**
	 * Only builds the worker; nothing records until start(), and worker messages run on the looper
	 * of the thread calling this constructor.
	 */
	public ScreenRecorder(Config.Video videoConfig, Config.Audio audioConfig,
                           MediaProjection mediaProjection, String dstPath) {
		mWorkerHandler = new WorkerHandler(videoConfig, audioConfig, mediaProjection, dstPath);
	}
	
	/**
	 * Builds the muxer and recorders synchronously on the calling thread; set the callback first,
	 * since onStart and onError are posted only when a callback exists.
	 */
	public void start() {		
		mWorkerHandler.prepare();
	}
	
	/**
	 * Queued behind pending worker messages, unlike pause and resume; stopping is complete only
	 * when onStop arrives.
	 */
	public void stop() {
		Message.obtain(mWorkerHandler, MSG_RELEASE).sendToTarget();
	}

	public void pause() {
		mWorkerHandler.pause();
    }

	public void resume() {
	    mWorkerHandler.resume();
	}

    /**
     * Makes the worker ignore every later message, so after this no release round trip finishes
     * and no onStop is posted.
     */
    public void quit() {
        mWorkerHandler.quit();
    }

	/**
	 * Callbacks then run on the calling thread's looper, or on the main looper when that thread
	 * has none.
	 */
	public void setCallback(Callback callback) {
		setCallback(callback, null);
	}
	
	public void setCallback(Callback callback, Handler callbackHandler) {
		mWorkerHandler.setCallback(callback, callbackHandler);
	}
	
	public interface Callback {
		public void onStart();
		public void onError(Exception exception);
		public void onStop();
	}
	
	/**
	 * Owns the muxer, threads and recorders, and tracks sub recorder progress in three bit masks
	 * indexed by the FLAG_ positions.
	 */
	static class WorkerHandler extends Handler {
		
		// Bit masks of the prepared, track-added and released sub recorders
		int prepareFlag;
		int addTrackFlag;
		int releaseFlag;

		private final Config.Video mVideoConfig;
		private final Config.Audio mAudioConfig;
		private final MediaProjection mMediaProjection;
		private final String mDstPath;
		private MediaMuxer mMuxer;
		private HandlerThread mVideoThread;
		private HandlerThread mAudioThread;
		private VideoRecorder mVideoRecorder;
		private AudioRecorder mAudioRecorder;
		private ScreenRecorder.Callback mCallback;
		private Handler mCallbackHandler;
        /**
         * Set by quit(), including from a failed prepare; checked first in handleMessage.
         */
        private AtomicBoolean isQuit;
		
		public WorkerHandler(Config.Video videoConfig, Config.Audio audioConfig,
                             MediaProjection mediaProjection, String dstPath) {
			super(Looper.myLooper());
			prepareFlag = 0;
			addTrackFlag = 0;
			releaseFlag = 0;
			mVideoConfig = videoConfig;
			mAudioConfig = audioConfig;
			mMediaProjection = mediaProjection;	
			mDstPath = dstPath;
			isQuit = new AtomicBoolean(false);
		}

		
		@Override
		public void handleMessage(Message msg) {
			if (isQuit.get()) {
				return;
			}
			switch (msg.what) {

				case MSG_ADD_TRACK:
					addTrackFlag = addTrackFlag | (1 << msg.arg1);
					// Compares masks as numbers: with both prepared (3), video alone gives 1 and
					// audio alone 2, both below 3, so the muxer starts only when the mask reaches
					// 3; with video alone prepared (1), the first report starts it.
					if (addTrackFlag >= prepareFlag) {
						// A muxer takes no new tracks after start, which is why this waits for
						// every prepared recorder.
						mMuxer.start();
						if ((prepareFlag & (1 << FLAG_RECORDER_VIDEO)) > 0) {
							Message.obtain(mVideoRecorder, VideoRecorder.MSG_START_MUX).sendToTarget();
						}
						if ((prepareFlag & (1 << FLAG_RECORDER_AUDIO)) > 0) {
							Message.obtain(mAudioRecorder, AudioRecorder.MSG_START_MUX).sendToTarget();
						}
					}
					break;
				case MSG_RELEASE:
					Log.d(TAG, "Receive msg stop");
					// Each recorder field is set only when its bit is, so sending only to flagged
					// recorders keeps the message target non-null.
					if ((prepareFlag & (1 << FLAG_RECORDER_VIDEO)) > 0) {
						Message.obtain(mVideoRecorder, VideoRecorder.MSG_RELEASE).sendToTarget();
					}
					
					if ((prepareFlag & (1 << FLAG_RECORDER_AUDIO)) > 0) {
						Message.obtain(mAudioRecorder, AudioRecorder.MSG_RELEASE).sendToTarget();
					}
					break;
				case MSG_SUB_RECORDER_RELEASE:
					releaseFlag = releaseFlag | (1 << msg.arg1);
					// Same mask rule as track adding: the release of the last prepared recorder
					// runs the teardown.
					if (releaseFlag >= prepareFlag) {
						reallyRelease();
					}
					break;
				default:
					break;
			}
			
		}
		
		public void prepare() {
			try {
				// Built first because both recorder constructors take it; a throw here or from
				// either constructor lands in the catch.
				mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				if (mVideoConfig != null) {
					mVideoThread = new HandlerThread("image-VideoRecorder");
					mVideoThread.start();
					// The recorder gets this worker so it can post track and release reports back
					// to it.
					mVideoRecorder = new VideoRecorder(mVideoThread.getLooper(), mVideoConfig, mMediaProjection, mMuxer, this);
					prepareFlag = prepareFlag | (1 << FLAG_RECORDER_VIDEO);
				}
				if (mAudioConfig != null) {
					mAudioThread = new HandlerThread("image-AudioRecorder");
					mAudioThread.start();
					mAudioRecorder = new AudioRecorder(mAudioThread.getLooper(), mAudioConfig, mMediaProjection, mMuxer, this);
					prepareFlag = prepareFlag | (1 << FLAG_RECORDER_AUDIO);
				}
				if (mCallback != null) {					
					mCallbackHandler.post(new Runnable() {						
						@Override
						public void run() {
							mCallback.onStart();
						}
					});
				}
			} catch (Exception e) {			
				// What was made before the failure is let go: the video recorder's encoder and
				// display, the threads, the muxer and the projection.
				if (mVideoRecorder != null) {
					mVideoRecorder.release();
				}
				quit();
				if (mMuxer != null) {
					mMuxer.release();
				}
				if (mMediaProjection != null) {
					mMediaProjection.stop();
				}
				isQuit.set(true);
				if (mCallback != null) {	
					mCallbackHandler.post(new Runnable() {						
						@Override
						public void run() {
							mCallback.onError(new ScreenRecorderPrepareFailException("Prepare fail.", e));
						}
					});			
				}
			}
		}
		
		/**
		 * Runs after every prepared recorder has released its encoder, so the muxer receives no
		 * more samples when it is stopped.
		 */
		private void reallyRelease() {
			if (mMediaProjection != null) {
				mMediaProjection.stop();
			}
			if (mMuxer != null) {
				mMuxer.stop();
				mMuxer.release();
				mMuxer = null;
			}
			
			if (mVideoThread != null) {
				mVideoThread.quit();
				mVideoThread = null;
				// Recorders are dropped with their threads so later pause and resume calls skip
				// them.
				mVideoRecorder = null;
			}
			
			if (mAudioThread != null) {
				mAudioThread.quit();
				mAudioThread = null;
				mAudioRecorder = null;
			}
			CISApplication.LogD(TAG, "really release");
			if (mCallback != null) {					
				mCallbackHandler.post(new Runnable() {						
					@Override
					public void run() {
						mCallback.onStop();
					}
				});
			}
						
		}
	
		public void setCallback(ScreenRecorder.Callback callback, Handler callbackHandler) {
			if (callbackHandler == null) {
				Looper callbackLooper = Looper.myLooper();
				mCallbackHandler = new Handler((callbackLooper == null) ? Looper.getMainLooper() : callbackLooper);
			} else {
				mCallbackHandler = new Handler(callbackHandler.getLooper());
			}
			mCallback = callback;			
		}

		public void pause() {
			// Front of queue, so the pause is handled ahead of any pending messages.
			if(mVideoRecorder != null){
				// Handled on each recorder's own thread; a recorder that was never built is
				// skipped.
				Message message = Message.obtain();
                message.obj = null;
                message.what = VideoRecorder.MSG_PAUSE;
                mVideoRecorder.sendMessageAtFrontOfQueue(message);
			}
            if(mAudioRecorder != null) {
                Message message = Message.obtain();
                message.obj = null;
                message.what = AudioRecorder.MSG_PAUSE;
                mAudioRecorder.sendMessageAtFrontOfQueue(message);
            }
        }

        /**
         * Also jumps the queue; the video recorder turns the paused span into a timestamp shift.
         */
        public void resume() {
			if(mVideoRecorder != null){
				Message message = Message.obtain();
				message.obj = null;
				message.what = VideoRecorder.MSG_RESUME;
				mVideoRecorder.sendMessageAtFrontOfQueue(message);
			}
            if(mAudioRecorder != null){
                Message message = Message.obtain();
                message.obj = null;
                message.what = AudioRecorder.MSG_RESUME;
                mAudioRecorder.sendMessageAtFrontOfQueue(message);
            }
		}

        /**
         * Only threads are quit here; prepare's catch releases the muxer and projection itself.
         */
        public void quit(){
            isQuit.set(true);
            if(mVideoThread != null){
                mVideoThread.quit();
            }
            if(mAudioThread != null){
                mAudioThread.quit();
            }
            // The audio recorder's own capture thread is quit as well when it has one.
            if(mAudioRecorder != null && mAudioRecorder.mRecordAudioThread != null) {
                mAudioRecorder.mRecordAudioThread.quit();
            }
		}
	}
	
	/**
	 * Wraps the cause so onError receives both the message and the original failure.
	 */
	static class ScreenRecorderPrepareFailException extends RuntimeException {

		public ScreenRecorderPrepareFailException(String message,
				Throwable cause) {
			super(message, cause);
		}
		
	}
	
}
