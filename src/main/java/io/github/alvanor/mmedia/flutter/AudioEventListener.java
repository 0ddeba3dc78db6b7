/*
 * Turns recorder callbacks into maps and pushes each one to the plugin's
 * audioRecorderEventChannelSink. Every map has an "event" key naming its kind (time, volume or
 * state) plus that kind's value. Any event raised while that sink is null is dropped, which is the
 * case before onListen runs or after onCancel clears it.
 */
package io.github.alvanor.mmedia.flutter;

import io.github.alvanor.mmedia.recorder.Recorder;

import java.util.HashMap;

import v4.b_2;

public final class AudioEventListener implements Recorder.EventListener {
    /**
     * Read again on every callback, so each event goes to whichever sink the plugin holds at that
     * moment.
     */
    final MMPlugin plugin;
    public AudioEventListener(MMPlugin plugin){
        this.plugin = plugin;
    }
    @Override
    public void onTimeUpdated(Recorder recorder, int ms) {
        b_2.a("MMPlugin", "onTimeUpdated: ms="+ms);
        HashMap<String,Object> event = new HashMap<>();
        event.put("event","time");
        event.put("time",ms);
        if (plugin.audioRecorderEventChannelSink != null){
            plugin.audioRecorderEventChannelSink.a(event);
        }
    }

    @Override
    public void onVolumeUpdated(Recorder recorder, float volume) {
        b_2.a("MMPlugin", "onVolumeUpdated: volume="+volume);
        HashMap<String,Object> event = new HashMap<>();
        event.put("event","volume");
        event.put("volume",volume);
        if (plugin.audioRecorderEventChannelSink != null){
            plugin.audioRecorderEventChannelSink.a(event);
        }
    }

    @Override
    public void onStateChanged(Recorder recorder, Recorder.State state) {
        b_2.a("MMPlugin", "onStateChanged: state="+state);
        HashMap<String,Object> event = new HashMap<>();
        event.put("event","state");
        // The enum's name() string is sent rather than the enum itself, so the map holds only
        // strings and numbers.
        event.put("state",state.name());
        if (plugin.audioRecorderEventChannelSink != null){
            plugin.audioRecorderEventChannelSink.a(event);
        }
    }

    @Override
    public void onError(Recorder recorder, int errorCode, String errorMessage) {
        b_2.a("MMPlugin", "onStateChanged: onError="+errorMessage);
        HashMap<String,Object> event = new HashMap<>();
        // Errors arrive as one more state event with state ERROR, and message and errorCode appear
        // only in this case.
        event.put("event","state");
        event.put("state","ERROR");
        event.put("message",errorMessage);
        event.put("errorCode",errorCode);
        if (plugin.audioRecorderEventChannelSink != null){
            plugin.audioRecorderEventChannelSink.a(event);
        }
    }
}
