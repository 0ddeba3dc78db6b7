/*
 * Records microphone audio as 16-bit mono PCM at 44100 Hz on a worker thread and either writes the
 * raw bytes to a file or feeds them to an MMEncoder that writes an encoded file. Callers build an
 * instance with Builder, then call start, pause, resume, stop and release on one thread. Those
 * calls change the state held in RecordTask, and the run loop polls that state. The worker reports
 * time, volume, state and errors through RecorderHandler, which delivers them to the listener on
 * the main looper. A stop makes the handler release the recorder once the listener has heard
 * STOPPED, so an instance records only once.
 */
package io.github.alvanor.mmedia.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.github.alvanor.mmedia.MMCodec;
import io.github.alvanor.mmedia.MMEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 基于AudioRecord和MMEncoder的音频录制器（可将录音编码封装为音频文件或直接输出PCM）
 */
public final class MMAudioRecorder extends Recorder {
    private static final String TAG = "MMAudioRecorder";
    /**
     * Created once in the constructor and never set to null, so calls made after release still
     * have a handler to send errors to.
     */
    private RecorderHandler mHandler;
    /**
     * Set to null by release; every public method checks for null first and treats null as a
     * released recorder.
     */
    private RecordTask mRecordTask;
    /**
     * Null until start launches the worker, and set to null again by stop; start launches a thread
     * only while this is null and the state is UNDEFINED.
     */
    private Thread mRecordThread;
    /**
     * Read by RecorderHandler on the main thread when it delivers each message; null drops all
     * events.
     */
    private EventListener mEventListener;

    /**
     * Collects the settings for the constructor. The sample rate and bitrate default to 0 and the
     * channel layout to null, and these are passed on unchanged except for the bitrate default in
     * RecordTask.
     */
    public static final class Builder {
        private final String encoder;
        private final String outputPath;
        private EventListener listener;
        /**
         * Both intervals are measured in milliseconds of recorded audio, which is computed from
         * bytes read, not in wall-clock time.
         */
        private int timeUpdateInterval = 200;
        private int volumeUpdateInterval = 200;
        private int outputSampleRate;
        private int outputBitrate;
        private MMCodec.ChannelLayout outputChannelLayout;

        public Builder(String encoder, String output) {
            this.encoder = encoder;
            this.outputPath = output;
        }

        /**
         * Each call makes a new, independent recorder with its own handler and task.
         */
        public Recorder build() {
            return new MMAudioRecorder(encoder, outputPath, listener, outputSampleRate,
                    outputBitrate, outputChannelLayout, timeUpdateInterval, volumeUpdateInterval);
        }

        public Builder setListener(EventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOutputSampleRate(int outputSampleRate) {
            this.outputSampleRate = outputSampleRate;
            return this;
        }

        public Builder setOutputBitrate(int outputBitrate) {
            this.outputBitrate = outputBitrate;
            return this;
        }

        public Builder setOutputChannelLayout(MMCodec.ChannelLayout outputChannelLayout) {
            this.outputChannelLayout = outputChannelLayout;
            return this;
        }

        public Builder setTimeUpdateInterval(int timeUpdateInterval) {
            this.timeUpdateInterval = timeUpdateInterval;
            return this;
        }

        public Builder setVolumeUpdateInterval(int volumeUpdateInterval) {
            this.volumeUpdateInterval = volumeUpdateInterval;
            return this;
        }
    }

    /**
     * 录音任务，通过Handler发送事件给mEventListener
     */
    public static final class RecordTask implements Runnable {
        /**
         * The only route from the worker thread to the listener; its messages run on the main
         * looper.
         */
        public final RecorderHandler handler;
        public final String encoderName;
        public final String outputPath;
        public final int timeUpdateInterval;
        public final int volumeUpdateInterval;
        /**
         * Output sample rate for the encoder, separate from the fixed 44100 Hz capture rate used
         * inside run().
         */
        public final int sampleRate;
        /**
         * 0 or a negative value becomes 64000; any other value is used as given.
         */
        public final int bitRate;
        public final MMCodec.ChannelLayout channelLayout;
        /**
         * Written by caller threads through setState and by the worker directly; volatile so the
         * run loop sees stop and pause without locking.
         */
        public volatile State state = State.UNDEFINED;

