/*
 * Registers three channel groups on attach and detaches them on detach: an info-loader method
 * channel, a recorder method channel with its event channel, and a mix method channel with its
 * event channel. Recorder calls start, pause, resume or stop the one MMAudioRecorder held in
 * audioRecorder. Each of these calls replies null, and a failure is reported as a state ERROR
 * event through audioRecorderEventChannelSink. Mix calls run MixAudio.mix in an AsyncTask and
 * reply with a boolean, while a progress listener registered on MixAudio streams progress to
 * mixEventChannelSink. Each sink is set by its stream handler's onListen and cleared by onCancel.
 */
package io.github.alvanor.mmedia.flutter;

import K4.d_2;
import K4.j_2;
import K4.k_2;

import android.os.AsyncTask;

import io.github.alvanor.mmedia.MMCodec;
import io.github.alvanor.mmedia.mix.MixAudio;
import io.github.alvanor.mmedia.recorder.MMAudioRecorder;

import java.util.HashMap;
import java.util.Objects;

public final class MMPlugin implements C4.a_2{
    /**
     * Has no fields, so one shared instance serves every loadInfo call.
     */
    final private AudioInfoLoaderMethodCallHandler audioInfoLoaderMethodCallHandler =
            new AudioInfoLoaderMethodCallHandler();
    private k_2 audioInfoLoaderMethodChannel;

