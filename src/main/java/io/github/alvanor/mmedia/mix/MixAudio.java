/*
 * Mixes audio files described by JSON. Each file is decoded and resampled to the output rate and
 * channel count as interleaved 16-bit samples; files of one track are appended one after another,
 * and tracks are added sample by sample into one int array from its start. The sums are then
 * clipped to 16 bits, written little-endian in chunks to an MMEncoder, and the encoder is closed.
 * Listeners on the shared static list are told of each file mixed and of the finished output, on
 * the thread that runs mix.
 */
package io.github.alvanor.mmedia.mix;

import io.github.alvanor.mmedia.MMCodec;
import io.github.alvanor.mmedia.MMEncoder;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 混音：每个音轨内的音频依次播放，各音轨同时播放并叠加，输出时长为最长的音轨
 * <p>
 * properties为JSON：{"output", "encoder", "sampleRate", "bitRate", "channelLayout",
 * "tracks": [{"audios": [{"path"}, ...]}, ...]}
 */
public final class MixAudio {
    /** 一个音频已混入，带其音轨和音频序号 */
    public static final int STATE_AUDIO_MIXED = 1;
    /** 输出文件已完成，音轨和音频序号为-1 */
    public static final int STATE_FINISHED = 2;

    public interface MixAudioProgressListener {
        void onProgress(int state, int trackIndex, int audioIndex);
    }

    /**
     * Each notify walks a snapshot, so a listener added or removed during a callback only affects
     * later notifications.
     */
    private static final List<MixAudioProgressListener> listeners = new CopyOnWriteArrayList<>();

    public static void addProgressListener(MixAudioProgressListener listener) {
        listeners.add(listener);
    }

    public static void removeProgressListener(MixAudioProgressListener listener) {
        listeners.remove(listener);
    }

    private static void notifyProgress(int state, int trackIndex, int audioIndex) {
        for (MixAudioProgressListener listener : listeners) {
            listener.onProgress(state, trackIndex, audioIndex);
        }
    }

    /**
     * 混音并编码输出
     *
     * @return 声道布局不支持或编码失败时为false
     * @throws Exception JSON无法读取或输入无法打开
     */
    public static boolean mix(String properties) throws Exception {
        JSONObject json = new JSONObject(properties);
        String output = json.getString("output");
        String encoderName = json.getString("encoder");
        int sampleRate = json.getInt("sampleRate");
        int bitRate = json.getInt("bitRate");
        MMCodec.ChannelLayout layout = MMCodec.ChannelLayout.convert(json.getInt("channelLayout"));
        JSONArray tracks = json.getJSONArray("tracks");
        // Checked after tracks is read, so a missing tracks key throws even when the layout is
        // unsupported.
        if (layout == null) return false;

        // 解码为输出的声道和采样率的16位交错采样，逐个音轨叠加
        int[] mixed = new int[0];
        // The sums stay in int so adding tracks cannot wrap before clipping; length counts
        // samples, not frames, and ends as the longest track's.
        int length = 0;
        for (int t = 0; t < tracks.length(); t++) {
            JSONArray audios = tracks.getJSONObject(t).getJSONArray("audios");
            // Every track starts again at sample 0, which is what makes tracks overlap.
            int position = 0;
            for (int a = 0; a < audios.length(); a++) {
                try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(audios.getJSONObject(a).getString("path"))) {
                    grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
                    grabber.setSampleRate(sampleRate);
                    grabber.setAudioChannels(layout.channels);
                    grabber.start();
                    Frame frame;
                    while ((frame = grabber.grabSamples()) != null) {
                        ShortBuffer samples = (ShortBuffer) frame.samples[0];
                        if (position + samples.remaining() > mixed.length) {
                            // Grows to twice its size or to just what is needed: empty with 1024
                            // new samples it becomes 1024, then 2048 for the next 1024.
                            mixed = Arrays.copyOf(mixed, Math.max(2 * mixed.length, position + samples.remaining()));
                        }
                        while (samples.hasRemaining()) {
                            mixed[position++] += samples.get();
                        }
                    }
                }
                // Sent only after the file was read to its end and closed; an exception from a
                // file leaves mix before this.
                notifyProgress(STATE_AUDIO_MIXED, t, a);
            }
            length = Math.max(length, position);
        }

        // libmp3lame takes planar float, every other encoder 16-bit, as in the recorder.
        MMCodec.SampleFormat format = "libmp3lame".equals(encoderName)
                ? MMCodec.SampleFormat.AV_SAMPLE_FMT_FLTP : MMCodec.SampleFormat.AV_SAMPLE_FMT_S16;
        MMEncoder encoder = new MMEncoder();
        try {
            if (encoder.init(layout, MMCodec.SampleFormat.AV_SAMPLE_FMT_S16, sampleRate, layout, format,
                    sampleRate, bitRate, encoderName, output) < 0) {
                return false;
            }
            // 叠加结果截断到16位，小端写入
            byte[] buffer = new byte[8192];
            // 4096 samples per chunk, a multiple of one and of two channels, so no frame is split:
            // 10000 samples go as 4096, 4096 and 1808.
            for (int start = 0; start < length; start += buffer.length / 2) {
                int count = Math.min(buffer.length / 2, length - start);
                for (int i = 0; i < count; i++) {
                    // Clipping: 20000 + 15000 = 35000 becomes 32767.
                    int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed[start + i]));
                    buffer[2 * i] = (byte) sample;
                    buffer[2 * i + 1] = (byte) (sample >> 8);
                }
                if (encoder.feedData(buffer, 2 * count) < 0) return false;
            }
            if (encoder.flush() < 0) return false;
        } finally {
            // Runs on every return, including a failed init, where close does nothing.
            encoder.close();
        }
        // Only after close, so a listener sees a finished file.
        notifyProgress(STATE_FINISHED, -1, -1);
        return true;
    }
}
