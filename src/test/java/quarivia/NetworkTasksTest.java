/*
 * Runs MAsyncTask's network task types (HTTP and API requests, DNS SRV and A lookups, a server
 * address change, TLS certificate download, licence and geo checks) against servers that are
 * started once for the class. These are a dnsmasq name server on a free loopback UDP port, a
 * Python licence server and an HttpServer that answer() serves. Each test gets its own Settings
 * from engine(), pointed at that name server and recording events in the instance's list. Tasks
 * start from their typed constructors, so run() only joins them and asserts that they have ended
 * before their fields are read.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The network tasks through MAsyncTask, against servers on loopback that the test starts. */
class NetworkTasksTest {

    /**
     * Static because the servers are started once in startServers and shared by every test.
     */
    static Process dnsmasq, licence;
    static int dnsPort;
    static HttpServer http;
    static String base, licenceUrl;
    final List<String> events = new CopyOnWriteArrayList<>();

    /** /empty answers nothing, /api the contacts when the key k1 came, anything else what it got. */
    static void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any other path returns method, path and body joined by colons; for example, a POST to
        // /hello with a=1&b=2 gives 'POST:/hello:a=1&b=2'.
        String ans = path.equals("/empty") ? "" : path.equals("/api") ? (query != null && query.contains("apikey=k1") ? "ann:1,bob:0" : "")
                : ex.getRequestMethod() + ":" + path + ":" + body;
        byte[] b = ans.getBytes(StandardCharsets.UTF_8);
        // A length of -1 sends no body, which is how the empty answer reaches the client.
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @BeforeAll
    static void startServers() throws Exception {
        // The port is found by binding and closing a socket, then handed to the name server.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            dnsPort = s.getLocalPort();
        }
        String bin = new File("/usr/sbin/dnsmasq").exists() ? "/usr/sbin/dnsmasq" : "dnsmasq";
        dnsmasq = new ProcessBuilder(bin, "--no-daemon", "--port=" + dnsPort, "--listen-address=127.0.0.1", "--bind-interfaces",
                "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--pid-file=", "--host-record=srv.test,127.0.0.7",
                "--srv-host=_sip._udp.srv.test,sip2.srv.test,5080,20,5", "--srv-host=_sip._udp.srv.test,sip.srv.test,5070,10,20")
                .redirectErrorStream(true).redirectOutput(new File("target/dnsmasq.log")).start();
        // Port 0 lets the licence server choose its own port; its first output line ends with the
        // host:port it listens on.
        licence = new ProcessBuilder("python3", "stubs/licence-server/licence_server.py", "0").redirectError(new File("target/licence.log")).start();
        String first = new BufferedReader(new InputStreamReader(licence.getInputStream())).readLine();
        licenceUrl = "http://" + first.substring(first.lastIndexOf(' ') + 1) + "/";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", NetworkTasksTest::answer);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        Settings s = new NetworkTasksTest().engine();
        // Waits up to about 10 s until the name server answers, before any test runs.
        waitFor(() -> "127.0.0.7".equals(s.dnsLookupAlt("srv.test", true, 300)));
    }

    @AfterAll
    static void stopServers() throws Exception {
        http.stop(0);
        dnsmasq.destroy();
        licence.destroy();
        dnsmasq.waitFor();
        licence.waitFor();
    }

    Settings engine() {
        Settings s = new Settings();
        s.logLevel = 5;
        // Every engine asks the test name server, given as address and port.
        s.setParameter("dnsserver", "127.0.0.1:" + dnsPort, false, 0, false);
        s.eventListeners.add(events::add);
        return s;
    }

    static MAsyncTask run(MAsyncTask t) throws InterruptedException {
        // 15 s bound; assertFalse(isAlive) fails the test while the task is still running, so no
        // half-written result is read.
        t.join(15000);
        assertFalse(t.isAlive());
        return t;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about 10 s in all, then asserts once more.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void httpRequestGivesAnswerEventAndEmptyAnswerGivesNoAnswers() throws Exception {
        Settings s = engine();
        String url = base + "/hello";
        // An empty parameter makes a GET. The answer is also sent as an ANSWER event that names
        // the request.
        assertEquals("GET:/hello:", run(new MAsyncTask(s, MAsyncTask.MATASK_HTTPREQ, url, "")).lastAnswer);
        assertEquals("ANSWER,RESULT:GET:/hello:, REQUEST:" + url + ",EOFANSWER", events.get(0));
        // A non-empty parameter is sent as the POST body.
        assertEquals("POST:/hello:a=1&b=2", run(new MAsyncTask(s, MAsyncTask.MATASK_HTTPREQ, url, "a=1&b=2")).lastAnswer);
        // An empty answer becomes 'ERROR: no answers', and its event is the third one, after the
        // two for the earlier requests.
        assertEquals("ERROR: no answers", run(new MAsyncTask(s, MAsyncTask.MATASK_HTTPREQ, base + "/empty", "")).lastAnswer);
        assertEquals("ANSWER,RESULT:ERROR: no answers, REQUEST:" + base + "/empty,EOFANSWER", events.get(2));
    }

    @Test
    void apiRequestSortsContactsIntoExistingAndMissing() throws Exception {
        Settings s = engine();
        // The server returns 'ann:1,bob:0' only when the query carries the key.
        s.serverApiUrl = base + "/api";
        s.apiKey = "k1";
        s.contactList = "ann,bob,cy";
        s.existingContacts = ",ann,";
        s.contactCheckEnabled = true;
        s.contactServer = "contacts.test";
        // The answer comes back as a SERVERCONTACTS event. ann and bob, both listed, end up once
        // each in existingContacts whatever their flag, and cy, absent from the answer, goes to
        // missingContacts.
        run(new MAsyncTask(s, MAsyncTask.MATASK_APIREQ, "names=ann,bob,cy"));
        assertEquals("SERVERCONTACTS:ann:1,bob:0", events.get(0));
        assertEquals(",ann,bob,", s.existingContacts);
        assertEquals(",cy,", s.missingContacts);
        assertTrue(s.takeLogQueue().contains("main logic callback 27"));
    }

    @Test
    void srvAndALookupsGiveTheRecordsOfTheNameServer() throws Exception {
        Settings s = engine();
        // The SRV answer lists the targets as host:port in priority order, 5070 before 5080.
        MAsyncTask srv = run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_SRV, "_sip._udp.srv.test", ""));
        assertEquals("sip.srv.test:5070,sip2.srv.test:5080", srv.lastAnswer);
        assertEquals("_sip._udp.srv.test", s.lastSrvHost);
        assertEquals(srv.lastAnswer, s.lastSrvAnswer);
        // Once the task is done, srvLookups is back to 0 and no lookup thread is listed.
        assertEquals(0, s.srvLookups);
        assertEquals("", s.dnsLookupThreads);
        // With resolver type 1, an A lookup gives the address, and an unknown name gives '-'.
        s.dnsResolverType = 1;
        assertEquals("127.0.0.7", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_A, "srv.test", "")).lastAnswer);
        assertEquals("-", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_A, "none.srv.test", "")).lastAnswer);
    }

    @Test
    void emptyParameterLooksNothingUpAndOnlyForcedSkipsKeptAnswers() throws Exception {
        Settings s = engine();
        s.dnsResolverType = 1;
        // Empty names return empty answers without any lookup, so srvLookups stays 0.
        assertEquals("", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_SRV, "", "")).lastAnswer);
        assertEquals("", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_G, "", "")).lastAnswer);
        assertEquals(0, s.srvLookups);
        // With records kept for 60 s, an address set by hand is returned as it is, while 'forced'
        // asks the name server and gets 127.0.0.7.
        s.dnsRecordTimeout = 60;
        s.setServerAddress("srv.test", "127.0.0.6", false);
        assertEquals("127.0.0.6", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_A, "srv.test", "")).lastAnswer);
        assertEquals("127.0.0.7", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_A, "srv.test", "forced")).lastAnswer);
        // Set again because the forced lookup replaced it with 127.0.0.7.
        s.setServerAddress("srv.test", "127.0.0.6", false);
        assertEquals("127.0.0.6", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_G, "srv.test", "")).lastAnswer);
        assertEquals("127.0.0.7", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_G, "srv.test", "forced")).lastAnswer);
    }

    @Test
    void serverAddressChangeRestartsTheSipEngineWithBackoff() throws Exception {
        Settings s = engine();
        s.dnsResolverType = 1;
        s.setParameter("serveraddress", "srv.test", false, 0, false);
        s.registered = true;
        s.pendingDnsLookups = ",srv.test,";
        s.setServerAddress("srv.test", "127.0.0.6", false);
        assertEquals("127.0.0.7", run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_G, "srv.test", "")).lastAnswer);
        assertTrue(s.takeLogQueue().contains("server address changed for srv.test from 127.0.0.6 to 127.0.0.7"));
        // The change gives exactly one event, a restart status, counted once with reason 6, and
        // the srv.test entry leaves pendingDnsLookups as ','.
        assertEquals(List.of("STATUS,-1,Restart,true"), events);
        assertEquals(1, s.restartCount);
        assertEquals(6, s.restartReason);
        assertTrue(Settings.serverChanged);
        assertEquals(",", s.pendingDnsLookups);
        assertEquals("srv.test,", s.resolvedDomains);
        assertEquals("127.0.0.7", Settings.knownIp);
        // a second change within 60 s is counted but does not restart again; no change, no count
        s.setServerAddress("srv.test", "127.0.0.6", false);
        run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_G, "srv.test", ""));
        run(new MAsyncTask(s, MAsyncTask.MATASK_DNSLOOKUP_G, "srv.test", ""));
        assertEquals(2, s.restartCount);
        assertEquals(1, events.size());
    }

    @Test
    void tlsCertificateIsKeptAndTrustedByLaterConnections(@TempDir Path dir) throws Exception {
        char[] pass = "secret1".toCharArray();
        File ks = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Key managers only: the server presents its own self-signed certificate and asks for none
        // from clients.
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
        tls.createContext("/", NetworkTasksTest::answer);
        tls.start();
        try {
            Settings s = engine();
            int port = tls.getAddress().getPort();
            String url = "https://127.0.0.1:" + port + "/secure";
            // Before the certificate is kept, a request to this server gives an empty answer.
            assertEquals("", s.httpRequest(url, ""));
            // A sips: server address on that port is what the download task connects to.
            s.setParameter("serveraddress", "sips:127.0.0.1:" + port, false, 0, false);
            run(new MAsyncTask(s, MAsyncTask.MATASK_TLSCERTDOWNLOAD));
            KeyStore kept = s.loadTlsCerts(false);
            // The kept certificate is stored under the alias host:port:0 and equals the server's
            // own.
            assertEquals(store.getCertificate("s"), kept.getCertificate("127.0.0.1:" + port + ":0"));
            // Once the certificate is kept, the same request succeeds.
            assertEquals("GET:/secure:", s.httpRequest(url, ""));
        } finally {
            tls.stop(0);
        }
    }

    @Test
    void commonInit2StartsLookupLocalAddressAndLicenceCheckWhichIsRefused() throws Exception {
        Settings s = engine();
        quarivia phone = new quarivia();
        s.setPhone(phone);
        // licenseLevel is saved so the test can show that refused checks leave it unchanged.
        int level = Settings.licenseLevel;
        // Each 'name=value' is split at its first '=' and set as a parameter.
        for (String p : new String[] { "serveraddress=sip:alice@srv.test:5060;transport=udp", "dnsresolvertype=1", "extchecklocalip=1",
                "localiptarget=127.0.0.1", "licenseid=KEY-1", "licenseserver=" + licenceUrl, "geourl=" + base + "/geo" }) {
            s.setParameter(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1), false, 0, false);
        }
        s.commonInit2();
        waitFor(() -> s.resolvedDomains.equals("srv.test,") && s.localIpGoogle.equals("127.0.0.1") && s.licenseError.length() > 0);
        assertEquals("127.0.0.7", s.getCachedAddress("srv.test", false));
        assertEquals("REFUSED: licence key KEY-1 is not valid", s.licenseError);
        assertEquals("Licence error: " + s.licenseError, phone.statusLine.getText());
        assertEquals(level, Settings.licenseLevel);
        // Entering KEY-2 stores it as licenseid and checks it again, and it is refused as well.
        run(new MAsyncTask(s, MAsyncTask.MATASK_USERLICENSEKEYINPUT, "KEY-2"));
        try {
            assertEquals("KEY-2", s.getStored("licenseid", ""));
            assertEquals("REFUSED: licence key KEY-2 is not valid", s.licenseError);
            assertEquals(level, Settings.licenseLevel);
        } finally {
            s.storedParams.remove("licenseid");
            s.saveStore();
            Settings.licenseId = "";
        }
        // The geo check fetches geourl and keeps the answer as geoInfo.
        run(new MAsyncTask(s, MAsyncTask.MATASK_CHECKGEO));
        assertEquals("GET:/geo:", s.geoInfo);
    }
}