        // 创建录音任务并初始化
        public RecordTask(RecorderHandler handler, String encoderName, String output, int outputSampleRate,
                          int outputBitRate, MMCodec.ChannelLayout outputChannelLayout,
                          int timeUpdateInterval, int volumeUpdateInterval) {
            this.handler = handler;
            this.encoderName = encoderName;
            this.outputPath = output;
            this.sampleRate = outputSampleRate;
            this.bitRate = outputBitRate <= 0 ? 64000 : outputBitRate;
            this.channelLayout = outputChannelLayout;
            this.timeUpdateInterval = timeUpdateInterval;
            this.volumeUpdateInterval = volumeUpdateInterval;
        }

        public State getState() {
            return state;
        }

        /**
         * Repeating the current state is ignored, so at most one state message is posted per real
         * change. The worker bypasses this in several places by assigning the field directly, and
         * those changes send no message.
         */
        public void setState(State newState) {
            if (this.state == newState) return;
            this.state = newState;
            handler.sendState(newState);
        }

        /**
         * One-shot capture loop: prepare resources, record until the state becomes STOPPED or
         * encoding fails, flush, then release everything. Each exception class maps to its own
         * error code, and each catch block repeats the same cleanup.
         */
        @Override
        public void run() {
            // A stop() made before this thread ran is kept.
            if (this.state != State.STOPPED) this.state = State.PREPARING;
            AudioRecord audioRecord = null;
            MMEncoder encoder = null;
            OutputStream outputStream = null;

            // 录音采集参数
            int sampleRate = 44100;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            try {
                // 1.根据采集参数获取实际的缓冲区字节长度
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // getMinBufferSize returns a negative error code for unsupported parameters; the
                // array allocation then throws NegativeArraySizeException, which reaches the
                // general catch and reports error -1.
                byte[] audioBuffer = new byte[minBufferSize];

                // 2.创建AudioRecord
                int audioSource = MediaRecorder.AudioSource.DEFAULT;
                // The AudioRecord constructor throws IllegalArgumentException for invalid
                // parameters, which reports error 3.
                audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
                        minBufferSize);

                // 3.创建并初始化MMEncoder用于编码音频或初始化流用于输出PCM
                File outputFile = new File(outputPath);
                // The path must not be a directory and its parent directory must already exist;
                // otherwise the worker reports error 2 through the FileNotFoundException catch.
                if (!outputFile.isDirectory() && outputFile.getParentFile().exists()) {
                    // 输出路径可用
                } else {
                    // 输出文件目录不可用
                    throw new FileNotFoundException();
                }

                // Only the exact name "pcm" skips the encoder; any other name is handed to
                // MMEncoder as the codec name.
                if ("pcm".equals(encoderName)) {
                    // 创建输出的文件流
                    outputStream = new FileOutputStream(outputFile);
                } else {
                    encoder = new MMEncoder();

                    int ret;
                    // For libmp3lame the input is converted to planar float samples. Every other
                    // encoder receives 16-bit interleaved samples. Both inputs are mono at the
                    // capture rate.
                    if ("libmp3lame".equals(encoderName)) {
                        ret = encoder.init(MMCodec.ChannelLayout.MONO,
                                MMCodec.SampleFormat.AV_SAMPLE_FMT_S16, sampleRate,
                                channelLayout, MMCodec.SampleFormat.AV_SAMPLE_FMT_FLTP, this.sampleRate,
                                bitRate, encoderName, outputFile.getAbsolutePath());
                    } else {
                        ret = encoder.init(MMCodec.ChannelLayout.MONO,
                                MMCodec.SampleFormat.AV_SAMPLE_FMT_S16, sampleRate, channelLayout,
                                MMCodec.SampleFormat.AV_SAMPLE_FMT_S16, this.sampleRate, bitRate,
                                encoderName, outputFile.getAbsolutePath());
                    }
                    // The failure path sets STOPPED without setState, so no state message is
                    // posted and the handler's automatic release does not run; the listener hears
                    // only error 4. audioRecord.stop() throws here because recording never
                    // started, so it is wrapped in try/catch.
                    if (ret < 0) {
                        // 初始化编码器失败
                        handler.sendError(4, "初始化编码器失败 ret=" + ret);
                        this.state = State.STOPPED;
                        try {
                            audioRecord.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        audioRecord.release();
                        encoder.close();
                        return;
                    }
                }

                // 4.开始录音
                audioRecord.startRecording();
                // Moves to RECORDING only if nothing changed the state meanwhile. If stop() has
                // already set STOPPED, that state stays and the loop exits on its first pass.
                if (this.state == State.PREPARING) {
                    this.state = State.RECORDING;
                    handler.sendState(this.state);
                }

                /*
                根据每次读取的裸音频（16位单声道）字节长度和采集采样率计算已经录制的时长。
                */
                long totalBytesRead = 0; // 录音的字节长度，用于计算录音时长
                long lastTimeUpdateMs = 0; // 上次发送时间更新事件的录音时长
                long lastVolumeUpdateMs = 0; // 上次发送音量更新事件的录音时长
                int bytesRead;
                // 当前录音的时长
                long currentTimeMs;
                // Polls the volatile state on every pass. While PAUSING it loops without reading,
                // so no bytes are counted and paused time is left out of the reported duration.
                while (true) {
                    if (this.state == State.STOPPED) break;
                    if (this.state == State.PAUSING) continue;

                    // 从AudioRecord的内存中读入一帧数据到audioBuffer中
                    bytesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    if (bytesRead <= 0) {
                        continue;
                    }
                    totalBytesRead += bytesRead;

                    // 每个采样2字节
                    currentTimeMs = totalBytesRead * 1000 / (2 * sampleRate);
                    // Two bytes per sample at 44100 Hz is 88200 bytes per second. For example, a
                    // running total of 8820 bytes gives 8820*1000/88200 = 100 ms. The check uses
                    // the total after adding this read, so only reads that end before 100 ms are
                    // zeroed.
                    if (currentTimeMs < 100) {
                        // 开头不足100毫秒的声音填充为0
                        Arrays.fill(audioBuffer, 0, bytesRead, (byte) 0);
                    }

                    // 写入编码器或PCM文件
                    if (encoder != null) {
                        // A negative result ends the loop with error 4, but the flush and release
                        // code after the loop still runs.
                        int ret = encoder.feedData(audioBuffer, bytesRead);
                        if (ret < 0) {
                            handler.sendError(4, "编码过程发生错误");
                            break;
                        }
                    } else {
                        outputStream.write(audioBuffer, 0, bytesRead);
                    }

                    // 按间隔发送时长和音量更新事件，音量取值不超过1
                    if ((currentTimeMs - lastTimeUpdateMs) >= this.timeUpdateInterval) {
                        handler.sendTime((int) currentTimeMs);
                        lastTimeUpdateMs = currentTimeMs;
                    }
                    if ((currentTimeMs - lastVolumeUpdateMs) >= volumeUpdateInterval) {
                        // Takes only the first 16-bit little-endian sample of the buffer as the
                        // level, then takes its absolute value. -32768 becomes 32768 because the
                        // value is held in an int.
                        int amplitude = (short) (((audioBuffer[1] & 0xff) << 8) | (audioBuffer[0] & 0xff));
                        if (amplitude < 0) {
                            amplitude = -amplitude;
                        }
                        // Maps amplitude to [0, 1) on an exponential curve. An amplitude of 0
                        // gives 0, 3277 gives about 1 - e^-1 = 0.63, and 32768 gives 1 - e^-10 ≈
                        // 0.99995.
                        float volume = (float) (1.0 - Math.exp(amplitude / 32768.0f * -10.0));
                        handler.sendVolume(volume);
                        lastVolumeUpdateMs = currentTimeMs;
                    }
                }

                // 1.把编码器缓冲区数据刷入文件中
                if (encoder != null) {
                    int ret;
                    // Keeps flushing while the encoder returns a positive value and stops at 0 or
                    // below. This drains the encoder's buffered frames into the file before close.
                    do {
                        ret = encoder.flush();
                    } while (ret > 0);
                } else {
                    outputStream.flush();
                }

                // 2.释放资源
                this.state = State.STOPPED;
                // STOPPED was assigned directly above, so finishing normally posts no state
                // message. The listener learns of STOPPED from the stop() call that ended the
                // loop, not from this point.
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioRecord.release();
                }
                if (encoder != null) {
                    encoder.close();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalArgumentException e) {
                // Error 3: the capture device could not be set up with the requested parameters.
                e.printStackTrace();
                handler.sendError(3, "初始化录音器失败");
                this.state = State.STOPPED;

                // 1.释放AudioRecord
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    audioRecord.release();
                }
                // 2.释放Encoder
                if (encoder != null) {
                    encoder.close();
                }
                // 3.释放输出流
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (FileNotFoundException | SecurityException e) {
                // Error 2: the output file could not be opened or created, or access was denied.
                e.printStackTrace();
                handler.sendError(2, "录音输出文件不可用");
                this.state = State.STOPPED;

                // 1.释放AudioRecord
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    audioRecord.release();
                }
                // 2.释放Encoder
                if (encoder != null) {
                    encoder.close();
                }
                // 3.释放输出流
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Error -1 covers every other exception, including IOException from writing PCM
                // and a negative buffer size.
                e.printStackTrace();
                handler.sendError(-1, "录音器错误");
                this.state = State.STOPPED;

                // 1.释放AudioRecord
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    audioRecord.release();
                }
                // 2.释放Encoder
                if (encoder != null) {
                    encoder.close();
                }
                // 3.释放输出流
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                // Only Errors reach this block, because the catch above takes every Exception.
                // Resources are released, and then the Error is rethrown out of the worker thread.
                this.state = State.STOPPED;

