/*
 * Declares the controls every recorder offers (start, pause, resume, stop, release and the current
 * State) and the listener through which it reports time, volume, state changes and errors; all
 * behaviour lives in subclasses such as MMAudioRecorder.
 */
package io.github.alvanor.mmedia.recorder;

/**
 * 录音器
 */
public abstract class Recorder {
    /**
     * 录音状态；常量名原样发给Dart
     */
    public enum State {
        UNDEFINED, PREPARING, RECORDING, PAUSING, STOPPED
    }

    /**
     * 录音事件监听器，回调运行在主线程
     */
    public interface EventListener {
        void onTimeUpdated(Recorder recorder, int ms);

        void onVolumeUpdated(Recorder recorder, float volume);

        void onStateChanged(Recorder recorder, State state);

        void onError(Recorder recorder, int errorCode, String errorMessage);
    }

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void release();

    public abstract State getState();
}