    private k_2 audioRecorderMethodChannel;
    private d_2 audioRecorderEventChannel;
    /**
     * Package-private so AudioEventListener can read it; it is null until onListen, null again
     * after onCancel, and every sender checks it before use.
     */
    d_2.b_2 audioRecorderEventChannelSink;
    /**
     * Holds at most one recorder: set by startAudioRecorder and nulled by stopAudioRecorder and
     * releaseRecorder.
     */
    private MMAudioRecorder audioRecorder;
    private final k_2.c_2 audioRecorderMethodCallHandler = new k_2.c_2(){
        // Created once per plugin and shared by every recorder started here, so events from
        // successive recordings all go to the current sink.
        final private AudioEventListener audioEventListener = new AudioEventListener(MMPlugin.this);


        private void startAudioRecorder(
                String encoder,
                String outputPath,
                long outputSampleRate,
                long outputBitrate,
                long outputChannelLayout,
                long timeUpdateInterval,
                long volumeUpdateInterval
        ){
            // Rejects a start while any recorder object is still held, even a stopped one; the
            // catch in onMethodCall decides whether to drop that recorder.
            if (audioRecorder != null){
                throw new IllegalStateException("无法同时打开多个录音器");
            }

            // The long arguments are narrowed by (int) casts, so each one must fit in int range to
            // arrive unchanged.
            MMCodec.ChannelLayout layout = MMCodec.ChannelLayout.convert((int)outputChannelLayout);

            // The field is assigned before start(), so if start() throws, the cleanup in
            // onMethodCall still finds this recorder and stops it.
            audioRecorder = new MMAudioRecorder(
                    encoder,outputPath,
                    audioEventListener,
                    (int)outputSampleRate,(int)outputBitrate,
                    layout,(int)timeUpdateInterval,(int)volumeUpdateInterval
            );
            audioRecorder.start();

        }
        // Pause and resume both throw IllegalStateException when no recorder is held, and
        // onMethodCall turns that into a teardown plus an ERROR event.
        private void pauseAudioRecorder(){
            if (audioRecorder == null){
                throw new IllegalStateException("当前没有录音");
            }

            audioRecorder.pause();
        }
        private void resumeAudioRecorder(){
            if (audioRecorder == null){
                throw new IllegalStateException("当前没有录音");
            }
            audioRecorder.resume();

        }
        // Can be called when no recorder exists. It ends with the field null, even if stop() throws.
        private void stopAudioRecorder(){
            try {
                if (audioRecorder != null){
                    audioRecorder.stop();
                }
            }finally {
                audioRecorder = null;
            }
        }

        // Builds the same map shape as AudioEventListener.onError, with errorCode fixed at -1 and
        // a message naming the call that failed.
        private void onError(String message){
            HashMap<String,Object> event = new HashMap<>();
            event.put("event","state");
            event.put("state","ERROR");
            event.put("message",message);
            event.put("errorCode",-1);
            if (audioRecorderEventChannelSink != null){
                audioRecorderEventChannelSink.a(event);
            }
        }

        @Override
        public void onMethodCall(j_2 call, k_2.d_2 result) {
            // A switch on a null String throws NullPointerException, so a null method name is
            // answered with c() before the switch.
            if (call.a == null){
                result.c();
                return;
            }
            switch (call.a){
                case "startAudioRecorder":
                    // Computed before the attempt. Example: start is called during an active
                    // recording, the duplicate check throws, recording is true, so that recording
                    // goes on and only the ERROR event is sent.
                    boolean recording = audioRecorder != null
                            && audioRecorder.getState() != MMAudioRecorder.State.STOPPED;
                    try {
                        //noinspection DataFlowIssue
                        String encoder = (String) Objects.requireNonNull(call.a("encoder"));//编码
                        String outputPath = (String) Objects.requireNonNull(call.a("outputPath"));//输出路径
                        // A missing numeric argument makes longValue() throw NullPointerException,
                        // and a non-number throws ClassCastException; both land in the catch.
                        long outputSampleRate = ((Number) call.a("outputSampleRate")).longValue();//采样率
                        long outputBitrate = ((Number) call.a("outputBitrate")).longValue();//比特率
                        long outputChannelLayout = ((Number) call.a("outputChannelLayout")).longValue();//声道
                        long timeUpdateInterval = ((Number) call.a("timeUpdateInterval")).longValue();
                        long volumeUpdateInterval = ((Number) call.a("volumeUpdateInterval")).longValue();
                        startAudioRecorder(
                                encoder,outputPath,
                                outputSampleRate,outputBitrate,outputChannelLayout,
                                timeUpdateInterval,volumeUpdateInterval);
                    }catch (Exception e){
                        e.printStackTrace();
                        // A failure also tears down the current recorder, so the next start
                        // begins from no recorder; only one that was still running is kept.
                        if (!recording) stopAudioRecorder();
                        onError("startAudioRecorder error");
                    }finally {
                        // Every recorder call replies null here whether it worked or not, so the
                        // outcome reaches the other side only through the event channel.
                        result.a(null);
                    }
                    break;
                case "stopAudioRecorder":
                    try {
                        stopAudioRecorder();
                    }catch (Exception e){
                        e.printStackTrace();
                        // The finally in stopAudioRecorder has already nulled the field, so this
                        // second call only confirms the null state before the ERROR event.
                        stopAudioRecorder();
                        onError("stopAudioRecorder error");
                    }finally {
                        result.a(null);
                    }
                    break;
                case "pauseAudioRecorder":
                    try {
                        pauseAudioRecorder();
                    }catch (Exception e){
                        e.printStackTrace();
                        // A failed pause or resume, including one with no recorder held, drops the
                        // recorder entirely, so the next start begins from nothing.
                        stopAudioRecorder();
                        onError("pauseAudioRecorder error");
                    }finally {
                        result.a(null);
                    }
                    break;
                case "resumeAudioRecorder":
                    try {
                        resumeAudioRecorder();
                    }catch (Exception e){
                        e.printStackTrace();
                        stopAudioRecorder();
                        onError("resumeAudioRecorder error");
                    }finally {
                        result.a(null);
                    }
                    break;
                default:
                    // Unknown method names get c() instead of a null reply.
                    result.c();
                    break;
            }
        }
    };
    private final d_2.d_3 audioRecorderEventStreamHandler = new d_2.d_3() {
        @Override
        public void onListen(Object arguments, d_2.b_2 eventSink) {
            // Only one sink is kept, so a second onListen replaces the first.
            audioRecorderEventChannelSink = eventSink;
        }
        @Override
        public void onCancel(Object arguments) {
            // Once this is cleared, every sender skips its event until the next onListen.
            if (audioRecorderEventChannelSink != null){
                audioRecorderEventChannelSink = null;
            }
        }
    };

