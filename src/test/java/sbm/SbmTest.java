/*
 * Each test opens a detector through openDetector, whose listener logs every callback as a string
 * in events and keeps each audio array. The test builds silent and loud PCM with pcm, feeds it
 * through detect in 1600-sample chunks with feed, and compares events with lists built by segment.
 * After every test, closeDetector closes whichever detector the sbm field last held. The tests
 * cover segment bounds and audio content, other frame and buffer sizes, the MMSE settings, misuse
 * of open, detect and close, parameter access and errors, and stop with reset.
 */
package sbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives Sbm as an app does, on stubs/sbm.model (frames of 160 samples, threshold 300,
 * head margin 10 frames, tail margin 30 frames) and on PCM made here.
 */
@RunWith(RobolectricTestRunner.class)
public class SbmTest {
    private static final String MODEL = "stubs/sbm.model";
    /**
     * Samples per frame of the stub model; pcm uses it to turn frame counts into sample counts.
     */
    private static final int FRAME = 160;
    private static final int BUFFER = 1600;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by the listener and the assertions, in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    private final List<short[]> audio = new ArrayList<>();
    private Sbm sbm;

    /**
     * Only the detector last stored in the field is closed here, so a test that opens a second one
     * closes the first itself.
     */
    @After
    public void closeDetector() {
        if (sbm != null) {
            sbm.close();
        }
    }

    private Sbm openDetector(boolean useMmse) throws Exception {
        return openDetector(useMmse, BUFFER);
    }

    private Sbm openDetector(boolean useMmse, int bufferSize) throws Exception {
        // Stored in the field so that closeDetector frees it after the test.
        sbm = Sbm.createInstance(MODEL, 0, useMmse, bufferSize);
        sbm.setOnSbmDetectListener(new Sbm.OnSbmDetectListener() {
            @Override
            public void onDetectStartPoint() {
                events.add("start");
            }

            @Override
            public void onDetectEndPoint(int processedBytes) {
                events.add("end " + processedBytes);
            }

            @Override
            public void onDetectAudioData(short[] audioData) {
                events.add("audio " + audioData.length);
                audio.add(audioData);
            }
        });
        sbm.open();
        return sbm;
    }

