package com.dorravio.otto;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robots announce themselves and the page is told of each. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void announcingRobotsReachThePage() throws Exception {
        MainActivity activity = Harness.start();
        harness.standIn("Robot", "127.0.0.1");
        harness.standIn("Robot", "127.0.0.2");

        Harness.loadsUntil(activity.wv,
                "javascript:App.netState.foundDevice('127.0.0.1')",
                "javascript:App.netState.foundDevice('127.0.0.2')");
    }

    @Test
    public void announcedTextIsEscapedForTheScript() throws Exception {
        MainActivity activity = Harness.start();
        byte[] text = "otto's C:\\robot %27\r\nline 2".getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(),
                    MulticastReceiveThread.PORT));
        }

        // The datagram text is escaped for a quoted script string: ' becomes \', \ becomes \\, %
        // becomes %25 (so %27 arrives as %2527), and CR LF become \r\n.
        Harness.loadsUntil(activity.wv, "javascript:App.netState.foundDevice('otto\\'s C:\\\\robot %2527\\r\\nline 2')");
    }
}
