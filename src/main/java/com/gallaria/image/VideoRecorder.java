/*
 * Encodes the projected screen into a video track of the shared muxer, driven by asynchronous
 * MediaCodec callbacks and by messages on its own looper. The constructor mirrors the projection
 * into a virtual display whose surface feeds the encoder, so encoding begins at once. The
 * encoder's output format adds the track and reports MSG_ADD_TRACK to the worker; output arriving
 * before MSG_START_MUX is cached and flushed when it comes. Timestamps are rebased to start at
 * zero, kept non-decreasing and shifted by paused time. MSG_RELEASE tears down the encoder and
 * display and reports back with MSG_SUB_RECORDER_RELEASE.
 */
package com.gallaria.image;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.gallaria.cisframework.CISApplication;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class VideoRecorder extends Handler {

	public static final String TAG = "image-VideoRecorder";

	private static final int MSG_PREPARE = 0;
	/** The muxer has started; flush the cached output buffers. */
	public static final int MSG_START_MUX = 1;
	/** Release the encoder and the virtual display. */
	public static final int MSG_RELEASE = 2;
	public static final int MSG_PAUSE = 3;
	public static final int MSG_RESUME = 4;

	private final MediaMuxer mMuxer;
	private final Config.Video mVideoConfig;
	private final MediaProjection mMediaProjection;
	private final ScreenRecorder.WorkerHandler mScreenRecorder;
	private VirtualDisplay mVirtualDisplay;
	private MediaProjection.Callback mProjectionCallback;

	private MediaCodec mEncoder;
	private Surface mSurface;
	
	/**
	 * Timestamp of the first rebased sample plus total paused time, subtracted from each later
	 * sample.
	 */
	private long mPtsOffset;
	/**
	 * Stays -1 until the output format adds the track.
	 */
	private int mMuxTrackId = -1;
	private long mLastPts;
	/**
	 * Set only on MSG_START_MUX; until then output buffers are cached.
	 */
	private boolean hasMuxStarted;
	/**
	 * Parallel to pendingOutputBufferInfo: entry i of each list describes the same held codec
	 * buffer.
	 */
	private final LinkedList<Integer> pendingOutputBufferIndex = new LinkedList<>();
	public final LinkedList<MediaCodec.BufferInfo> pendingOutputBufferInfo = new LinkedList<>();

	public VideoRecorder(Looper looper, Config.Video videoConfig,
                         MediaProjection mediaProjection, MediaMuxer muxer,
                         ScreenRecorder.WorkerHandler screenRecorder) {
		// Runs on the thread calling start(), not on this looper, so a throw here reaches
		// prepare's catch.
		super(looper);
		mVideoConfig = videoConfig;	
		mMediaProjection = mediaProjection;		
		mMuxer = muxer;
		mScreenRecorder = screenRecorder;
		
		mediaProjection.registerCallback(mProjectionCallback = new MediaProjection.Callback() {
			
			@Override
			public void onStop() {
				super.onStop();
			}
		}, null);
		
		// Created without a surface; the encoder's input surface is attached once it exists.
		mVirtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display",
				videoConfig.width, videoConfig.height, videoConfig.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
		prepareVideoEncoder();
		mVirtualDisplay.setSurface(mSurface);
		CISApplication.LogD(TAG, "created virtual display: " + mVirtualDisplay);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_PREPARE:
				break;
			case MSG_START_MUX:
				// Cached buffers were never given back to the codec, so each is written in arrival
				// order and then released.
				if(!pendingOutputBufferIndex.isEmpty()){
					for(int i = 0; i < pendingOutputBufferIndex.size(); i++) {
						int index = pendingOutputBufferIndex.get(i);
						encodeToTrack(index, pendingOutputBufferInfo.get(i));
						mEncoder.releaseOutputBuffer(index, false);
					}
					pendingOutputBufferIndex.clear();
					pendingOutputBufferInfo.clear();
				}
				hasMuxStarted = true;
				break;
			case MSG_RELEASE:
				Log.d(TAG, "Receive msg stop");
				release();
				// arg1 carries the video bit for the worker's releaseFlag.
				Message.obtain(mScreenRecorder, ScreenRecorder.MSG_SUB_RECORDER_RELEASE, ScreenRecorder.FLAG_RECORDER_VIDEO, 0).sendToTarget();
				break;
			case MSG_PAUSE:
				pause();
				break;
			case MSG_RESUME:
				resume();
				break;
			default:
				break;
		}
	
	}
	
	private void prepareVideoEncoder() {
		mEncoder = mVideoConfig.createMediaCodec();
		if (mEncoder == null) {
			// Thrown from the constructor, so prepare() catches it and reports onError. The display
			// made for the encoder goes first.
			mVirtualDisplay.release();
			throw new UnsupportedOperationException("Cannot find video's mediacodec");
		}
		// Registered before start, which runs the codec in asynchronous mode.
		mEncoder.setCallback(callback);
		// The virtual display draws into this surface, so no input buffers are fed and
		// onInputBufferAvailable has nothing to do.
		mSurface = mEncoder.createInputSurface();
		CISApplication.LogD(TAG, "created input surface: " + mSurface);
		mEncoder.start();
	}
	
	private MediaCodec.Callback callback = new MediaCodec.Callback() {
		@Override
		public void onInputBufferAvailable(MediaCodec codec, int index) {

		}
		
		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			try {
				if (!hasMuxStarted) {
					pendingOutputBufferIndex.add(index);
					pendingOutputBufferInfo.add(info);
					Log.w(TAG, "cache");
					return;
				}
				// While paused, pauseStartTime is nonzero and the buffer is released unwritten, so
				// paused frames are dropped.
				if (pauseStartTime == 0) {
					encodeToTrack(index, info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Given back even when writing it failed, or the codec runs out of output buffers.
			codec.releaseOutputBuffer(index, false);
		}
		
		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException exception) {
			CISApplication.LogE(TAG, "MediaCodec error,", exception);
		}
		
		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
			// A started muxer cannot take a second track, so a later format change cannot be
			// handled.
			if (hasMuxStarted) {
				throw new IllegalStateException("output format already changed!");
			}
			mMuxTrackId = mMuxer.addTrack(format);
			CISApplication.LogD(TAG, "Output format: " + format + ", track: " + mMuxTrackId);
			Message.obtain(mScreenRecorder, ScreenRecorder.MSG_ADD_TRACK, ScreenRecorder.FLAG_RECORDER_VIDEO, 0).sendToTarget();
		}
	};

	/**
	 * Example: first sample at 5,000,000 µs sets the offset and becomes 0; the next at 5,033,000
	 * becomes 33,000.
	 */
	private void resetPts(MediaCodec.BufferInfo info) {
		if(mPtsOffset == 0) {
			mPtsOffset = info.presentationTimeUs;
			info.presentationTimeUs = 0;
		} else {
			info.presentationTimeUs -= mPtsOffset;
		}
		// An earlier-stamped sample is clamped to the last time, so written timestamps never go
		// backwards.
		if(info.presentationTimeUs < mLastPts){
			info.presentationTimeUs = mLastPts;
		}
		mLastPts = info.presentationTimeUs;
	}
	
	private void encodeToTrack(int index, MediaCodec.BufferInfo info) {
		ByteBuffer buffer = mEncoder.getOutputBuffer(index);
		// Codec config data reaches the muxer through the format given to addTrack, so this buffer
		// is emptied and not written.
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			CISApplication.LogD(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
			info.size = 0;
		}
		if (info.size == 0) {
			CISApplication.LogD(TAG, "info.size == 0, drop it.");
			buffer = null;
		} else if(info.presentationTimeUs != 0) {
			resetPts(info);
		}
		if (buffer != null) {
			// Limits the buffer to the sample's bytes before writing.
			buffer.position(info.offset);
			buffer.limit(info.offset + info.size);

			mMuxer.writeSampleData(mMuxTrackId, buffer, info);
			Log.i(TAG, "sent " + info.size + " bytes to muxer... in time " + (info.presentationTimeUs / 1000000.0));
		}
	}
	
	
	/**
	 * Called on MSG_RELEASE and from prepare's catch; the encoder is nulled so a second call skips
	 * it.
	 */
	void release() {
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}

		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}
		if (mSurface != null) {
			mSurface.release();
		}
		mMediaProjection.unregisterCallback(mProjectionCallback);
	}

	private long pauseStartTime = 0;

	/**
	 * 暂停
	 */
	private void pause() {
        // Microseconds, the unit of presentationTimeUs.
        pauseStartTime = SystemClock.elapsedRealtimeNanos() / 1000;
	}

	/**
	 * 恢复，主要要处理 presentationTimeUs 这个时间戳
	 */
	private void resume() {
		if (pauseStartTime != 0) {
            //累加暂停的时间
			mPtsOffset += (SystemClock.elapsedRealtimeNanos() / 1000 - pauseStartTime);
			pauseStartTime = 0;
            //画面可能会有阻塞，这里发送一个同步帧
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(params);
		}
	}
}