    /** PCM of frames: silent (0) and loud (a sine well above the threshold) stretches in turn. */
    private static short[] pcm(int... frames) {
        // The total is the sum of count times 160; for example, pcm(50, 100, 50) is 200 frames, or
        // 32000 samples.
        int total = 0;
        for (int count : frames) {
            total += count * FRAME;
        }
        short[] samples = new short[total];
        int at = 0;
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < frames[i] * FRAME; j++, at++) {
                // Stretches at even positions are silent and those at odd positions loud. The sine
                // has amplitude 2000 and runs on the overall index, so its phase carries on across
                // stretches.
                samples[at] = i % 2 == 0 ? 0 : (short) (2000 * Math.sin(at / 5.0));
            }
        }
        return samples;
    }

    /** Feeds the PCM to detect in chunks of the buffer size, as an app records it. */
    private void feed(short[] samples) throws Exception {
        // The last chunk can be short; pcm(20, 50) is 11200 samples, which gives 7 full chunks.
        for (int at = 0; at < samples.length; at += BUFFER) {
            sbm.detect(Arrays.copyOfRange(samples, at, Math.min(at + BUFFER, samples.length)));
        }
    }

    /** One segment of a 100-frame loud stretch: 10 head, 100 loud and 30 tail frames, 14 blocks. */
    private static List<String> segment() {
        // 10 head, 100 loud and 30 tail frames make 140 frames, or 22400 samples: 14 blocks of
        // 1600.
        return segment(14, BUFFER);
    }

    /** The events of a segment heard as the given number of arrays of the given size, 1600 samples each. */
    private static List<String> segment(int arrays, int size) {
        List<String> expected = new ArrayList<>();
        expected.add("start");
        for (int i = 0; i < arrays; i++) {
            expected.add("audio " + size);
        }
        // The byte count always assumes 1600 samples of 2 bytes per array, whatever the array
        // size: 14 arrays give 44800, and 48 arrays of 1700 give 153600.
        expected.add("end " + arrays * 1600 * 2);
        return expected;
    }

    @Test
    public void detectsTwoSegmentsWithTheirAudioAndBytes() throws Exception {
        openDetector(false);
        // The loud stretches are frames 50 to 150 and 250 to 350. The 100 silent frames between
        // them exceed the 30 tail frames plus 10 head frames, so two separate segments are
        // expected.
        short[] samples = pcm(50, 100, 100, 100, 60);
        feed(samples);

        List<String> expected = new ArrayList<>(segment());
        expected.addAll(segment());
        assertEquals(expected, events);
        // The first segment is the input from 10 frames before the loud stretch to 30 frames after it.
        short[] heard = new short[14 * BUFFER];
        for (int i = 0; i < 14; i++) {
            System.arraycopy(audio.get(i), 0, heard, i * BUFFER, BUFFER);
        }
        // Frames 40 to 180 are samples 6400 to 28800, the same 22400 samples as the 14 arrays.
        assertArrayEquals(Arrays.copyOfRange(samples, 40 * FRAME, 180 * FRAME), heard);
    }

    @Test
    public void readsOfOtherSizesStartOnceAndLoseNoBlock() throws Exception {
        // Frames of 240 samples: each read of 1440 samples fills 9 of the 10 blocks; the segment is
        // 107 frames, 161 blocks.
        openDetector(false);
        // Set after open, the frame shift changes how many frames the same input spans.
        sbm.setIntParameter("FE:ShiftPts", 240);
        feed(pcm(50, 100, 50));
        assertEquals(segment(16, BUFFER), events);
        // Closed here because openDetector is about to overwrite the field.
        sbm.close();

        // A buffer of 1700 samples: each read of 1680 samples ends in half a block, padded to a whole
        // one; the segment is 307 frames, 482 blocks.
        events.clear();
        openDetector(false, 1700);
        sbm.setIntParameter("FE:ShiftPts", 240);
        feed(pcm(50, 400, 50));
        // Arrays arrive with 1700 samples, yet the end count stays 48 × 3200 = 153600 bytes.
        assertEquals(segment(48, 1700), events);
    }

    @Test
    public void openSetsObservedOrMmseOutput() throws Exception {
        openDetector(false);
        // With useMmse false the output is the observed signal at noise scale 1.0; with true it is
        // MMSE_WAV at 0.2. A delta of 0.0 demands exact values.
        assertEquals("OBS_WAV", sbm.getStringParameter("VAD:Output"));
        assertEquals(1.0, sbm.getRealParameter("GMMW:NScale"), 0.0);
        sbm.close();

        openDetector(true);
        assertEquals("MMSE_WAV", sbm.getStringParameter("VAD:Output"));
        assertEquals(0.2, sbm.getRealParameter("GMMW:NScale"), 0.0);
    }

    @Test
    public void openFailsOnAMissingModelAndWhenOpenAlready() throws Exception {
        File model = new File(folder.getRoot(), "late.model");
        // Constructed directly, without createInstance, on a path with no file yet.
        sbm = new Sbm(model.getPath(), 0, false, BUFFER);
        try {
            sbm.open();
            fail("opened without a model file");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(model.getPath()));
        }

        // The failed open freed its native instance, so it opens once the file is there.
        Files.copy(new File(MODEL).toPath(), model.toPath());
        sbm.open();
        // A frame shift of 160 shows that the stub model loaded.
        assertEquals(160, sbm.getIntParameter("FE:ShiftPts"));
        try {
            sbm.open();
            fail("opened twice");
        } catch (Exception e) {
            // The second open throws but leaves the open instance and its parameters as they were.
            assertEquals(160, sbm.getIntParameter("FE:ShiftPts"));
        }
    }

    @Test
    public void detectBeforeOpenThrowsAndAfterCloseOrOnNullDoesNothing() throws Exception {
        Sbm unopened = new Sbm(MODEL, 0, false, BUFFER);
        try {
            unopened.detect(new short[BUFFER]);
            fail("detected before open");
        } catch (Exception e) {
            // The thrown message embeds the same error code and text that getLastError and
            // getLastErrorMessage report afterwards.
            assertTrue(unopened.getLastError() != 0);
            assertTrue(e.getMessage(), e.getMessage().contains(
                    "ErrId = " + unopened.getLastError() + ", " + unopened.getLastErrorMessage()));
        }

        openDetector(false);
        // Null input gives no event and no exception.
        sbm.detect(null);
        // The head margin puts the start at sample 1600, and from there 9600 samples to the end of
        // input make 6 arrays. No end event follows, because the loud stretch lasts until the
        // input stops.
        feed(pcm(20, 50));
        sbm.close();
        // A second close does nothing, and input fed after close adds no events.
        sbm.close();
        feed(pcm(0, 20, 50));
        assertEquals(Arrays.asList("start", "audio 1600", "audio 1600", "audio 1600", "audio 1600",
                "audio 1600", "audio 1600"), events);
    }

    @Test
    public void parametersReachTheEngineAndUnknownKeysFail() throws Exception {
        openDetector(false);
        // 0 means success.
        assertEquals(0, sbm.SetSBMVariavle("SBM:TailMargin", 20));
        assertEquals(20, sbm.GetSBMVariable("SBM:TailMargin"));
        sbm.setIntParameter("FE:NumFB", 40);
        assertEquals(40, sbm.getIntParameter("FE:NumFB"));
        sbm.setRealParameter("PKF:CumR", 0.75);
        assertEquals(0.75, sbm.getRealParameter("PKF:CumR"), 0.0);
        sbm.setStringParameter("VAD:Output", "MMSE_WAV");
        assertEquals("MMSE_WAV", sbm.getStringParameter("VAD:Output"));
        // Only the first 7 bytes are taken, so the value becomes OBS_WAV.
        sbm.setPointerParameter("VAD:Output", "OBS_WAV and more".getBytes(), 7);
        assertEquals("OBS_WAV", sbm.getStringParameter("VAD:Output"));

        // An unknown key returns nonzero and records an error naming the key. Both pairs of error
        // getters then agree, and getters on the key return 0 and null.
        assertTrue(sbm.SetSBMVariavle("No:Such", 1) != 0);
        assertTrue(sbm.GetSBMLastError() != 0);
        assertTrue(sbm.GetSBMLastErrorMessage().contains("No:Such"));
        assertEquals(sbm.GetSBMLastError(), sbm.getLastError());
        assertEquals(sbm.GetSBMLastErrorMessage(), sbm.getLastErrorMessage());
        assertEquals(0, sbm.getIntParameter("No:Such"));
        assertNull(sbm.getStringParameter("No:Such"));
    }

    @Test
    public void stopEndsTheSegmentAndDropsInputUntilReset() throws Exception {
        openDetector(false);
        // The start falls at frame 40 and the input ends at frame 80, so 4 blocks are delivered.
        // StopSBM then ends the segment at 12800 bytes.
        feed(pcm(50, 30));
        sbm.StopSBM();
        // Until the reset, this input, loud stretch included, produces no events.
        feed(pcm(0, 100, 100));
        assertEquals(segment(4, BUFFER), events);

        events.clear();
        // After ResetSBM(true), a fresh loud stretch again yields a full 14-block segment.
        sbm.ResetSBM(true);
        feed(pcm(50, 100, 50));
        assertEquals(segment(), events);
    }
}
