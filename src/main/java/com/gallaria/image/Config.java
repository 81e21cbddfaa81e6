/*
 * Picks one encoder for a MIME type and fits requested audio and video settings to what that
 * encoder accepts. selectCodec scans MediaCodecList for encoders of the type and, on API 29 and
 * up, prefers a hardware-accelerated one. Audio and Video each run check() from their constructor.
 * It stores the chosen encoder's name and rewrites any sample rate, bitrate, color format or size
 * the encoder rejects, so the public fields can differ from the constructor arguments. toFormat()
 * then turns the settled fields into a MediaFormat, and createMediaCodec() builds that encoder by
 * name and configures it for encoding, returning null when no encoder was found.
 */
package com.gallaria.image;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.gallaria.cisframework.CISApplication;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Config {
    public static final String TAG = "image-ScreenRecorderConfig";

    /**
     * AVC video and AAC audio are the only formats used; every codec lookup and MediaFormat below
     * goes through these two constants.
     */
    public static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String AUDIO_MINE_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;


    /**
     * 实例化适合自己设备的编码格式，并使用
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        // Matches are split into two lists so a hardware encoder wins wherever it sits in the
        // codec list; within a list the codec list's own order decides, and the first entry is
        // returned.
        List<MediaCodecInfo> hardwareEncoders = new LinkedList<>();
        List<MediaCodecInfo> otherEncoders = new LinkedList<>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    // isHardwareAccelerated exists only from API 29, so on older releases every
                    // match goes to otherEncoders and the first matching encoder in the list is
                    // chosen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if(codecInfo.isHardwareAccelerated()){
                            hardwareEncoders.add(codecInfo);
                        }else {
                            otherEncoders.add(codecInfo);
                        }
                    }else {
                        otherEncoders.add(codecInfo);
                    }
                    // Stops at the first matching type, so a codec that lists the MIME type more
                    // than once (ignoring case) is added only once.
                    break;
                }
            }
        }
        if(!hardwareEncoders.isEmpty()){
            return hardwareEncoders.get(0);
        }
        if(!otherEncoders.isEmpty()){
            return otherEncoders.get(0);
        }
        // Null means the device has no encoder for the type; check() then leaves codecName null,
        // which makes createMediaCodec return null.
        return null;
    }


    /******************** 音频输出接口 MediaFormat 定义*********************/
    public static class Audio{
        /**
         * bitRate, sampleRateInHZ and minBufferSize are not final because check() sets or replaces
         * them after the constructor's assignments.
         */
        public int bitRate;
        public int sampleRateInHZ;
        public final int channelCount;
        public final int channelConfig;
        public int minBufferSize;
        public String codecName;

        public Audio(int bitRate, int sampleRateInHZ, int channelCount) {
            this.bitRate = bitRate;
            this.sampleRateInHZ = sampleRateInHZ;
            this.channelCount = channelCount;
            // A count of 2 maps to stereo capture; any other count, including values above 2, maps
            // to mono while channelCount keeps the given number.
            this.channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // Runs last because it reads sampleRateInHZ, bitRate and channelConfig, which must
            // already be assigned.
            check();
        }
        public MediaFormat toFormat(){
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MINE_TYPE, sampleRateInHZ, channelCount);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // The encoder may accept input buffers up to twice the AudioRecord minimum buffer size
            // that check() computed.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minBufferSize*2);
            return format;
        }

        /**
         * 进行音频基本配置检测
         */
        private void check() {
            // Without an encoder the method returns early, so codecName stays null and
            // minBufferSize stays 0.
            MediaCodecInfo mediaCodecInfo = selectCodec(AUDIO_MINE_TYPE);
            if(mediaCodecInfo==null){
                return;
            }
            this.codecName = mediaCodecInfo.getName();
            MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(AUDIO_MINE_TYPE);
            MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
            boolean support = false;
            // The requested rate is kept if any supported range contains it, e.g. 44100 inside a
            // range of 8000 to 48000.
            for (Range<Integer> sampleRateRange : audioCapabilities.getSupportedSampleRateRanges()) {
                if(sampleRateRange.contains(sampleRateInHZ)){
                    support = true;
                    break;
                }
            }
            if(!support){
                Range<Integer>[] sampleRateRanges = audioCapabilities.getSupportedSampleRateRanges();
                // Falls back to the upper end of the last range, which is the highest supported
                // rate when ranges come in ascending order.
                int highestSupportedSampleRate = sampleRateRanges[sampleRateRanges.length-1].getUpper();
                CISApplication.LogD(TAG,
                        String.format(Locale.US, "Audio's SampleRate %d is not supported，change to %d", sampleRateInHZ, highestSupportedSampleRate));
                sampleRateInHZ = highestSupportedSampleRate;
            }
            Range<Integer> bitrateRange = audioCapabilities.getBitrateRange();
            // A bitrate outside the range on either side is replaced by the upper bound, so a
            // request below the minimum is raised to the maximum.
            if(!bitrateRange.contains(bitRate)){
                int maxBitRate = bitrateRange.getUpper();
                CISApplication.LogD(TAG,
                        String.format(Locale.US, "Audio's Bitrate %d is not supported，change to %d", bitRate, maxBitRate));
                bitRate = maxBitRate;
            }

            // Computed after the sample rate may have been replaced, so the buffer size matches
            // the rate actually used; 16-bit PCM is the encoding RecordAudioHandler records with.
            minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHZ, channelConfig,AudioFormat.ENCODING_PCM_16BIT);

        }

        public MediaCodec createMediaCodec() {
            if(codecName == null){
                return null;
            }
            MediaCodec mediaCodec = null;
            try {
                mediaCodec = MediaCodec.createByCodecName(codecName);
                mediaCodec.configure(toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }  catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // Passed on to the caller; a codec that was made but not configured is released
                // first.
                if (mediaCodec != null) mediaCodec.release();
                throw e;
            }
            return mediaCodec;
        }

        @Override
        public String toString() {
            return "Audio{" +
                    "bitRate=" + bitRate +
                    ", sampleRateInHZ=" + sampleRateInHZ +
                    ", channelCount=" + channelCount +
                    ", channelConfig=" + channelConfig +
                    ", minBufferSize=" + minBufferSize +
                    ", codecName='" + codecName + '\'' +
                    '}';
        }
    }

    /****************** 视频输出 MediaFormat 接口定义*********************/
    public static class Video{
        public int width;
        public int height;
        public int bitRate;
        /**
         * dpi and displayRotation are stored and printed but not written into the MediaFormat that
         * toFormat() builds.
         */
        public int dpi;
        public int colorFormat;
        public double frameRate;
        public String codecName;
        public int displayRotation;//旋转 0 90 180 270

        /**
         * Asks the encoder for one key frame per second of video.
         */
        private static final int IFRAME_INTERVAL = 1; // seconds between I-frames

        public Video(int width, int height, int bitrate, int dpi, double frameRate,int displayRotation) {
            this.width = width;
            this.height = height;
            this.bitRate = bitrate;
            this.dpi = dpi;
            this.frameRate = frameRate;
            this.displayRotation = displayRotation;
            check();
        }

        public MediaFormat toFormat(){
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // colorFormat comes from check(); COLOR_FormatSurface means the encoder takes its
            // frames from an input Surface.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, (float) frameRate);
            return mediaFormat;
        }

        /**
         * 检查屏幕录像的宽高是否为双数
         * @return value 如果值为双数
         *         value+1 如果值为单数
         */
        private int roundUpToEven(int value){
            // Odd values are raised by one, e.g. 959 becomes 960, so the adjusted side stays even.
            return value%2 != 0?value+1:value;
        }

        /**
         * 进行视频基本配置检测
         */
        private void check() {
            MediaCodecInfo mediaCodecInfo = selectCodec(VIDEO_MIME_TYPE);
            if(mediaCodecInfo==null){
                return;
            }
            this.codecName = mediaCodecInfo.getName();

            MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(VIDEO_MIME_TYPE);
            // COLOR_FormatSurface is preferred; if the encoder does not list it, the first color
            // format it lists is used instead.
            if(!arrayContain(capabilities.colorFormats,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface )){
                int anyColorFormat = capabilities.colorFormats[0];
                CISApplication.Log(TAG,
                        String.format(Locale.US, "Video's Color format %d is not supported，change to %d", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, anyColorFormat));
                this.colorFormat = anyColorFormat;
            }else {
                this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
            }


            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            //对视频编码器的支持的比特率范围检测 一共两个值max/min
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            // As with audio, a bitrate that is too low or too high is set to the encoder's upper
            // bound.
            if(!bitrateRange.contains(bitRate)){
                int maxBitRate = bitrateRange.getUpper();
                CISApplication.Log(TAG,
                        String.format(Locale.US, "Video's Bitrate %d is not supported，change to %d", bitRate, maxBitRate));
                this.bitRate = maxBitRate;
            }
            //对视频编码器的支持的视频尺寸范围检测
            int originalWidth = this.width;
            int originalHeight = this.height;
            // The encoder's maximum is taken along the longer requested side. The other side is
            // then fitted so the original aspect ratio is kept. Example: for 1000x2000 with a
            // maximum height of 1920, aspectRatio is 0.5 and the width becomes 960.
            if(!videoCapabilities.isSizeSupported(originalWidth, originalHeight)){
                int newWidth, newHeight;
                // For a landscape or square request the widest supported width is taken, then the
                // tallest height allowed at that width; a portrait request does the reverse.
                if (width >= height) {
                    newWidth = videoCapabilities.getSupportedWidths().getUpper();
                    newHeight = videoCapabilities.getSupportedHeightsFor(newWidth).getUpper();
                } else {
                    newHeight = videoCapabilities.getSupportedHeights().getUpper();
                    newWidth = videoCapabilities.getSupportedWidthsFor(newHeight).getUpper();
                }
                // 保持宽高比
                float aspectRatio = (float) this.width / (float) this.height;
                float targetAspectRatio = (float) newWidth / (float) newHeight;
                // Example: 2000x1000 against an encoder limited to 1920 wide and 1080 high at that
                // width gives aspectRatio 2.0, above targetAspectRatio of about 1.78. The width
                // becomes 1920 and the height 1920 / 2.0 = 960.
                if (aspectRatio > targetAspectRatio) {
                    this.width = newWidth;
                    this.height = roundUpToEven((int) ((float) newWidth / aspectRatio));
                } else {
                    this.height = newHeight;
                    // The int cast drops any fraction, and roundUpToEven then lifts an odd result
                    // by one.
                    this.width = roundUpToEven((int) ((float) newHeight * aspectRatio));
                }
                CISApplication.Log(TAG,
                        String.format(Locale.US, "Video's Size change %d * %d to %d * %d", originalWidth, originalHeight, this.width, this.height));
            }
        }


        /**
         * Returns null when no encoder was found and when creating or configuring fails; a codec
         * created before the failure is released first, so no half-set-up codec escapes.
         */
        public MediaCodec createMediaCodec(){
            if(this.codecName == null){
                return null;
            }

            MediaCodec mediaCodec = null;
            try {
                mediaCodec = MediaCodec.createByCodecName(codecName);
                mediaCodec.configure(toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaCodec != null) mediaCodec.release();
                return null;
            }
            return mediaCodec;
        }

        /**
         * Linear scan over the encoder's listed color formats.
         */
        private boolean arrayContain(int[] array, int value) {
            for (int i : array) {
                if (i == value) return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "Video{" +
                    "width=" + width +
                    ", height=" + height +
                    ", bitRate=" + bitRate +
                    ", dpi=" + dpi +
                    ", colorFormat=" + colorFormat +
                    ", frameRate=" + frameRate +
                    ", codecName='" + codecName + '\'' +
                    ", displayRotation=" + displayRotation +
                    '}';
        }
    }
}
