/*
 * JUnit tests for SrtpLog and SrtpSession. They cover level filtering of log lines sent to a sink,
 * unsigned big-endian reads, tracking of the sequence rollover, a sync index that can be set once,
 * a receive loop over loopback UDP that stops when asked or when its socket closes, and the byte
 * layout that send() writes.
 */
package torvenor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class SrtpSessionTest {

    @Test
    void logLevelFiltersWhatReachesTheSink() {
        List<String> lines = new ArrayList<>();
        // The sink tags each line with the letter of the method that got it, so the test can see
        // which level each message went out at.
        SrtpLog.setSink(new LogSink() {
            public void error(String m) { lines.add("E " + m); }
            public void warn(String m) { lines.add("W " + m); }
            public void info(String m) { lines.add("I " + m); }
            public void debug(String m) { lines.add("D " + m); }
            public void verbose(String m) { lines.add("V " + m); }
        });
        try {
            // At WARN, error and warn get through while info and verbose are dropped, which is why
            // exactly two lines are expected.
            SrtpLog.setLevel(SrtpLog.LEVEL_WARN);
            SrtpLog.error("a");
            SrtpLog.warn("b");
            SrtpLog.info("c");
            SrtpLog.verbose("d");
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).startsWith("E ERROR: ") && lines.get(0).endsWith("-> srtp a"));
            assertTrue(lines.get(1).startsWith("W WARN: "));
            SrtpLog.setLevel(SrtpLog.LEVEL_TRACE);
            SrtpLog.verbose("e");
            assertTrue(lines.get(2).startsWith("V VERB: "));
        } finally {
            // Level and sink belong to SrtpLog rather than to an instance, so they are reset here
            // even when an assertion fails; otherwise they would leak into other tests.
            SrtpLog.setLevel(SrtpLog.LEVEL_ERROR);
            SrtpLog.setSink(null);
        }
    }

    @Test
    void readBigEndianIntDoesNotSignExtend() {
        // A signed int read of 0x80000000 would be negative, so 2147483648L shows that the four
        // bytes come back unsigned in a long; the second case starts at offset 1 to skip the
        // leading 9.
        assertEquals(2147483648L, SrtpSession.readBigEndianInt(new byte[] { (byte) 0x80, 0, 0, 0 }, 0));
        assertEquals(0xFFFFFFFFL, SrtpSession.readBigEndianInt(new byte[] { 9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 1));
    }

    @Test
    void countersFollowTheWrapAndIgnoreLatePackets() {
        // No socket or address is needed because only the counter arithmetic runs here.
        SrtpSession s = new SrtpSession(1, null, null, 0);
        s.updateCounters((char) 65530);
        // With last sequence 65530, a sequence of 5 is taken as past the wrap: 1 * 65536 + 5 =
        // 65541.
        assertEquals(65541, s.computeIndex(5));
        s.updateCounters((char) 5);
        assertEquals(1, s.rolloverCounter);
        assertEquals(5, s.lastSequence);
        // a late packet from before the wrap keeps ROC 1 for its index but moves nothing
        assertEquals(65534, s.computeIndex(65534));
        // Only lastSequence is checked here, and it stays at 5.
        s.updateCounters((char) 65534);
        assertEquals(5, s.lastSequence);
        s.updateCounters((char) 6);
        assertEquals(1, s.rolloverCounter);
        // Once the rollover counter is 1, sequence 6 maps to 65536 + 6 = 65542.
        assertEquals(65542, s.computeIndex(6));
    }

    @Test
    void syncIndexIsSetOnce() throws Exception {
        SrtpSession s = new SrtpSession(1, null, null, 0);
        s.setSyncIndex(42);
        assertEquals(42, s.syncValue);
        // A second call fails even with the same value, so the index can only be set once per
        // session.
        assertThrows(SrtpSession.AuthException.class, () -> s.setSyncIndex(42));
    }

    @Test
    void receiveLoopDeliversPayloadsAcrossTheWrapAndDropsShortDatagrams() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(200);
        SrtpSession rx = new SrtpSession(7, socket, null, 0);
        // Each delivered payload is recorded as "length@index", which lets one list check both the
        // payload size and the index the receiver worked out.
        rx.setListener((buf, packetIndex, index) -> got.add(buf.length + "@" + index));
        rx.start();
        try (DatagramSocket out = new DatagramSocket()) {
            SrtpSession tx = new SrtpSession(8, out, new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort()), 0);
            // shorter than the header: dropped
            out.send(new DatagramPacket(new byte[5], 5, tx.remoteAddress));
            // Starting at 65535 makes the three sends cross the 16-bit sequence wrap, so the
            // receiver has to infer the rollover to report 65536 and 65537.
            tx.index = 65535;
            // Each send carries len bytes of the 200-byte buffer, starting at offset 3.
            for (int len : new int[] { 160, 8, 40 }) tx.send(new byte[200], len, 3);
            // Polls for up to 5 s so a slow loopback delivery doesn't fail the test.
            long end = System.currentTimeMillis() + 5000;
            while (got.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        }
        assertEquals(List.of("160@65535", "8@65536", "40@65537"), got);
        assertEquals(65537, rx.getLastIndex());
        // The thread is read before stop(), so the test can still join it after the session has
        // stopped.
        Thread loop = rx.thread;
        rx.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());
        socket.close();
    }

    @Test
    void closingTheSocketEndsTheReceiveLoop() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        SrtpSession rx = new SrtpSession(9, socket, null, 0);
        rx.start();
        Thread loop = rx.thread;
        // Closing the socket under the running loop must end the thread and leave the session
        // reporting that it is stopped.
        socket.close();
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertTrue(rx.isStopped());
    }

    @Test
    void sendWritesTheRtpHeaderAndTheContent() throws Exception {
        try (DatagramSocket in = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket out = new DatagramSocket()) {
            SrtpSession s = new SrtpSession(1, out, new InetSocketAddress(InetAddress.getLoopbackAddress(), in.getLocalPort()), 0);
            in.setSoTimeout(2000);
            s.index = 0x10005;
            s.ssrc = 0x01020304;
            s.setRtpPayloadType(8);
            s.send(new byte[] { 7, 8, 9, 10 }, 2, 1);
            DatagramPacket p = new DatagramPacket(new byte[50], 50);
            in.receive(p);
            // 0x80 is RTP version 2 with no padding, extension or CSRCs, and 8 is the payload type
            // with the marker bit clear. Then 0,5 is the low 16 bits of index 0x10005, four zero
            // timestamp bytes follow, and 1,2,3,4 is the SSRC. The content 8,9 is the 2 bytes at
            // offset 1 of the array, for 14 bytes in all.
            assertArrayEquals(new byte[] { (byte) 0x80, 8, 0, 5, 0, 0, 0, 0, 1, 2, 3, 4, 8, 9 }, Arrays.copyOf(p.getData(), p.getLength()));
        }
    }
}
