/*
 * Reads a raw PCM file named by the pcm system property, turns it into 16-bit samples and hands it
 * to an Sbm detector one chunk of up to 1600 samples at a time. The detector is built from the
 * model path, the MMSE flag and the buffer size. It then gets a listener that prints each start,
 * audio and end event, and is opened before any chunk is fed. Whether opening, reading or
 * detecting succeeds or throws, the finally block closes the detector.
 */
package sbm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the app that records and hands its audio to Sbm. Left out of the plain test run;
 * run it as {@code mvn -q test -Dtest=SbmExample -Dpcm=FILE [-Dmodel=MODEL] [-Dmmse=true]}, FILE being
 * raw 16 kHz 16-bit little-endian mono PCM.
 */
@RunWith(RobolectricTestRunner.class)
public class SbmExample {
    /**
     * Both the detector's buffer size in samples and the chunk size read: 1600 samples is 3200
     * bytes, or 100 ms at 16 kHz.
     */
    private static final int BUFFER = 1600;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String pcm = System.getProperty("pcm");
        String model = System.getProperty("model", "stubs/sbm.model");
        boolean mmse = Boolean.parseBoolean(System.getProperty("mmse", "false"));
        // Without a pcm property the test prints the usage and passes, so a plain run needs no
        // file.
        if (pcm == null) {
            System.out.println("usage: mvn -q test -Dtest=SbmExample -Dpcm=FILE [-Dmodel=MODEL] [-Dmmse=true]");
            return;
        }

        // Declared outside the try so that finally can close it; it stays null if createInstance
        // throws, and then there is nothing to close.
        Sbm sbm = null;
        try (InputStream in = new FileInputStream(pcm)) {
            sbm = Sbm.createInstance(model, 0, mmse, BUFFER);
            sbm.setOnSbmDetectListener(new Sbm.OnSbmDetectListener() {
                @Override
                public void onDetectStartPoint() {
                    System.out.println("start");
                }

                @Override
                public void onDetectEndPoint(int processedBytes) {
                    System.out.println("end " + processedBytes + " bytes");
                }

                @Override
                public void onDetectAudioData(short[] audioData) {
                    System.out.println("audio " + audioData.length + " samples");
                }
            });
            sbm.open();

            // Two bytes per 16-bit sample.
            byte[] bytes = new byte[BUFFER * 2];
            int read;
            // readNBytes fills the whole array except at end of stream, so only the last chunk can
            // be short, and a 0 return ends the loop. For example, a 5000-byte file gives chunks
            // of 1600 and 900 samples, and an odd trailing byte is dropped by read / 2.
            while ((read = in.readNBytes(bytes, 0, bytes.length)) > 0) {
                short[] chunk = new short[read / 2];
                // Only the bytes just read are decoded, little-endian as the file format requires.
                ByteBuffer.wrap(bytes, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(chunk);
                sbm.detect(chunk);
            }
        } catch (Exception e) {
            // Any failure is printed rather than thrown, so the run ends normally.
            System.out.println("error: " + e.getMessage());
        } finally {
            if (sbm != null) {
                sbm.close();
            }
        }
    }
}