                // 释放资源后继续抛出
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    audioRecord.release();
                }
                if (encoder != null) {
                    encoder.close();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                throw e;
            }
        }
    }

    /**
     * Creates the handler before the task because the task keeps it for all of its events. Nothing
     * starts until start().
     */
    public MMAudioRecorder(String encoder, String output, EventListener listener, int sampleRate,
                           int bitRate, MMCodec.ChannelLayout channelLayout,
                           int timeUpdateInterval, int volumeUpdateInterval) {
        this.mEventListener = listener;
        this.mHandler = new RecorderHandler(this);
        this.mRecordTask = new RecordTask(mHandler, encoder, output, sampleRate, bitRate,
                channelLayout, timeUpdateInterval, volumeUpdateInterval);
    }

    /**
     * Allowed only once per instance: from UNDEFINED with no worker thread. Stopped, running and
     * paused states are refused.
     */
    @Override
    public void start() {
        if (mRecordTask == null) {
            // Error code 1 covers calls on a released recorder or in a state where the call is not
            // allowed. Once released, the handler no longer reaches a listener, so it is dropped.
            mHandler.sendError(1, "录音器已释放");
            return;
        }
        State state = mRecordTask.getState();
        if (state == State.STOPPED) {
            Log.w(TAG, "start失败，录音器已停止");
            return;
        } else if (state == State.PREPARING || state == State.RECORDING) {
            Log.w(TAG, "start失败，录音器已经在运行中：" + state);
            return;
        } else if (state == State.UNDEFINED && mRecordThread == null) {
            mRecordThread = new Thread(mRecordTask);
            // Set before the thread starts, so it cannot overwrite a state that run() has already
            // moved on to, such as RECORDING.
            mRecordTask.setState(State.PREPARING);
            // The thread is never joined. stop() only signals it through the state.
            mRecordThread.start();// run方法运行在mRecordThread线程中
        } else {
            // Reached from PAUSING, or from UNDEFINED when a thread already exists; reports error
            // code 1.
            mHandler.sendError(1, "start : 错误录音状态：" + state);
        }
    }

    /**
     * Setting STOPPED posts a state message. When the handler delivers it, it calls release, so
     * the recorder cannot be started again.
     */
    @Override
    public void stop() {
        if (mRecordTask == null) return;
        mRecordTask.setState(State.STOPPED);
        mRecordThread = null;
    }

    /**
     * Only RECORDING can move to PAUSING. Any state other than STOPPED, PAUSING or RECORDING
     * reports error 1.
     */
    @Override
    public void pause() {
        if (mRecordTask == null) {
            mHandler.sendError(1, "录音器已释放");
            return;
        }
        State state = mRecordTask.getState();
        if (state == State.STOPPED) {
            Log.w(TAG, "pause失败，录音器已停止");
            return;
        } else if (state == State.PAUSING) {
            Log.w(TAG, "pause失败，录音器已经暂停。");
            return;
        } else if (state == State.RECORDING) {
            mRecordTask.setState(State.PAUSING);
        } else {
            mHandler.sendError(1, "pause : 错误录音状态：" + state);
        }
    }

    /**
     * Only PAUSING can move back to RECORDING. The run loop then resumes reading on its next pass.
     */
    @Override
    public void resume() {
        if (mRecordTask == null) {
            mHandler.sendError(1, "录音器已释放");
            return;
        }
        State state = mRecordTask.getState();
        if (state == State.STOPPED) {
            Log.w(TAG, "resume失败，录音器已停止");
            return;
        } else if (state == State.PREPARING || state == State.RECORDING) {
            Log.w(TAG, "resume失败，录音器已经在运行中：" + state);
            return;
        } else if (state == State.PAUSING) {
            mRecordTask.setState(State.RECORDING);
        } else {
            mHandler.sendError(1, "resume : 错误录音状态：" + state);
        }
    }

    /**
     * The STOPPED message posted here finds the weak reference already cleared when it is handled,
     * so the listener does not hear it. The handler checks the reference first, so it drops every
     * later message as well.
     */
    @Override
    public void release() {
        if (mRecordTask != null) {
            mRecordTask.setState(State.STOPPED);
        }
        mRecordTask = null;
        // The handler is kept, so calls made after release still find it; it drops their errors.
        if (mHandler != null) {
            mHandler.clearRecorder();
        }
        mEventListener = null;
    }

    /**
     * Returns null after release, which callers can use to tell a released recorder from a stopped
     * one.
     */
    @Override
    public State getState() {
        if (mRecordTask == null) return null;
        return mRecordTask.getState();
    }

    /**
     * 线程间通信Handler
     */
    public static final class RecorderHandler extends Handler {
        /**
         * Message `what` codes used to dispatch in handleMessage; values other than these four are
         * ignored.
         */
        private static final int TYPE_TIME_UPDATED = 0;
        private static final int TYPE_VOLUME_UPDATED = 1;
        private static final int TYPE_STATE_CHANGED = 2;
        private static final int TYPE_ERROR = -1;
        /**
         * A weak reference, so pending messages do not keep the recorder alive; clearing it stops
         * all delivery.
         */
        public final WeakReference<MMAudioRecorder> recorderRef;

        public RecorderHandler(MMAudioRecorder recorder) {
            // Binds to the main looper, so every listener callback runs on the main thread
            // whichever thread sent it.
            super(Looper.getMainLooper());
            recorderRef = new WeakReference<>(recorder);
        }

        public void clearRecorder() {
            this.recorderRef.clear();
        }

        public void sendTime(int timeMs) {
            //timeMs为该时间的毫秒数
            Message m = this.obtainMessage(TYPE_TIME_UPDATED);
            m.arg1 = timeMs;
            this.sendMessage(m);
        }

        public void sendVolume(float volume) {
            Message m = this.obtainMessage(TYPE_VOLUME_UPDATED);
            // The float is boxed into a Float in obj and unboxed by the cast in handleMessage.
            m.obj = volume;
            this.sendMessage(m);
        }

        public void sendError(int code, String errMsg) {
            Message m = this.obtainMessage(TYPE_ERROR);
            m.arg1 = code;
            m.obj = errMsg;
            this.sendMessage(m);
        }

        public void sendState(State state) {
            Message m = this.obtainMessage(TYPE_STATE_CHANGED);
            m.obj = state;
            this.sendMessage(m);
        }

        /**
         * Drops the message if the recorder was released or collected, or if it has no listener.
         * Otherwise it dispatches on the type code.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MMAudioRecorder recorder = this.recorderRef.get();
            if (recorder == null) return;
            EventListener l = recorder.mEventListener;
            if (l != null) {
                switch (msg.what) {
                    case TYPE_TIME_UPDATED:
                        l.onTimeUpdated(recorder, msg.arg1);
                        break;
                    case TYPE_VOLUME_UPDATED:
                        l.onVolumeUpdated(recorder, (float) msg.obj);
                        break;
                    case TYPE_ERROR:
                        l.onError(recorder, msg.arg1, (String) msg.obj);
                        break;
                    case TYPE_STATE_CHANGED:
                        l.onStateChanged(recorder, (State) msg.obj);
                        // After the listener has seen STOPPED, the recorder releases itself.
                        // Inside release, setState(STOPPED) is a no-op because the state is
                        // already STOPPED, so no further message is posted.
                        if (State.STOPPED.equals(msg.obj)) {
                            recorder.release();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
