package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * NAT detection: NatChecker against the STUN-like stand-in (stubs/stun/stun_standin.py) serving
 * on 127.0.0.1 and 127.0.0.2. Every probe stays on loopback: the settings name those addresses,
 * and the run that resolves the code's host names gives its JVM a hosts file.
 */
class NatCheckTest {

    /**
     * A documentation-range address that the script is told to report as the public address.
     */
    static final String PUBLIC_IP = "198.51.100.7";
    /**
     * Ended in after(), whether or not the test passed.
     */
    final List<Process> processes = new ArrayList<>();
    final List<DatagramSocket> sockets = new ArrayList<>();

    /**
     * Starts one stand-in process with a server on 127.0.0.1 and one on 127.0.0.2 (free ports) and
     * returns their "host:port"; each answers one probe first, so its start does not slow the check.
     */
    String[] standIns(String... options) throws IOException {
        // --lifetime 120 bounds the script's run. Binding port 0 lets the system pick free ports,
        // which the script prints one per line.
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/stun/stun_standin.py", "--lifetime", "120",
                "--bind", "127.0.0.1:0", "--bind", "127.0.0.2:0"));
        cmd.addAll(Arrays.asList(options));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(p);
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String[] servers = new String[2];
        try (DatagramSocket d = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            d.setSoTimeout(5000);
            for (int i = 0; i < 2; i++) {
                // Each startup line ends with host:port after its last space, and the port is the
                // part after the first colon.
                String line = r.readLine();
                assertNotNull(line, "the stand-in did not start");
                servers[i] = line.substring(line.lastIndexOf(' ') + 1);
                int port = Integer.parseInt(servers[i].substring(servers[i].indexOf(':') + 1));
                d.send(new DatagramPacket("GG2".getBytes(), 3, InetAddress.getByName("127.0.0." + (i + 1)), port));
                d.receive(new DatagramPacket(new byte[1600], 1600));
            }
        }
        return servers;
    }

    static void resetStatics() {
        // Restores the state the tests expect at start: no servers, port 3478 for both, detection
        // mode 1, UPnP, STUN, traversal and max log level off, and no router present.
        Settings.stunServer = Settings.stunServer1 = Settings.stunServer2 = "";
        Settings.stunPort1 = Settings.stunPort2 = 3478;
        Settings.natDetectMode = 1;
        Settings.upnpMode = Settings.useStun = Settings.natTraversalFlag = Settings.maxLogLevel = 0;
        Mediaench.status = 0;
        Mediaench.routerPresent = false;
    }

    @BeforeEach
    void before() {
        resetStatics();
        Settings.maxLogLevel = 5;
    }

    @AfterEach
    void after() throws Exception {
        for (Process p : processes) {
            p.destroy();
            // destroy first, and forcibly only if the process has not ended after 3 s.
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly();
        }
        for (DatagramSocket d : sockets) d.close();
        resetStatics();
    }

    /** A bare engine logging at level 5, probing these two servers ("host:port"). */
    static Settings engine(String server1, String server2) {
        Settings s = new Settings();
        s.logLevel = 5;
        // The failure count starts at 0 for each engine, because it is kept with the stored
        // settings and the UPnP test raises it.
        s.setStatInt("stat_mediaenchfailcount", 0);
        // The servers are static, so each engine() call replaces those of any earlier engine.
        Settings.stunServer1 = server1;
        Settings.stunServer2 = server2;
        return s;
    }

    /** Runs one check on its own thread, as commonInit2 does, and waits for its end. */
    static void check(Settings engine) throws InterruptedException {
        NatChecker c = new NatChecker(engine);
        // natCheckThread is set before start; the check must clear it when it ends, as asserted
        // below.
        engine.natCheckThread = c;
        c.start();
        // 20 s bounds the check; an unanswered check takes about 6 s.
        c.join(20000);
        assertFalse(c.isAlive());
        assertNull(engine.natCheckThread);
    }

    /**
     * A bound socket that is never read, so probes sent to it get no answer; it is closed in
     * after().
     */
    String silentServer(String host) throws IOException {
        DatagramSocket d = new DatagramSocket(0, InetAddress.getByName(host));
        sockets.add(d);
        return host + ":" + d.getLocalPort();
    }

    /** Starts the program with these lines, waits for its NAT check, closes it; returns the engine and the log. */
    static Object[] startProgram(String... lines) throws Exception {
        // appletx is cleared first, so the program read back below is the one this call creates.
        quarivia.appletx = null;
        EventQueue.invokeAndWait(() -> quarivia.main(lines));
        quarivia phone = quarivia.appletx;
        Settings engine = phone.common;
        long end = System.currentTimeMillis() + 20000;
        while (engine.natCheckStartTime != 1L && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNull(engine.natCheckThread);
        StringBuilder log = new StringBuilder();
        // The log is read on the event thread: the log window's text followed by whatever is still
        // queued.
        EventQueue.invokeAndWait(() -> log.append(phone.logframe.text.getText()).append(engine.takeLogQueue()));
        // Closes the window through its quarivia_2$3 listener with a WINDOW_CLOSING event, after
        // which mainframe must be null.
        for (WindowListener l : quarivia.mainframe.getWindowListeners()) {
            if (l instanceof quarivia_2$3) EventQueue.invokeAndWait(() -> l.windowClosing(new WindowEvent(quarivia.mainframe, WindowEvent.WINDOW_CLOSING)));
        }
        assertNull(quarivia.mainframe);
        return new Object[] { engine, log.toString() };
    }

    @Test
    void programStartDetectsAPortKeepingNatAndAPortChangingOne() throws Exception {
        // Without --port-offset, the script reports PUBLIC_IP with the port it saw, so the mapped
        // address is PUBLIC_IP and the bound port.
        String[] keep = standIns("--public", PUBLIC_IP);
        Object[] r = startProgram("loglevel=5", "maxloglevel=5", "use_stun=1", "stunserver=" + keep[0], "stunserver2=" + keep[1]);
        Settings engine = (Settings) r[0];
        // natMatch 2 comes with the public address taken, check state 2 and natLocalPort equal to
        // the bound port.
        assertEquals(2, engine.natMatch);
        assertEquals(PUBLIC_IP, engine.publicIp);
        assertEquals(PUBLIC_IP, engine.detectedPublicIp);
        assertEquals(2, engine.natCheckState);
        assertFalse(engine.natCheckFailed);
        assertTrue(engine.boundPort > 0);
        assertEquals(engine.boundPort, engine.natLocalPort);
        assertTrue(((String) r[1]).contains("udp nat detected public: " + PUBLIC_IP + ":" + engine.boundPort + " match: 2"), (String) r[1]);

        // --port-offset 1000 makes the mapped port the bound port plus 1000 (for example, 40000 is
        // seen as 41000), so natMatch is 0 and no public address is kept.
        String[] change = standIns("--public", PUBLIC_IP, "--port-offset", "1000");
        r = startProgram("loglevel=5", "maxloglevel=5", "use_stun=1", "stunserver=" + change[0], "stunserver2=" + change[1]);
        engine = (Settings) r[0];
        assertEquals(0, engine.natMatch);
        assertEquals("", engine.publicIp);
        assertFalse(engine.natCheckFailed);
        assertEquals(engine.boundPort + 1000, engine.stunExternalPort);
        assertTrue(((String) r[1]).contains("udp nat not simmetric"), (String) r[1]);
    }

    @Test
    void theCodesHostNamesResolveThroughTheHostsFileGivenToTheJvm() throws Exception {
        String[] s = standIns("--public", PUBLIC_IP);
        // The child JVM runs in target/nat-hosts-run and uses it as home, so its stored settings
        // stay apart from the test's own.
        File dir = new File("target/nat-hosts-run");
        dir.mkdirs();
        File hosts = new File(dir, "hosts");
        // Maps the two host names the program probes when no server is given to the two loopback
        // servers; only the ports are passed on the command line.
        Files.write(hosts.toPath(), "127.0.0.1 mnt.phonevendor.example\n127.0.0.2 voipserver.example\n".getBytes());
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + hosts.getAbsolutePath(), "-Duser.home=" + dir.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "quarivia.quarivia", "loglevel=5", "maxloglevel=5", "use_stun=1",
                "stunport1=" + s[0].split(":")[1], "stunport2=" + s[1].split(":")[1]).directory(dir).redirectErrorStream(true).start();
        processes.add(p);
        // The child is destroyed after 30 s, which also ends the read loop below by closing its
        // output.
        CompletableFuture.runAsync(p::destroy, CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS));
        String found = null;
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Reads until the first NAT result line (detected or not) or until the end of output.
        for (String l; found == null && (l = r.readLine()) != null;) {
            if (l.contains("udp nat detected") || l.contains("udp nat not")) found = l;
        }
        assertNotNull(found);
        // Matched on the public address and ' match: 2 ', because the port is the child's own.
        assertTrue(found.contains("udp nat detected public: " + PUBLIC_IP + ":") && found.contains(" match: 2 "), found);
    }

    @Test
    void repliesFromAddressesThatWereNotProbedAreIgnored() throws Exception {
        String[] s = standIns("--public", PUBLIC_IP, "--reply-from", "127.0.0.3");
        Settings engine = engine(s[0], s[1]);
        check(engine);
        assertTrue(engine.natCheckFailed);
        assertEquals("", engine.publicIp);
        assertEquals("", engine.stunExternalIp);
    }

    @Test
    void localAndPrivateMappedAddressesAreDropped() throws Exception {
        // Two cases, without --public and with a 192.168 address. Both servers answer, yet the
        // mapped address is dropped.
        for (String[] options : new String[][] { {}, { "--public", "192.168.1.20" } }) {
            String[] s = standIns(options);
            Settings engine = engine(s[0], s[1]);
            check(engine);
            String what = Arrays.toString(options);
            assertFalse(engine.natCheckFailed, what + ": the servers did answer");
            assertEquals("", engine.stunExternalIp, what);
            assertEquals("", engine.publicIp, what);
            // knownAddresses stays empty, so the dropped addresses are not remembered either.
            assertTrue(engine.knownAddresses.isEmpty(), what);
        }
    }

    @Test
    void theK1DateIsTakenOnlyInItsRange() throws Exception {
        // The first case passes no --k1 and expects the current year and month. The second and
        // third values are taken as given, and the last two leave year and month at 0.
        java.time.LocalDate today = java.time.LocalDate.now();
        Object[][] cases = { { null, today.getYear(), today.getMonthValue() }, { "2032%2D0", 2032, 0 }, { "2069-13", 2069, 13 },
                { "2070-5", 0, 0 }, { "2031-14", 0, 0 } };
        for (Object[] c : cases) {
            String[] s = c[0] == null ? standIns("--public", PUBLIC_IP) : standIns("--public", PUBLIC_IP, "--k1", (String) c[0]);
            Settings engine = engine(s[0], s[1]);
            long before = System.currentTimeMillis();
            check(engine);
            assertEquals(c[1], engine.serverYear, (String) c[0]);
            assertEquals(c[2], engine.serverMonth, (String) c[0]);
            long until = engine.serverDateValidUntil;
            // When a date is taken, serverDateValidUntil lies at least 5 s after the check began
            // and at most 186 s after it ended; when none is taken, it stays 0.
            assertTrue((int) c[1] == 0 ? until == 0 : until >= before + 5000 && until <= System.currentTimeMillis() + 186000, (String) c[0]);
            // The date option does not change the NAT result: natMatch is 2 in every case.
            assertEquals(2, engine.natMatch, (String) c[0]);
        }
    }

    @Test
    void aReplyWithoutAddressAndPortIsSkipped() throws Exception {
        DatagramSocket d = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        sockets.add(d);
        // Answers each datagram with fixed 'GG2' text that carries no address or port, until
        // after() closes the socket and receive throws.
        new Thread(() -> {
            try {
                for (byte[] b = "GG2 your address is unknown".getBytes();;) {
                    DatagramPacket p = new DatagramPacket(new byte[1600], 1600);
                    d.receive(p);
                    d.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException closed) {
            }
        }).start();
        // Only one server is given; the second is empty.
        Settings engine = engine("127.0.0.1:" + d.getLocalPort(), "");
        check(engine);
        assertEquals(2, engine.natCheckState);
        // natBindPort is -12 here, as it is in the no-answer and bind-failure tests.
        assertEquals(-12, engine.natBindPort);
        // An answer did arrive, so the check is not marked failed even though nothing was taken.
        assertFalse(engine.natCheckFailed);
        assertEquals("", engine.publicIp);
    }

    @Test
    void noAnswerAtAllSetsNatCheckFailed() throws Exception {
        // Both servers are bound but silent, so the check ends in state 2 with natCheckFailed set.
        Settings engine = engine(silentServer("127.0.0.1"), silentServer("127.0.0.2"));
        check(engine);
        assertTrue(engine.natCheckFailed);
        assertEquals(2, engine.natCheckState);
        assertEquals(-12, engine.natBindPort);
    }

    @Test
    void aBindFailureSetsState3() throws Exception {
        // the SIP port and the next 14 even ports are taken
        int first = -1;
        // Up to 50 tries look for an even base from 40000 to 49998 whose 15 even ports, base to
        // base + 28, are all free, and hold them. A try that meets a busy port closes what it took
        // and picks again.
        for (int tries = 0; tries < 50 && first < 0; tries++) {
            int p = 40000 + 2 * new java.util.Random().nextInt(5000);
            List<DatagramSocket> taken = new ArrayList<>();
            try {
                for (int port = p; port < p + 30; port += 2) taken.add(new DatagramSocket(port));
                sockets.addAll(taken);
                first = p;
            } catch (IOException e) {
                for (DatagramSocket d : taken) d.close();
            }
        }
        Settings engine = engine(silentServer("127.0.0.1"), "");
        // sipPort is the held base, so every port the checker tries is busy: it ends in state 3
        // with boundPort 0 and is not marked failed.
        engine.sipPort = first;
        check(engine);
        assertEquals(3, engine.natCheckState);
        assertEquals(-12, engine.natBindPort);
        assertEquals(0, engine.boundPort);
        assertFalse(engine.natCheckFailed);
    }

    @Test
    void terminateEndsARunningCheck() throws Exception {
        Settings engine = engine(silentServer("127.0.0.1"), "");
        NatChecker c = new NatChecker(engine);
        engine.natCheckThread = c;
        c.start();
        long end = System.currentTimeMillis() + 5000;
        while (engine.boundPort == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        Thread.sleep(300);
        long t0 = System.currentTimeMillis();
        c.terminate();
        c.join(5000);
        // unanswered, the check runs 6 s; terminated, it ends within one receive
        assertTrue(!c.isAlive() && System.currentTimeMillis() - t0 < 2500);
        assertNull(engine.natCheckThread);
        assertTrue(engine.takeLogQueue().contains("udp nat terminated"));
    }

    @Test
    void upnpWithoutARouterFailsAndIsCountedAndARouterResetsTheCount() throws Exception {
        String[] s = standIns("--public", PUBLIC_IP);
        // UPnP mode 1 with no router present makes the Mediaench step fail with status -1 and
        // state 2, and each such check raises the stored failure count by one.
        Settings.upnpMode = 1;
        Settings engine = engine(s[0], s[1]);
        check(engine);
        assertEquals(2, engine.mediaench.state);
        assertEquals(-1, Mediaench.status);
        assertTrue(engine.takeLogQueue().contains("mediaench upnp fail 2 -1"));
        // A fresh Settings reads 1, so the count is kept with the stored settings and not only in
        // this engine.
        assertEquals(1, new Settings().getStatInt("stat_mediaenchfailcount", 0), "kept with the stored settings");
        check(engine);
        assertEquals(2, engine.getStatInt("stat_mediaenchfailcount", 0));
        engine.setStatInt("stat_mediaenchfailcount", 7);
        check(engine);
        // Set to 7, the count stays at 7 after another failure, and the STUN result still sets the
        // public address.
        assertEquals(7, engine.getStatInt("stat_mediaenchfailcount", 0), "the count stops at 7");
        assertEquals(PUBLIC_IP, engine.publicIp);

        // below 4 failures the check waits for the module; a router found resets the count
        Mediaench.routerPresent = true;
        // Clearing mediaench lets the next check create a new module, whose state is read
        // afterwards.
        engine.mediaench = null;
        engine.setStatInt("stat_mediaenchfailcount", 3);
        check(engine);
        assertEquals(5, engine.mediaench.state);
        // With a count of 3 and a router present, state 5 is reached and the count returns to 0.
        assertEquals(0, engine.getStatInt("stat_mediaenchfailcount", -1));
    }

    @Test
    void addressRules() {
        Settings s = new Settings();
        // Bracketed and IPv4-mapped IPv6 forms count as addresses; an octet above 255, three
        // parts, two '::' and a host name do not.
        assertTrue(s.isIp("127.0.0.1") && s.isIp("::1") && s.isIp("[2001:db8::1]") && s.isIp("::ffff:192.0.2.1"));
        assertFalse(s.isIp("256.1.1.1") || s.isIp("1.2.3") || s.isIp("1::2::3") || s.isIp("voipserver.example"));
        // extractPort takes the port after the closing bracket and falls back to the given
        // default, 5, for a bare IPv6 address.
        assertEquals(3478, s.extractPort("[::1]:3478", 5));
        assertEquals(5, s.extractPort("::1", 5));
        assertEquals("::1", s.stripPort("[::1]:3478"));
        assertEquals("127.0.0.2", s.stripPort("127.0.0.2:3478"));
        assertEquals("1.2.3.10", s.normalizeAddress(" 1.2.3.010 ", 10, false));
        for (String a : new String[] { "127.9.9.9", "0.0.0.0", "169.254.1.1", "::1", "fe80::1" }) assertTrue(s.isLocalAddress(a), a);
        for (String a : new String[] { "10.0.0.1", "172.31.255.255", "192.168.1.20", "100.64.0.1", "fd00::1" }) assertTrue(s.isPrivateAddress(a), a);
        for (String a : new String[] { PUBLIC_IP, "172.32.0.1", "100.128.0.1", "2001:db8::1" }) assertFalse(s.isLocalAddress(a) || s.isPrivateAddress(a), a);
    }
}
