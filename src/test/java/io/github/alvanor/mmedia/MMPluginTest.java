/*
 * Runs MMPlugin's info, recorder and mix jobs end to end through a Host, checking replies, the
 * events it collected and the files written. Inputs are built here: samples makes constant-valued
 * 44100 Hz mono PCM, wav wraps it in a 44-byte header in a temporary folder, and feedMicrophone
 * plays it to recordings. Recording tests call awaitRecordingFinished before reading a file, as
 * stop returns before the record thread has written it.
 */
package io.github.alvanor.mmedia;

import static io.github.alvanor.mmedia.MMPluginExample.awaitRecordingFinished;
import static io.github.alvanor.mmedia.MMPluginExample.feedMicrophone;
import static io.github.alvanor.mmedia.MMPluginExample.readPcm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.github.alvanor.mmedia.MMPluginExample.Host;
import io.github.alvanor.mmedia.recorder.MMAudioRecorder;
import io.github.alvanor.mmedia.recorder.Recorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The three jobs through MMPlugin attached to the stand-in binding, as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class MMPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance per test, so each test has its own Host, plugin and event list.
     */
    private final Host host = new Host();

    @Test
    public void loadInfoAnswersTheFileProperties() throws Exception {
        // 44100 samples of 8000: 1 s.
        File wav = wav("tone.wav", samples(1.0, 8000));
        Map<?, ?> info = (Map<?, ?>) host.call("MMAudioInfoLoader", "loadInfo", Map.of("path", wav.getPath()));
        // The plugin answers the codec name under the key code.
        assertEquals("pcm_s16le", info.get("code"));
        assertEquals(1000L, info.get("duration"));
        assertEquals(44100, info.get("sampleRate"));
        assertEquals(1, info.get("channels"));
    }

    @Test
    public void loadInfoAnswersNullWithoutAReadableFile() {
        // A missing file and a missing path both answer null; an unknown method gets the
        // not-implemented reply.
        assertNull(host.call("MMAudioInfoLoader", "loadInfo", Map.of("path", "/no/such/file.mp3")));
        assertNull(host.call("MMAudioInfoLoader", "loadInfo", new HashMap<>()));
        assertEquals(Host.NOT_IMPLEMENTED, host.call("MMAudioInfoLoader", "loadAll", null));
    }

    @Test
    public void recordsMp3WithPauseAndResume() throws Exception {
        // 1 s of 8000 is 88200 bytes: four reads of 22050.
        feedMicrophone(samples(1.0, 8000));
        File out = new File(folder.getRoot(), "out.mp3");
        host.call("MMAudioRecorder", "startAudioRecorder", recorderArguments("libmp3lame", out.getPath()));
        // Reads are 250 ms of the microphone each; the last one ends at 1000 ms.
        assertTrue(host.idleUntil(() -> values("time").contains(1000), 60000));
        host.call("MMAudioRecorder", "pauseAudioRecorder", null);
        host.call("MMAudioRecorder", "resumeAudioRecorder", null);
        host.call("MMAudioRecorder", "stopAudioRecorder", null);
        awaitRecordingFinished();

        List<Object> states = values("state");
        // remove takes out the first PREPARING only; every other state must come in this order.
        states.remove("PREPARING");
        assertEquals(List.of("RECORDING", "PAUSING", "RECORDING", "STOPPED"), states);
        // For the volume below: 10 × 8000 / 32768 ≈ 2.441, e^-2.441 ≈ 0.087, and 1 - 0.087 ≈
        // 0.913.
        assertEquals(List.of(250, 500, 750, 1000), values("time"));
        // 1 - e^(-10 * 8000 / 32768)
        assertEquals(0.913f, (float) values("volume").get(0), 0.001f);
        MMInfo info = new MMInfo(out.getPath());
        assertEquals(0, info.load());
        // Layout 3, FFmpeg's stereo mask, and 22050 Hz come from recorderArguments.
        assertEquals(22050, info.getSampleRate());
        assertEquals(2, info.getChannels());
        // Allows 100 ms either way around the 1000 ms fed.
        assertEquals(1000, info.getDuration(), 100);
    }

    @Test
    public void recorderFailuresComeAsErrorEvents() throws Exception {
        feedMicrophone(samples(1.0, 8000));
        // A folder that does not exist keeps the output from opening; the test expects error code
        // 2.
        host.call("MMAudioRecorder", "startAudioRecorder", recorderArguments("libmp3lame",
                new File(folder.getRoot(), "missing/out.mp3").getPath()));
        assertTrue(host.idleUntil(() -> values("errorCode").contains(2), 60000));
        host.call("MMAudioRecorder", "stopAudioRecorder", null);

        // An encoder name FFmpeg lacks; the test expects error code 4.
        host.call("MMAudioRecorder", "startAudioRecorder", recorderArguments("nosuchencoder",
                new File(folder.getRoot(), "out.mp3").getPath()));
        assertTrue(host.idleUntil(() -> values("errorCode").contains(4), 60000));
        host.call("MMAudioRecorder", "stopAudioRecorder", null);

        Map<String, Object> pcm = recorderArguments("pcm", new File(folder.getRoot(), "out.pcm").getPath());
        host.call("MMAudioRecorder", "startAudioRecorder", pcm);
        assertTrue(host.idleUntil(() -> values("state").contains("RECORDING"), 60000));
        // A second start, with the same arguments, while the first is recording.
        host.call("MMAudioRecorder", "startAudioRecorder", pcm);
        assertTrue(values("message").contains("startAudioRecorder error"));
        // Only the second start is rejected; the running recording goes on until it is stopped.
        assertFalse(values("state").contains("STOPPED"));
        host.call("MMAudioRecorder", "stopAudioRecorder", null);
        assertTrue(awaitRecordingFinished());
        assertEquals("STOPPED", values("state").get(values("state").size() - 1));

        // Pausing with no recording running is rejected with an error message.
        host.call("MMAudioRecorder", "pauseAudioRecorder", null);
        assertTrue(values("message").contains("pauseAudioRecorder error"));
    }

    @Test
    public void pcmRecorderWritesTheBytesFed() throws Exception {
        // 0.5 s: 22050 samples, 44100 bytes.
        byte[] fed = samples(0.5, 8000);
        feedMicrophone(fed);
        File out = new File(folder.getRoot(), "out.pcm");
        Recorder recorder = new MMAudioRecorder.Builder("pcm", out.getPath()).build();
        recorder.start();
        // Waits for every byte fed, which the pcm encoder writes unchanged, as the comparison
        // below requires.
        assertTrue(host.idleUntil(() -> out.length() == fed.length, 60000));
        recorder.stop();
        awaitRecordingFinished();
        assertArrayEquals(fed, Files.readAllBytes(out.toPath()));
        // A released recorder ignores a later start without a crash.
        recorder.release();
        recorder.start();
        assertNull(recorder.getState());

        // A stop made right after start, before the record thread has run, still ends the recording;
        // a few tries, as the thread does not always start late.
        for (int i = 0; i < 5; i++) {
            Recorder early = new MMAudioRecorder.Builder("pcm", new File(folder.getRoot(), i + ".pcm").getPath()).build();
            early.start();
            early.stop();
        }
        assertTrue(awaitRecordingFinished());
    }

    @Test
    public void mixSumsTracksAndReportsProgress() throws Exception {
        File out = new File(folder.getRoot(), "mix.wav");
        // channelLayout 4 is FFmpeg's mono mask; track 0 is 1 s of 20000 then 0.5 s of -5000, and
        // track 1 is 2 s of 15000.
        String properties = String.format("{\"output\": \"%s\", \"encoder\": \"pcm_s16le\", \"sampleRate\": 44100,"
                        + " \"bitRate\": 128000, \"channelLayout\": 4, \"tracks\": ["
                        + "{\"audios\": [{\"path\": \"%s\"}, {\"path\": \"%s\"}]}, {\"audios\": [{\"path\": \"%s\"}]}]}",
                out, wav("a.wav", samples(1.0, 20000)), wav("b.wav", samples(0.5, -5000)),
                wav("c.wav", samples(2.0, 15000)));
        assertEquals(true, host.call("Mix", "mixAudio", Map.of("properties", properties)));

        // One event per file, in track and file order, then the finish with -1 indices; each is
        // read as state, track, file.
        assertEquals(List.of(List.of(1, 0, 0), List.of(1, 0, 1), List.of(1, 1, 0), List.of(2, -1, -1)),
                host.events.stream().map(e -> List.of(e.get("state"), e.get("trackIndex"), e.get("audioIndex")))
                        .collect(Collectors.toList()));
        MMInfo info = new MMInfo(out.getPath());
        assertEquals(0, info.load());
        // The longest track, 2 s, sets the length.
        assertEquals(2000, info.getDuration());
        // 20000 + 15000 is clipped, then -5000 + 15000, then the longer track alone.
        ByteBuffer mixed = ByteBuffer.wrap(readPcm(out)).order(ByteOrder.LITTLE_ENDIAN);
        // Byte offset is twice the sample index; sample 22050 is 0.5 s, inside both a and c.
        assertEquals(Short.MAX_VALUE, mixed.getShort(2 * 22050));
        // Sample 55125 is 1.25 s, inside b, which covers samples 44100 to 66149.
        assertEquals(10000, mixed.getShort(2 * 55125));
        // Sample 77175 is 1.75 s, after track 0 ended at 66150.
        assertEquals(15000, mixed.getShort(2 * 77175));
    }

    @Test
    public void mixAnswersFalseOnBadPropertiesOrInput() {
        // Text that is not JSON and an input that cannot be opened must both give a false reply.
        assertEquals(false, host.call("Mix", "mixAudio", Map.of("properties", "not json")));
        assertEquals(false, host.call("Mix", "mixAudio", Map.of("properties", "{\"output\": \"" + folder.getRoot()
                + "/mix.mp3\", \"encoder\": \"libmp3lame\", \"sampleRate\": 44100, \"bitRate\": 128000,"
                + " \"channelLayout\": 3, \"tracks\": [{\"audios\": [{\"path\": \"/no/such/file.wav\"}]}]}")));
    }

    @Test
    public void detachStopsTheRecordingAndRemovesEveryHandler() throws Exception {
        feedMicrophone(samples(1.0, 8000));
        host.call("MMAudioRecorder", "startAudioRecorder", recorderArguments("pcm",
                new File(folder.getRoot(), "out.pcm").getPath()));
        assertTrue(host.idleUntil(() -> values("state").contains("RECORDING"), 60000));
        // Detached while recording: the recording must still end and every channel must lose its
        // handler.
        host.detach();
        assertTrue(awaitRecordingFinished());
        assertEquals(Host.NOT_IMPLEMENTED, host.call("MMAudioInfoLoader", "loadInfo", Map.of("path", "x")));
        assertEquals(Host.NOT_IMPLEMENTED, host.call("MMAudioRecorder", "stopAudioRecorder", null));
        assertEquals(Host.NOT_IMPLEMENTED, host.call("Mix", "mixAudio", Map.of("properties", "{}")));
    }

    private List<Object> values(String key) {
        // Values of that key in arrival order, from every event that carries it.
        return host.events.stream().filter(e -> e.containsKey(key)).map(e -> e.get(key)).collect(Collectors.toList());
    }

    private static Map<String, Object> recorderArguments(String encoder, String outputPath) {
        // Layout 3 is FFmpeg's stereo mask; both update intervals are 200 ms.
        return Map.of("encoder", encoder, "outputPath", outputPath, "outputSampleRate", 22050,
                "outputBitrate", 64000, "outputChannelLayout", 3, "timeUpdateInterval", 200,
                "volumeUpdateInterval", 200);
    }

    /** 16-bit little-endian mono samples at 44100 Hz, all of one value. */
    private static byte[] samples(double seconds, int value) {
        // 2 bytes per sample: 0.5 s gives 22050 samples and 44100 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(2 * (int) (44100 * seconds)).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) value);
        return pcm.array();
    }

    private File wav(String name, byte[] pcm) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data; then a 16-byte fmt chunk for PCM, mono, 44100 Hz, 88200
        // bytes per second, 2-byte blocks of 16 bits.
        header.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157) // "RIFF", "WAVE"
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1) // "fmt ", PCM, mono
                .putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(pcm.length); // "data"
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), header.array());
        // Samples go after the header written just before.
        Files.write(file.toPath(), pcm, java.nio.file.StandardOpenOption.APPEND);
        return file;
    }
}
