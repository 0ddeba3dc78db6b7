/*
 * Reads one audio file's codec name, duration, sample rate, channel count and bit rate with a
 * JavaCV grabber opened and closed within load. The getters give what the last successful load
 * stored, and zeros or null before any.
 */
package io.github.alvanor.mmedia;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * 用FFmpeg读取音频文件的信息
 */
public final class MMInfo {
    private final String path;
    private String codec;
    private long duration;
    private int sampleRate;
    private int channels;
    private long bitRate;

    public MMInfo(String path) {
        this.path = path;
    }

    /**
     * 打开文件读取音频流信息，读完即关闭
     *
     * @return 0成功；-1文件无法打开或不是媒体文件，-2没有音频流
     */
    public int load() {
        // try-with-resources closes the grabber on every path, the early -2 return included.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            if (!grabber.hasAudio()) return -2;
            codec = avcodec.avcodec_get_name(grabber.getAudioCodec()).getString();
            // The grabber's length is in microseconds: 1,000,000 becomes 1000 ms.
            duration = grabber.getLengthInTime() / 1000;
            sampleRate = grabber.getSampleRate();
            channels = grabber.getAudioChannels();
            bitRate = grabber.getAudioBitrate();
            return 0;
        } catch (Exception e) {
            // Every failure, including one after start, answers -1.
            return -1;
        }
    }

    /** FFmpeg's name of the audio codec, such as mp3 or pcm_s16le. */
    public String getCodec() {
        return codec;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Bits per second. */
    public long getBitRate() {
        return bitRate;
    }
}
