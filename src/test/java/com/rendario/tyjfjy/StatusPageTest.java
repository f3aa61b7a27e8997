/*
 * Checks StreamMetadata.parse on stream status pages, which hold seven comma-separated values in
 * the body with the song title last, and expects null for anything else. It then reads
 * StandInStreamServer's own page after listeners come and go.
 */
package com.rendario.tyjfjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a stream server's status page (/7.html) is read. */
@RunWith(RobolectricTestRunner.class)
public class StatusPageTest {

    @Test
    public void theSevenValuesAreReadInOrderAndTheTitleKeepsItsCommas() {
        StreamMetadata m = StreamMetadata.parse(
                "<HTML><meta><BODY>3,1,7,50,2,128,Tones, vol. 2</BODY></HTML>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Tones, vol. 2", m.getSongTitle());
    }

    @Test
    public void aPageWithoutSevenNumbersIsNotAStatusPage() {
        // Six values, a non-number among the first six, and a page without body tags each give
        // null.
        assertNull(StreamMetadata.parse("<html><body>1,1,1,9,1,Song</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>a,1,1,9,1,64,Song</body></html>"));
        assertNull(StreamMetadata.parse("1,1,1,9,1,64,Song"));
    }

    @Test
    public void theStandInServerCountsItsListeners() throws Exception {
        // A one-byte sound at 96 kbit/s paces writes at the 10 ms floor (8 / 96 rounds to 0), so a
        // closed listener is noticed soon.
        StandInStreamServer server = new StandInStreamServer(new byte[] {1}, AppDriver.STREAM_PORT,
                10, 96, "Noon");
        try {
            java.net.Socket a = listen();
            java.net.Socket b = listen();
            a.close();
            StreamMetadata m = StreamMetadata.parse(server.statusPage());
            // Polls for up to 100 × 50 ms, five seconds in all, until the closed socket is no
            // longer counted.
            for (int wait = 0; m.currentListeners > 1 && wait < 100; wait++) {
                Thread.sleep(50);  // the server sees a listener leave when its next write fails
                m = StreamMetadata.parse(server.statusPage());
            }
            assertEquals(1, m.currentListeners);
            assertEquals(2, m.peakListeners);
            assertEquals(1, m.uniqueListeners);
            b.close();
        } finally {
            server.stop();
        }
    }

    /** Opens a stream connection and waits until the server sends sound. */
    private static java.net.Socket listen() throws Exception {
        java.net.Socket socket = new java.net.Socket("127.0.0.1", AppDriver.STREAM_PORT);
        socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
        // The server counts a listener before writing its response head, so once this first byte
        // arrives the listener is counted.
        socket.getInputStream().read();
        return socket;
    }
}
