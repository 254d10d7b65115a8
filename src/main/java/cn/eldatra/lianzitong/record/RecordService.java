package cn.eldatra.lianzitong.record;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class RecordService extends Service {
    private static final int MSG_STARTED = 1;
    private static final int MSG_COMPLETE = 2;

    private static final int INVALID_TRACK = -1;

    private OnRecordListener mListener;
    private MediaProjection mProjection;

    private boolean record_started;
    private File record_file;
    private MediaMuxer record_muxer;

    private AudioThread audio_thread;
    private VideoThread video_thread;

    /**
     * Track indexes stay INVALID_TRACK until each encoder reports its output format. They are
     * reset on MSG_COMPLETE, and a completion with either one still invalid reports a null file.
     */
    private int video_track = INVALID_TRACK;
    private int audio_track = INVALID_TRACK;

    private class AudioThread extends Thread {
        private static final String CODEC = "OMX.google.aac.encoder";
        private static final int PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

        private static final int SAMPLE_RATE = 44100;
        private static final int CHANNEL_COUNT = 2;
        private static final int BIT_RATE = 320000;

        private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
        private static final int RECORD_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

        private MediaCodec audio_codec;
        private AudioRecord audio_record;

        /**
         * Tries the named software encoder first, then any encoder for the MIME type. Returns null
         * when neither can be created.
         */
        private MediaCodec createCodec() {
            try {
                return MediaCodec.createByCodecName(CODEC);
            } catch (Exception e) {
                try {
                    return MediaCodec.createEncoderByType(MIME_TYPE);
                } catch (Exception e2) {
                    return null;
                }
            }
        }

        @Override
        public void run() {
            audio_codec = createCodec();
            if (audio_codec == null) {
                // No encoder means no recording: the muxer is released and completion is reported
                // with a null file because no track was added.
                audio_thread = null;
                stopMuxer();
                return;
            }

            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, PROFILE);
            audio_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audio_codec.start();

            int min_buf_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, RECORD_FORMAT);
            // The capture buffer is twice the platform minimum, so reads keep up while the loop
            // also drains the encoder.
            audio_record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, RECORD_FORMAT, min_buf_size * 2);
            audio_record.startRecording();

            try {
                MediaCodec.BufferInfo buffer_info = new MediaCodec.BufferInfo();
                while (true) {
                    feedAudioData();

                    int buffer_index = audio_codec.dequeueOutputBuffer(buffer_info, 0);
                    // The first format change adds the audio track, and only then is the video
                    // thread launched. This ordering means the video thread's startMuxer call
                    // finds the audio track already set.
                    if (buffer_index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        audio_track = record_muxer.addTrack(audio_codec.getOutputFormat());
                        video_thread = new VideoThread();
                        video_thread.start();
                    } else if (buffer_index >= 0) {
                        ByteBuffer output_buffer = audio_codec.getOutputBuffer(buffer_index);
                        if (output_buffer == null) {
                            continue;
                        }

                        writeSampleData(audio_track, output_buffer, buffer_info);
                        audio_codec.releaseOutputBuffer(buffer_index, false);
                    }

                    // End of stream comes from feedAudioData once stopRecord has stopped the
                    // AudioRecord.
                    if ((buffer_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            } catch (Exception e) {
                stopRecord();
            }

            audio_codec.release();
            audio_record.release();

            // Clearing the reference before stopMuxer lets the muxer be released only after both
            // threads have cleared theirs.
            audio_thread = null;
            stopMuxer();
        }

        /**
         * Fills one input buffer without blocking. While recording it sends PCM with a microsecond
         * timestamp; after stop it sends an empty end-of-stream buffer.
         */
        private void feedAudioData() {
            int buffer_index = audio_codec.dequeueInputBuffer(0);
            ByteBuffer input_buffer = audio_codec.getInputBuffer(buffer_index);
            if (input_buffer == null) {
                return;
            }

            int position = input_buffer.position();

            if (audio_record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                int size = audio_record.read(input_buffer, input_buffer.limit());
                // A negative read (an error code) is queued as an empty buffer so the input slot
                // is still returned to the codec.
                if (size < 0) size = 0;
                audio_codec.queueInputBuffer(buffer_index, position, size, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            } else {
                audio_codec.queueInputBuffer(buffer_index, position, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    private class VideoThread extends Thread {
        private static final String CODEC = "OMX.google.h264.encoder";
        private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
        private static final int I_FRAME_INTERVAL = 0;

        private static final int FRAME_RATE = 30;
        private static final int COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

        private static final int COLOR_DEPTH = 24;
        private static final int COMPRESSION_RATIO = 300;

        private MediaCodec video_codec;
        private VirtualDisplay video_display;

        private MediaCodec createCodec() {
            try {
                return MediaCodec.createByCodecName(CODEC);
            } catch (Exception e) {
                try {
                    return MediaCodec.createEncoderByType(MIME_TYPE);
                } catch (Exception e2) {
                    return null;
                }
            }
        }

        @Override
        public void run() {
            video_codec = createCodec();
            if (video_codec == null) {
                video_thread = null;
                stopMuxer();
                return;
            }

            WindowManager window_manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics display_metrics = new DisplayMetrics();
            window_manager.getDefaultDisplay().getMetrics(display_metrics);

            // The capabilities are optional. Any failure leaves the screen size unchanged.
            MediaCodecInfo.CodecCapabilities capabilities = null;
            try {
                capabilities = video_codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
            } catch (Exception e) {
                // Ignore
            }

            if (capabilities != null) {
                try {
                    // Height is clamped to the range the encoder supports for the screen width.
                    // Width is then clamped using that new height, so the order matters.
                    display_metrics.heightPixels = capabilities.getVideoCapabilities().getSupportedHeightsFor(display_metrics.widthPixels).clamp(display_metrics.heightPixels);
                } catch (Exception e) {
                    // Ignore
                }
            }

            if (capabilities != null) {
                try {
                    display_metrics.widthPixels = capabilities.getVideoCapabilities().getSupportedWidthsFor(display_metrics.heightPixels).clamp(display_metrics.widthPixels);
                } catch (Exception e) {
                    // Ignore
                }
            }

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, display_metrics.widthPixels, display_metrics.heightPixels);
            // Bitrate is pixels × 24 bits × 30 fps / 300. For example, 1080×1920 gives
            // 1080·1920·24·30/300 = 4,976,640 bps. The product is taken in long, as it passes the
            // int range at 1440×2560.
            format.setInteger(MediaFormat.KEY_BIT_RATE, (int) ((long) display_metrics.widthPixels * display_metrics.heightPixels * COLOR_DEPTH * FRAME_RATE / COMPRESSION_RATIO));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FORMAT);
            // An interval of 0 asks for every frame to be a key frame.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            video_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // The input surface must be created after configure and before start.
            Surface video_surface = video_codec.createInputSurface();
            video_codec.start();

            video_display = mProjection.createVirtualDisplay("video_display", display_metrics.widthPixels, display_metrics.heightPixels, display_metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, video_surface, null, null);

            try {
                MediaCodec.BufferInfo buffer_info = new MediaCodec.BufferInfo();
                while (true) {
                    // Waits up to 10 ms, so the loop can notice the stop request even when no
                    // frames arrive.
                    int buffer_index = video_codec.dequeueOutputBuffer(buffer_info, 10000);
                    if (buffer_index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        video_track = record_muxer.addTrack(video_codec.getOutputFormat());
                        // Starts the muxer only if the audio track already exists. Otherwise
                        // samples are dropped by writeSampleData until the muxer has started.
                        startMuxer();
                    } else if (buffer_index >= 0) {
                        ByteBuffer output_buffer = video_codec.getOutputBuffer(buffer_index);
                        if (output_buffer == null) {
                            continue;
                        }

                        buffer_info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        writeSampleData(video_track, output_buffer, buffer_info);
                        video_codec.releaseOutputBuffer(buffer_index, false);
                    }

                    // stopRecord detaches the surface; that is the stop signal. The empty
                    // end-of-stream write is skipped by writeSampleData because its size is 0.
                    if (video_display.getSurface() == null) {
                        buffer_info.size = 0;
                        buffer_info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        ByteBuffer output_buffer = ByteBuffer.allocate(0);
                        writeSampleData(video_track, output_buffer, buffer_info);
                        break;
                    }
                }
            } catch (Exception e) {
                stopRecord();
            }

            video_codec.release();
            video_display.release();

            video_thread = null;
            stopMuxer();
        }
    }

    /**
     * Runs on the main thread, so listener callbacks never run on the encoder threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Completion resets the recording state even when no one listens.
            if (mListener == null && msg.what != MSG_COMPLETE) {
                return;
            }

            switch (msg.what) {
                case MSG_COMPLETE:
                    if (mListener != null && (video_track == INVALID_TRACK || audio_track == INVALID_TRACK)) {
                        mListener.onComplete(null);
                    } else if (mListener != null) {
                        mListener.onComplete(record_file);
                    }
                    record_started = false;
                    video_track = INVALID_TRACK;
                    audio_track = INVALID_TRACK;
                    break;
                case MSG_STARTED:
                    mListener.onStarted();
                    break;
            }
        }
    };

    public class RecordBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecord();
    }

    public interface OnRecordListener {
        void onStarted();

        void onComplete(File file);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public void startRecord(MediaProjection projection) {
        // A recording is still active while either thread reference is set.
        if (audio_thread != null || video_thread != null) {
            return;
        }

        mProjection = projection;
        if (mProjection == null) {
            mHandler.sendEmptyMessage(MSG_COMPLETE);
            return;
        }

        // The output file is always the same fixed name in the external cache directory, and any
        // previous file is deleted first.
        record_file = new File(getExternalCacheDir(), "record.mp4");
        if (record_file.exists() && !record_file.delete()) {
            mHandler.sendEmptyMessage(MSG_COMPLETE);
            return;
        }

        try {
            record_muxer = new MediaMuxer(record_file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            audio_thread = new AudioThread();
            audio_thread.start();
        } catch (Exception e) {
            mHandler.sendEmptyMessage(MSG_COMPLETE);
        }
    }

    /**
     * Only signals the threads to stop: stopping AudioRecord ends the audio loop, and detaching
     * the surface ends the video loop. The threads do the release themselves.
     */
    public void stopRecord() {
        if (audio_thread != null && audio_thread.audio_record != null) {
            try {
                audio_thread.audio_record.stop();
            } catch (Exception e) {
                // Ignore
            }
        }

        if (video_thread != null && video_thread.video_display != null) {
            video_thread.video_display.setSurface(null);
        }
    }

    /**
     * Must see both tracks. MediaMuxer rejects addTrack after start and writes before start.
     */
    private void startMuxer() {
        if (audio_track == INVALID_TRACK || video_track == INVALID_TRACK) {
            return;
        }

        record_muxer.start();
        record_started = true;
        mHandler.sendEmptyMessage(MSG_STARTED);
    }

    /**
     * Only the last thread to finish gets past the check, once: it stops the projection, releases
     * the muxer, and reports completion; a file the muxer failed to finish is reported as none.
     */
    private synchronized void stopMuxer() {
        if (audio_thread != null || video_thread != null || mProjection == null) {
            return;
        }

        mProjection.stop();
        mProjection = null;

        try {
            record_muxer.release();
        } catch (Exception e) {
            record_file = null;
        }
        mHandler.sendEmptyMessage(MSG_COMPLETE);
    }

    /**
     * Codec-config buffers are skipped because the track format already carries them. Samples
     * before the muxer starts, or for a missing track, are dropped.
     */
    private void writeSampleData(int track, ByteBuffer output_buffer, MediaCodec.BufferInfo buffer_info) {
        if ((buffer_info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            buffer_info.size = 0;
        }

        if (!record_started || buffer_info.size == 0 || track == INVALID_TRACK) {
            return;
        }

        // Narrows the buffer to the valid sample bytes before handing it to the muxer.
        output_buffer.position(buffer_info.offset);
        output_buffer.limit(buffer_info.offset + buffer_info.size);

        record_muxer.writeSampleData(track, output_buffer, buffer_info);
    }
}
