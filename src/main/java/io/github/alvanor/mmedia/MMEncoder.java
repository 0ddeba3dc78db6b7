/*
 * Encodes 16-bit little-endian interleaved PCM into a file through a JavaCV recorder. init checks
 * the formats and the encoder name, configures and starts the recorder, and only on success keeps
 * it along with the channel counts and input rate that feedData needs. Each feedData call decodes
 * the bytes to shorts, maps input channels to output channels and hands them to the recorder,
 * which resamples and encodes. The call order is init, any number of feedData, flush, then close;
 * before a successful init or after close, feedData and flush answer -1.
 */
package io.github.alvanor.mmedia;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;

import java.nio.ShortBuffer;

/**
 * 基于FFmpeg的音频编码器：把16位交错PCM转换为输出的声道、采样格式和采样率，编码并封装为文件（封装格式由输出路径的扩展名决定）
 */
public final class MMEncoder {
    /**
     * Null until init succeeds and again after close; feedData and flush test it first.
     */
    private FFmpegFrameRecorder recorder;
    private int inChannels;
    private int inSampleRate;
    private int outChannels;

    /**
     * 初始化编码器
     *
     * @return 0成功；-1声道布局为空，-2 FFmpeg没有该编码器，-3编码器或输出文件打开失败
     */
    public int init(MMCodec.ChannelLayout inLayout, MMCodec.SampleFormat inFormat, int inSampleRate,
                    MMCodec.ChannelLayout outLayout, MMCodec.SampleFormat outFormat, int outSampleRate,
                    int bitRate, String encoderName, String outputPath) {
        // feedData takes 16-bit interleaved input only.
        if (inLayout == null || outLayout == null || inFormat != MMCodec.SampleFormat.AV_SAMPLE_FMT_S16) {
            return -1;
        }
        // Looked up here because the recorder would fall back to the container's default encoder.
        if (encoderName == null || avcodec.avcodec_find_encoder_by_name(encoderName) == null) {
            return -2;
        }
        FFmpegFrameRecorder r = new FFmpegFrameRecorder(outputPath, outLayout.channels);
        r.setAudioCodecName(encoderName);
        r.setSampleFormat(outFormat.value);
        r.setSampleRate(outSampleRate);
        r.setAudioBitrate(bitRate);
        try {
            r.start();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                r.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return -3;
        }
        // Set only after start succeeded, so a failed init leaves the encoder answering -1 but
        // still closeable.
        this.recorder = r;
        this.inChannels = inLayout.channels;
        this.inSampleRate = inSampleRate;
        this.outChannels = outLayout.channels;
        return 0;
    }

    /**
     * 编码size字节的16位小端交错PCM（输入的声道和采样率）
     *
     * @return 0成功，负数失败
     */
    public int feedData(byte[] data, int size) {
        if (recorder == null) return -1;
        // Bytes of a trailing partial frame are dropped: 8191 bytes of stereo give 8191 / 4 = 2047
        // frames.
        int frames = size / (2 * inChannels);
        short[] samples = new short[frames * outChannels];
        for (int i = 0; i < frames; i++) {
            short left = sample(data, i * inChannels);
            short right = inChannels == 2 ? sample(data, i * inChannels + 1) : left;
            // Mono input goes to both output channels; stereo input to mono is averaged.
            if (outChannels == 2) {
                samples[2 * i] = left;
                samples[2 * i + 1] = right;
            } else {
                // The sum is taken in int, so 30000 and 30000 average to 30000 without wrapping.
                samples[i] = (short) ((left + right) / 2);
            }
        }
        try {
            // The channel count given is the output's: the samples were mapped above.
            recorder.recordSamples(inSampleRate, outChannels, ShortBuffer.wrap(samples));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    }

    private static short sample(byte[] data, int index) {
        // Little-endian: the high byte keeps its sign and the low byte is masked, so bytes 0x10,
        // 0xFF give -240.
        return (short) ((data[2 * index + 1] << 8) | (data[2 * index] & 0xff));
    }

    /**
     * 把缓冲区数据全部编码写入文件
     *
     * @return 0已全部写入，负数失败
     */
    public int flush() {
        if (recorder == null) return -1;
        try {
            recorder.flush();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * 写完文件并释放资源；初始化失败后也可调用
     */
    public void close() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when stop failed, so a second close does nothing.
        recorder = null;
    }
}
