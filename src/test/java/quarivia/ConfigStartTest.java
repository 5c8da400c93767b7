/*
 * Checks how configuration is put together at start. Most tests build a fresh phone and Settings,
 * put a command line into the static quarivia.commandline and run the same ConfigApplier stages
 * that init() runs. They then assert on the field texts, the resolved parameters and the stored
 * values. One test instead starts the whole program through main on the event thread and closes it
 * through its quarivia_2$3 window listener. Static Settings members such as useStun and
 * licenseLevel carry over between starts, so each assertion reads what the latest start left.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Configuration at start: the command line, the config files, the stored settings and the stages. */
class ConfigStartTest {

    /**
     * JUnit gives each test method its own empty directory and deletes it afterwards; tests use it
     * as config-file folders.
     */
    @TempDir
    Path tmp;

    /** One start of the stages on a new phone, the way quarivia.init() runs them. */
    static Settings start(String commandline, Consumer<Settings> before) {
        quarivia phone = new quarivia();
        Settings s = new Settings();
        phone.common = s;
        s.setPhone(phone);
        s.skipIpInit = true;
        // The hook runs after phone and settings are linked but before the command line is set and
        // the stages run, so it can preset values such as folders, codec levels or a parameter
        // from another source.
        before.accept(s);
        // The field is static, so each start replaces whatever an earlier test or main left there.
        quarivia.commandline = commandline;
        new ConfigApplier(phone, s).onInit();
        return s;
    }

    /**
     * Same start with a hook that does nothing.
     */
    static Settings start(String commandline) {
        return start(commandline, s -> { });
    }

