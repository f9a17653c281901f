package com.dorravio.otto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page has a robot's firmware updated from the firmware server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void firmwareReachesTheRobotSegmentBySegment() throws Exception {
        // 2 x 16384 + 1000 = 33768 bytes, so the update needs three 16384-byte segments, and the
        // last one carries only 1000 bytes. The fixed seed gives the same bytes in every run.
        byte[] firmware = new byte[2 * 16384 + 1000];
        new Random(9).nextBytes(firmware);
        File file = folder.newFile("otto-fw.bin");
        Files.write(file.toPath(), firmware);
        File image = new File(folder.getRoot(), "image.bin");
        harness.standIn("FirmwareServer", file.getPath());
        harness.standIn("Robot", "127.0.0.1", "127.0.0.1", image.getPath());
        MainActivity activity = Harness.start();
        MainActivity.JSHandler bridge = Harness.bridge(activity);

        assertTrue(bridge.firmwareUploadTo("127.0.0.1"));
        // A second request while the first is still running is refused.
        assertFalse(bridge.firmwareUploadTo("127.0.0.1"));
        List<String> loads = Harness.loadsUntil(activity.wv, "javascript:App.advancedConfigView.finishFirmup();");

        assertEquals(Arrays.asList(
                "javascript:App.advancedConfigView.progressFirmup(1, 3);",
                "javascript:App.advancedConfigView.progressFirmup(2, 3);",
                "javascript:App.advancedConfigView.progressFirmup(3, 3);",
                "javascript:App.advancedConfigView.finishFirmup();"),
                loads.stream().filter(url -> url.contains("advancedConfigView")).collect(Collectors.toList()));
        // The Robot allocates end x 16384 = 49152 bytes, so the image holds the firmware followed
        // by 49152 - 33768 = 15384 zero bytes.
        byte[] held = Files.readAllBytes(image.toPath());
        assertEquals(3 * 16384, held.length);
        assertArrayEquals(firmware, Arrays.copyOf(held, firmware.length));
        assertArrayEquals(new byte[held.length - firmware.length], Arrays.copyOfRange(held, firmware.length, held.length));
    }

    /* waits until the update has ended; returns the URL that the WebView loaded last */
    private static String afterUpdate(MainActivity activity) throws InterruptedException {
        // Polls the activity's flag from the test thread and idles the main looper only once the
        // flag clears. The URLs posted during the update are loaded then, so the last one shows
        // how the update ended.
        long end = System.currentTimeMillis() + Harness.BOUND_MILLIS;
        while (activity.isFirmUploading) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the update did not end");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.wv).getLastLoadedUrl();
    }

    @Test
    public void failedUpdateIsNotReportedDoneAndCanStartAgain() throws Exception {
        File file = folder.newFile("otto-fw.bin");
        Files.write(file.toPath(), new byte[2 * 16384 + 1000]);
        MainActivity activity = Harness.start();
        MainActivity.JSHandler bridge = Harness.bridge(activity);

        /* no firmware server */
        assertTrue(bridge.firmwareUploadTo("127.0.0.1"));
        assertEquals("javascript:App.netState.onResume();", afterUpdate(activity));

        /* no robot */
        harness.standIn("FirmwareServer", file.getPath());
        assertTrue(bridge.firmwareUploadTo("127.0.0.1"));
        // With nothing answering on port 80, the page is told of segment 1 of 3 and then of
        // nothing more, not finishFirmup.
        assertEquals("javascript:App.advancedConfigView.progressFirmup(1, 3);", afterUpdate(activity));

        /* a robot that answers HTTP but takes no segment over TCP */
        HttpServer robot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        // Every path answers 200 with no body, so /firmware and /firmwaredata succeed, but nothing
        // listens on TCP port 9000 for the segment.
        robot.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        robot.start();
        try {
            assertTrue(bridge.firmwareUploadTo("127.0.0.1"));
            assertEquals("javascript:App.advancedConfigView.progressFirmup(1, 3);", afterUpdate(activity));
        } finally {
            // Stopping in finally frees port 80 even when the assertion fails.
            robot.stop(0);
        }
    }
}