    private k_2 mixMethodChannel;
    private d_2 mixEventChannel;
    private d_2.b_2 mixEventChannelSink;
    /**
     * MixAudio calls this with the mix state and the track and audio indices. It is registered
     * through the static MixAudio.addProgressListener in initMix and stays active until releaseMix
     * removes it.
     */
    private final MixAudio.MixAudioProgressListener mixAudioProgressListener = (state, trackIndex, audioIndex) -> {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "MixAudioProgress");
        event.put("state", state);
        event.put("trackIndex", trackIndex);
        event.put("audioIndex", audioIndex);
        if (mixEventChannelSink != null){
            mixEventChannelSink.a(event);
        }
    };
    /**
     * Static, so it holds no reference to the plugin; it carries only the call and its result
     * until the mix finishes.
     */
    public static final class MixAudioTask extends AsyncTask<Void, Void, Boolean> {
        public final j_2 methodCall;
        public final k_2.d_2 methodResult;
        private static final String TAG = "MMPlugin";
        public MixAudioTask(j_2 call, k_2.d_2 result){
            methodCall = call;
            methodResult = result;
        }
        @Override
        public void onPreExecute() {
            v4.b_2.a(TAG,"MixAudioTask: onPreExecute");
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            v4.b_2.a(TAG,"MixAudioTask: doInBackground");
            boolean success;
            try {
                String properties = (String) Objects.requireNonNull(methodCall.a("properties"));
                success = MixAudio.mix(properties);
            }catch (Exception e){
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        public void onPostExecute(Boolean success) {
            v4.b_2.a(TAG,"MixAudioTask: onPostExecute success=" + success);
            // Runs back on the main thread and replies once; a null result counts as failure.
            methodResult.a(success != null && success);
        }
    }
    private final k_2.c_2 mixMethodCallHandler = (call, result) -> {
        if (Objects.equals(call.a, "mixAudio")) {
            // Each mixAudio call starts its own task and returns without replying, because the
            // reply comes from onPostExecute.
            new MixAudioTask(call,result).execute();
        }else {
            result.c();
        }
    };
    private final d_2.d_3 mixEventStreamHandler = new d_2.d_3() {
        @Override
        public void onListen(Object arguments, d_2.b_2 eventSink) {
            mixEventChannelSink = eventSink;
        }

        @Override
        public void onCancel(Object arguments) {
            if (mixEventChannelSink != null){
                mixEventChannelSink = null;
            }
        }
    };
    /**
     * Each init method creates its channels on the binding's b() and attaches handlers, and the
     * matching release method later detaches them by passing null.
     */
    private void initInfoLoader(C4.a_2.b_2 flutterPluginBinding){

        audioInfoLoaderMethodChannel = new k_2(
                flutterPluginBinding.b(),"io.github.alvanor.mmedia/MMAudioInfoLoader");
        audioInfoLoaderMethodChannel.e(audioInfoLoaderMethodCallHandler);

    }
    private void initMix(C4.a_2.b_2 flutterPluginBinding){
        mixMethodChannel = new k_2(
                flutterPluginBinding.b(),"io.github.alvanor.mmedia/Mix");
        mixMethodChannel.e(mixMethodCallHandler);
        mixEventChannel = new d_2(
                flutterPluginBinding.b(), "io.github.alvanor.mmedia/MixEvents");
        mixEventChannel.d(mixEventStreamHandler);
        // Registered after the event channel is set up, and its events are dropped until a sink
        // subscribes.
        MixAudio.addProgressListener(mixAudioProgressListener);

    }
    private void initRecorder(C4.a_2.b_2 flutterPluginBinding){

        audioRecorderMethodChannel = new k_2(
                flutterPluginBinding.b(),"io.github.alvanor.mmedia/MMAudioRecorder");
        audioRecorderMethodChannel.e(audioRecorderMethodCallHandler);
        audioRecorderEventChannel = new d_2(
                flutterPluginBinding.b(), "io.github.alvanor.mmedia/MMAudioRecorderEvents");
        audioRecorderEventChannel.d(audioRecorderEventStreamHandler);
    }
    private void releaseInfoLoader(){
        // The release methods use the channel fields directly, so they rely on onAttachedToEngine
        // having run first.
        audioInfoLoaderMethodChannel.e(null);
    }
    private void releaseMix(){
        // Removed first, so MixAudio stops calling into this plugin once it is detached.
        MixAudio.removeProgressListener(mixAudioProgressListener);
        mixMethodChannel.e(null);
        mixEventChannel.d(null);
    }
    private void releaseRecorder(){
        // A recording still running is stopped, so it keeps neither the microphone nor the plugin.
        if (audioRecorder != null){
            audioRecorder.stop();
            audioRecorder = null;
        }
        audioRecorderMethodChannel.e(null);
        audioRecorderEventChannel.d(null);
    }

    @Override
    public void onAttachedToEngine(C4.a_2.b_2 flutterPluginBinding) {
        // The three groups use separate fields, so this order only decides which channels register
        // first.
        initInfoLoader(flutterPluginBinding);
        initRecorder(flutterPluginBinding);
        initMix(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(C4.a_2.b_2 binding) {
        releaseInfoLoader();
        releaseRecorder();
        releaseMix();
    }
}
