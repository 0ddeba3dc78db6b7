/*
 * Drives MMPlugin from the command line under Robolectric: it optionally installs a microphone
 * source read from a file, attaches the plugin through a Host, then sends each call from the calls
 * property in turn and prints calls, replies and events. A Host owns the messenger, the binding
 * and the plugin, records every event from the recorder and mix channels, and answers calls by
 * idling the main looper until the reply arrives. Between calls it idles again so queued events
 * are delivered, and before detaching it waits for record threads to end.
 */
package io.github.alvanor.mmedia;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import C4.a_2;
import K4.Messenger;
import K4.k_2;

import io.github.alvanor.mmedia.flutter.MMPlugin;
import io.github.alvanor.mmedia.recorder.MMAudioRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the Flutter engine and the Dart app around the real MMPlugin, with Robolectric
 * as the Android host. It is not part of the test suite; the README shows how to run it:
 * -Dmic=a 16-bit mono 44100 Hz WAV or raw file that the microphone's stand-in plays to each recording,
 * -Dcalls="Channel/method {json arguments}; ..." (a JSON object among the arguments is sent as
 * its text, as Dart sends mixAudio's properties).
 */
@RunWith(RobolectricTestRunner.class)
public class MMPluginExample {
    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic");
        if (mic != null) feedMicrophone(readPcm(new File(mic)));
        Host host = new Host();
        // Pieces between semicolons; blank ones, the whole default empty string among them, are
        // skipped below.
        for (String call : System.getProperty("calls", "").split(";")) {
            // At most two parts, so spaces inside the JSON survive: "Mix/mixAudio {...}" gives
            // channel Mix, method mixAudio and the JSON text.
            String[] parts = call.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) continue;
            String channel = parts[0].substring(0, parts[0].indexOf('/'));
            String method = parts[0].substring(parts[0].indexOf('/') + 1);
            Map<String, Object> arguments = new HashMap<>();
            JSONObject json = new JSONObject(parts.length > 1 ? parts[1] : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                arguments.put(key, value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
            }
            System.out.println("call  " + parts[0] + " " + arguments);
            // Events from before this call are excluded from the wait, so an old state event
            // cannot end it.
            int seen = host.events.size();
            System.out.println("reply " + host.call(channel, method, arguments));
            if (method.equals("startAudioRecorder")) {
                // As a Dart app would, waits until the recorder has started or failed.
                host.idleUntil(() -> host.events.subList(seen, host.events.size()).stream().anyMatch(
                        e -> "state".equals(e.get("event")) && !"PREPARING".equals(e.get("state"))), 60000);
            } else if (method.equals("stopAudioRecorder")) {
                // Blocks until record threads end, so the next call sees the file written.
                awaitRecordingFinished();
            }
            // The condition never holds, so this always idles the full 300 ms and events posted
            // after the reply are delivered and printed.
            host.idleUntil(() -> false, 300);
        }
        awaitRecordingFinished();
        host.detach();
    }

    /** The engine and the Dart app: the binding on the stand-in messenger, MMPlugin attached to it. */
    public static final class Host {
        public static final String PREFIX = "io.github.alvanor.mmedia/";
        public static final String NOT_IMPLEMENTED = "not implemented";
        /**
         * A marker distinct from every reply, null included, which loadInfo can answer.
         */
        private static final Object PENDING = new Object();
        /**
         * Copy-on-write, so a stream or subList over it works on a snapshot while callbacks add to
         * it.
         */
        public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        private final Messenger messenger = new Messenger();
        private final a_2.b_2 binding = new a_2.b_2(messenger);
        private final MMPlugin plugin = new MMPlugin();

        @SuppressWarnings("unchecked")
        public Host() {
            // Attach comes first: the stub's listen does nothing on a channel without a handler,
            // so listening before attach would get no events.
            plugin.onAttachedToEngine(binding);
            for (String channel : new String[]{"MMAudioRecorderEvents", "MixEvents"}) {
                messenger.listen(PREFIX + channel, event -> {
                    System.out.println("event " + event);
                    events.add((Map<String, Object>) event);
                });
            }
        }

        /** Sends a call and idles the main looper until its reply has come. */
        public Object call(String channel, String method, Map<String, Object> arguments) {
            AtomicReference<Object> reply = new AtomicReference<>(PENDING);
            messenger.invokeMethod(PREFIX + channel, method, arguments, new k_2.d_2() {
                @Override
                public void a(Object value) {
                    reply.set(value);
                }

                @Override
                public void c() {
                    reply.set(NOT_IMPLEMENTED);
                }
            });
            // If no reply comes within 120 s, the PENDING marker itself is returned.
            idleUntil(() -> reply.get() != PENDING, 120000);
            return reply.get();
        }

        /** Runs what is posted to the main looper until the condition holds or the time is up. */
        public boolean idleUntil(BooleanSupplier condition, long millis) {
            long end = System.currentTimeMillis() + millis;
            while (true) {
                // Runs the tasks queued on the main looper on this thread; replies and events
                // posted there arrive only through this.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) return true;
                if (System.currentTimeMillis() > end) return false;
                // Sleeps 10 ms between checks; the condition is tested at least once, even with a
                // time of 0.
                LockSupport.parkNanos(10_000_000);
            }
        }

        public void detach() {
            // Listeners are cancelled while the plugin's stream handlers are still registered,
            // before the plugin detaches.
            messenger.cancel(PREFIX + "MMAudioRecorderEvents");
            messenger.cancel(PREFIX + "MixEvents");
            plugin.onDetachedFromEngine(binding);
        }
    }

    /** The microphone's stand-in plays these bytes once to each recording, then has nothing more. */
    public static void feedMicrophone(byte[] pcm) {
        // The provider is asked on every read, so each AudioRecord keeps its own source.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        // A record gets a source starting at offset 0 on its first read; the weak map lets it go
        // once the record is collected.
        ShadowAudioRecord.setSourceProvider(audioRecord -> sources.computeIfAbsent(audioRecord,
                record -> new ShadowAudioRecord.AudioRecordSource() {
                    private int offset;

                    @Override
                    public int readInByteArray(byte[] data, int at, int size, boolean isBlocking) {
                        // A read takes what is asked or what is left: 88200 bytes read 22050 at a
                        // time give four full reads, then none.
                        int count = Math.min(size, pcm.length - offset);
                        if (count <= 0) {
                            // Once exhausted, waits 10 ms and returns 0, so a reading loop polls
                            // instead of spinning.
                            LockSupport.parkNanos(10_000_000);
                            return 0;
                        }
                        System.arraycopy(pcm, offset, data, at, count);
                        offset += count;
                        return count;
                    }
                }));
    }

    /** The samples of a WAV file's data chunk, or the whole of any other file. */
    public static byte[] readPcm(File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Shorter than 12 bytes or not tagged RIFF: the whole file is taken as raw samples.
        if (bytes.remaining() < 12 || bytes.getInt(0) != 0x46464952) return bytes.array(); // "RIFF"
        // A chunk is an 8-byte header plus its size, padded to even: a 16-byte fmt chunk at 12
        // puts the next chunk at 36.
        for (int at = 12; at + 8 <= bytes.limit(); at += 8 + bytes.getInt(at + 4) + (bytes.getInt(at + 4) & 1)) {
            if (bytes.getInt(at) == 0x61746164) { // "data"
                // Clamped to the bytes actually present, so a truncated file gives what it holds.
                int size = Math.min(bytes.getInt(at + 4), bytes.limit() - at - 8);
                byte[] pcm = new byte[size];
                bytes.position(at + 8);
                bytes.get(pcm);
                return pcm;
            }
        }
        // A RIFF file with no data chunk gives no samples.
        return new byte[0];
    }

    /**
     * The recorder does not join its thread on stop: waits until each recording has written its file,
     * and tells whether all have.
     */
    public static boolean awaitRecordingFinished() throws InterruptedException {
        boolean finished = true;
        // Stacks are taken once; a record thread that has not yet entered RecordTask code is not
        // waited for.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(MMAudioRecorder.RecordTask.class.getName())) {
                    // Up to 60 s per thread; any thread still alive after that makes the result
                    // false.
                    thread.getKey().join(60000);
                    finished &= !thread.getKey().isAlive();
                    break;
                }
            }
        }
        return finished;
    }
}
