/*
 * Tests FileDownloader against an FTP server that the pyftpdlib Python module runs on loopback for
 * the whole class. It also covers a hand-written HTTP reply that ends early, provisioning by key
 * and loading contacts at program start, and ContactEntry parsing. Downloads run as threads joined
 * with a timeout before the results are checked. Program starts go through main on the event
 * thread and end through close, which resets the settings and fires the quarivia_2$3 window
 * listener.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloads over FTP (Debian's pyftpdlib on loopback), provisioning by key, the contacts file, ContactEntry. */
class DownloadsTest {

    /**
     * A static temp folder is created once before startFtp and shared by every test of the class.
     */
    @TempDir
    static Path dir;
    static Process ftp;
    static String base;

    @BeforeAll
    static void startFtp() throws Exception {
        Path served = Files.createDirectories(dir.resolve("served"));
        // acme.ini carries a server with port 5070; the contacts file has two tab-separated
        // entries and one line without tabs.
        Files.writeString(served.resolve("acme.ini"), "username=ann\r\nserveraddress=sip.acme.test:5070\r\n");
        Files.writeString(served.resolve("contacts.txt"), line("Ann", "1001") + "\n" + line("Bob", "1002") + "\nno tabs here\n");
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the FTP
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Uses the absolute interpreter path when it exists, else leaves the lookup to PATH.
        String python = new File("/usr/bin/python3").exists() ? "/usr/bin/python3" : "python3";
        // pyftpdlib's -i, -p and -d give the interface, port and served folder; its output goes to
        // ftp.log so a failed start can report it.
        ftp = new ProcessBuilder(python, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "" + port, "-d", served.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("ftp.log").toFile()).start();
        base = "ftp://127.0.0.1:" + port;
        // Retries a connection every 100 ms, since the update clause sleeps after each failure;
        // gives up after 10 s or as soon as the process has died.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try (Socket c = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !ftp.isAlive()) throw new IllegalStateException("no FTP server: " + Files.readString(dir.resolve("ftp.log")));
            }
        }
    }

    @AfterAll
    static void stopFtp() throws Exception {
        // Waiting for the process to end releases its port and files before the temp folder is
        // removed.
        ftp.destroy();
        ftp.waitFor();
    }

    static String line(String name, String number) {
        // Name, empty description and number, then empty columns up to the 14th, which holds 7;
        // the contacts test reads it back as code 7.
        return name + "\t\t" + number + "\t\t\t\t\t\t\t\t\t\t\t7\t";
    }

    static void download(Settings s, String url, String file, String path, int mode) throws Exception {
        FileDownloader d = new FileDownloader(s, url, file, path, mode);
        d.start();
        // Waits at most 20 s; the caller checks results right after, even if the thread is still
        // running.
        d.join(20000);
    }

    /** Starts the program with these command-line lines; returns its phone. */
    static quarivia start(String... args) throws Exception {
        // main runs on the event thread, and the phone it used is read back from the static
        // appletx.
        EventQueue.invokeAndWait(() -> quarivia.main(args));
        return quarivia.appletx;
    }

    static void close(quarivia phone) throws Exception {
        phone.common.resetSettings(true, false, 0);
        // Fires windowClosing only on the quarivia_2$3 listeners of the main frame, on the event
        // thread.
        for (WindowListener l : quarivia.mainframe.getWindowListeners()) {
            if (l instanceof quarivia_2$3) EventQueue.invokeAndWait(() -> l.windowClosing(new WindowEvent(quarivia.mainframe, WindowEvent.WINDOW_CLOSING)));
        }
    }

    @Test
    void downloadsAFileOverFtpToAPathAndIntoMemory() throws Exception {
        Settings s = new Settings();
        String path = dir.resolve("got.txt").toString();
        // MODE_DEFAULT is expected to copy the served file byte for byte to the given path.
        download(s, base, "contacts.txt", path, FileDownloader.MODE_DEFAULT);
        assertEquals(Files.readString(dir.resolve("served/contacts.txt")), Files.readString(Path.of(path)));
        // extracted: a downloaded config is applied as configuration
        download(s, base, "acme.ini", dir.resolve("acme.ini").toString(), FileDownloader.MODE_EXTRACT);
        assertEquals("ann", s.getRaw("username"));

        // With memoryDownload set and an empty path, the content lands in downloadBuffer, the flag
        // returns to 0 and no file appears in the working folder.
        s.memoryDownload = 1;
        download(s, base, "acme.ini", "", FileDownloader.MODE_DEFAULT);
        assertEquals("username=ann\r\nserveraddress=sip.acme.test:5070\r\n", s.downloadBuffer);
        assertEquals(0, s.memoryDownload);
        assertFalse(new File("acme.ini").exists());
    }

    @Test
    void provisioningKeyGivesTheServerFieldAtStart() throws Exception {
        // The server address acts as a key: the FILENAME placeholder in the provisioning URL leads
        // to acme.ini, whose server then fills the field and is stored as lastopcode "acme".
        quarivia phone = start("loglevel=5", "serveraddress=acme", "ftp_autoprovisioning=" + base + "/FILENAME");
        try {
            assertEquals("sip.acme.test:5070", phone.GetFieldServer());
            assertEquals("sip.acme.test:5070", phone.common.provisionedServer);
            assertEquals("acme", phone.common.getStored("lastopcode", ""));
            // Name resolution runs in the background, so the test polls until the host, without
            // its port, followed by a comma shows up.
            NetworkTasksTest.waitFor(() -> phone.common.resolvedDomains.contains("sip.acme.test,"));
        } finally {
            close(phone);
        }
    }

    @Test
    void contactsFileAtStartGivesEntriesAndContactList() throws Exception {
        quarivia phone = start("loglevel=5", "serveraddress=127.0.0.1", "ftp_contacts=" + base + "/contacts.txt");
        Settings s = phone.common;
        try {
            // Polls every 50 ms for up to 15 s, because the contacts file is fetched after start.
            for (long end = System.currentTimeMillis() + 15000; s.contacts.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
            assertEquals(4, s.loadContacts);
            assertEquals("Ann,Bob", s.contactList);
            // The line without tabs is not counted, leaving two entries whose names also make up
            // contactList.
            assertEquals(2, s.contacts.size());
            assertEquals("1002", s.contacts.get(1).phoneNumber);
            assertEquals(7, s.contacts.get(1).code);
            assertTrue(s.lastModified > 0);
        } finally {
            close(phone);
        }
    }

    @Test
    void placeholderMissingFileAndFailedProvisioning() throws Exception {
        Settings s = new Settings();
        List<String> events = new CopyOnWriteArrayList<>();
        // Collects every event string the settings emit so failures can be asserted exactly.
        s.eventListeners.add(events::add);
        // FILENAME inside the address, which already names its type: nothing is appended
        s.memoryDownload = 1;
        download(s, base + "/FILENAME;type=i", "acme.ini", "", FileDownloader.MODE_DEFAULT);
        assertTrue(s.downloadBuffer.startsWith("username=ann"));
        // A successful download emits no event.
        assertTrue(events.isEmpty());

        String missing = dir.resolve("missing.txt").toString();
        // A missing file gives exactly one error event naming the target path, and no file is left
        // there.
        download(s, base, "missing.txt", missing, FileDownloader.MODE_EXTRACT);
        assertEquals(List.of("DOWNLOAD,ERROR: download failed," + missing), events);
        assertFalse(new File(missing).exists());

        // a transfer that breaks off is a failed download, and nothing of it is applied
        try (ServerSocket broken = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = broken.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    // Reads the request headers up to the blank line, then promises 1000 bytes but
                    // sends far fewer and closes the connection.
                    for (String l; (l = r.readLine()) != null && !l.isEmpty(); ) { }
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nusername=bea\r\n".getBytes());
                } catch (IOException e) {
                }
            }).start();
            String part = dir.resolve("part.ini").toString();
            events.clear();
            download(s, "http://127.0.0.1:" + broken.getLocalPort() + "/FILENAME", "part.ini", part, FileDownloader.MODE_EXTRACT);
            assertEquals(List.of("DOWNLOAD,ERROR: download failed," + part), events);
            // None of the partial body may be applied as configuration.
            assertNotEquals("bea", s.getRaw("username"));
        }

        // a forced request with no provisioning address configured: the status line tells
        quarivia phone = start("loglevel=5", "serveraddress=nokey", "autoprovisioning=3");
        try {
            assertEquals("", phone.common.provisionedServer);
            assertEquals("Autoprovisioning failed", phone.statusLine.getText());
        } finally {
            // autoProvisionLevel is static, so it is put back to 1 before later starts read it.
            Settings.autoProvisionLevel = 1;
            close(phone);
        }
    }

    @Test
    void contactEntryRoundTripShortLinesAndColumnLimit() {
        // The cast selects the Settings constructor; the entries are used without any settings.
        ContactEntry a = new ContactEntry((Settings) null);
        // Thirteen distinct column values plus code 14 make any shifted column visible after the
        // round trip.
        String[] v = new String[13];
        for (int i = 0; i < 13; i++) v[i] = "c" + (i + 1);
        a.name = v[0]; a.description = v[1]; a.phoneNumber = v[2]; a.category = v[3]; a.email = v[4];
        a.address = v[5]; a.notes = v[6]; a.label = v[7]; a.status = v[8]; a.tag = v[9]; a.flags = v[10];
        a.url = v[11]; a.stamp = v[12]; a.code = 14;
        ContactEntry b = new ContactEntry((Settings) null);
        // Parsing the serialized line succeeds and serializing again gives the same text.
        assertTrue(b.parse(a.serialize()));
        assertEquals(a.serialize(), b.serialize());
        assertEquals("c12", b.url);
        assertEquals(14, b.code);

        ContactEntry c = new ContactEntry((Settings) null);
        // Too short or tab-free input fails, and the name falls back to "Unknown".
        assertFalse(c.parse("ab"));
        assertFalse(c.parse("no tabs at all"));
        assertEquals("Unknown", c.name);
        // Three columns still fail, yet the description is taken while the phone number stays
        // empty.
        assertFalse(c.parse("Ann\tfriend\t1001"));
        assertEquals("friend", c.description);
        assertEquals("", c.phoneNumber);

        ContactEntry d = new ContactEntry((Settings) null);
        // Extra trailing columns are ignored: parsing succeeds and the line serializes as before.
        assertTrue(d.parse(a.serialize() + "extra\t" + "more\t"));
        assertEquals(14, d.code);
        assertEquals(a.serialize(), d.serialize());
    }
}
