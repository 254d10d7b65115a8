/*
 * Supplies output formats to android-transcoder. Video is H.264 at 25 fps, with the shorter side
 * capped at 1080 and a bitrate derived from bits per pixel. Audio is re-encoded as mono AAC-LC at
 * 64 kbit/s, keeping the input sample rate.
 */
package cn.eldatra.lianzitong.utils;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class FormatStrategy implements MediaFormatStrategy {

    private static final float BPP = 0.03f;
    private static final int FRAME_RATE = 25;
    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Only the shorter side is capped at 1080, and the other side scales with it.
        int shortSide=Math.min(width,height);
        if (shortSide>1080){
            // Example: a 1920x1440 input has a short side of 1440, so the scale is 0.75 and the
            // output is 1440x1080. A square input takes the else branch.
            if (width>height){
                float scale= 1080f /height;
                width=(int) (width*scale);
                height=1080;
            }else {
                float scale= 1080f /width;
                height=(int) (height*scale);
                width=1080;
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // A surface colour format means the encoder is fed through an input Surface rather than
        // raw buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Example: 0.03 × 25 × 1440 × 1080 = 1,166,400 bit/s. A 1280x720 input, left unscaled,
        // gets 691,200 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // KEY_I_FRAME_INTERVAL is given in seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        final int SAMPLE_RATE = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int BITRATE = 64 * 1000; // 64 kbit/s
        final int CHANNELS = 1; // mono
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        return format;
    }
}