    /**
     * Creates missing parent folders first; Files.writeString writes UTF-8, replaces an existing
     * file and returns its path.
     */
    static Path write(Path dir, String name, String text) throws Exception {
        Files.createDirectories(dir);
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void startInAFolderWithAConfigFileFillsTheFields() throws Exception {
        // CRLF lines with a comment line and a quoted password; the assertions expect the quotes
        // to be gone from the password field.
        write(tmp, "wpcfg.ini", "# account\r\nserveraddress=sip.test.example\r\nusername=alice\r\npassword=\"secret\"\r\ncallto=1234\r\n");
        String dir = System.getProperty("user.dir");
        // Moves user.dir to the temp folder so the program start finds wpcfg.ini there; the
        // finally block restores it even when main throws.
        System.setProperty("user.dir", tmp.toString());
        try {
            // With no phone set, mainex creates a new one and registers quarivia_2$3 on the
            // window, which the closing step at the end relies on.
            quarivia.appletx = null;
            // main builds AWT and Swing components, so it runs on the event thread; each argument
            // becomes one CRLF line, and displayname comes from the command line while the other
            // fields come from the file.
            EventQueue.invokeAndWait(() -> quarivia.main(new String[] { "loglevel=5", "displayname=Ann" }));
        } finally {
            System.setProperty("user.dir", dir);
        }
        quarivia phone = quarivia.appletx;
        Settings s = phone.common;
        assertEquals("sip.test.example", phone.GetFieldServer());
        assertEquals("alice", phone.GetFieldUsername());
        assertEquals("secret", phone.GetFieldPwd());
        assertEquals("1234", phone.GetFieldCallto());
        assertEquals("Ann", phone.GetFieldDisplayname());
        assertFalse(phone.wrongserveraddress);
        assertEquals(5, s.logLevel);
        assertEquals("sip.test.example", Settings.serverAddress);
        // The stored server details are the server address and the username joined by '/'.
        assertEquals("sip.test.example/alice", s.getStored("oldserverdetails", ""));
        assertEquals(0, Settings.licenseLevel);
        assertTrue(s.initialized && s.paramsLoaded);
        assertTrue(Files.readString(Path.of(s.logFileName())).contains("EVENT,sipusername (auth) is"));
        // Closes the window the way a user's close would, so later tests do not find this frame
        // and phone still running.
        EventQueue.invokeAndWait(() -> StartTest.listenerOf(quarivia_2$3.class)
            .windowClosing(new WindowEvent(quarivia.mainframe, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void commandLineLines() {
        // Covers the line rules: spaces around '=' and quotes are dropped (port = "5060" gives
        // 5060); lines starting with '#', '-' or '/' are skipped, as are "undefined" values and a
        // line with no separator. DEF gives compact its default "false" but leaves nodefault
        // unset; NULL gives an empty string. ':' separates only when no '=' is present, so a:b=c
        // gives key a:b. Percent escapes are decoded while '+' stays a plus. The last line needs
        // no trailing CRLF, and the hook's value for fromapi beats the command line's.
        Settings s = start("first=1\r\nport = \"5060\"\r\n#comment=x\r\n-dash=x\r\n/slash=x\r\ncompact=DEF\r\nnodefault=DEF\r\n"
            + "empty=NULL\r\nskipped=undefined\r\nfromapi=cmd\r\nname:value\r\na:b=c\r\nenc=%41b+\r\nx\r\nlast=yes",
            e -> e.setParameter("fromapi", "api", false, 1, false));
        assertEquals("1", s.getString("first", ""));
        assertEquals(5060, s.getInt("port", 0));
        for (String k : new String[] { "#comment", "-dash", "/slash", "nodefault", "skipped", "x" }) assertEquals("unset", s.getString(k, "unset"), k);
        assertEquals("false", s.getString("compact", ""));
        assertEquals("", s.getString("empty", "unset"));
        // Keys written as DEF or NULL are recorded in configFileParams; a plain value such as
        // first is not.
        assertTrue(s.configFileParams.containsKey("empty") && s.configFileParams.containsKey("compact"));
        assertFalse(s.configFileParams.containsKey("first"));
        assertEquals("api", s.getString("fromapi", ""));
        assertEquals("value", s.getString("name", ""));
        assertEquals("c", s.getString("a:b", ""));
        assertEquals("Ab+", s.getString("enc", ""));
        assertEquals("yes", s.getString("last", ""));
        // The last line's value also lands in cachedParams.
        assertEquals("yes", s.cachedParams.get("last"));
        // a key on a later line is applied before the other lines
        assertEquals(4, start("a=1\r\nloglevel=4").logLevel);
    }

    @Test
    void documentUrlParametersAreApplied() {
        // The stub supplies a document URL whose query the start parses; every other stub method
        // returns nothing useful.
        Settings s = start("", e -> e.phone.setStub(new java.applet.AppletStub() {
            public boolean isActive() { return true; }
            public java.net.URL getDocumentBase() {
                try {
                    // %20 in the query must arrive as a space in the display name field.
                    return new java.net.URL("http://127.0.0.1/phone.html?callto=777&displayname=Bob%20B");
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
            public java.net.URL getCodeBase() { return getDocumentBase(); }
            public String getParameter(String name) { return null; }
            public java.applet.AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        }));
        assertEquals("777", s.phone.GetFieldCallto());
        assertEquals("Bob B", s.phone.GetFieldDisplayname());
    }

    @Test
    void configFilesAreSearchedInOrder() throws Exception {
        Path w = tmp.resolve("w"), a = tmp.resolve("a"), h = tmp.resolve("h"), u = tmp.resolve("u");
        // Points the four search folders of the settings at separate temp subfolders.
        Consumer<Settings> dirs = s -> {
            s.workDir = w + "/";
            s.appDir = a + "/";
            s.homeDir = h + "/";
            s.userDir = u + "/";
        };
        // Each later write adds a file in a folder that ranks higher, so the expected server moves
        // from user to home to app to work.
        write(u, "wpcfg.ini", "serveraddress=user.example");
        assertEquals("user.example", start("", dirs).getString("serveraddress", ""));
        write(h, "wpcfg.ini", "serveraddress=home.example");
        assertEquals("home.example", start("", dirs).getString("serveraddress", ""));
        write(a, "wpcfg.ini", "serveraddress=app.example");
        assertEquals("app.example", start("", dirs).getString("serveraddress", ""));
        write(w, "wpcfg.ini", "serveraddress=work.example\nusername=bob\ndisplayname=Main");
        // The secondary file in the user folder is read as well: its callto reaches the field, but
        // its displayname does not replace the work file's "Main".
        write(u, "wpcfgsf.ini", "displayname=Sec\ncallto=55");
        Settings s = start("", dirs);
        assertEquals("work.example", s.getString("serveraddress", ""));
        assertEquals("Main", s.getString("displayname", ""));
        assertEquals("55", s.phone.GetFieldCallto());
        assertEquals("work.example/bob", s.getStored("oldserverdetails", ""));
    }

    @Test
    void storedSettingsResetWhenTheCommandLineOrTheServerChanges() throws Exception {
        // A value stored during the first start must survive a second start whose command line is
        // identical.
        start("a=1\r\nb=2").putStored("keep", "x");
        Settings s = start("a=1\r\nb=2");
        assertEquals("x", s.getStored("keep", ""));
        // Changing one command-line line wipes the stored values, and the stored oldcommandline
        // becomes the digest of the new command line.
        s = start("a=1\r\nb=3");
        assertEquals("", s.getStored("keep", ""));
        assertEquals(s.digest("a=1\r\nb=3"), s.getStored("oldcommandline", ""));
        // without a command line a config file naming another server resets them
        Consumer<Settings> work = e -> e.workDir = tmp + "/";
        // With no command line, the check uses the server/username pair: same pair keeps "y", a
        // different server clears it.
        write(tmp, "wpcfg.ini", "serveraddress=one.example\r\nusername=u1");
        start("", work).putStored("keep", "y");
        assertEquals("y", start("", work).getStored("keep", ""));
        write(tmp, "wpcfg.ini", "serveraddress=two.example\r\nusername=u1");
        s = start("", work);
        assertEquals("", s.getStored("keep", ""));
        assertEquals("two.example/u1", s.getStored("oldserverdetails", ""));
        assertEquals("two.example", s.phone.GetFieldServer());
    }

    @Test
    void serverAddressTransportAndStun() {
        // The placeholder domain is treated as a wrong server and shown on the status line;
        // transport=tcp gives 1 and usestun=9 is expected to end up as 2.
        Settings s = start("serveraddress=YOURSIPDOMAIN.COM\r\ntransport=tcp\r\nusestun=9");
        assertTrue(s.phone.wrongserveraddress);
        assertEquals("Serveraddress is not configured", s.phone.statusLine.getText());
        assertEquals(1, s.transport);
        assertEquals(1, s.transportSetting);
        assertEquals(2, Settings.useStun);
        // A numeric transport 2 also yields 1, use_stun=4 yields 0 and fast_stun=0 clears rtpStun.
        s = start("serveraddress=sip.b.example\r\ntransport=2\r\nuse_stun=4\r\nfast_stun=0");
        assertEquals("sip.b.example", s.phone.GetFieldServer());
        assertFalse(s.phone.wrongserveraddress);
        assertEquals(1, s.transport);
        assertEquals(0, Settings.useStun);
        assertEquals(0, Settings.rtpStun);
        assertEquals(0, Settings.licenseLevel);
        // udp gives transport 0, and use_fast_stun=3 sets useStun to 3.
        assertEquals(0, start("transport=udp\r\nuse_fast_stun=3").transport);
        assertEquals(3, Settings.useStun);
        // detectlanpeers=7 is kept next to disablewbforpstn=1, while disablewbforpstn=5 leaves a
        // preset detectLanPeers of 1 unchanged.
        assertEquals(7, start("detectlanpeers=7\r\ndisablewbforpstn=1").detectLanPeers);
        assertEquals(1, start("disablewbforpstn=5", e -> e.detectLanPeers = 1).detectLanPeers);
    }

    @Test
    void platformGivesItsApiPorts() {
        Settings s = start("platform=web");
        // Both ports are joined into one string so a single assertion compares them: web gives
        // 19422/19421 and desktop 18422/18421.
        assertEquals(19422 + " " + 19421, s.apiListenPort + " " + s.apiConnectPort);
        s = start("platform=desktop");
        assertEquals(18422 + " " + 18421, s.apiListenPort + " " + s.apiConnectPort);
    }

    @Test
    void aecDenoiseAndAgcFollowTheDeviceSpeed() {
        // With aec_orig=auto, cpuspeed 1200 turns echo cancelling on and 1000 leaves it off,
        // unless agc_orig=2 is also given, which yields aec 1 and agc 1.
        assertEquals(1, start("aec_orig=auto\r\ncpuspeed=1200").aec);
        assertEquals(0, start("aec_orig=auto\r\ncpuspeed=1000").aec);
        Settings s = start("aec_orig=auto\r\nagc_orig=2\r\ncpuspeed=1000");
        assertEquals(1, s.aec);
        assertEquals(1, s.agc);
        // doaeccalculated=1 keeps aec off even at 3000.
        assertEquals(0, start("aec_orig=auto\r\ndoaeccalculated=1\r\ncpuspeed=3000").aec);
        // aec_orig=none keeps aec 0 with denoise and agc at 1, while software at 1600 raises
        // denoise and agc to 2.
        s = start("aec_orig=none\r\ndenoise_orig=1\r\nagc_orig=1\r\ncpuspeed=1400");
        assertEquals(0, s.aec);
        assertEquals(1, s.denoise);
        assertEquals(1, s.agc);
        s = start("aec_orig=software\r\ndenoise_orig=1\r\nagc_orig=1\r\ncpuspeed=1600");
        assertEquals(1, s.aec);
        assertEquals(2, s.denoise);
        assertEquals(2, s.agc);
    }

    @Test
    void codecsAreTrimmedToTheLicence() {
        // Presets the codec levels before the stages run so the test can see which ones the start
        // lowers.
        Consumer<Settings> codecs = e -> {
            e.g729Codec = 2;
            e.advancedCodec = 2;
            e.midCodec = 2;
            e.premiumCodec = 2;
            e.fallbackCodec = 1;
        };
        // With an explicit codec list, all four codec levels and advancedCodecActive drop to 0,
        // fallback moves to 2 with secondary 1, and only PCMA is marked used (2).
        Settings s = start("codec=PCMA,G.729\r\nprefcodec=pcma", codecs);
        assertEquals(0, s.g729Codec + s.advancedCodec + s.midCodec + s.premiumCodec + s.advancedCodecActive);
        assertEquals(2, s.fallbackCodec);
        assertEquals(1, s.fallbackCodecSecondary);
        assertEquals(2, s.usePcma);
        assertEquals(0, s.usePcmu + s.useG729);
        // andThen applies the presets first and then the server domain; with no command line, the
        // G.729 and advanced levels stay at 2 and fallback stays 1.
        s = start("", codecs.andThen(e -> e.phone.serverdomainandport = "sip.voipserver.example"));
        assertEquals(2, s.g729Codec);
        assertEquals(2, s.advancedCodecActive);
        assertEquals(1, s.fallbackCodec);
    }
}
