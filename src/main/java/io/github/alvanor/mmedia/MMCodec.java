/*
 * Maps the two channel layouts and two sample formats the plugin supports to FFmpeg's numbers:
 * each layout pairs FFmpeg's mask with its channel count, and convert turns a mask received as an
 * int back into a layout.
 */
package io.github.alvanor.mmedia;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * FFmpeg的声道布局和采样格式
 */
public final class MMCodec {
    public enum ChannelLayout {
        MONO(avutil.AV_CH_LAYOUT_MONO, 1),
        STEREO(avutil.AV_CH_LAYOUT_STEREO, 2);

        /** FFmpeg's channel layout mask, the number Dart sends. */
        public final long mask;
        /**
         * The channel count that MMEncoder and MixAudio actually use; the mask is only matched in
         * convert.
         */
        public final int channels;

        ChannelLayout(long mask, int channels) {
            this.mask = mask;
            this.channels = channels;
        }

        /** The layout with this mask, or null for any other number. */
        public static ChannelLayout convert(int mask) {
            for (ChannelLayout layout : values()) {
                if (layout.mask == mask) return layout;
            }
            // Reached for every mask but the two above; MixAudio.mix answers false on it.
            return null;
        }
    }

    public enum SampleFormat {
        AV_SAMPLE_FMT_S16(avutil.AV_SAMPLE_FMT_S16),
        AV_SAMPLE_FMT_FLTP(avutil.AV_SAMPLE_FMT_FLTP);

        /** FFmpeg's value of the format. */
        public final int value;

        SampleFormat(int value) {
            this.value = value;
        }
    }
}
