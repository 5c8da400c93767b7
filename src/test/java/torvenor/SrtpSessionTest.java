package torvenor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class SrtpSessionTest {

    @Test
    void logLevelFiltersWhatReachesTheSink() {
        List<String> lines = new ArrayList<>();
        SrtpLog.setSink(new LogSink() {
            public void error(String m) { lines.add("E " + m); }
            public void warn(String m) { lines.add("W " + m); }
            public void info(String m) { lines.add("I " + m); }
            public void debug(String m) { lines.add("D " + m); }
            public void verbose(String m) { lines.add("V " + m); }
        });
        try {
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
            SrtpLog.setLevel(SrtpLog.LEVEL_ERROR);
            SrtpLog.setSink(null);
        }
    }

    @Test
    void readBigEndianIntDoesNotSignExtend() {
        assertEquals(2147483648L, SrtpSession.readBigEndianInt(new byte[] { (byte) 0x80, 0, 0, 0 }, 0));
        assertEquals(0xFFFFFFFFL, SrtpSession.readBigEndianInt(new byte[] { 9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 1));
    }

    @Test
    void countersFollowTheWrapAndIgnoreLatePackets() {
        SrtpSession s = new SrtpSession(1, null, null, 0);
        s.updateCounters((char) 65530);
        assertEquals(65541, s.computeIndex(5));
        s.updateCounters((char) 5);
        assertEquals(1, s.rolloverCounter);
        assertEquals(5, s.lastSequence);
        // a late packet from before the wrap keeps ROC 1 for its index but moves nothing
        assertEquals(65534, s.computeIndex(65534));
        s.updateCounters((char) 65534);
        assertEquals(5, s.lastSequence);
        s.updateCounters((char) 6);
        assertEquals(1, s.rolloverCounter);
        assertEquals(65542, s.computeIndex(6));
    }

    @Test
    void syncIndexIsSetOnce() throws Exception {
        SrtpSession s = new SrtpSession(1, null, null, 0);
        s.setSyncIndex(42);
        assertEquals(42, s.syncValue);
        assertThrows(SrtpSession.AuthException.class, () -> s.setSyncIndex(42));
    }

    @Test
    void receiveLoopKeepsFullLengthAfterShortDatagramAndEndsOnStop() throws Exception {
        List<Integer> lengths = new CopyOnWriteArrayList<>();
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(200);
        SrtpSession s = new SrtpSession(7, socket, null, 0) {
            @Override
            protected void parsePacket(DatagramPacket p) {
                lengths.add(p.getLength());
            }
        };
        s.start();
        try (DatagramSocket out = new DatagramSocket()) {
            InetSocketAddress to = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
            out.send(new DatagramPacket(new byte[20], 20, to));
            out.send(new DatagramPacket(new byte[172], 172, to));
            out.send(new DatagramPacket(new byte[300], 300, to));
            long end = System.currentTimeMillis() + 5000;
            while (lengths.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        }
        assertEquals(List.of(20, 172, 200), lengths);
        Thread loop = s.thread;
        s.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertTrue(s.isStopped());
        socket.close();
    }

    @Test
    void deliverPayloadHandsTheIndexToTheListener() {
        SrtpSession s = new SrtpSession(1, null, null, 0);
        long[] got = new long[2];
        byte[] payload = { 1, 2, 3 };
        s.setListener((buf, packetIndex, index) -> {
            assertSame(payload, buf);
            got[0] = packetIndex;
            got[1] = index;
        });
        s.updateCounters((char) 65530);
        s.deliverPayload(payload, 99, 0, (char) 3);
        assertArrayEquals(new long[] { 99, 65539 }, got);
    }
}
