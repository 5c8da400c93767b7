/*
 * Drives the phone's text API over a TCP server, a TLS server, an outgoing TCP connection and UDP,
 * each run by an `MAsyncTask`, and checks the replies. A request is one line holding a function
 * name and comma-separated arguments. The phone answers `OK,name` or an `ERROR` line, and sends
 * call notifications such as `WP:STATUS,line,Calling,number` on the same connection before that
 * answer. Each test gets a fresh phone and `Settings` linked to each other, and `closeApi` runs
 * after each test.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote API job: TCP, TLS, outgoing and UDP connections driving the phone's API_ functions. */
class WpApiTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    Settings s;
    quarivia phone;

    @BeforeEach
    void phone() {
        // The phone and engine are linked by hand in both directions because the phone is not
        // started through `main` here.
        phone = new quarivia();
        s = new Settings();
        phone.common = s;
        s.setPhone(phone);
        s.wpNotificationPrefix = "WP:";
    }

    @AfterEach
    void close() {
        // Runs after every test so a listener left open does not keep its port into the next test.
        s.closeApi();
    }

    /**
     * Finds a free loopback port by binding port 0 and closing it; the server binds that number
     * later.
     */
    static int freePort() throws Exception {
        try (ServerSocket p = new ServerSocket(0, 1, LOOPBACK)) {
            return p.getLocalPort();
        }
    }

    /**
     * Retries every 50 ms for up to 10 s while the server may still be opening its socket. Only
     * `ConnectException` is retried; other errors fail at once. The 10 s read timeout makes a
     * missing reply fail instead of hang.
     */
    static Socket connect(javax.net.SocketFactory f, int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket c = f.createSocket(LOOPBACK, port);
                c.setSoTimeout(10000);
                return c;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    static BufferedReader reader(Socket c) throws Exception {
        return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
    }

    static void send(Socket c, String text) throws Exception {
        OutputStream out = c.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends API_Call on the line and reads its two events and the answer. */
    static void callAndReadEvents(Socket c, BufferedReader in, int line, String number) throws Exception {
        // Both STATUS lines arrive before the OK, each echoing the line and number.
        send(c, "API_Call," + line + "," + number + "\r\n");
        assertEquals("WP:STATUS," + line + ",Calling," + number, in.readLine());
        assertEquals("WP:STATUS," + line + ",Speaking," + number, in.readLine());
        assertEquals("OK,API_Call", in.readLine());
    }

    @Test
    void tcpServerRunsRequestsAnswersErrorsAndClosesWithTheApi() throws Exception {
        s.wpapiListenPort = freePort();
        MAsyncTask server = new MAsyncTask(s, MAsyncTask.MATASK_WPAPI_TCPSERVER);
        Socket c = connect(javax.net.SocketFactory.getDefault(), s.wpapiListenPort);
        BufferedReader in = reader(c);
        callAndReadEvents(c, in, 1, "1234");
        assertTrue(s.isCallActive());

        // errors leave the connection open
        send(c, "API_Dial,1,1234\nAPI_Call,x,1\nAPI_Hangup\n");
        // One write carries three lines, and each gets its own ERROR reply in order: an unknown
        // name, a non-numeric line, and a missing line argument.
        assertEquals("ERROR,unknown function,API_Dial", in.readLine());
        assertEquals("ERROR,wrong arguments,API_Call,x,1", in.readLine());
        assertEquals("ERROR,wrong arguments,API_Hangup", in.readLine());

        // a client that leaves mid-line runs nothing; the others are still served
        Socket gone = connect(javax.net.SocketFactory.getDefault(), s.wpapiListenPort);
        // A request without a line end, followed by a close, must not run. The 300 ms pause lets
        // the server see that close before `c` sends again.
        send(gone, "API_Call,2,99");
        gone.close();
        Thread.sleep(300);
        send(c, "API_SetAChange\nAPI_Hangup,1\n");
        assertEquals("OK,API_SetAChange", in.readLine());
        assertEquals("WP:STATUS,1,Finished,1234", in.readLine());
        assertEquals("OK,API_Hangup", in.readLine());
        assertFalse(s.isCallActive());

        // the exit closes the listener and the connections
        send(c, "API_Exit\n");
        // After `OK,API_Exit` only `WP:STATUS,-1,Stopped` lines may follow until the server closes
        // and `readLine` returns null. The task thread must end within 5 s, and the port then
        // refuses connections.
        assertEquals("OK,API_Exit", in.readLine());
        String rest;
        while ((rest = in.readLine()) != null) assertTrue(rest.startsWith("WP:STATUS,-1,Stopped"), rest);
        server.join(5000);
        assertFalse(server.isAlive());
        assertThrows(java.net.ConnectException.class, () -> new Socket(LOOPBACK, s.wpapiListenPort).close());
    }

    @Test
    void tlsServerWithKeyStoreFromKeytool(@TempDir Path dir) throws Exception {
        // keytool from the running JDK makes a PKCS12 store holding a self-signed RSA key for
        // `CN=localhost`; its output is discarded and exit code 0 is required.
        File store = dir.resolve("api.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        // The store path and its password go in through `setParameter`, as a configuration line
        // would.
        s.setParameter("wpapikeystore", store.getPath(), false, 100, false);
        s.setParameter("wpapikeystorepassword", "secret1", false, 100, false);
        s.wpapiListenPortTls = freePort();
        new MAsyncTask(s, MAsyncTask.MATASK_WPAPI_TLSSERVER);

        // The client trusts the key from the same store, since a self-signed certificate is not in
        // the default trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KeyStore.getInstance(store, "secret1".toCharArray()));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        try (Socket c = connect(ctx.getSocketFactory(), s.wpapiListenPortTls)) {
            callAndReadEvents(c, reader(c), 3, "777");
        }
    }

    @Test
    void outgoingClientConnectsToTheConfiguredListener() throws Exception {
        // Here the test is the listener: the phone connects out to the configured address and
        // port, and after accept the same API exchange runs over that socket.
        try (ServerSocket controller = new ServerSocket(0, 1, LOOPBACK)) {
            controller.setSoTimeout(10000);
            s.wpapiConnectToAddress = "127.0.0.1";
            s.wpapiConnectPort = controller.getLocalPort();
            new MAsyncTask(s, MAsyncTask.MATASK_WPAPI_TCPCLIENT);
            try (Socket c = controller.accept()) {
                c.setSoTimeout(10000);
                callAndReadEvents(c, reader(c), 2, "555");
            }
        }
    }

    @Test
    void udpAnswersAndNotifiesTheSender() throws Exception {
        // Binds and closes a UDP socket to pick a free port for the phone's UDP listener.
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
            s.wpapiUdpListenPort = probe.getLocalPort();
        }
        // With this set to 1 the STATUS notifications are expected back as datagrams to the
        // sender.
        s.canUseUdpNotifications = 1;
        new MAsyncTask(s, MAsyncTask.MATASK_WPAPI_TCPUDP);
        try (DatagramSocket u = new DatagramSocket(0, LOOPBACK)) {
            u.setSoTimeout(300);
            byte[] req = "API_Call,4,66\n".getBytes(StandardCharsets.UTF_8);
            byte[] buf = new byte[1500];
            DatagramPacket got = new DatagramPacket(buf, buf.length);
            long end = System.currentTimeMillis() + 10000;
            // The request is resent every 300 ms until a reply comes, because the listener may not
            // be bound yet. A `PortUnreachableException` from an earlier send is treated like a
            // timeout, and after 10 s the assert fails.
            while (true) { // until the socket listens
                u.send(new DatagramPacket(req, req.length, LOOPBACK, s.wpapiUdpListenPort));
                try {
                    u.receive(got);
                    break;
                } catch (java.net.SocketTimeoutException | java.net.PortUnreachableException e) {
                    assertTrue(System.currentTimeMillis() < end);
                }
            }
            // Each datagram holds one line ending in CRLF: the two STATUS lines first, then the
            // OK, as over TCP.
            assertEquals("WP:STATUS,4,Calling,66\r\n", new String(buf, 0, got.getLength(), StandardCharsets.UTF_8));
            u.setSoTimeout(5000);
            u.receive(got);
            assertEquals("WP:STATUS,4,Speaking,66\r\n", new String(buf, 0, got.getLength(), StandardCharsets.UTF_8));
            u.receive(got);
            assertEquals("OK,API_Call\r\n", new String(buf, 0, got.getLength(), StandardCharsets.UTF_8));
        }
    }
}
