/*
 * Runs the webcam lister thread that `Settings.startWebcamLister` starts, and checks the names,
 * state, flags and log events it leaves in `Settings`. One test uses the system library, another
 * downloads the library over HTTP, and a third sees a download fail. A loopback HTTP server
 * answers with the library bytes on one path and 404 on every other. A failed load sets
 * `webcamInitFailed`, after which later runs skip the webcam.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The webcam job through Settings: the built stand-in library (stubs/webcamenum, on
 * java.library.path) lists the video* entries of the folder WEBCAMENUM_DEVICES names (set by
 * the pom); the download path fetches it from a loopback HTTP server into the temporary folder.
 */
class WebcamListerTest {

    /**
     * Read from the `WEBCAMENUM_DEVICES` environment variable, which must be set for the tests to
     * run.
     */
    static Path devices;

    @BeforeAll
    static void makeDevices() throws Exception {
        devices = Path.of(System.getenv("WEBCAMENUM_DEVICES"));
        Files.createDirectories(devices);
        // `notes.txt` must not be listed, and the names are created out of order while the list
        // below expects `video0` first.
        for (String n : new String[] { "video1", "video0", "notes.txt" }) Files.write(devices.resolve(n), new byte[0]);
    }

    static Settings engine() {
        Settings s = new Settings();
        s.logLevel = 5;
        return s;
    }

    /**
     * Fails if the start returns null, then waits up to 30 s for the thread; a thread still
     * running after that fails the test.
     */
    static webcamlister runToEnd(Settings s) throws Exception {
        webcamlister w = s.startWebcamLister();
        assertNotNull(w);
        w.join(30000);
        assertFalse(w.isAlive());
        return w;
    }

    /**
     * Answers 200 with `body` only on exactly `path`, and 404 with no body on every other path, or
     * on all paths when `body` is null. Length -1 tells HttpServer that no body follows.
     */
    static HttpServer server(byte[] body, String path) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            boolean hit = body != null && x.getRequestURI().getPath().equals(path);
            x.sendResponseHeaders(hit ? 200 : 404, hit ? body.length : -1);
            if (hit) try (OutputStream o = x.getResponseBody()) { o.write(body); }
            x.close();
        });
        http.start();
        return http;
    }

    @Test
    void systemLibraryListsTheDevicesOnceAndNoneAsNoWebcamFound() throws Exception {
        Settings s = engine();
        runToEnd(s);
        String log = s.takeLogQueue();
        assertTrue(log.contains("EVENT,webcam load from system finished"), log);
        // The logged count is the byte length of both names, each followed by CRLF. The two lines
        // have equal length, so a 10-character folder gives 2 × (10 + 7 + 2) = 38.
        assertTrue(log.contains("EVENT,webcam count found " + (2 * (devices + "/video0\r\n").length())), log);
        assertEquals(List.of(devices + "/video0", devices + "/video1"), s.webcamNames);
        assertTrue(log.contains("EVENT,webcam name " + devices + "/video1"), log);
        assertEquals(2, s.webcamState);
        assertFalse(s.webcamInitFailed);
        assertEquals(0, s.videoInitTime);
        // A second start on the same `Settings` returns null, so the lister runs once per engine.
        assertNull(s.startWebcamLister(), "started once only");

        // With both video files moved away the lister reports the single name `NoWebcamFound` and
        // logs a count of 0. The finally block moves the files back for the other tests.
        Path away = Files.createTempDirectory("cams");
        try {
            for (String n : new String[] { "video0", "video1" }) Files.move(devices.resolve(n), away.resolve(n));
            Settings none = engine();
            runToEnd(none);
            assertEquals(List.of("NoWebcamFound"), none.webcamNames);
            assertTrue(none.takeLogQueue().contains("EVENT,webcam count found 0"));
        } finally {
            for (String n : new String[] { "video0", "video1" }) Files.move(away.resolve(n), devices.resolve(n));
        }
    }

    @Test
    void downloadedLibraryIsLoadedFromTheTemporaryCopy(@TempDir Path tmp) throws Exception {
        // Reads the built library from `java.library.path`, so that property must name a single
        // folder.
        byte[] lib = Files.readAllBytes(Path.of(System.getProperty("java.library.path"), System.mapLibraryName("webcamenum")));
        Settings s = engine();
        // `getDownloadExtension` must give `so` here, so the test holds only where shared
        // libraries end in `.so`.
        String path = "/webcamenum." + s.getDownloadExtension();
        assertTrue(path.endsWith(".so"), path);
        HttpServer http = server(lib, path);
        // The SHA-256 of the bytes as 64 lowercase hex digits with leading zeros kept, the form
        // given to `webcamlibsha256`.
        String sha256 = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(lib)));
        String log = "";
        try {
            // without the library's digest in webcamlibsha256 the download is not loaded
            for (Settings e : new Settings[] { engine(), s }) {
                e.tempDir = tmp + File.separator;
                e.setParameter("webcamload", "true", false, 777, false);
                e.setParameter("baseaddress", "http://127.0.0.1:" + http.getAddress().getPort(), false, 777, false);
                if (e == s) e.setParameter("webcamlibsha256", sha256, false, 777, false);
                runToEnd(e);
                log = e.takeLogQueue();
                if (e != s) assertTrue(log.contains("does not match webcamlibsha256, not loaded") && e.webcamInitFailed && !Files.exists(tmp.resolve("webcamenum.so")), log);
            }
        } finally {
            http.stop(0);
        }
        // A good load keeps `webcamenum.so` and loads from the numbered copy `webcamenum1.so`,
        // with `libCounter` 1; both files hold the served bytes.
        String copy = tmp.resolve("webcamenum1.so").toString();
        assertTrue(log.contains("EVENT,webcam loaded5 from " + copy), log);
        assertArrayEquals(lib, Files.readAllBytes(Path.of(copy)));
        assertArrayEquals(lib, Files.readAllBytes(tmp.resolve("webcamenum.so")));
        assertEquals(1, s.libCounter);
        assertEquals(2, s.webcamNames.size());
        assertFalse(s.webcamInitFailed);
    }

    @Test
    void failedDownloadEndsTheThreadAndSkipsTheNextRun(@TempDir Path tmp) throws Exception {
        Settings s = engine();
        HttpServer http = server(null, "");
        try {
            s.tempDir = tmp + File.separator;
            // These fields are set directly here, not through `setParameter`; the server answers
            // 404 on the path under `/missing`.
            s.webcamLoadSetting = "1";
            s.baseAddress = "http://127.0.0.1:" + http.getAddress().getPort() + "/missing";
            runToEnd(s);
        } finally {
            http.stop(0);
        }
        String log = s.takeLogQueue();
        assertTrue(log.contains("EVENT,webcam  load from web failed"), log);
        assertTrue(log.contains("EVENT,webcam thread terminated"), log);
        assertTrue(s.webcamInitFailed);
        assertTrue(s.webcamNames.isEmpty());

        // After the failure `startWebcamLister` returns null. A lister run directly logs only the
        // skip warning and does not try the web again.
        assertNull(s.startWebcamLister());
        new webcamlister(s).run();
        log = s.takeLogQueue();
        assertTrue(log.contains("WARNING,skip webcam because init failed before"), log);
        assertFalse(log.contains("webcam load from web"), log);
    }
}
